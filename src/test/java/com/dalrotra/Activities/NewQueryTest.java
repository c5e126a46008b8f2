/*
 * Drives Home's new-query popup under Robolectric, from the "+" tap to a chat on the server. The
 * Pictures provider serves album rows to AlbumSelectActivity, picture writes real JPEG files for
 * it, and pick, popup, shown and says tap through popups and poll their state. The first test
 * fills all five picture slots from the camera, the album and the gallery, submits, and checks the
 * server's credits and chat list. The second test walks the refusals in the order Home raises
 * them: credits, title, description, pictures, camera.
 */
package com.dalrotra.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.dalrotra.AppTest;
import com.dalrotra.R;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ApiClient;
import com.dalrotra.stubserver.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** A new query from Home's "+" button, its pictures and its checks. */
public class NewQueryTest extends AppTest {

    /** The device's picture store: one album ("Camera", bucket 7) of these files. */
    public static class Pictures extends ContentProvider {
        /**
         * Static so that the provider instance registered with the resolver and the test share one
         * list. It outlives a single test, so the test clears it before filling it.
         */
        static final ArrayList<String> files = new ArrayList<>();

        /**
         * Ignores the uri, selection and order, so every query lists every file. A one-column
         * projection gets the path alone. Any other projection gets bucket "7", album "Camera" and
         * the path in that order, and MatrixCursor.addRow throws unless that projection has
         * exactly three columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String file : files) {
                cursor.addRow(projection.length == 1 ? new Object[]{file} : new Object[]{"7", "Camera", file});
            }
            return cursor;
        }
        /**
         * Returning true marks the provider as loaded. The remaining overrides do nothing, since
         * the tests only read from it.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Reads whichever popup window the application showed last, so each call has to follow the
     * click that opened the wanted popup.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Writes a blank 32x32 bitmap as a quality-90 JPEG named name.jpg in the cache folder and
     * returns its path. Reusing a name overwrites the earlier file.
     */
    private static String picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** A signed-in user on Home, with 100 credits bought on the payment screen when asked. */
    private static Home homeWithCredits(String email, boolean buy) throws Exception {
        signedInUser("Nia", email);
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        // Home's open fragment has to have a view before any of its buttons are clicked.
        waitUntil(() -> home.openFragment.getView() != null);
        if (buy) {
            HomeTest.buyPackage(1, 100);
            // After the purchase, Home is cycled through pause and resume, and then the stored
            // balance is polled until it reads exactly 100.
            controller.pause().resume();
            waitUntil(() -> UserPrefs.getInstance(home).getCredits() == 100);
        }
        return home;
    }

    private static void says(Home home, int message) {
        // Polls AppTest's snackbar text until it equals the resolved string resource.
        waitUntil(() -> snackbar(home).equals(home.getString(message)));
    }

