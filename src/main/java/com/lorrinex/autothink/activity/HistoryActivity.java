/*
 * Shows the appointment tabs in a ViewPager under a toolbar and a connection banner, with the
 * whole screen built by setupViews from onCreate. onJobDeleted handles job-deletion
 * callbacks. On the first page it only clears UpcomingJobsFragment's static request flag, and on
 * other pages it may finish the activity or reload the visible page's fragment.
 */
package com.lorrinex.autothink.activity;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.adapter.TabPagerAdapter;
import com.lorrinex.autothink.data.PrefsStore;
import com.lorrinex.autothink.fragment.UpcomingJobsFragment;
import com.lorrinex.autothink.util.AppColors;
import com.google.android.material.tabs.TabLayout;

public class HistoryActivity extends BaseActivity {

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabPagerAdapter tabAdapter;
    private TabLayout tabLayout;

    /**
     * Builds the whole screen and then registers for job events; it must
     * run after setContentView.
     */
    private void setupViews() {
        applyStatusBarColor(AppColors.statusBarColor);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, getResString(R.string.appointments));
        banner = findViewById(R.id.banner_connection);
        banner.setMessageTextAppearance(R.style.BannerMessageTextAppearance);
        banner.setMessageTextColor(R.color.custom_message_text);
        updateBanner();
        viewPager = findViewById(R.id.viewpager);
        tabAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(tabAdapter);
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setBackgroundColor(AppColors.primaryColor);
        tabLayout.setSelectedTabIndicatorColor(AppColors.actionColor);
        // Runs after setupWithViewPager, which creates the tabs from the adapter, so getTabCount
        // matches the number of pages.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(tabAdapter.getTabView(i));
        }
        new PrefsStore(HistoryActivity.this.getApplicationContext(), getPackageName());
        // The flag is static and shared by every UpcomingJobsFragment, so clearing it here affects
        // whichever fragment reads it next.
        UpcomingJobsFragment.dataRequested = false;
        registerJobReceiver();
    }

    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {
        // On the first page only the shared flag is cleared and no fragment is reloaded.
        if (viewPager.getCurrentItem() == 0) {
            UpcomingJobsFragment.dataRequested = false;
        } else {
            if (!TextUtils.isEmpty(deletedJobId) && !TextUtils.isEmpty(runningJobId)) {
                // When the deleted job is the running one, the screen closes instead of reloading.
                if (runningJobId.equals(deletedJobId)) {
                    this.finish();
                } else {
                    // The cast requires every page of this pager to be an UpcomingJobsFragment;
                    // any other page type would throw a ClassCastException.
                    UpcomingJobsFragment upcomingJobsFragment = (UpcomingJobsFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                    upcomingJobsFragment.loadJobs();
                }
            } else {
                UpcomingJobsFragment upcomingJobsFragment = (UpcomingJobsFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                // The null check is made only on this branch, where the ids are empty.
                if (upcomingJobsFragment != null) {
                    upcomingJobsFragment.loadJobs();
                }
            }
        }
    }

    @Override
    void onNewJobAllocated() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
