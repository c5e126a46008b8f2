/*
 * Drives the login, forgot-password and password-reset screens under Robolectric against the stub
 * server, reusing the typing, Snackbar-reading and waiting helpers from SignUpTest. Each test
 * registers a fresh address through the API, then plays the screens as a user would. `login` walks
 * from Connect to Login and submits the form. `reset` resolves the mailed link through the package
 * manager so the test also checks which activity claims it. Results are judged by the shown
 * message, the next started activity and whether the screen finishes.
 */
package com.dalrotra.Activities;

import static com.dalrotra.Activities.SignUpTest.landing;
import static com.dalrotra.Activities.SignUpTest.shown;
import static com.dalrotra.Activities.SignUpTest.type;
import static com.dalrotra.Activities.SignUpTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.dalrotra.AppTest;
import com.dalrotra.R;
import com.dalrotra.api.ApiClient;
import com.dalrotra.api.ApiService;
import com.dalrotra.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Login, forgot password and the reset link. */
public class SignInTest extends AppTest {

    /** A user registered by e-mail through insert_user.php; verified with the key the server mailed unless told not to. */
    private static String registered(String password, boolean verified) throws Exception {
        // The nanoTime suffix gives every call its own address, since the server refuses an
        // address it already knows.
        String email = "in-" + System.nanoTime() + "@example.com";
        ApiService api = ApiClient.getApiService();
        // Registration goes straight to the API rather than through Register, so only the screen
        // under test is driven.
        api.insertUser("Sam", email, password, "", "", "", "", "", "", "", "", 0, "", "android").execute();
        // The user id and verification key are read back from the stub server by address, as if
        // taken from the mailed link; an unverified user is turned away at login.
        if (verified) api.verifyUser(StubServer.userId(email), StubServer.lastVerifyKey(email)).execute();
        return email;
    }

    /**
     * Starts from Connect so that Login receives the intent Connect really starts, then submits
     * and returns at once; callers wait for the outcome with until, shown or landing.
     */
    static Login login(String email, String password) {
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        connect.findViewById(R.id.login).performClick();
        // getNextStartedActivity consumes Connect's queued intent, so each call needs a freshly
        // built Connect.
        Login login = Robolectric.buildActivity(Login.class, shadowOf(connect).getNextStartedActivity()).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void registeredUserLogsInFromConnectAndRegister() throws Exception {
        String email = registered("Pass-1", true);
        // Only the letter case of the password differs, so this proves the comparison is
        // case-sensitive.
        Login wrong = login(email, "pass-1");
        until(() -> shown(wrong).equals("Invalid e-mail or password"));
        // A refused login starts nothing.
        assertEquals(null, shadowOf(wrong).getNextStartedActivity());
        Login right = login(email, "Pass-1");
        // A verified user with no profile yet lands on CreateProfile, and Login closes itself.
        assertEquals(CreateProfile.class.getName(), landing(right));
        assertTrue(right.isFinishing());

        // Register's next button leads to Login, the second way in that the test name refers to.
        Register form = Robolectric.buildActivity(Register.class).setup().get();
        form.findViewById(R.id.next_button).performClick();
        assertEquals(Login.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginChecksFieldsRefusesUnverifiedAndSendsACompleteProfileHome() throws Exception {
        // The field checks run without a server call, so the message is read at once, and in
        // order: empty address, malformed address, then empty password.
        Login login = login("", "x");
        assertEquals(login.getString(R.string.enter_email_id), shown(login));
        type(login, R.id.email, "sam@");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.enter_valid_email_id), shown(login));
        type(login, R.id.email, "sam@example.com");
        type(login, R.id.password, "");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.enter_password), shown(login));

        // An unverified account is refused with a server message, and Login stays open for another
        // try.
        Login unverified = login(registered("pw", false), "pw");
        until(() -> shown(unverified).startsWith("Please verify your e-mail first"));
        assertFalse(unverified.isFinishing());

