/*
 * Collects the user's profile for upload. The form starts from values stored in UserPrefs, and the
 * user can change gender, birth date and photo. The Next button checks the network, a 10-character
 * mobile number and the email in that order, then sends a multipart update. The static date
 * labels, rootLayout and appContext are shared with the static date picker fragment, which writes
 * the chosen date into the labels that getDateString reads back. A camera photo goes to a temp
 * file named by currentPhotoPath, and a gallery pick sets imagePath directly. Camera permission is
 * checked first, then storage, and only then does the picker popup appear.
 */
package com.dalrotra.Activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.adevole.customresources.CustomButton;
import com.adevole.customresources.CustomEditText;
import com.adevole.customresources.CustomTextView;
import com.squareup.picasso.Picasso;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.ImagePicker;
import com.dalrotra.Utilities.NetworkUtils;
import com.dalrotra.Utilities.UserPrefs;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Profile setup screen. It fills the form from UserPrefs, lets the user pick a birth date, gender
 * and photo, and uploads them through AppUtilities.updateUserData. After a successful refresh
 * callback it opens BodyProfile.
 */
public class CreateProfile extends AppCompatActivity implements View.OnClickListener,
        AppUtilities.RefreshListener {
    /**
     * Static so the static DatePickerFragment can write to them; they point at the views bound by
     * the most recent initViews call.
     */
    static CustomTextView dateText, monthText, yearText;
    /**
     * Parent view handed to the AppUtilities message helpers, both by this activity and by the
     * date picker fragment.
     */
    static FrameLayout rootLayout;
    /**
     * Application context set at the end of onCreate; onRefresh starts BodyProfile from it, which
     * is why that intent needs FLAG_ACTIVITY_NEW_TASK.
     */
    static Context appContext;
    AppUtilities profileUploader;
    /**
     * FileProvider content URI given to the camera app as its output target.
     */
    Uri photoUri;
    /**
     * Absolute path of the camera temp file; scanSavedImage and scaleImageToView read it after a
     * result with code 1122.
     */
    String currentPhotoPath;
    PopupWindow imagePopup;
    CustomButton maleButton, femaleButton;
    CircleImageView profileImage;
    CustomTextView nameText;
    CustomEditText mobileEdit, emailEdit;
    /**
     * Starts as "male" and changes only through selectMale and selectFemale; it is sent with the
     * upload and passed on to BodyProfile.
     */
    String gender = "male";
    Bitmap selectedBitmap;
    File imageFile;
    /**
     * File path of the chosen photo; it stays null until a gallery pick or camera capture sets it,
     * and while null the upload carries no image part.
     */
    String imagePath;
    DatePickerFragment datePicker = new DatePickerFragment();
    /**
     * Read from the launch extras; onRefresh finishes this screen only when it is true.
     */
    boolean fromProfile = false;

    /**
     * Dialog that opens on today's date minus ten years and accepts only dates strictly earlier
     * than that.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {
        int minDay, minMonth, minYear;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            minYear = c.get(Calendar.YEAR) - 10;
            minMonth = c.get(Calendar.MONTH);
            minDay = c.get(Calendar.DAY_OF_MONTH);
            // Suppose today is day 15 of month index 2 in year Y. The dialog then opens on day 15,
            // month index 2, year Y-10, and that same date becomes the minimum that isValidDate
            // compares against.
            return new DatePickerDialog(getActivity(), this, minYear, minMonth, minDay);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (isValidDate(year, month, day)) {
                dateText.setText("" + day);
                // The dialog reports months zero-based, so 1 is added before asking for the month
                // name.
                monthText.setText(AppUtilities.getMonthName(month + 1));
                yearText.setText("" + year);
            } else
                AppUtilities.showMessage(CreateProfile.rootLayout, CreateProfile.appContext,
                        getString(R.string.select_valid_date));
        }

        /**
         * Compares the year first, then the month, then the day. With a minimum of Y-10, month 2,
         * day 15: day 14 gives 15-14=1>0 and is accepted, and day 15 gives 0 and is rejected. Any
         * earlier year, such as Y-11, is accepted whatever its month and day.
         */
        private boolean isValidDate(int year, int month, int day) {
            if ((minYear - year) == 0) {
                if ((minMonth - month) == 0) {
                    return (minDay - day) > 0;
                } else
                    return (minMonth - month) > 0;
            } else
                return (minYear - year) > 0;
        }
    }

    /**
     * The views must be bound before loadSavedProfile runs, because it overwrites these defaults
     * with any stored values.
     */
    private void initViews() {

        Bundle extras = getIntent().getExtras();

        if (extras != null)
            fromProfile = extras.getBoolean("fromProfile");

        rootLayout = (FrameLayout) findViewById(R.id.frame);
        ImageView pickImage = (ImageView) findViewById(R.id.image_picker);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        RelativeLayout datePickerLayout = (RelativeLayout) findViewById(R.id.date_picker);

        pickImage.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        datePickerLayout.setOnClickListener(this);

        maleButton = (CustomButton) findViewById(R.id.male_button);
        femaleButton = (CustomButton) findViewById(R.id.female_button);

        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);

        dateText = (CustomTextView) findViewById(R.id.date_text);
        monthText = (CustomTextView) findViewById(R.id.month_text);
        yearText = (CustomTextView) findViewById(R.id.year_text);

        // The default label shows the same date the picker opens on, ten years before today.
        Calendar cal = Calendar.getInstance();
        yearText.setText("" + (cal.get(Calendar.YEAR) - 10));
        // Calendar months are zero-based, while getMonthName is given 1-based numbers here and in
        // loadSavedProfile.
        monthText.setText(AppUtilities.getMonthName(cal.get(Calendar.MONTH) + 1));
        dateText.setText("" + cal.get(Calendar.DAY_OF_MONTH));

        profileImage = (CircleImageView) findViewById(R.id.profile_image);
        nameText = (CustomTextView) findViewById(R.id.name);
        mobileEdit = (CustomEditText) findViewById(R.id.mobile_edit);
        emailEdit = (CustomEditText) findViewById(R.id.email_edit);

        loadSavedProfile();
    }

    /**
     * Each stored value replaces the form default only when it is non-empty, so an empty
     * preference keeps what initViews set.
     */
    private void loadSavedProfile() {

        if (!UserPrefs.getInstance(getApplicationContext()).getProfileImg()
                .isEmpty()) {
            // Context.getDrawable(int) needs Lollipop or later; older versions go through
            // Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Picasso
                        .with(getApplicationContext())
                        .load(UserPrefs.getInstance(getApplicationContext())
                                .getProfileImg())
                        .placeholder(getDrawable(R.drawable.user))
                        .into(profileImage);
            } else {
                Picasso
                        .with(getApplicationContext())
                        .load(UserPrefs.getInstance(getApplicationContext())
                                .getProfileImg())
                        .placeholder(getResources().getDrawable(R.drawable.user))
                        .into(profileImage);
            }
        }

        if (!UserPrefs.getInstance(getApplicationContext()).getName()
                .isEmpty())
            nameText.setText(UserPrefs.getInstance(getApplicationContext())
                    .getName());

        if (!UserPrefs.getInstance(getApplicationContext()).getDob()
                .isEmpty()) {
            // The stored date is "day-month-year" with a numeric month. Splitting on "-" gives the
            // day label, the month number for getMonthName and the year label. This is the same
            // layout getDateString produces.
            String dob = UserPrefs.getInstance(getApplicationContext()).getDob();
            dateText.setText(dob.split("-")[0]);
            monthText.setText(AppUtilities.getMonthName(Integer.parseInt(dob
                    .split("-")[1])));
            yearText.setText(dob.split("-")[2]);
        }

        // This local variable shadows the field; the field itself is set only through selectMale
        // and selectFemale.
        String gender = UserPrefs.getInstance(getApplicationContext())
                .getGender();

        if (!gender.isEmpty()) {
            // Any non-empty value other than "male" (in any letter case) selects female.
            if (gender.equalsIgnoreCase("male")) {
                selectMale();
            } else {
                selectFemale();
            }
        }

        String mobile = UserPrefs.getInstance(getApplicationContext())
                .getMobile();

        if (!mobile.isEmpty()) {
            mobileEdit.setText(mobile);
        }

        String email = UserPrefs.getInstance(getApplicationContext())
                .getEmail();

        // A stored email is shown read-only; without one the field stays editable so the user can
        // enter it.
        if (!email.isEmpty()) {
            emailEdit.setText(email);
            emailEdit.setEnabled(false);
        } else
            emailEdit.setEnabled(true);

        if (!UserPrefs.getInstance(getApplicationContext())
                .getProfileImg().isEmpty())
            Picasso
                    .with(getApplicationContext())
                    .load(UserPrefs.getInstance(getApplicationContext())
                            .getProfileImg()).placeholder(R.drawable.user)
                    .into(profileImage);
    }

    /**
     * Swaps the highlight onto the female button and records the choice; selectMale is the exact
     * mirror.
     */
    private void selectFemale() {

        maleButton.setBackground(getResources().getDrawable(
                R.drawable.black_border));
        femaleButton.setBackground(getResources().getDrawable(
                R.drawable.selected_button));
        femaleButton.setTextColor(getResources().getColor(R.color.white));
        maleButton.setTextColor(getResources().getColor(R.color.black));
        gender = "female";
    }

    private void selectMale() {

        femaleButton.setBackground(getResources().getDrawable(
                R.drawable.black_border));
        maleButton.setBackground(getResources().getDrawable(
                R.drawable.selected_button));
        maleButton.setTextColor(getResources().getColor(R.color.white));
        femaleButton.setTextColor(getResources().getColor(R.color.black));
        gender = "male";
    }

    /**
     * Builds "day-monthNumber-year" from the three labels, turning the month name back into its
     * number, so loadSavedProfile can split the result the same way.
     */
    private String getDateString() {
        return (dateText.getText().toString()
                + "-" + AppUtilities.getMonthNumber(monthText.getText()
                .toString()) + "-" + yearText.getText().toString());
    }

    /**
     * Full-screen focusable popup. Its camera and gallery views report to this activity's onClick,
     * which launches the source and then dismisses the popup.
     */
    private void showImagePopup() {

        View imagePickerPopup = getLayoutInflater().inflate(R.layout.image_pickup_popup, null);
        imagePopup = new PopupWindow(imagePickerPopup, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);

        imagePopup.setAnimationStyle(android.R.style.Animation_Dialog);
        imagePopup.showAtLocation(imagePickerPopup, Gravity.BOTTOM, 0, 0);

        RelativeLayout cameraButton = (RelativeLayout) imagePickerPopup.findViewById(R.id.camera);
        RelativeLayout galleryButton = (RelativeLayout) imagePickerPopup.findViewById(R.id.gallery);

        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
    }

    /**
     * createTempFile adds a unique suffix to the timestamped prefix inside the app's own pictures
     * directory. The path is recorded before returning so the result handler can find the file.
     */
    private File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Runs only if some app can handle the capture intent. If the temp file cannot be created,
     * photoFile stays null and nothing is launched. The photo arrives in the file behind photoUri,
     * and the result comes back with code 1122.
     */
    private void dispatchCameraIntent() {

        Intent takePictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.getStackTrace();
            }

            if (photoFile != null) {
                photoUri = FileProvider.getUriForFile(
                        this,
                        "com.dalrotra.android.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePictureIntent,
                        1122);
            }
        }
    }

    /**
     * getPathFromUri returns the queried "_data" column or, failing that, the URI's own path. For
     * this file URI that is the temp file's path, so imagePath points at the captured photo. The
     * broadcast then asks the media scanner to index the file.
     */
    private void scanSavedImage() {

        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        File f = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        imagePath = getPathFromUri(getApplicationContext(), contentUri);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * A first decode reads only the bounds; the second decodes at a reduced size. For example, a
     * 4000x3000 photo in a 200x200 view gives min(20, 15) = 15 as inSampleSize. Because of the
     * integer division, neither decoded side falls below the view.
     */
    private void scaleImageToView() {

        // Get the dimensions of the View
        int targetW = profileImage.getWidth();
        int targetH = profileImage.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
        profileImage.setImageBitmap(bitmap);
    }

    /**
     * Looks up the "_data" column for the URI. Any exception, such as a null cursor or a missing
     * column, and an empty cursor both fall through to uri.getPath().
     */
    public String getPathFromUri(final Context context, final Uri uri) {

        AppUtilities.logDebug("GetPath", "------In GetPath------");

        final String column = "_data";
        final String[] projection = {column};
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, projection,
                    null, null, null);
            int index = cursor.getColumnIndexOrThrow(column);
            if (cursor.moveToFirst()) {
                AppUtilities.logDebug("GetPath", "-----In IF column index==" + cursor.getString(index));
                return cursor.getString(index);
            }
        } catch (Exception e) {

        }

        AppUtilities.logDebug("GetPath", "------In URIPath------" + uri.getPath());
        return uri.getPath();

    }

    /**
     * Called by AppUtilities after the update; only true moves on. The intent is started from the
     * application context, so it needs FLAG_ACTIVITY_NEW_TASK. This screen closes only when it was
     * opened from the profile.
     */
    @Override
    public void onRefresh(boolean refresh) {
        if (refresh) {
            Intent i = new Intent(appContext, BodyProfile.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("fromProfile", fromProfile);
            i.putExtra("gender", gender);
            appContext.startActivity(i);
            if(fromProfile)
                finish();
        }
    }

    /**
     * Runs camera, then storage, then the popup. A request with code 2233 or 3344 returns through
     * onRequestPermissionsResult, which reruns the matching check so the sequence resumes where it
     * stopped.
     */
    public void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2233);
        } else {
            checkStoragePermission();
        }
    }

    public void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3344);
        } else {
            showImagePopup();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        // A grant reruns the check, which now passes and moves to the next step. A denial or an
        // empty result simply ends the sequence.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
            if (requestCode == 2233)
                checkCameraPermission();
            else if (requestCode == 3344)
                checkStoragePermission();
        }

    }

    /**
     * Code 234 is the gallery pick and 1122 the camera capture. A gallery result with a bitmap,
     * and any camera result, return early. A gallery result without a bitmap, and any other
     * request code, fall through to the final load, where a null path makes Picasso show only the
     * placeholder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 234) {
            if (data == null) {
                return;
            }

            // imagePath is set from the pick before the bitmap check, so it keeps that value even
            // when the fall-through shows the placeholder.
            Uri uri = data.getData();
            imagePath = getPathFromUri(getApplicationContext(), uri);

            selectedBitmap = ImagePicker.getImageFromResult(this, resultCode, data);
            if (selectedBitmap != null) {
                profileImage.setImageBitmap(selectedBitmap);
                return;
            }
        } else if (requestCode == 1122) {
            // A cancelled capture leaves the empty temp file, and the current image stays.
            if (resultCode != RESULT_OK) {
                return;
            }
            // Scanning first sets imagePath for the upload, then the file is decoded into the
            // view.
            scanSavedImage();
            scaleImageToView();
            return;
        }
        Picasso.with(getApplicationContext())
                .load((String) null).placeholder(R.drawable.user)
                .into(profileImage);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.male_button:
                selectMale();
                break;
            case R.id.female_button:
                selectFemale();
                break;
            case R.id.date_picker:
                // The same fragment instance is shown on every tap.
                datePicker.show(getFragmentManager(), "Date Picker");
                break;
            case R.id.image_picker:
                checkCameraPermission();
                break;
            case R.id.camera:
                dispatchCameraIntent();
                imagePopup.dismiss();
                break;
            case R.id.gallery:
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, 234);
                imagePopup.dismiss();
                break;
            // The checks run in nested order: network, non-empty mobile, exactly 10 characters
            // (not verified as digits), then a valid email. The first check that fails shows its
            // own message, and no request is sent.
            case R.id.next:

                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    if (!mobileEdit.getText().toString().isEmpty()) {
                        if (mobileEdit.getText().toString().length() == 10) {
                            if (AppUtilities.isValidEmail(emailEdit.getText().toString())) {
                                profileUploader = new AppUtilities();
                                profileUploader.setRefreshListener(this);
                                MultipartBody.Part image = null;
                                // With a path, the file is sent as form part "profile_img" under
                                // the filename "temp"; otherwise the image argument is null. The
                                // empty strings fill fields this screen does not collect.
                                if (imagePath != null) {
                                    imageFile = new File(imagePath);
                                    image = MultipartBody.Part.createFormData("profile_img", "temp", RequestBody.create(MediaType
                                            .parse("multipart/form-data"), imageFile));

                                    profileUploader.updateUserData(rootLayout,
                                            getApplicationContext(), this, nameText.getText().toString(),
                                            emailEdit.getText().toString(), "", "", "",
                                            getDateString(), gender,
                                            mobileEdit.getText().toString(), image,
                                            "", "", "", "", "");
                                } else {
                                    profileUploader.updateUserData(rootLayout,
                                            getApplicationContext(), this, nameText.getText().toString(),
                                            emailEdit.getText().toString(), "", "", "",
                                            getDateString(), gender,
                                            mobileEdit.getText().toString(), null,
                                            "", "", "", "", "");
                                }
                            } else
                                AppUtilities.showMessage(rootLayout,
                                        getApplicationContext(), getString(R.string.enter_email_id));
                        } else
                            AppUtilities.showMessage(rootLayout,
                                    getApplicationContext(), "Mobile number must be of 10 digits");
                    } else
                        AppUtilities.showMessage(rootLayout,
                                getApplicationContext(), getString(R.string.enter_mobile_number));
                } else
                    AppUtilities.showInternetError(rootLayout,
                            getApplicationContext());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);
        initViews();
        // This is set after initViews, but the fragment and onRefresh read it only after later
        // user actions, by which time it is assigned.
        appContext = getApplicationContext();
    }
}
