/*
 * Shows a payment web page for one credit package and one user inside a WebView, and closes itself
 * once the page reaches a result page. onCreate inflates the layout, then loadPaymentPage reads
 * "credit_id" and "user_id" from the launching intent's extras and checks Realm for a
 * CreditPackage with that id. Only when every check passes does loadPaymentUrl configure the
 * WebView and load the page. Any failed check ends in a short toast, and the activity stays open.
 */
package com.dalrotra.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalrotra.Model.CreditPackage;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.api.ApiClient;

import io.realm.Realm;
import io.realm.RealmQuery;

public class Buy extends AppCompatActivity {

    /**
     * Zero means "not supplied"; both ids must be non-zero to go on.
     */
    private int creditId = 0;
    private WebView webView;
    private int userId;

    private void loadPaymentPage() {
        Bundle params = getIntent().getExtras();
        if (params != null) {
            creditId = params.getInt("credit_id", 0);
            userId = params.getInt("user_id", 0);

            if (creditId != 0 && userId != 0) {
                webView = (WebView) findViewById(R.id.web_view);
                // Realm must be initialised before getDefaultInstance is queried on the next line.
                Realm.init(getApplicationContext());

                RealmQuery<CreditPackage> query = Realm.getDefaultInstance().where(CreditPackage.class).equalTo("id", creditId);
                // For example, credit_id 5 with no stored package whose id is 5 falls through to
                // the error toast.
                if (query.findFirst() != null) {
                    loadPaymentUrl();
                    return;
                }
            }
        }

        showInvalidOperationError();

    }

    /**
     * Needs webView already assigned by loadPaymentPage; both clients are set before loadUrl so
     * they receive the first page's events.
     */
    private void loadPaymentUrl() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new PaymentPageWebViewClient());
        webView.setWebChromeClient(new ConsoleWebChromeClient());
        // The ids become query parameters, e.g. user_id=12&credit_id=5.
        webView.loadUrl(ApiClient.server("https://vendor.example/clients/app/payment/?user_id=" + userId + "&credit_id=" + creditId));
    }

    private void showInvalidOperationError() {
        Toast.makeText(getApplicationContext(), "Invalid Operation! Try again Later", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        loadPaymentPage();
    }

    private class PaymentPageWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // close once the payment page reports its result
            if (url.equals(ApiClient.server("https://vendor.example/clients/app/payment/success.html")) ||
                    url.equals(ApiClient.server("https://vendor.example/clients/app/payment/error.html"))) {
                finish();
            }
        }
    }

    private class ConsoleWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            AppUtilities.logDebug("Buy", "Console Message " + consoleMessage.message());
            // Returning true marks the console message as handled.
            return true;
        }
    }

}
