/*
 * Supplies two pages, a new HistoryFragment at position 0 and a new UpcomingJobsFragment at
 * position 1, titled from one shared array. getCount comes from that array, so its entries and the
 * getItem cases must stay in step. getTabView inflates a custom tab label carrying the same title.
 */
package com.lorrinex.autothink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.fragment.HistoryFragment;
import com.lorrinex.autothink.fragment.UpcomingJobsFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles = {"Completed", "Pending"};
    private Context context;

    public TabPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;

    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 yields null.
        switch (position) {
            case 0:
                return new HistoryFragment();

            case 1:
                return new UpcomingJobsFragment();
            default:
                return null;
        }
    }

    public View getTabView(int position) {
        // this is where you inflate and return the view for the tab
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the custom_tab root gets no layout params from a container.
        View view = inflater.inflate(R.layout.custom_tab, null);
        TextView textView = view.findViewById(R.id.custom_text);
        // position indexes titles directly, so only 0 and 1 are valid.
        textView.setText(titles[position]);
        return view;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
