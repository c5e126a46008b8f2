/*
 * Runs the profile screens against StubServer and checks what reaches the server and UserPrefs,
 * and which screen is started next. profiledUser stores a complete profile through the API client
 * and saves it locally. allowCamera makes the Camera activity answer capture intents. choose,
 * takePhoto and pickPhoto drive the image_picker popup and hand results back to the screen.
 * showsSavedPhoto steps the main looper until Picasso has drawn a bitmap of the expected width,
 * and served downloads a stored photo URL so its bytes can be compared with the file sent.
 * pickDate, next and slide feed CreateProfile's date dialog and BodyProfile's pages, and each is
 * followed by idling the looper so the screen updates before it is read.
 */
package com.dalrotra.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotra.AppTest;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ApiClient;
import com.dalrotra.stubserver.StubServer;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** CreateProfile, BodyProfile, Profile and Account on the stand-in server. */
public class ProfileTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static UserPrefs prefs() {
        return UserPrefs.getInstance(app());
    }

    /**
     * Encodes a blank bitmap of the given size as a quality-90 JPEG in memory. shownWidth later
     * recognizes the picture by its width, such as 20 or 40.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A signed-in user whose profile was completed (with a 20x20 photo) through update_user.php. */
    private static JsonObject profiledUser(String name, String email) throws Exception {
        // AppTest's signedInUser returns the user's JSON, and its id addresses the update.
        int id = signedInUser(name, email).get("id").getAsInt();
        // A multipart part named profile_img, with file name "temp", carries a 20x20 JPEG.
        MultipartBody.Part photo = MultipartBody.Part.createFormData("profile_img", "temp",
                RequestBody.create(MediaType.parse("multipart/form-data"), jpeg(20, 20)));
        // The arguments are positional: the date of birth "4-7-1990" (day, then month), gender,
        // mobile, the photo, then height, weight, chest, waist and hip. Profile later shows that
        // date as 4-JULY-1990.
        JsonObject user = ApiClient.getApiService().updateUserMultipart(id, name, email, "", "", "", "", "4-7-1990",
                "female", "9123456780", "", photo, "5'10\"", "55 Kg", "34 Inch", "28 Inch", "36 Inch").execute().body();
        // Saving the server's answer into the preferences lets the screens read the profile
        // without another request.
        AppUtilities.saveProfile(app(), user);
        return user;
    }

    /**
     * Permissions granted and the Camera screen answering the capture intent, as a camera app would.
     * FileProvider keeps the folders of the first test's app for the process: each test has its own.
     */
    private static void allowCamera() throws Exception {
        // The field is private and static, so it is read by reflection with a null receiver before
        // it is cleared.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // CATEGORY_DEFAULT is needed because implicit intents passed to startActivity only match
        // filters that carry it.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // With this filter, the package manager resolves ACTION_IMAGE_CAPTURE to the Camera
        // activity.
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName(app(), Camera.class), capture);
    }

    /**
     * Returns the intent the screen started for a result after the option was tapped. If nothing
     * was started the result is null, and callers that read .intent would throw.
     */
    private static ShadowActivity.IntentForResult choose(Activity screen, int option) {
        screen.findViewById(R.id.image_picker).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(option).performClick();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** Camera option: the Camera screen takes the photo into the file the capture intent names. */
    private static File takePhoto(Activity screen) {
        ShadowActivity.IntentForResult capture = choose(screen, R.id.camera);
        // The file name is the last segment of the EXTRA_OUTPUT uri. Cutting its last four
        // characters drops ".jpg", so "photo.jpg" becomes the file_name extra "photo".
        String name = ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        Camera camera = Robolectric.buildActivity(Camera.class, new Intent(app(), Camera.class)
                .putExtra("file_name", name.substring(0, name.length() - 4))).setup().get();
        // A one-element array lets the lambda store the path it receives.
        String[] saved = new String[1];
        camera.setPhotoSavedListener((position, path) -> saved[0] = path);
        camera.findViewById(R.id.record_button).performClick();
        // The listener fires once the photo is on disk, and Camera has finished itself by then.
        waitUntil(() -> saved[0] != null);
        assertTrue(camera.isFinishing());
        // The data is null because the capture intent already named the output file.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        return new File(saved[0]);
    }

    /** Gallery option: a 40x30 picture is picked. */
    private static File pickPhoto(Activity screen) throws Exception {
        ShadowActivity.IntentForResult pick = choose(screen, R.id.gallery);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Each call writes the same picked.jpg again as a 40x30 JPEG.
        File image = new File(screen.getCacheDir(), "picked.jpg");
        Files.write(image.toPath(), jpeg(40, 30));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        return image;
    }

    /** A gallery answer naming a file that holds no picture. */
    private static Intent gone() {
        // Nothing ever writes gone.jpg, so reading it yields no picture.
        return new Intent().setData(Uri.fromFile(new File(app().getCacheDir(), "gone.jpg")));
    }

    private static int placeholder(Activity screen) {
        // getCreatedFromResId gives the resource the drawable was loaded from, which the tests
        // compare with R.drawable.user.
        return shadowOf(((ImageView) screen.findViewById(R.id.profile_image)).getDrawable()).getCreatedFromResId();
    }

    private static int shownWidth(Activity screen) {
        Drawable d = ((ImageView) screen.findViewById(R.id.profile_image)).getDrawable();
        // A null drawable or any non-bitmap drawable gives -1, so a comparison with a real width
        // fails instead of throwing.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    /** Waits until the photo at the saved URL was loaded into the screen's profile image. */
    private static void showsSavedPhoto(Activity screen, int width) {
        ImageView image = (ImageView) screen.findViewById(R.id.profile_image);
        // Picasso hands finished loads over in batches every 200 ms of the clock.
        waitUntil(() -> {
            // Each poll moves the looper's clock 200 ms ahead, so batched loads get delivered. A
            // match needs both Picasso's drawable class, compared by its simple name, and the
            // expected bitmap width.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable") && shownWidth(screen) == width;
        });
    }

    private static byte[] served(String url) throws Exception {
        // Downloads the URL the server stored, so its bytes can be compared with the file that was
        // uploaded.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static void pickDate(CreateProfile screen, int year, int month, int day) {
        screen.findViewById(R.id.date_picker).performClick();
        // Idling runs the click's work so the dialog exists before getLatestDialog reads it.
        // Months are zero-based here, so month 2 is shown as MARCH.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second idle lets the date listener refresh the three date fields.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void next(Activity screen) {
        screen.findViewById(R.id.next).performClick();
        // Idling after the click lets page changes and snackbars settle before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page BodyProfile shows now. */
    private static View page(BodyProfile screen) {
        // The fragment in body_container is the page being shown, so its view holds the current
        // slider and value.
        return screen.getSupportFragmentManager().findFragmentById(R.id.body_container).getView();
    }

    private static String value(BodyProfile screen, int id) {
        return ((TextView) page(screen).findViewById(id)).getText().toString();
    }

    private static void slide(BodyProfile screen, int value) {
        ((DiscreteSeekBar) page(screen).findViewById(R.id.discreteSeekBar)).setProgress(value);
    }

    @Test
    public void newUserCreatesProfileWithCameraPhotoAndGoesOnToBodyProfile() throws Exception {
        String email = "create.profile@example.com";
        signedInUser("Asha Rao", email);
        allowCamera();
        CreateProfile screen = Robolectric.buildActivity(CreateProfile.class).setup().get();
        // CreateProfile prefills the name and email from the signed-in user and locks the email
        // field.
        assertEquals("Asha Rao", text(screen, R.id.name));
        assertEquals(email, text(screen, R.id.email_edit));
        assertFalse(screen.findViewById(R.id.email_edit).isEnabled());

        // A birth date 20 years back passes the age check.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 20;
        pickDate(screen, year, 2, 14);
        // Month index 2 is shown as MARCH and stored as "14-3-year", one above the index.
        assertEquals("14 MARCH " + year, text(screen, R.id.date_text) + " " + text(screen, R.id.month_text)
                + " " + text(screen, R.id.year_text));
        screen.findViewById(R.id.female_button).performClick();
        screen.findViewById(R.id.male_button).performClick();
        // The selected gender button has white text; the test ends with female selected.
        assertEquals(screen.getColor(R.color.white), ((TextView) screen.findViewById(R.id.male_button)).getCurrentTextColor());
        screen.findViewById(R.id.female_button).performClick();
        ((TextView) screen.findViewById(R.id.mobile_edit)).setText("9876543210");
        File photo = takePhoto(screen);
        assertEquals(64, shownWidth(screen));

        next(screen);
        // The saved mobile number appearing in the preferences marks the end of the save round
        // trip.
        waitUntil(() -> prefs().getMobile().equals("9876543210"));
        JsonObject stored = StubServer.storedUser(email);
        assertEquals("Asha Rao", stored.get("name").getAsString());
        assertEquals(email, stored.get("email").getAsString());
        assertEquals("14-3-" + year, stored.get("dob").getAsString());
        assertEquals("female", stored.get("gender").getAsString());
        assertEquals("9876543210", stored.get("mobile").getAsString());
        // The server serves exactly the bytes the Camera wrote.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), served(stored.get("profile_img").getAsString()));
        assertEquals(stored.get("profile_img").getAsString(), prefs().getProfileImg());
        assertEquals("14-3-" + year, prefs().getDob());

        Intent body = shadowOf(app()).getNextStartedActivity();
        assertEquals(BodyProfile.class.getName(), body.getComponent().getClassName());
        assertEquals("female", body.getStringExtra("gender"));
        assertFalse(body.getBooleanExtra("fromProfile", true));
        // BodyProfile is started with fromProfile false while CreateProfile stays open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void createProfileRefusesYoungBirthDateAndBadMobileOrEmail() throws Exception {
        String email = "create.refused@example.com";
        signedInUser("Ravi", email);
        // A blank saved email leaves the email field editable.
        prefs().setEmail("");
        CreateProfile screen = Robolectric.buildActivity(CreateProfile.class).setup().get();
        assertTrue(screen.findViewById(R.id.email_edit).isEnabled());

        Calendar young = Calendar.getInstance();
        young.add(Calendar.YEAR, -10);
        // The date fields are read before the refused pick so they can be compared after it.
        String shown = text(screen, R.id.date_text) + text(screen, R.id.month_text) + text(screen, R.id.year_text);
        pickDate(screen, young.get(Calendar.YEAR), young.get(Calendar.MONTH), young.get(Calendar.DAY_OF_MONTH));
        assertEquals("Please select a valid date", snackbar(screen));
        assertEquals(shown, text(screen, R.id.date_text) + text(screen, R.id.month_text) + text(screen, R.id.year_text));
        young.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(screen, young.get(Calendar.YEAR), young.get(Calendar.MONTH), young.get(Calendar.DAY_OF_MONTH));
        assertEquals("" + young.get(Calendar.DAY_OF_MONTH), text(screen, R.id.date_text));

        // The checks run in order: missing mobile, a mobile that is not 10 digits, then an email
        // such as "ravi@".
        next(screen);
        assertEquals("Please enter your mobile number", snackbar(screen));
        ((TextView) screen.findViewById(R.id.mobile_edit)).setText("98765");
        next(screen);
        assertEquals("Mobile number must be of 10 digits", snackbar(screen));
        ((TextView) screen.findViewById(R.id.mobile_edit)).setText("9876543210");
        ((TextView) screen.findViewById(R.id.email_edit)).setText("ravi@");
        next(screen);
        assertEquals("Please enter your email id", snackbar(screen));
        // None of the refused attempts reached the server, so the stored mobile is still empty.
        assertEquals("", StubServer.storedUser(email).get("mobile").getAsString());
    }

    @Test
    public void bodyProfileStepsThroughMeasurementsAndOpensHome() throws Exception {
        String email = "body.profile@example.com";
        signedInUser("Asha", email);
        prefs().setGender("female");
        BodyProfile screen = Robolectric.buildActivity(BodyProfile.class,
                new Intent(app(), BodyProfile.class).putExtra("gender", "female").putExtra("fromProfile", false)).setup().get();
        String[] refusals = {"Please select your height", "Please select your weight", "Please select your chest size",
                "Please select your waist size", "Please select your hip size"};
        int[] values = {10, 70, 38, 32, 40};
        // On each of the five pages, next is refused until the slider moves, then the value is set
        // and next is clicked. The first page also shows 12 reading 6'0" before it settles on 10.
        for (int step = 0; step < 5; step++) {
            next(screen);
            assertEquals(refusals[step], snackbar(screen));
            if (step == 0) {
                slide(screen, 12);
                assertEquals("6'0\"", value(screen, R.id.height_value));
            }
            slide(screen, values[step]);
            next(screen);
        }
        // Update appears only after the fifth page.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.update).getVisibility());
        assertEquals("5'10\" 70 Kg 38 Inch 32 Inch 40 Inch", value(screen, R.id.height_value) + " "
                + value(screen, R.id.weight_value) + " " + value(screen, R.id.chest_value) + " "
                + value(screen, R.id.waist_value) + " " + value(screen, R.id.hip_value));
        Drawable body = ((ImageView) page(screen).findViewById(R.id.body)).getDrawable();
        // Gender female selects the female_body picture.
        assertEquals(R.drawable.female_body, shadowOf(body).getCreatedFromResId());

        screen.findViewById(R.id.prev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Going back to the hip page hides update again and brings next back, and next after the
        // slider move shows update once more.
        assertEquals(View.GONE, screen.findViewById(R.id.update).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.next).getVisibility());
        slide(screen, 40);
        next(screen);

        screen.findViewById(R.id.update).performClick();
        // Update finishes the screen once the save is done.
        waitUntil(() -> screen.isFinishing());
        JsonObject stored = StubServer.storedUser(email);
        assertEquals("5'10\" 70 Kg 38 Inch 32 Inch 40 Inch", stored.get("height").getAsString() + " "
                + stored.get("weight").getAsString() + " " + stored.get("chest").getAsString() + " "
                + stored.get("waist").getAsString() + " " + stored.get("hip").getAsString());
        assertEquals("32 Inch", prefs().getWaist());
        // With fromProfile false, Home is started next.
        assertEquals(Home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bodyProfileReopenedShowsSavedValuesAndReturnsToProfile() throws Exception {
        String email = "body.reopen@example.com";
        // The saved measurements are 5'10", 55 Kg, 34 Inch, 28 Inch and 36 Inch.
        profiledUser("Meera", email);
        Intent open = new Intent(app(), BodyProfile.class).putExtra("gender", "female").putExtra("fromProfile", true);
        // Turned on its second page, the wizard starts again at its first page, shown alone.
        ActivityController<BodyProfile> turned = Robolectric.buildActivity(BodyProfile.class, open).setup();
        // After recreation the wizard is back on its first page, and the container holds exactly
        // one page fragment, not a leftover second page.
        next(turned.get());
        turned.recreate();
        assertEquals(1, turned.get().getSupportFragmentManager().getFragments().stream()
                .filter(page -> page.getId() == R.id.body_container).count());
        assertEquals("5'10\"", value(turned.get(), R.id.height_value));
        BodyProfile screen = Robolectric.buildActivity(BodyProfile.class, open).setup().get();
        String[] saved = {"5'10\"", "55 Kg", "34 Inch", "28 Inch", "36 Inch"};
        int[] ids = {R.id.height_value, R.id.weight_value, R.id.chest_value, R.id.waist_value, R.id.hip_value};
        // Each page shows the saved value, so next passes without a slider move.
        for (int step = 0; step < 5; step++) {
            assertEquals(saved[step], value(screen, ids[step]));
            next(screen);
        }
        screen.findViewById(R.id.prev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("36 Inch", value(screen, R.id.hip_value));
        // Progress 37 reaches the server as "37 Inch".
        slide(screen, 37);
        next(screen);
        screen.findViewById(R.id.update).performClick();
        waitUntil(() -> screen.isFinishing());
        assertEquals("37 Inch", StubServer.storedUser(email).get("hip").getAsString());
        // With fromProfile true, no next screen is started when the wizard finishes.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void profileShowsDetailsChangesPhotoAndEditsThroughCreateProfile() throws Exception {
        String email = "profile.screen@example.com";
        profiledUser("Meera Iyer", email);
        allowCamera();
        ActivityController<Profile> controller = Robolectric.buildActivity(Profile.class).setup();
        Profile screen = controller.get();
        // The date stored as "4-7-1990" is shown as 4-JULY-1990, with the month number turned into
        // its name.
        assertEquals("Meera Iyer|" + email + "|4-JULY-1990|female|9123456780|5'10\"|55 Kg|34 Inch|28 Inch|36 Inch",
                String.join("|", text(screen, R.id.name), text(screen, R.id.email), text(screen, R.id.dob_text),
                        text(screen, R.id.gender_text), text(screen, R.id.mobile_text), text(screen, R.id.height_text),
                        text(screen, R.id.weight_text), text(screen, R.id.chest_text), text(screen, R.id.waist_text),
                        text(screen, R.id.hip_text)));
        // The 20-pixel-wide photo comes from profiledUser.
        showsSavedPhoto(screen, 20);
        // A capture cancelled in the camera keeps the photo.
        shadowOf(screen).receiveResult(choose(screen, R.id.camera).intent, Activity.RESULT_CANCELED, null);
        assertEquals(20, shownWidth(screen));

        String before = prefs().getProfileImg();
        File photo = takePhoto(screen);
        // A new photo URL in the preferences shows that the upload finished.
        waitUntil(() -> !prefs().getProfileImg().equals(before));
        assertEquals("Updated successfully", snackbar(screen));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), served(StubServer.storedUser(email).get("profile_img").getAsString()));
        // Profile then shows the Camera's 64-pixel-wide photo.
        showsSavedPhoto(screen, 64);

        screen.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertTrue(edit.getBooleanExtra("fromProfile", false));
        controller.pause();
        CreateProfile form = Robolectric.buildActivity(CreateProfile.class, edit).setup().get();
        // CreateProfile splits the saved date of birth into day, month name and year.
        assertEquals("4 JULY 1990 9123456780", text(form, R.id.date_text) + " " + text(form, R.id.month_text) + " "
                + text(form, R.id.year_text) + " " + text(form, R.id.mobile_edit));
        assertEquals(form.getColor(R.color.white), ((TextView) form.findViewById(R.id.female_button)).getCurrentTextColor());
        showsSavedPhoto(form, 64);
        // Cancelling the camera keeps the 64-pixel-wide photo on screen.
        shadowOf(form).receiveResult(choose(form, R.id.camera).intent, Activity.RESULT_CANCELED, null);
        assertEquals(64, shownWidth(form));
        // A picked file that holds no picture shows the placeholder.
        shadowOf(form).receiveResult(choose(form, R.id.gallery).intent, Activity.RESULT_OK, gone());
        assertEquals(R.drawable.user, placeholder(form));
        File picked = pickPhoto(form);
        assertEquals(40, shownWidth(form));
        ((TextView) form.findViewById(R.id.mobile_edit)).setText("9000000001");
        next(form);
        // When opened from Profile, the form finishes after saving and also starts BodyProfile
        // with fromProfile true.
        waitUntil(() -> form.isFinishing());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), served(StubServer.storedUser(email).get("profile_img").getAsString()));
        Intent body = shadowOf(app()).getNextStartedActivity();
        assertEquals(BodyProfile.class.getName(), body.getComponent().getClassName());
        assertTrue(body.getBooleanExtra("fromProfile", false));

        controller.resume();
        // Resuming Profile shows the mobile number the form saved.
        assertEquals("9000000001", text(screen, R.id.mobile_text));
    }

    @Test
    public void profilePhotoAsksPermissionsThenGalleryUploadsAndCancelledPickChangesNothing() throws Exception {
        String email = "profile.gallery@example.com";
        profiledUser("Meera", email);
        Profile screen = Robolectric.buildActivity(Profile.class).setup().get();
        // The first tap, made without permissions, asks for CAMERA first. READ_EXTERNAL_STORAGE is
        // asked only after the first answer, one permission per round.
        screen.findViewById(R.id.image_picker).performClick();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}) {
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            assertEquals(permission, asked.requestedPermissions[0]);
            shadowOf(app()).grantPermissions(permission);
            // The user's answer comes back the way the system hands it over.
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
            ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                    ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, answer));
        }
        // With both permissions granted, the picker popup is showing.
        assertTrue(shadowOf(app()).getLatestPopupWindow().isShowing());

        String before = prefs().getProfileImg();
        ShadowActivity.IntentForResult pick = choose(screen, R.id.gallery);
        // After a cancelled pick and an idled looper, the server still has the old photo.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, StubServer.storedUser(email).get("profile_img").getAsString());
        // A gallery file with no picture shows the placeholder.
        shadowOf(screen).receiveResult(choose(screen, R.id.gallery).intent, Activity.RESULT_OK, gone());
        assertEquals(R.drawable.user, placeholder(screen));

        File picked = pickPhoto(screen);
        // Picking a real picture uploads it, and the new URL in the preferences matches the
        // server's and serves the picked bytes.
        waitUntil(() -> !prefs().getProfileImg().equals(before));
        assertEquals(prefs().getProfileImg(), StubServer.storedUser(email).get("profile_img").getAsString());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), served(prefs().getProfileImg()));
        showsSavedPhoto(screen, 40);
    }

    @Test
    public void accountShowsUserAndOpensProfileAndWallet() throws Exception {
        String email = "account.screen@example.com";
        profiledUser("Kiran Das", email);
        Account screen = Robolectric.buildActivity(Account.class).setup().get();
        // Account shows the saved name, email and 20-pixel-wide photo.
        assertEquals("Kiran Das", text(screen, R.id.name));
        assertEquals(email, text(screen, R.id.email));
        showsSavedPhoto(screen, 20);

        screen.findViewById(R.id.profile_layout).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        // The intent Account starts opens a Profile that shows the same user.
        assertEquals("Kiran Das", text(Robolectric.buildActivity(Profile.class, profile).setup().get(), R.id.name));
        screen.findViewById(R.id.wallet_layout).performClick();
        // The wallet row starts Wallet.
        assertEquals(Wallet.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
