/*
 * Covers the sign-up paths (e-mail through Connect and Register, the verification calls, Facebook
 * and Instagram), and supplies the static helpers that SignInTest imports. Snackbars replace one
 * another through animations, so shown and until advance the main looper's clock instead of only
 * draining it. landing checks both the screen's and the application's started-activity queues,
 * because Facebook sign-up starts the next screen from the application. Tests use nanoTime-based
 * addresses and ids so that runs against the shared stub server never collide. The Facebook test
 * account is set per test and cleared after each one.
 */
package com.dalrotra.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.dalrotra.AppTest;
import com.dalrotra.R;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ApiClient;
import com.dalrotra.api.ChatApi;
import com.dalrotra.instagram.InstagramApi;
import com.dalrotra.stubserver.StubServer;
import com.facebook.login.LoginManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Connect, Register, the e-mail verification calls, Facebook and Instagram sign-up. */
public class SignUpTest extends AppTest {

    @After
    public void clearFacebook() {
        // Without this, a test account set by one test would still be present in the next; the
        // cancelled-login test relies on there being none.
        LoginManager.setTestAccount(null, null, null, null, null);
    }

    /** Lets the clock run so the newest Snackbar has replaced the one before it, and returns its text. */
    static String shown(Activity activity) {
        // 400 ms of looper time is enough for a newer Snackbar's animation to replace the old one
        // before snackbar reads the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return snackbar(activity);
    }

    /** Like waitUntil, but lets the clock run (Snackbars replace each other through animations). */
    static void until(BooleanSupplier condition) {
        // Up to 400 rounds, each 100 ms of looper time plus 10 ms of real sleep: about 40 s of
        // simulated time and at least 4 s of real time, which gives network threads time to
        // answer.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition is checked once more after the loop, so the message appears only when
        // every round failed.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Throws ClassCastException if the id is not an EditText.
     */
    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Consumes the next started intent, so a second call reports the one after it; null when
     * nothing was started.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Waits for the screen the sign-up opens (started by the screen, or for Facebook by the application). */
    static String landing(Activity activity) {
        // peek leaves both queues intact while polling; only the queue that has an intent is
        // consumed below, with the screen's own queue read first.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        return (started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
                .getComponent().getClassName();
    }

    /**
     * Counts the mails the stub server recorded for this user id.
     */
    private static long mails(int userId) {
        return StubServer.sentMails().stream().filter(m -> m.userId == userId).count();
    }

    /**
     * Depth-first search over the view tree; returns the first WebView found, or null if there is
     * none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the Instagram button and lets the sign-in dialog's WebView reach the redirect with the code. */
    private static void instagram(Activity screen, String code) {
        screen.findViewById(R.id.connect_insta).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = webView(dialog.getWindow().getDecorView());
        // The dialog must first load the stub server's authorize page, proving the sign-in URL is
        // built on the configured server.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(StubServer.url() + "/oauth/authorize/"));
        // Calling shouldOverrideUrlLoading with the redirect URI and a code plays the browser's
        // redirect; true means the client handled the URL itself, and the dialog must have closed.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, InstagramApi.redirectUri + "?code=" + code));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void connectChecksTheAddressAndOpensRegisterWithIt() {
        // The address checks run in order (empty, then malformed), and Register opens only for a
        // valid address, receiving it through the intent.
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        connect.findViewById(R.id.next).performClick();
        assertEquals(connect.getString(R.string.enter_email_id), shown(connect));
        type(connect, R.id.email, "mia.example.com");
        connect.findViewById(R.id.next).performClick();
        assertEquals(connect.getString(R.string.enter_valid_email_id), shown(connect));
        assertEquals(null, next(connect));
        type(connect, R.id.email, "mia@example.com");
        connect.findViewById(R.id.next).performClick();
        Intent register = shadowOf(connect).getNextStartedActivity();
        assertEquals(Register.class.getName(), register.getComponent().getClassName());
        Register form = Robolectric.buildActivity(Register.class, register).setup().get();
        assertEquals("mia@example.com", text(form, R.id.email_edit));

        // Contact us wraps a mailto SENDTO intent in a chooser; the address comes from a string
        // resource.
        connect.findViewById(R.id.contact_us).performClick();
        Intent chooser = shadowOf(connect).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + connect.getString(R.string.contact_mail), mail.getData().toString());
    }

