/*
 * Shows a sign-in page inside a sized dialog and hands the authorization code back to a listener.
 * onCreate builds a vertical container and puts a WebView with JavaScript enabled into it, loading
 * the authorization URL. It then sizes the dialog by orientation and clears stored cookies.
 * AuthWebViewClient drives the rest: it shows a progress dialog while pages load. When navigation
 * reaches a URL starting with InstagramApi.redirectUri, it passes the extracted code to
 * onCodeReceived and dismisses the dialog, while a load error goes to onAuthFailed instead.
 */
package com.dalrotra.instagram;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class AuthDialog extends Dialog {
    /**
     * Width then height in density-independent units; the portrait pair is used when the display
     * is narrower than it is tall.
     */
    static final float[] landscapeSize = {600, 400};
    static final float[] portraitSize = {350, 250};
    /**
     * One shared instance, so the WebView fills whatever size the container is given.
     */
    static final FrameLayout.LayoutParams matchParentParams
            = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    private String authUrl;
    private LinearLayout container;
    private WebView webView;
    private ProgressDialog progressDialog;
    private AuthListener listener;

    public AuthDialog(Context ctx, String authUrl, AuthListener listener) {
        super(ctx);
        this.authUrl = authUrl;
        this.listener = listener;
    }

    /**
     * Adds the WebView to the container, so onCreate must create the container before calling
     * this.
     */
    private void setupWebView() {
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new AuthWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(authUrl);
        webView.setLayoutParams(matchParentParams);
        container.addView(webView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage("Loading...");
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        setupWebView();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        float scale = getContext().getResources().getDisplayMetrics().density;
        // The test is strict, so a square display counts as landscape.
        float[] dimensions = display.getWidth() < display.getHeight()
                ? portraitSize : landscapeSize;
        // Each dimension is scaled by density and rounded by adding 0.5 before truncating, so 350
        // at density 2 gives 700 pixels.
        addContentView(container, new FrameLayout.LayoutParams(
                (int) (dimensions[0] * scale + 0.5f),
                (int) (dimensions[1] * scale + 0.5f)
        ));
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    public interface AuthListener {
        public void onCodeReceived(String code);

        public void onAuthFailed(String error);
    }

    private class AuthWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("Instagram-WebView", "onPageFinished URL: " + url);
            progressDialog.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("Instagram-WebView", "Loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            // Each page start shows the dialog again and each finish dismisses it, so redirects
            // inside the page flash it once per load.
            progressDialog.show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("Instagram-WebView", "Page error: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The listener hears of the failure before the dialog closes, so a page error ends the
            // flow.
            listener.onAuthFailed(description);
            AuthDialog.this.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("Instagram-WebView", "Redirecting URL " + url);
            // Returning true keeps the WebView from loading the redirect itself. The code is the
            // text between the first and second "=", so "…?code=abc" yields "abc".
            if (url.startsWith(InstagramApi.redirectUri)) {
                String urls[] = url.split("=");
                listener.onCodeReceived(urls[1]);
                AuthDialog.this.dismiss();
                return true;
            }
            return false;
        }
    }
}