        String email = registered("pw", true);
        // With the five trailing strings filled in, the profile counts as complete, and login then
        // lands on Home instead of CreateProfile.
        ApiClient.getApiService().updateUser(StubServer.userId(email), "Sam", email, "", "", "", "", "", "", "", "",
                "170", "60", "90", "75", "95").execute();
        assertEquals(Home.class.getName(), landing(login(email, "pw")));
    }

    @Test
    public void forgotPasswordSendsTheLinkForAKnownAddress() throws Exception {
        String email = registered("old", true);
        // Login is built without an intent here; its forgot-password link does not depend on one.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.forgot_password).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordEmail.class.getName(), intent.getComponent().getClassName());
        ForgotPasswordEmail forgot = Robolectric.buildActivity(ForgotPasswordEmail.class, intent).setup().get();
        type(forgot, R.id.et_email, email);
        forgot.findViewById(R.id.bt_submit).performClick();
        // The success message repeats the address, and the server records a reset link for it.
        until(() -> shown(forgot).equals("A link to reset your password has been sent to " + email));
        assertTrue(StubServer.lastResetLink(email) != null);
        // The screen closes by itself after a successful request.
        until(forgot::isFinishing);
    }

    @Test
    public void forgotPasswordRefusesEmptyMalformedAndUnknownAddresses() throws Exception {
        // Each refusal leaves the screen open; only the unknown address needs a server round trip,
        // hence until.
        ForgotPasswordEmail forgot = Robolectric.buildActivity(ForgotPasswordEmail.class).setup().get();
        forgot.findViewById(R.id.bt_submit).performClick();
        assertEquals(forgot.getString(R.string.enter_email_id), shown(forgot));
        type(forgot, R.id.et_email, "who.example.com");
        forgot.findViewById(R.id.bt_submit).performClick();
        assertEquals(forgot.getString(R.string.enter_valid_email_id), shown(forgot));
        type(forgot, R.id.et_email, "nobody-" + System.nanoTime() + "@example.com");
        forgot.findViewById(R.id.bt_submit).performClick();
        until(() -> shown(forgot).equals("No account is registered with this e-mail"));
        assertFalse(forgot.isFinishing());
        // A request that fails leaves the address open to correct and send again.
        serverAt("http://127.0.0.1:1");
        // The same unknown address is resubmitted, but now to a server that cannot be reached.
        forgot.findViewById(R.id.bt_submit).performClick();
        until(() -> shown(forgot).equals(forgot.getString(R.string.response_error)));
        assertTrue(forgot.findViewById(R.id.et_email).isEnabled());
        assertFalse(forgot.isFinishing());
    }

    /** Opens the mailed link as Android does: the package manager picks the activity that claims it. */
    private static ChangePassword reset(String link, String password, String again) {
        // ACTION_VIEW with the link as data is what a mail app would send.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // If no activity claims the link, resolveActivity returns null and the test fails here.
        ActivityInfo claimed = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(ChangePassword.class.getName(), claimed.name);
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class,
                view.setClassName(claimed.packageName, claimed.name)).setup().get();
        type(screen, R.id.newPassword, password);
        type(screen, R.id.newPasswordAgain, again);
        screen.findViewById(R.id.submit).performClick();
        return screen;
    }

    @Test
    public void resetLinkChangesThePasswordForLogin() throws Exception {
        String email = registered("old", true);
        // The reset mail is requested through the API, skipping the forgot-password screen.
        ApiClient.getApiService().forgotPassword(email).execute();
        ChangePassword screen = reset(StubServer.lastResetLink(email), "New-2", "New-2");
        until(() -> shown(screen).equals(screen.getString(R.string.password_changed_successfully)));
        until(screen::isFinishing);
        // The old password no longer works, and the new one leads to CreateProfile because the
        // profile is still empty.
        Login old = login(email, "old");
        until(() -> shown(old).equals("Invalid e-mail or password"));
        assertEquals(CreateProfile.class.getName(), landing(login(email, "New-2")));
    }

    @Test
    public void resetRefusesDifferentPasswordsAndAUsedLink() throws Exception {
        String email = registered("old", true);
        ApiClient.getApiService().forgotPassword(email).execute();
        String link = StubServer.lastResetLink(email);
        // A mismatch is caught on the screen before any request, so shown is read without waiting.
        ChangePassword mismatch = reset(link, "New-2", "New-3");
        assertEquals(mismatch.getString(R.string.didnotMatch), shown(mismatch));
        ChangePassword changed = reset(link, "New-2", "New-2");
        until(() -> shown(changed).equals(changed.getString(R.string.password_changed_successfully)));
        // A link works once: reusing it after a successful change is refused, and the screen stays
        // open.
        ChangePassword again = reset(link, "New-4", "New-4");
        until(() -> shown(again).equals(again.getString(R.string.unable_to_change_password)));
        assertFalse(again.isFinishing());
        // Splitting on "&username=" keeps only the part before it, so this link lacks that
        // parameter and anything after it, and it is refused as well.
        ChangePassword nameless = reset(link.split("&username=")[0], "New-4", "New-4");
        until(() -> shown(nameless).equals(nameless.getString(R.string.unable_to_change_password)));
    }
}