    private static boolean shown(View popup, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
        return popup.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps slot n (1..5) of the query popup and then camera or gallery in the pick popup. */
    private static void pick(Home home, View query, int slot, int source) {
        // Slot n maps to index n - 1: slot 3 gives query_image3. A slot outside 1..5 throws
        // ArrayIndexOutOfBoundsException.
        query.findViewById(new int[]{R.id.query_image1, R.id.query_image2, R.id.query_image3, R.id.query_image4,
                R.id.query_image5}[slot - 1]).performClick();
        // The slot tap opened the pick popup, so popup() now returns that popup and not the query
        // popup.
        popup().findViewById(source).performClick();
    }

    /** Camera photo, album pictures (at most 5 in all), a gallery replacement, then submit. */
    @Test
    public void newQueryWithPicturesIsSubmitted() throws Exception {
        // The permissions and the camera feature are both set. The second test grants the
        // permissions without the feature and gets camera_error.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Home home = homeWithCredits("nia@query.example", true);
        home.findViewById(R.id.add_stylist).performClick();
        View query = popup();
        query.findViewById(R.id.query_upload).performClick();
        // After the upload tap only the first card shows, and the later cards appear one by one as
        // slots fill.
        assertTrue(shown(query, R.id.query_card1) && !shown(query, R.id.query_upload) && !shown(query, R.id.query_card2));

        // Each pass builds Camera from the intent Home started, takes a photo, then waits for card
        // 2 to show and for slot 1's progress bar to hide, which marks the upload as finished.
        for (int take = 0; take < 2; take++) { // a retake replaces the slot's photo
            pick(home, query, 1, R.id.camera);
            Camera camera = Robolectric.buildActivity(Camera.class, shadowOf(home).getNextStartedActivity()).setup().get();
            camera.findViewById(R.id.record_button).performClick();
            waitUntil(() -> shown(query, R.id.query_card2));
            waitUntil(() -> !shown(query, R.id.query_progressBar1));
        }
        // Two takes into slot 1 still leave exactly one local path and one uploaded path.
        assertEquals(1, home.imagePaths.size());
        assertEquals(1, home.uploadedPaths.size());
        assertTrue(!shown(query, R.id.query_card3));

        // The album picker offers the 4 slots left and refuses a fifth picture.
        Pictures.files.clear();
        // Five files, a to e, against the four free slots 2 to 5.
        for (String name : new String[]{"a", "b", "c", "d", "e"}) Pictures.files.add(picture(name));
        // Registering under MediaStore's authority routes the album screen's media queries to
        // Pictures.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Pictures());
        pick(home, query, 2, R.id.gallery);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        AlbumSelectActivity album = Robolectric.buildActivity(AlbumSelectActivity.class, started.intent).setup().get();
        GridView grid = album.findViewById(R.id.grid);
        // Every row shares bucket 7, so the grid first lists a single album and this click at
        // position 0 opens it. The loop then clicks positions 0 to 4, which is five pictures.
        grid.performItemClick(null, 0, 0);
        for (int i = 0; i < 5; i++) grid.performItemClick(null, i, i);
        // The toast is image_limit formatted with 4, the number of slots left.
        assertEquals(album.getString(R.string.image_limit, 4), ShadowToast.getTextOfLatestToast());
        album.findViewById(R.id.done).performClick();
        // Home gets the album screen's own result code and data, as if the album screen had
        // returned them.
        shadowOf(home).receiveResult(started.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        // Four pictures land in slots 2 to 5, and slot 5 is still uploading at this point.
        assertTrue(shown(query, R.id.query_card5) && shown(query, R.id.query_progressBar5));
        waitUntil(() -> !shown(query, R.id.query_progressBar5) && !shown(query, R.id.query_progressBar2));

        // One picture from the gallery replaces slot 3's.
        pick(home, query, 3, R.id.gallery);
        ShadowActivity.IntentForResult gallery = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        ((EditText) query.findViewById(R.id.query_title)).setText("Party");
        ((EditText) query.findViewById(R.id.query_description)).setText("What to wear?");
        // Picture f answers the gallery intent for slot 3, replacing the album picture that was
        // there.
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture("f")))));
        // The first submit comes while slot 3 is still uploading and is refused. After its
        // progress bar hides, the second submit goes through.
        query.findViewById(R.id.submit_query).performClick();
        says(home, R.string.wait_image_is_uploading);
        waitUntil(() -> !shown(query, R.id.query_progressBar3));
        query.findViewById(R.id.submit_query).performClick();
        waitUntil(() -> snackbar(home).startsWith("Your query has been sent to "));
        int id = StubServer.userId("nia@query.example");
        // The 100 bought credits are all gone on the server after the send.
        assertEquals(0, StubServer.credits(id));
        JsonArray chats = ApiClient.getApiService().getChatList(id).execute().body();
        assertEquals(1, chats.size());
        // The chat's image field is a string that holds a JSON array, so it is parsed a second
        // time and should hold five entries.
        assertEquals(5, JsonParser.parseString(chats.get(0).getAsJsonObject().get("image").getAsString()).getAsJsonArray().size());
        // Rows 0 and 2 start with the new chat's title and description.
        waitUntil(() -> HomeTest.rows(home, 0).startsWith("Party|What to wear?|"));
        assertTrue(HomeTest.rows(home, 2).startsWith("Party|What to wear?|"));
        assertEquals("empty", HomeTest.rows(home, 1)); // no chat is closed

        // The next query has none of this one's pictures.
        UserPrefs.getInstance(home).setCredits(100);
        // Credits are reset locally so the credit check passes and the refusal has to come from
        // the pictures.
        home.findViewById(R.id.add_stylist).performClick();
        View next = popup();
        ((EditText) next.findViewById(R.id.query_title)).setText("Shoes");
        ((EditText) next.findViewById(R.id.query_description)).setText("Which pair?");
        next.findViewById(R.id.submit_query).performClick();
        // query_image_error shows that the new popup starts with no pictures from the last query.
        says(home, R.string.query_image_error);
    }

    /** The new query's checks: too few credits, a missing title, description or picture, and no camera. */
    @Test
    public void newQueryChecksCreditsAndFields() throws Exception {
        // No purchase is made, so the "+" tap is refused with no_credit_error.
        Home home = homeWithCredits("noor@query.example", false);
        home.findViewById(R.id.add_stylist).performClick();
        says(home, R.string.no_credit_error);
        // Here the balance is awaited without cycling Home through pause and resume.
        HomeTest.buyPackage(1, 100);
        waitUntil(() -> UserPrefs.getInstance(home).getCredits() == 100);
        home.findViewById(R.id.add_stylist).performClick();
        View query = popup();
        // With every field empty, the title is the first refusal, then the description, then the
        // pictures.
        query.findViewById(R.id.submit_query).performClick();
        says(home, R.string.enter_query_title);
        ((EditText) query.findViewById(R.id.query_title)).setText("Coat");
        query.findViewById(R.id.submit_query).performClick();
        says(home, R.string.enter_query_desc);
        ((EditText) query.findViewById(R.id.query_description)).setText("Which coat?");
        query.findViewById(R.id.submit_query).performClick();
        says(home, R.string.query_image_error);
        query.findViewById(R.id.query_upload).performClick();
        // This tap comes before any permission is granted.
        query.findViewById(R.id.query_image1).performClick();
        // The call passes empty name and result arrays and must return without throwing for the
        // test to go on.
        home.onRequestPermissionsResult(2233, new String[0], new int[0]); // an interrupted request
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permissions are granted now but the camera feature is not set in this test, so the
        // camera choice is refused.
        pick(home, query, 1, R.id.camera);
        says(home, R.string.camera_error);

        // Home made anew (turned while the album was open) gets the album's answer.
        Home turned = Robolectric.buildActivity(Home.class).setup().get();
        // This Home has no pending state from the popup, and the test only requires that both
        // calls return without throwing.
        turned.onActivityResult(2000, Activity.RESULT_OK, new Intent());
        turned.onRequestPermissionsResult(2233, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
    }
}
