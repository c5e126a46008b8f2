/*
 * Exercises Home against a stub server, Firebase and Realm under Robolectric. The static helpers
 * do setup: buyPackage pushes the PayUMoney screen through a gateway result, and ask creates a
 * chat over the API and reads its id back. rows flattens a tab's list into one string, so a whole
 * tab is compared in a single assertion. The tests drive Home through pause/resume cycles, drawer
 * items and a pushed chat message. They poll with waitUntil, because server, database and image
 * work finishes asynchronously. buyPackage, ask and rows are static and package-visible; the other
 * helpers are private.
 */
package com.dalrotra.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotra.AppTest;
import com.dalrotra.Firebase.Notification;
import com.dalrotra.Model.UserProfile;
import com.dalrotra.R;
import com.dalrotra.Terms;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ApiClient;
import com.dalrotra.api.ChatApi;
import com.dalrotra.stubserver.StubServer;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.payumoney.sdkui.ui.activities.PayUmoneyActivity;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import io.realm.Realm;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

/** Home, its chat lists, app feedback, logout and the drawer's screens. */
public class HomeTest extends AppTest {

    /** Buys a credit package through the app's payment screen, the billing stand-in told to answer paid. */
    static void buyPackage(int packId, int amount) {
        new ChatApi().setPurchaseListener((status, type) -> { }); // the Wallet, which starts the payment, listens
        // Makes the payment flow report success, so the gateway activity built below ends with a
        // result that PayUMoney treats as paid.
        PayUmoneyFlowManager.setTestPaymentSucceeds(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayUMoney.class);
        intent.putExtra("amt", amount);
        intent.putExtra("creditId", packId);
        PayUMoney pay = Robolectric.buildActivity(PayUMoney.class, intent).setup().get();
        // PayUMoney starts the gateway for a result asynchronously, so the test polls with peek,
        // which leaves the intent queued, and only then takes it with get.
        waitUntil(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult flow = shadowOf(pay).getNextStartedActivityForResult();
        // Only create() is run on the gateway; its result code and result intent are then handed
        // back to PayUMoney through receiveResult, the way onActivityResult would get them.
        Activity gateway = Robolectric.buildActivity(PayUmoneyActivity.class, flow.intent).create().get();
        shadowOf(pay).receiveResult(flow.intent, shadowOf(gateway).getResultCode(), shadowOf(gateway).getResultIntent());
        waitUntil(pay::isFinishing);
        // Finishing alone does not show that the purchase was accepted; the toast confirms that
        // the success branch ran.
        waitUntil(() -> ShadowToast.showedToast("Paid successfully!"));
    }

    /** Asks a query as the app's submit does (create_new_query.php); returns the new chat's id. */
    static int ask(int userId, String title, String image) throws Exception {
        // execute() runs the call synchronously on the test thread; the description is built from
        // the title, and rows later expects it as "Which <title>?".
        ApiClient.getApiService().createNewQuery(userId, title, "Which " + title + "?", image).execute();
        JsonArray chats = ApiClient.getApiService().getChatList(userId).execute().body();
        // Takes the last entry of the chat list as the new chat, so the list is read as oldest
        // first; an empty list makes get(-1) throw.
        return chats.get(chats.size() - 1).getAsJsonObject().get("id").getAsInt();
    }

    /** The rows the tab's list shows, each "title|description|date|unread;" ("-" for no badge), or "empty". */
    static String rows(Home home, int tab) {
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(tab);
        // With a condition that is already true, waitUntil serves only to let pending main-thread
        // work, such as the page change, run before the fragment's views are read.
        waitUntil(() -> true);
        // Tab 0 is open, 1 is closed, and any other index is read as the all tab.
        Fragment f = tab == 0 ? home.openFragment : tab == 1 ? home.closedFragment : home.allFragment;
        // A visible empty-chat message short-circuits to "empty" without reading the list.
        if (f.getView().findViewById(R.id.empty_chat_message).getVisibility() == View.VISIBLE) return "empty";
        RecyclerView list = f.getView().findViewById(R.id.open_recycle);
        StringBuilder s = new StringBuilder();
        // Only the RecyclerView's laid-out children are read, not the adapter's whole data set.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView count = row.findViewById(R.id.tv_notification);
            // Example: an unbadged row for Shoes gives "Shoes|Which Shoes?|<date>|-;", and a row
            // with one unread message ends in "|1;".
            s.append(((TextView) row.findViewById(R.id.chat_title)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.chat_desc)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.date)).getText()).append('|')
                    .append(count.getVisibility() == View.VISIBLE ? count.getText() : "-").append(';');
        }
        return s.toString();
    }

    /** The resource a row's picture was made from (-1 for a loaded one). */
    private static int picture(Fragment tab, int row) {
        RecyclerView list = tab.getView().findViewById(R.id.open_recycle);
        // getCreatedFromResId gives the drawable's resource id, or -1 when it was not inflated
        // from a resource, as with an image loaded from a URL.
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    private static int credits() {
        // Credits are read from the preferences that Home writes after fetching them.
        return UserPrefs.getInstance(RuntimeEnvironment.getApplication()).getCredits();
    }

    /** Home fetches credits and chats on each resume and lists them per tab, newest first. */
    @Test
    public void homeListsTheChatsPerTabAndOpensOne() throws Exception {
        int id = signedInUser("Hana", "hana@home.example").get("id").getAsInt();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        // A fresh user has no chats, so the all tab shows the empty message.
        waitUntil(() -> rows(home, 2).equals("empty"));
        buyPackage(2, 450);
        // The image field is a JSON array of objects keyed "0", each holding a picture URL on the
        // stub server; Shirt's rows should later show this picture.
        String image = "[{\"0\":\"" + StubServer.url() + "/clients/app/api/uploads/consultant_1.png\"}]";
        int shirt = ask(id, "Shirt", image);
        // Ending Shirt puts it under CLOSED, while Shoes, created next, stays OPEN.
        StubServer.endChat(shirt);
        // The pause of more than a second makes Shoes strictly newer than Shirt, so the
        // newest-first order below is fixed.
        Thread.sleep(1100);
        int shoes = ask(id, "Shoes", "[]");
        // Home fetches on resume, so a pause/resume cycle picks up the purchase and both chats.
        controller.pause().resume();
        waitUntil(() -> credits() == 300 && rows(home, 2).split(";").length == 2);
        // Row dates are today's date in dd-MM-yy form.
        String day = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yy"));
        assertEquals("Shoes|Which Shoes?|" + day + "|-;", rows(home, 0));
        assertEquals("Shirt|Which Shirt?|" + day + "|-;", rows(home, 1));
        assertEquals("Shoes|Which Shoes?|" + day + "|-;Shirt|Which Shirt?|" + day + "|-;", rows(home, 2));
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = home.getComponentName(); // Home is on screen when the consultant writes
        // A task list holding a single task, with Home as its top activity, is what the
        // notification service sees when it handles the message.
        shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // A chat-channel message for Shirt adds one unread message, which appears as badge 1 on
        // Shirt's row in both the closed and the all tab after the next resume.
        Robolectric.setupService(Notification.class).onMessageReceived(new RemoteMessage.Builder("x").addData("head", "Asha")
                .addData("description", "Hi").addData("channel", "chat").addData("chatId", "" + shirt)
                .addData("profile_img", "").addData("status", "1").build());
        controller.pause().resume();
        waitUntil(() -> rows(home, 2).endsWith("|1;"));
        assertEquals("Shoes|Which Shoes?|" + day + "|-;Shirt|Which Shirt?|" + day + "|1;", rows(home, 2));
        assertEquals("Shirt|Which Shirt?|" + day + "|1;", rows(home, 1));
        // The row of a chat with pictures shows its first one instead of the default.
        waitUntil(() -> picture(home.closedFragment, 0) != R.drawable.user);
        // Shoes was asked with "[]", so its open-tab row keeps the default user drawable.
        assertEquals(R.drawable.user, picture(home.openFragment, 0));
        // A row that showed a picture, bound again to a chat without one, shows the default.
        RecyclerView all = home.allFragment.getView().findViewById(R.id.open_recycle);
        waitUntil(() -> picture(home.allFragment, 1) != R.drawable.user);
        // Rebinds the second visible holder, which shows Shirt's picture, to position 0 (Shoes,
        // with no picture), so the default must replace the loaded image rather than keep the
        // recycled one.
        all.getAdapter().onBindViewHolder(all.getChildViewHolder(all.getChildAt(1)), 0);
        assertEquals(R.drawable.user, picture(home.allFragment, 1));
        RecyclerView list = home.closedFragment.getView().findViewById(R.id.open_recycle);
        list.getChildAt(0).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        // The row click passes the chat's id as the "chat_id" extra.
        assertEquals(shirt, chat.getIntExtra("chat_id", 0));

        // A chat closed while the user is on the Wallet's Buy page is under CLOSED as soon as Home is back.
        controller.pause();
        // The chat is ended only after Home has paused, so Shoes can move only through the fetch
        // on resume.
        WalletTest.showBuyPage(Robolectric.buildActivity(Wallet.class).setup().get());
        StubServer.endChat(shoes);
        controller.resume();
        waitUntil(() -> rows(home, 1).startsWith("Shoes|Which Shoes?|"));
        assertEquals("empty", rows(home, 0));
    }

    private static Home drawer(Home home, int item) {
        // Opens the drawer with the more button and fires the menu item as a tap would; returning
        // the same Home lets calls chain into next().
        home.findViewById(R.id.more).performClick();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        return home;
    }

    private static Intent next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls give
        // successive starts, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View feedback() {
        // The feedback form is shown in a popup window, so its views are read from the latest
        // popup's content.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** App feedback from the drawer; empty text gives its message, text goes to the server. */
    @Test
    public void appFeedbackIsSent() throws Exception {
        signedInUser("Fara", "fara@home.example");
        Home home = drawer(Robolectric.buildActivity(Home.class).setup().get(), R.id.feedback);
        // Saving with no text gives the enter-feedback message instead of sending.
        feedback().findViewById(R.id.save).performClick();
        waitUntil(() -> snackbar(home).equals(home.getString(R.string.enter_feedback_before_submit)));
        drawer(home, R.id.feedback);
        ((EditText) feedback().findViewById(R.id.app_feedback)).setText("Lovely app");
        feedback().findViewById(R.id.save).performClick();
        waitUntil(() -> snackbar(home).equals("Thank you for your feedback"));
    }

    /** Logout goes offline, forgets the user and the local store, opens Connect; Splash then opens Connect. */
    @Test
    public void logoutForgetsTheUser() throws Exception {
        // Finishing the intro first means the Splash at the end routes to Connect and not to
        // Intro.
        Robolectric.buildActivity(Intro.class).setup().get().findViewById(R.id.done).performClick();
        int id = signedInUser("Lou", "lou@home.example").get("id").getAsInt();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Object[] online = new Object[1];
        // The anonymous listener mirrors user/<id>/online into a one-slot array, since it can only
        // write to a captured final reference.
        FirebaseDatabase.getInstance().getReference("user/" + id + "/online").addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { online[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        // Waits until the user is online and a profile is stored in Realm, so logout's clearing of
        // both is really observed.
        waitUntil(() -> Boolean.TRUE.equals(online[0]) && Realm.getDefaultInstance().where(UserProfile.class).findFirst() != null);
        drawer(home, R.id.logout);
        waitUntil(home::isFinishing);
        // Connect is taken from the application's queue of started activities.
        Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Connect.class.getName(), connect.getComponent().getClassName());
        assertEquals(Boolean.FALSE, online[0]);
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication());
        // Logout leaves the user logged out, with id 0 and an empty email.
        assertTrue(!prefs.isLoggedIn() && prefs.getId() == 0 && prefs.getEmail().isEmpty());
        assertEquals(null, Realm.getDefaultInstance().where(UserProfile.class).findFirst());
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // With the intro done and no user, Splash routes to Connect after its 5 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Connect.class.getName(), next(splash).getComponent().getClassName());
    }

    /** About, Terms, Contact, Account, Share, Rate and How to use from the drawer. */
    @Test
    public void drawerOpensItsScreens() throws Exception {
        signedInUser("Dora", "dora@home.example");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        About about = Robolectric.buildActivity(About.class, next(drawer(home, R.id.about))).setup().get();
        // page downloads the URL the WebView last loaded, so the check covers the served HTML and
        // not just the address.
        assertTrue(page(shadowOf((WebView) about.findViewById(R.id.about_web)).getLastLoadedUrl()).contains("<h2>About us</h2>"));
        Terms terms = Robolectric.buildActivity(Terms.class, next(drawer(home, R.id.terms))).setup().get();
        assertTrue(page(shadowOf((WebView) terms.findViewById(R.id.term_web)).getLastLoadedUrl()).contains("<h2>Terms and Conditions</h2>"));
        Contact contact = Robolectric.buildActivity(Contact.class, next(drawer(home, R.id.contact))).setup().get();
        assertEquals(home.getString(R.string.contact_us), text(contact, R.id.toolbar_title));
        Account account = Robolectric.buildActivity(Account.class, next(drawer(home, R.id.account))).setup().get();
        assertEquals("dora@home.example", text(account, R.id.email));

        Intent share = next(drawer(home, R.id.share));
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share chooser wraps the actual send intent in EXTRA_INTENT, whose text must carry
        // the app's store link.
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.dalrotra"));

        // Rate: the store app when there is one, else the store's web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dalrotra"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, handler("browser"));
        // With only a browser registered, the market URI cannot resolve, so Rate falls back to the
        // web address.
        assertEquals(web.getData(), next(drawer(home, R.id.rate)).getData());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalrotra"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, handler("store"));
        // Once a store handler is registered, the market URI is chosen over the web address.
        assertEquals(market.getData(), next(drawer(home, R.id.rate)).getData());

        Intro intro = Robolectric.buildActivity(Intro.class, next(drawer(home, R.id.how_to_use))).setup().get();
        intro.findViewById(R.id.done).performClick();
        assertTrue(intro.isFinishing());
        assertEquals(null, next(intro));
    }

    /** Offline, Home says so on opening and logout keeps the user. */
    @Test
    public void offlineLogoutKeepsTheUser() throws Exception {
        signedInUser("Ola", "ola@home.example");
        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitUntil(() -> snackbar(home).equals(home.getString(R.string.internet_error)));
        drawer(home, R.id.logout);
        waitUntil(() -> true);
        // Offline, logout keeps the user logged in and leaves Home open.
        assertTrue(UserPrefs.getInstance(home).isLoggedIn() && !home.isFinishing());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static ResolveInfo handler(String name) {
        // Builds a minimal ResolveInfo whose activity package and class are named after the
        // argument.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + name;
        info.activityInfo.name = "com.example." + name + ".Main";
        return info;
    }

    private static String page(String url) throws Exception {
        // try-with-resources closes the stream; the whole body is read and decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
