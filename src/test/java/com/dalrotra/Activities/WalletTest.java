/*
 * Drives the wallet under Robolectric: Account opens Wallet, whose container swaps between a
 * tabbed history page (expenses and purchases) and a package page. A purchase opens the PayUMoney
 * screen, which starts the SDK's payment activity for a result; `pay` builds that activity and
 * hands its result back by hand with device-like lifecycle order. Rows are read by binding each
 * adapter position to a new holder and joining its visible texts, so they compare as plain strings
 * such as PACKAGES. `lastFlow` is shared between `pay` and the assertions after it. Slow, offline
 * and unreachable networks are simulated by holding StubServer's lock, clearing the active
 * network, and pointing the client elsewhere with serverAt.
 */
package com.dalrotra.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotra.AppTest;
import com.dalrotra.R;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ApiClient;
import com.dalrotra.fragment.DeductionFragment;
import com.dalrotra.fragment.PackagesFragment;
import com.dalrotra.stubserver.StubServer;
import com.payumoney.sdkui.ui.activities.PayUmoneyActivity;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The wallet, buying credits, paying for a package and the web payment. */
public class WalletTest extends AppTest {

    /**
     * The package page's rows in the format produced by rows: visible texts, each followed by "|".
     * Position 1 is the 500-credit package at Rs. 450 that the paying tests buy.
     */
    private static final List<String> PACKAGES = Arrays.asList("Package of 100 credits|Rs. 100|Buy|",
            "Package of 500 credits|Rs. 450|Buy|", "Package of 1000 credits|Rs. 800|Buy|");

    /** The payment parameters PayUMoney handed to the billing stand-in last. */
    private static HashMap<?, ?> lastFlow;

    /**
     * Returns the controller rather than the activity, so callers can pause, stop, restart and
     * resume the wallet around a payment.
     */
    private static ActivityController<Wallet> openWallet() {
        Account account = Robolectric.buildActivity(Account.class).setup().get();
        account.findViewById(R.id.wallet_layout).performClick();
        return Robolectric.buildActivity(Wallet.class, shadowOf(account).getNextStartedActivity()).setup();
    }

    /** The list of the wallet page's tab (0 expenses, 1 purchases), or of the package page (-1). */
    private static RecyclerView list(Wallet wallet, int tab) {
        // With tab < 0, the cast fails if the container currently holds the history page instead
        // of PackagesFragment.
        Fragment page = wallet.getSupportFragmentManager().findFragmentById(R.id.wallet_container);
        if (tab < 0) return (RecyclerView) ((PackagesFragment) page).getView().findViewById(R.id.recycle);
        List<Fragment> tabs = page.getChildFragmentManager().getFragments();
        // Each tab's root view is its RecyclerView. Null while that tab's fragment has not been
        // added, so waitUntil conditions can poll this.
        return tabs.size() > tab ? (RecyclerView) tabs.get(tab).getView() : null;
    }

