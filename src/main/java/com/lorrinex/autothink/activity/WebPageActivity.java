/*
 * Shows a web page in a WebView under a toolbar titled from the terms-and-conditions string, with
 * the shared connection banner. onCreate sets up the views, loads a fixed address and then
 * registers for job events. loadPage loads only when the network is available: a progress dialog
 * opens when the page starts and closes when it finishes. Without a network it shows a no-network
 * message instead. The screen closes when the running job is deleted.
 */
package com.lorrinex.autothink.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.util.AppUtils;

public class WebPageActivity extends BaseActivity {

    private Toolbar toolbar;
    WebView webView ;
    ProgressDialog pageLoadingDialog;

    private void setupViews() {

        applyStatusBarColor(AppColors.statusBarColor);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, getResString(R.string.terms_and_conditions));

        banner = findViewById(R.id.banner_connection);
        banner.setMessageTextAppearance(R.style.BannerMessageTextAppearance);
        banner.setMessageTextColor(R.color.custom_message_text);
        updateBanner();

        webView = findViewById(R.id.web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        //enabe js for this webview
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {
        if (!TextUtils.isEmpty(deletedJobId) && (!TextUtils.isEmpty(runningJobId) && runningJobId.equals(deletedJobId))) {
            finish();
        }
    }

    public void loadPage(String url){

        // Without a network the dialog is never created and the WebView stays empty.
        if (AppUtils.isNetworkAvailable(WebPageActivity.this)) {
            pageLoadingDialog = new ProgressDialog(WebPageActivity.this);
            pageLoadingDialog.setMessage("Loading...");
            webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The isFinishing check keeps the dialog from being dismissed on a window that
                    // is already closing.
                    if (pageLoadingDialog.isShowing() && !WebPageActivity.this.isFinishing()) {
                        pageLoadingDialog.dismiss();
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (!WebPageActivity.this.isFinishing())
                        if (!pageLoadingDialog.isShowing())
                            pageLoadingDialog.show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }
            });
            webView.loadUrl(url);
        } else {
            showMessageDialog(getResources().getString(R.string.no_network));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        setupViews();
        // The views must be set up first, because loadPage uses the webView field.
        loadPage("https://fc.example/tnc.html");
        registerJobReceiver();
    }

    @Override
    void onNewJobAllocated() {

    }

}