    @Test
    public void registerChecksInOrderCreatesTheUserAndOffersVerification() throws Exception {
        String email = "reg-" + System.nanoTime() + "@example.com";
        // The intent extra pre-fills the malformed "reg@", which is why the first step expects the
        // invalid-address message.
        Register form = Robolectric.buildActivity(Register.class, new Intent().putExtra("email", "reg@")).setup().get();
        // Each row gives the values for email, name, password and confirm, followed by the
        // expected message. Null keeps what earlier rows typed, so each row fixes exactly one
        // error and exposes the next. For example, row five types "secret1" against "Secret1",
        // which gives password_error, and row six matches them but the terms box is still
        // unticked.
        String[][] steps = {
                {null, null, null, null, form.getString(R.string.enter_valid_email_id)},
                {email, null, null, null, form.getString(R.string.enter_your_name)},
                {null, "Noor", null, null, form.getString(R.string.enter_password)},
                {null, null, "Secret1", null, form.getString(R.string.enter_confirm_password)},
                {null, null, null, "secret1", form.getString(R.string.password_error)},
                {null, null, null, "Secret1", form.getString(R.string.terms_error)}};
        int[] fields = {R.id.email_edit, R.id.name_edit, R.id.pass_edit, R.id.confirm_edit};
        for (String[] step : steps) {
            for (int i = 0; i < fields.length; i++) if (step[i] != null) type(form, fields[i], step[i]);
            form.findViewById(R.id.register).performClick();
            assertEquals(step[4], shown(form));
        }
        // A userId of 0 means the server has no such user: no failed step reached it.
        assertEquals(0, StubServer.userId(email));

        form.findViewById(R.id.terms_check).performClick();
        form.findViewById(R.id.register).performClick();
        // On success the form is hidden and the verify panel shows the address that was
        // registered.
        waitUntil(() -> form.findViewById(R.id.email_verify_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.register_layout).getVisibility());
        assertEquals(email, text(form, R.id.verify_email));
        int id = StubServer.userId(email);
        assertNotEquals(0, id);
        assertTrue(StubServer.lastVerifyKey(email) != null);

        Thread.sleep(500); // the mail calls made on registering have been answered
        // The resend must add exactly one mail to the count taken here.
        long before = mails(id);
        form.findViewById(R.id.resend_email).performClick();
        assertEquals(form.getString(R.string.resend_toast), shown(form));
        until(() -> mails(id) == before + 1);
        // The first mailed link still verifies the user after the resend, and Login then succeeds.
        String link = StubServer.sentMails().stream().filter(m -> m.userId == id).findFirst().get().link;
        // Fetching the link over HTTP is what performs the verification; the page it returns
        // confirms it.
        try (InputStream opened = new URL(link).openStream()) {
            assertTrue(new String(opened.readAllBytes(), StandardCharsets.UTF_8).contains("has been verified"));
        }
        assertEquals(CreateProfile.class.getName(), landing(SignInTest.login(email, "Secret1")));

        // Change e-mail returns to the form with the address kept, ready to be edited.
        form.findViewById(R.id.change_email).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.register_layout).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.email_verify_layout).getVisibility());
        assertEquals(email, text(form, R.id.email_edit));

        // Terms opens a popup whose WebView loads the terms page from the stub server; back closes
        // it.
        form.findViewById(R.id.terms).performClick();
        PopupWindow terms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(terms.isShowing());
        WebView page = terms.getContentView().findViewById(R.id.term_web);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(StubServer.url() + "/"));
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/terms_and_condition.html"));
        terms.getContentView().findViewById(R.id.back).performClick();
        assertFalse(terms.isShowing());
    }

    @Test
    public void registerShowsTheServerRefusalForAKnownAddress() {
        String email = "twice-" + System.nanoTime() + "@example.com";
        Register form = Robolectric.buildActivity(Register.class, new Intent().putExtra("email", email)).setup().get();
        type(form, R.id.name_edit, "Ola");
        type(form, R.id.pass_edit, "pw");
        type(form, R.id.confirm_edit, "pw");
        form.findViewById(R.id.terms_check).performClick();
        // The first registration succeeds; change e-mail then goes back to the same filled form,
        // and the second submit is refused with the server's own text while the form stays
        // visible.
        form.findViewById(R.id.register).performClick();
        waitUntil(() -> form.findViewById(R.id.email_verify_layout).getVisibility() == View.VISIBLE);
        form.findViewById(R.id.change_email).performClick();
        form.findViewById(R.id.register).performClick();
        until(() -> snackbar(form).contains("already registered"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.register_layout).getVisibility());
    }

    @Test
    public void verificationCallsShowTheServerMessage() throws Exception {
        String email = "verify-" + System.nanoTime() + "@example.com";
        // The user is created through the API; ForgotPasswordEmail serves only as the host whose
        // frame the ChatApi calls are given for their Snackbars.
        ApiClient.getApiService().insertUser("Ines", email, "pw", "", "", "", "", "", "", "", "", 0, "", "android").execute();
        int id = StubServer.userId(email);
        ForgotPasswordEmail host = Robolectric.buildActivity(ForgotPasswordEmail.class).setup().get();
        View frame = host.findViewById(R.id.frame);
        List<Boolean> results = new ArrayList<>();
        // The listener is registered through one ChatApi instance, yet the test expects it to
        // receive the results of the static verifyEmail calls below, in call order.
        new ChatApi().setStatusListener((status, layer) -> results.add(status));

        String first = StubServer.lastVerifyKey(email);
        new ChatApi().resendVerification(host.findViewById(R.id.frame), host, email);
        until(() -> snackbar(host).equals("A verification mail has been sent to " + email));
        String key = StubServer.lastVerifyKey(email);
        // Resending reuses the key issued at registration rather than making a new one.
        assertEquals(first, key);

        // The prefix makes the key wrong, so the listener reports false and the server's refusal
        // is shown.
        ChatApi.verifyEmail(frame, host, id, "made-up" + key);
        waitUntil(() -> results.size() == 1);
        assertEquals(false, results.get(0));
        until(() -> snackbar(host).equals("Invalid or expired verification key"));

        ChatApi.verifyEmail(frame, host, id, key);
        waitUntil(() -> results.size() == 2);
        assertEquals(true, results.get(1));
        until(() -> snackbar(host).equals("Your e-mail has been verified. You can log in now."));

        // An address the server does not know gets the same refusal text as forgot-password.
        new ChatApi().resendVerification(host.findViewById(R.id.frame), host, "nobody-" + email);
        until(() -> snackbar(host).equals("No account is registered with this e-mail"));
    }

    @Test
    public void facebookSignUpFromConnectAndRegister() {
        String email = "ravi-" + System.nanoTime() + "@example.com";
        // The test account supplies the id, name, address, gender and birthday that the Facebook
        // login returns.
        LoginManager.setTestAccount("fb-" + System.nanoTime(), "Ravi Rao", email, "male", "05/12/1990");
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        connect.findViewById(R.id.connect_fb).performClick();
        assertEquals(CreateProfile.class.getName(), landing(connect));
        // Connect finishes, and UserPrefs holds the name and the id that the server gave this
        // address.
        assertTrue(connect.isFinishing());
        assertEquals("Ravi Rao", UserPrefs.getInstance(connect).getName());
        assertEquals(StubServer.userId(email), UserPrefs.getInstance(connect).getId());

        // A second account, this time without gender or birthday, signs up from Register as well.
        LoginManager.setTestAccount("fb-" + System.nanoTime(), "Lena", "lena-" + System.nanoTime() + "@example.com", null, null);
        Register form = Robolectric.buildActivity(Register.class).setup().get();
        form.findViewById(R.id.connect_fb).performClick();
        assertEquals(CreateProfile.class.getName(), landing(form));
        assertEquals("Lena", UserPrefs.getInstance(form).getName());
    }

    @Test
    public void facebookWithoutAccountIsCancelledAndAReturningUserWithWaistGoesHome() throws Exception {
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        // No test account is set here (cleared after the previous test), so the login is cancelled
        // and nothing opens.
        connect.findViewById(R.id.connect_fb).performClick();
        until(() -> snackbar(connect).equals(connect.getString(R.string.login_cancel)));
        assertEquals(null, next(connect));

        String email = "back-" + System.nanoTime() + "@example.com";
        int id = signedInUser("Back", email).get("id").getAsInt();
        // The fifth argument stores "fb" plus the address, the same id given to setTestAccount
        // below, so the Facebook login finds this existing user; with the trailing strings filled
        // in, it lands on Home.
        ApiClient.getApiService().updateUser(id, "Back", email, "", "fb" + email, "", "", "", "", "", "", "170", "60",
                "90", "75", "95").execute();
        LoginManager.setTestAccount("fb" + email, "Back", email, null, null);
        Register form = Robolectric.buildActivity(Register.class).setup().get();
        form.findViewById(R.id.connect_fb).performClick();
        assertEquals(Home.class.getName(), landing(form));
    }

    @Test
    public void instagramSignUpFromConnectAndRegister() {
        String code = "c" + System.nanoTime();
        // The stub server will exchange this code for the id "ig" plus code, a username and a
        // display name.
        StubServer.addInstagramCode(code, "ig" + code, "rita.k", "Rita K");
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        instagram(connect, code);
        assertEquals(CreateProfile.class.getName(), landing(connect));
        assertEquals("Rita K", UserPrefs.getInstance(connect).getName());
        assertEquals("ig" + code, UserPrefs.getInstance(connect).getInstaId());

        String other = "d" + System.nanoTime();
        StubServer.addInstagramCode(other, "ig" + other, "omar", "Omar");
        Register form = Robolectric.buildActivity(Register.class).setup().get();
        instagram(form, other);
        assertEquals(CreateProfile.class.getName(), landing(form));
        assertEquals("ig" + other, UserPrefs.getInstance(form).getInstaId());
    }

    @Test
    public void instagramRefusedCodeShowsTheErrorAndAReturningUserWithWaistGoesHome() throws Exception {
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        // A code the server never issued is refused on both screens with the cancel message, and
        // nothing is started.
        instagram(connect, "never-issued");
        until(() -> snackbar(connect).equals(connect.getString(R.string.login_cancel)));
        assertEquals(null, next(connect));
        Register form = Robolectric.buildActivity(Register.class).setup().get();
        instagram(form, "never-issued");
        until(() -> snackbar(form).equals(form.getString(R.string.login_cancel)));
        assertEquals(null, next(form));

        String code = "e" + System.nanoTime();
        // The user is inserted and completed with the same Instagram id that the code maps to, so
        // signing in with it later leads to Home rather than CreateProfile.
        int id = ApiClient.getApiService().insertUser("Zoe", "", "", "", "ig" + code, "zoe", "", "", "", "", "", 1, "",
                "android").execute().body().get("id").getAsInt();
        ApiClient.getApiService().updateUser(id, "Zoe", "", "", "", "ig" + code, "zoe", "", "", "", "", "170", "60", "90",
                "75", "95").execute();
        StubServer.addInstagramCode(code, "ig" + code, "zoe", "Zoe");
        Connect back = Robolectric.buildActivity(Connect.class).setup().get();
        instagram(back, code);
        assertEquals(Home.class.getName(), landing(back));
    }
}