    /** A row of the list as its adapter binds it. */
    private static View row(RecyclerView list, int position) {
        // A holder is created and bound just for this call, so it carries the click listeners set
        // during binding but is not the view on screen.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Each row's shown texts joined by "|"; null while the list has no adapter yet. */
    private static List<String> rows(RecyclerView list) {
        // Null until the list and its adapter exist, which lets waitUntil conditions compare
        // against null.
        if (list == null || list.getAdapter() == null) return null;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(texts(row(list, i), new StringBuilder()).toString());
        return out;
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Only visible TextViews count, in depth-first order, each followed by "|"; buttons count
        // too, which is why "Buy" appears in PACKAGES.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static void showBuyPage(Wallet wallet) {
        wallet.findViewById(R.id.buy).performClick();
        // Runs the fragment swap now, so the package page exists before polling begins.
        wallet.getSupportFragmentManager().executePendingTransactions();
        waitUntil(() -> PACKAGES.equals(rows(list(wallet, -1))));
    }

    /**
     * Taps the package row's buy and runs the PayUMoney screen it opens through the billing
     * stand-in, the wallet paused behind it as on a device; returns the closed PayUMoney screen.
     */
    private static PayUMoney pay(ActivityController<Wallet> walletScreen, int position) {
        row(list(walletScreen.get(), -1), position).findViewById(R.id.buy).performClick();
        Intent intent = shadowOf(walletScreen.get()).getNextStartedActivity();
        // The wallet is paused before the PayUMoney screen is built and stopped after it is set
        // up, in the order a device uses when a new screen covers an old one.
        walletScreen.pause();
        ActivityController<PayUMoney> screen = Robolectric.buildActivity(PayUMoney.class, intent).setup();
        walletScreen.stop();
        PayUMoney payment = screen.get();
        // Waits until PayUMoney has obtained its hash from the server and started the payment
        // activity with the SDK's request code.
        waitUntil(() -> shadowOf(payment).peekNextStartedActivityForResult().requestCode
                == PayUmoneyFlowManager.REQUEST_CODE_PAYMENT);
        IntentForResult flow = shadowOf(payment).getNextStartedActivityForResult();
        lastFlow = (HashMap<?, ?>) flow.intent.getSerializableExtra(PayUmoneyActivity.EXTRA_PAYMENT_PARAMS);
        // The payment activity is only created, which is enough for it to set its result code and
        // result intent.
        PayUmoneyActivity billing = Robolectric.buildActivity(PayUmoneyActivity.class, flow.intent).create().get();
        // The result is delivered while PayUMoney is paused and before it resumes, as
        // onActivityResult arrives on a device.
        screen.pause();
        shadowOf(payment).receiveResult(flow.intent, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        screen.resume();
        return payment;
    }

    /**
     * Runs each step, letting its page swipe run out, while the server holds every answer back
     * (a slow network).
     */
    private static void onSlowNetwork(Runnable... steps) throws Exception {
        // Reads StubServer's private LOCK by reflection; holding its monitor blocks the server's
        // answers until the synchronized block ends, after which all held answers go out.
        Field lock = StubServer.class.getDeclaredField("LOCK");
        lock.setAccessible(true);
        synchronized (lock.get(null)) {
            for (Runnable step : steps) {
                step.run();
                // One second of looper time per step lets the page transitions finish while the
                // answers are still held.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        }
    }

    private static void goOffline() {
        // With no active network info, the app treats the device as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    @Test
    public void walletShowsBalancePictureAndHistoryOnce() throws Exception {
        signedInUser("Wendy Wallet", "wallet-history@example.com");
        int id = StubServer.userId("wallet-history@example.com");
        ActivityController<Wallet> first = openWallet();
        showBuyPage(first.get());
        PayUmoneyFlowManager.setTestPaymentSucceeds(true);
        // Buys package 1 (500 credits), then spends 100 credits on a query, leaving 500 - 100 =
        // 400.
        pay(first, 1);
        waitUntil(() -> ShadowToast.showedToast("Paid successfully!"));
        assertEquals("0", ApiClient.getApiService().createNewQuery(id, "Blue shirt?", "Does it suit me", "")
                .execute().body().get("code").getAsString());
        // Points the profile picture at an image served by the stub server, which the wallet is
        // expected to show.
        UserPrefs.getInstance(RuntimeEnvironment.getApplication())
                .setProfileImg(StubServer.url() + "/clients/app/api/uploads/consultant_1.png");

        // Opens the wallet three times, the last one offline, and expects the same single expense,
        // single purchase and 400-credit balance every time, so reopening neither repeats rows nor
        // loses them.
        for (int open = 0; open < 3; open++) {
            if (open == 2) goOffline();
            Wallet wallet = openWallet().get();
            waitUntil(() -> rows(list(wallet, 0)) != null && rows(list(wallet, 1)) != null
                    && text(wallet, R.id.credit).equals("400 Credits"));
            List<String> expenses = rows(list(wallet, 0)), purchases = rows(list(wallet, 1));
            assertEquals(expenses.toString(), 1, expenses.size());
            assertTrue(expenses.get(0), expenses.get(0).startsWith("Blue shirt?|Order ID: ")
                    && expenses.get(0).endsWith("|100 Credits|"));
            assertEquals(purchases.toString(), 1, purchases.size());
            // The purchase's order id must be the txnid that was sent to PayUMoney.
            assertTrue(purchases.get(0), purchases.get(0).startsWith("Purchased online|Order ID: " + lastFlow.get("txnid") + "|")
                    && purchases.get(0).endsWith("|500 Credits|Paid|"));
            TabLayout tabs = wallet.findViewById(R.id.wallet_tab);
            assertEquals("Expenses", ((TextView) tabs.getTabAt(0).getCustomView()).getText().toString());
            assertEquals("Purchases", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
            // Only the offline opening shows the connection message; the others show no Snackbar.
            assertEquals(open == 2 ? "No internet connection" : "", snackbar(wallet));
            // The server's picture (1 x 1), not the placeholder.
            ImageView picture = wallet.findViewById(R.id.profile_image);
            waitUntil(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 1);
        }
        // The server's balance confirms that opening the wallet changed no credits.
        assertEquals(400, StubServer.credits(id));
    }

    @Test
    public void buyShowsPackagesAndBackReturnsToWallet() throws Exception {
        signedInUser("Bea Buyer", "wallet-packages@example.com");
        Wallet wallet = openWallet().get();
        showBuyPage(wallet);
        assertEquals("Buy Credits", text(wallet, R.id.toolbar_title));
        // The buy button is hidden while the package page is shown and comes back with the history
        // page.
        assertEquals(View.GONE, wallet.findViewById(R.id.buy).getVisibility());

        wallet.onBackPressed();
        wallet.getSupportFragmentManager().executePendingTransactions();
        assertTrue(wallet.getSupportFragmentManager().findFragmentById(R.id.wallet_container) instanceof DeductionFragment);
        assertEquals("My Wallet", text(wallet, R.id.toolbar_title));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.buy).getVisibility());
        assertFalse(wallet.isFinishing());
        // Back on the history page leaves the wallet open; only the toolbar's back closes it.
        wallet.findViewById(R.id.toolbar_back).performClick();
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void pagesLeftBeforeTheirAnswersArriveDoNotCrash() throws Exception {
        signedInUser("Sal Slow", "wallet-slow@example.com");
        // A one-element array, because the lambdas below cannot assign a local variable.
        Wallet[] wallet = new Wallet[1];
        // The wallet page is left before its lists arrive.
        onSlowNetwork(() -> wallet[0] = openWallet().get(), () -> wallet[0].findViewById(R.id.buy).performClick());
        waitUntil(() -> PACKAGES.equals(rows(list(wallet[0], -1))));
        // The buy page is left before its packages arrive.
        onSlowNetwork(wallet[0]::onBackPressed, () -> wallet[0].findViewById(R.id.buy).performClick(), wallet[0]::onBackPressed);
        waitUntil(() -> rows(list(wallet[0], 0)) != null && rows(list(wallet[0], 1)) != null);
        assertEquals("My Wallet", text(wallet[0], R.id.toolbar_title));
        // Ends on the history page with both lists present and a balance of 0, since nothing was
        // bought.
        assertEquals("0 Credits", text(wallet[0], R.id.credit));
    }

    @Test
    public void payingForPackageAddsItsCreditsOnce() throws Exception {
        signedInUser("Paul Payer", "wallet-pay@example.com");
        int id = StubServer.userId("wallet-pay@example.com");
        ActivityController<Wallet> wallet = openWallet();
        showBuyPage(wallet.get());
        PayUmoneyFlowManager.setTestPaymentSucceeds(true);
        PayUMoney payment = pay(wallet, 1);
        // Row position 1 carries credit id 2 (ids count from 1) and the price 450, which reach the
        // SDK as "450.0" and "Credit_2" together with a 128-character hash.
        assertEquals(2, payment.getIntent().getIntExtra("creditId", 0));
        assertEquals(450, payment.getIntent().getIntExtra("amt", 0));
        assertEquals("450.0", lastFlow.get("amount"));
        assertEquals("Credit_2", lastFlow.get("productInfo"));
        assertEquals(128, ((String) lastFlow.get("hash")).length());
        // Back from the paid flow the screen stays until the server has verified the payment.
        assertFalse(payment.isFinishing());
        waitUntil(() -> ShadowToast.showedToast("Paid successfully!"));
        assertTrue(payment.isFinishing());
        // Bringing the wallet back to the foreground reloads the balance from the server.
        wallet.restart().resume();
        waitUntil(() -> text(wallet.get(), R.id.credit).equals("500 Credits"));
        assertEquals(500, StubServer.credits(id));
        // Back from the package page shows the history, where the purchases tab must list exactly
        // one paid row.
        wallet.get().onBackPressed();
        wallet.get().getSupportFragmentManager().executePendingTransactions();
        waitUntil(() -> rows(list(wallet.get(), 1)) != null && rows(list(wallet.get(), 1)).size() == 1);
        assertTrue(rows(list(wallet.get(), 1)).get(0).endsWith("|500 Credits|Paid|"));
    }

    @Test
    public void unpaidFailedOrOfflinePaymentsAddNoCredits() throws Exception {
        signedInUser("Una Unpaid", "wallet-unpaid@example.com");
        int id = StubServer.userId("wallet-unpaid@example.com");
        // get_hash.php refuses a payment without an amount: the flow never starts.
        PayUMoney noHash = Robolectric.buildActivity(PayUMoney.class,
                new Intent(RuntimeEnvironment.getApplication(), PayUMoney.class).putExtra("creditId", 1)).setup().get();
        waitUntil(() -> ShadowToast.showedToast("Could not generate hash"));
        // Without a hash, no activity is started for a result.
        assertNull(shadowOf(noHash).peekNextStartedActivityForResult());

        ActivityController<Wallet> wallet = openWallet();
        showBuyPage(wallet.get());
        // The billing stand-in answers unpaid: the screen closes, nothing is recorded.
        PayUMoney payment = pay(wallet, 0);
        // The screen closes without a success toast, and the server has no credits and no purchase
        // for this user.
        assertTrue(payment.isFinishing());
        wallet.restart().resume();
        assertEquals(0, StubServer.credits(id));
        assertEquals(0, ApiClient.getApiService().listPurchases(id).execute().body().size());
        assertFalse(ShadowToast.showedToast("Paid successfully!"));

        // Paid, but the server that records it cannot be reached: the screen still closes.
        PayUmoneyFlowManager.setTestPaymentSucceeds(true);
        // Built directly, with credit id 1 and amount 100; the client is pointed away only after
        // the payment result exists, so only the request that records the payment fails.
        PayUMoney lost = Robolectric.buildActivity(PayUMoney.class, new Intent(RuntimeEnvironment.getApplication(),
                PayUMoney.class).putExtra("creditId", 1).putExtra("amt", 100)).setup().get();
        waitUntil(() -> shadowOf(lost).peekNextStartedActivityForResult() != null);
        IntentForResult flow = shadowOf(lost).getNextStartedActivityForResult();
        PayUmoneyActivity billing = Robolectric.buildActivity(PayUmoneyActivity.class, flow.intent).create().get();
        serverAt("http://127.0.0.1:1");
        shadowOf(lost).receiveResult(flow.intent, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        waitUntil(lost::isFinishing);
        // Reset before the offline step below.
        serverAt(null);

        // Offline, a package's buy shows the internet message and opens no payment.
        goOffline();
        // The intent queued before the tap must still be the head of the queue afterwards, proving
        // the tap started nothing.
        Intent started = shadowOf(wallet.get()).peekNextStartedActivity();
        row(list(wallet.get(), -1), 0).findViewById(R.id.buy).performClick();
        assertSame(started, shadowOf(wallet.get()).peekNextStartedActivity());
        waitUntil(() -> snackbar(wallet.get()).equals("No internet connection"));
        assertEquals(0, StubServer.credits(id));
    }

    @Test
    public void webPaymentLoadsServerPageAndClosesOnItsResult() throws Exception {
        signedInUser("Webb Payer", "wallet-web@example.com");
        int id = StubServer.userId("wallet-web@example.com");
        // Opening the buy page stores the packages.
        showBuyPage(openWallet().get());
        // The address of the web payment page as the client resolves it, used to build the
        // expected URLs.
        String payment = ApiClient.server("https://vendor.example/clients/app/payment/");

        // Both result pages close Buy; finishing the first page, which carries the query, must
        // not.
        for (String result : new String[]{"success.html", "error.html"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Buy.class)
                    .putExtra("credit_id", 2).putExtra("user_id", id);
            Buy buy = Robolectric.buildActivity(Buy.class, intent).setup().get();
            WebView web = buy.findViewById(R.id.web_view);
            assertEquals(payment + "?user_id=" + id + "&credit_id=2", shadowOf(web).getLastLoadedUrl());
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            assertFalse(buy.isFinishing());
            shadowOf(web).getWebViewClient().onPageFinished(web, payment + result);
            assertTrue(result, buy.isFinishing());
        }

        // Credit id 99 matches none of the three packages stored above, so Buy shows a toast and
        // loads no page.
        Buy unknown = Robolectric.buildActivity(Buy.class, new Intent(RuntimeEnvironment.getApplication(), Buy.class)
                .putExtra("credit_id", 99).putExtra("user_id", id)).setup().get();
        assertEquals("Invalid Operation! Try again Later", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) unknown.findViewById(R.id.web_view)).getLastLoadedUrl());

        // Posting the page's Pay form, with its fields, credits nothing: no billing stands behind it.
        URL page = new URL(payment + "?user_id=" + id + "&credit_id=2");
        // Reads the page's HTML, takes the first form's action and body, and collects each
        // name="..." value="..." pair as name=value&, unencoded and with a trailing "&".
        Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\">(.*?)</form>").matcher(
                new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(form.find());
        StringBuilder fields = new StringBuilder();
        Matcher field = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(form.group(2));
        while (field.find()) fields.append(field.group(1)).append('=').append(field.group(2)).append('&');
        // The action is resolved relative to the page URL; the post is answered with 200 but
        // leaves the balance and the purchase list empty.
        HttpURLConnection post = (HttpURLConnection) new URL(page, form.group(1)).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(fields.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        assertEquals(0, StubServer.credits(id));
        assertEquals(0, ApiClient.getApiService().listPurchases(id).execute().body().size());
    }
}
