package com.dalrotra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ApiClient;
import com.dalrotra.stubserver.StubServer;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs each test on the app as the manifest joins it, against the stand-in server (started once,
 * the app pointed at it by the dalrotra.server setting) and the in-process stand-ins, cleared
 * before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void setUpApp() {
        System.setProperty("dalrotra.server", "http://127.0.0.1:" + StubServer.start(0));
        // Robolectric plays no sound: it is told each media file's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        new UserPrefs(RuntimeEnvironment.getApplication());
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    @After
    public void tearDownApp() throws Exception {
        // DalroTra.onCreate sets Picasso's singleton once per process; each test has its own.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        PayUmoneyFlowManager.setTestPaymentSucceeds(false);
        serverAt(null);
    }

    /** Builds the app's API client anew for this server address (null: the stand-in server's). */
    protected static void serverAt(String address) throws Exception {
        Field retrofit = ApiClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        retrofit.set(null, null);
        System.setProperty("dalrotra.server", address != null ? address : "http://127.0.0.1:" + StubServer.start(0));
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The text of the Snackbar that an AppUtilities.show* helper put up in the activity, or "". */
    protected static String snackbar(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? "" : ((TextView) text).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Signs a verified user up through insert_user.php (a social sign-up, as Connect's Facebook
     * button sends it) and saves the answer as the app does, so the user is logged in.
     */
    protected static JsonObject signedInUser(String name, String email) throws Exception {
        JsonObject user = ApiClient.getApiService().insertUser(name, email, "", "fb" + email, "", "", "",
                "", "", "", "", 1, UserPrefs.getInstance(RuntimeEnvironment.getApplication()).getFcmid(),
                "android").execute().body();
        AppUtilities.saveProfile(RuntimeEnvironment.getApplication(), user);
        return user;
    }
}
