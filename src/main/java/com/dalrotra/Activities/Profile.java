/*
 * Shows the signed-in user's stored profile and lets them replace the profile picture. onResume
 * refills every field from UserPrefs each time the screen comes back, so edits made in
 * CreateProfile appear on return. Tapping the picture icon asks first for camera and then for
 * storage permission, and only when both are granted opens a popup offering camera or gallery.
 * Each source returns through onActivityResult under its own request code, sets imagePath and
 * shows the picture. uploadProfileImage then sends the file to the server and reloads the fields
 * once the update succeeds.
 */
package com.dalrotra.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.adevole.customresources.CustomButton;
import com.adevole.customresources.CustomTextView;
import com.squareup.picasso.Picasso;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.ImagePicker;
import com.dalrotra.Utilities.UserPrefs;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class Profile extends AppCompatActivity implements View.OnClickListener {

  FrameLayout frame;

  CustomTextView nameText, emailText, dobText, genderText, mobileText, heightText;

  CustomTextView weightText, chestText, waistText, hipText;

  CircleImageView profileImage;

  /**
   * Created only by showImagePickerPopup; the camera and gallery views that lead onClick to
   * dismiss it live inside it, so it is set whenever that dismiss runs.
   */
  PopupWindow imagePopup;

  /**
   * Path of the picture to upload; while it is null the upload is skipped.
   */
  String imagePath;
  Bitmap photo;
  File imageFile;
  /**
   * Absolute path of the temp file the camera writes into, set by createImageFile and read by
   * scanMediaFile and setScaledPhoto.
   */
  String currentPhotoPath;
  Uri photoUri;

  /**
   * Rewrites the middle dash-separated part as a month name, e.g. "x-3-y" becomes "x-" +
   * getMonthName(3) + "-y". The input needs at least three parts and a numeric middle part, or the
   * array index or parseInt throws.
   */
  private String formatDob(String date) {
    String dateString = date.split("-")[0] + "-"
        + AppUtilities.getMonthName(Integer.parseInt(date.split("-")[1])) + "-" + date.split(
        "-")[2];

    return dateString;
  }

  private void bindViews() {
    frame = (FrameLayout) findViewById(R.id.frame);

    ((ImageView) findViewById(R.id.toolbar_back)).setOnClickListener(this);

    ((CustomTextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.profile));

    nameText = (CustomTextView) findViewById(R.id.name);

    nameText.setOnClickListener(this);

    emailText = (CustomTextView) findViewById(R.id.email);

    // The email line gets a mail icon at the start and a green check at the end.
    emailText.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.plain_mail), null,
        getResources().getDrawable(R.drawable.green_checked), null);

    dobText = (CustomTextView) findViewById(R.id.dob_text);
    genderText = (CustomTextView) findViewById(R.id.gender_text);
    mobileText = (CustomTextView) findViewById(R.id.mobile_text);
    heightText = (CustomTextView) findViewById(R.id.height_text);
    weightText = (CustomTextView) findViewById(R.id.weight_text);
    chestText = (CustomTextView) findViewById(R.id.chest_text);
    waistText = (CustomTextView) findViewById(R.id.waist_text);
    hipText = (CustomTextView) findViewById(R.id.hip_text);

    profileImage = (CircleImageView) findViewById(R.id.profile_image);

    ((CustomButton) findViewById(R.id.edit)).setOnClickListener(this);

    ((ImageView) findViewById(R.id.image_picker)).setOnClickListener(this);
  }

  private void populateFields() {
    nameText.setText(UserPrefs.getInstance(getApplicationContext()).getName());
    emailText.setText(UserPrefs.getInstance(getApplicationContext()).getEmail());
    dobText.setText(formatDob(UserPrefs.getInstance(getApplicationContext()).getDob()));
    genderText.setText(UserPrefs.getInstance(getApplicationContext()).getGender());
    mobileText.setText(UserPrefs.getInstance(getApplicationContext()).getMobile());
    heightText.setText(UserPrefs.getInstance(getApplicationContext()).getHeight());
    weightText.setText(UserPrefs.getInstance(getApplicationContext()).getWeight());
    chestText.setText(UserPrefs.getInstance(getApplicationContext()).getChest());
    waistText.setText(UserPrefs.getInstance(getApplicationContext()).getWaist());
    hipText.setText(UserPrefs.getInstance(getApplicationContext()).getHip());

    // An empty stored URL leaves the image view as it is; otherwise the placeholder shows until
    // Picasso finishes loading.
    if (!UserPrefs.getInstance(getApplicationContext()).getProfileImg().isEmpty()) {
      Picasso.with(getApplicationContext())
          .load(UserPrefs.getInstance(getApplicationContext()).getProfileImg())
          .placeholder(R.drawable.user)
          .into(profileImage);
    }
  }

  private void showImagePickerPopup() {
    View popup = getLayoutInflater().inflate(R.layout.image_pickup_popup, null);

    imagePopup = new PopupWindow(popup, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT, true);

    imagePopup.setAnimationStyle(android.R.style.Animation_Dialog);

    imagePopup.showAtLocation(popup, Gravity.BOTTOM, 0, 0);

    RelativeLayout camera = (RelativeLayout) popup.findViewById(R.id.camera);

    RelativeLayout gallery = (RelativeLayout) popup.findViewById(R.id.gallery);

    camera.setOnClickListener(this);
    gallery.setOnClickListener(this);
  }

  /**
   * Sends only the image, as the multipart field profile_img with file name "temp", and passes
   * every other profile argument empty.
   */
  private void uploadProfileImage() {
    if(imagePath != null) {
      AppUtilities utilities = new AppUtilities();
      imageFile = new File(imagePath);
      MultipartBody.Part image = MultipartBody.Part.createFormData("profile_img", "temp",
          RequestBody.create(MediaType.parse("multipart/form-data"), imageFile));
      utilities.updateUserData(frame, getApplicationContext(), Profile.this, "", "", "", "", "", "", "", "", image, "", "", "", "", "");
      utilities.setRefreshListener(new AppUtilities.RefreshListener() {
        @Override public void onRefresh(boolean result) {
          // Only a true result shows the message and reloads the fields from UserPrefs; a false
          // one is silent.
          if (result) {
            AppUtilities.showMessage(frame, getApplicationContext(), getString(R.string.update_successfully));
            populateFields();
          }
        }
      });
    }
  }

  /**
   * createTempFile inserts a unique part between prefix and suffix, so captures within the same
   * second still get separate files in the app's pictures directory.
   */
  private File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";
    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    File image = File.createTempFile(imageFileName,  /* prefix */
        ".jpg",         /* suffix */
        storageDir      /* directory */);

    currentPhotoPath = image.getAbsolutePath();
    return image;
  }

  private void dispatchTakePicture() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      // Create the File where the photo should go
      File photoFile = null;
      try {
        photoFile = createImageFile();
      } catch (IOException ex) {
        // Error occurred while creating the File
        ex.getStackTrace();
      }
      // Continue only if the File was successfully created
      if (photoFile != null) {
        // The camera app writes through a content URI from the FileProvider, whose authority must
        // match the provider the app declares; 1122 is the request code onActivityResult checks.
        photoUri = FileProvider.getUriForFile(this, "com.dalrotra.android.fileprovider", photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(takePictureIntent, 1122);
      }
    }
  }

  private void scanMediaFile() {
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    // The file URI is resolved to a path for the upload; when the media store query yields no row
    // or throws, getPathFromUri returns the URI path, which here is currentPhotoPath itself.
    Uri contentUri = Uri.fromFile(new File(currentPhotoPath));
    imagePath = getPathFromUri(getApplicationContext(), contentUri);
    // The broadcast asks the media scanner to index the new photo.
    mediaScanIntent.setData(contentUri);
    sendBroadcast(mediaScanIntent);
  }

  private void setScaledPhoto() {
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

    // The second decode reads the pixels, subsampled by the factor above, now that
    // inJustDecodeBounds is off.
    Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
    profileImage.setImageBitmap(bitmap);
  }

  public String getPathFromUri(Context context, Uri contentUri) {
    AppUtilities.logDebug("GetPath", "------In GetPath------");
    // Asks the content resolver for the file path column of the URI's first row. A null cursor, a
    // missing column or any other exception is caught, and an empty cursor falls through too, so
    // in those cases the method returns contentUri.getPath().
    String[] proj = { MediaStore.Images.Media.DATA };
    try {
      Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
      if (cursor.moveToFirst()) {
        AppUtilities.logDebug("GetPath", "-----In IF column index==" + cursor.getString(column_index));
        return cursor.getString(column_index);
      }
    } catch (Exception e) {
      // fall back to the URI path below
    }
    AppUtilities.logDebug("GetPath", "------In URIPath------" + contentUri.getPath());
    return contentUri.getPath();
  }

  public void checkCameraPermission() {
    // Permission checks run as a chain: camera first, then storage, and the picker popup opens
    // only after both; onRequestPermissionsResult re-enters the chain after each grant.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted, request it
      ActivityCompat.requestPermissions(this,
          new String[]{ Manifest.permission.CAMERA },
          2233);
      // The chain resumes from onRequestPermissionsResult with code 2233 if the user grants the
      // camera.
      return;
    }
    checkStoragePermission();
  }

  public void checkStoragePermission() {
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted, request it
      ActivityCompat.requestPermissions(this,
          new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
          3344);
    } else {
      showImagePickerPopup();
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Gallery result: null data means nothing was picked, and the method returns without
      // uploading.
      case 234:
        if (data == null) {
          return;
        }
        Uri selectedImage = data.getData();
        imagePath = getPathFromUri(getApplicationContext(), selectedImage);
        // A null bitmap only shows the user placeholder; imagePath is already set above, so the
        // upload below still runs when it is non-null.
        photo = ImagePicker.getImageFromResult(this, resultCode, data);
        if (photo == null) {
          Picasso.with(getApplicationContext()).load((String) null).placeholder(R.drawable.user).into(profileImage);
        } else {
          profileImage.setImageBitmap(photo);
        }
        break;

      case 1122:
        // A cancelled capture leaves the empty temp file: nothing to show or upload.
        if (resultCode != RESULT_OK) {
          return;
        }
        scanMediaFile();
        setScaledPhoto();
        break;

      // Any other request code returns before reaching the upload.
      default:
        Picasso.with(getApplicationContext()).load("").placeholder(R.drawable.user).into(profileImage);
        return;
    }

    // Reached only from the gallery case and a successful camera capture.
    uploadProfileImage();
  }

  @Override public void onBackPressed() {
    finish();
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.toolbar_back:
        finish();
        return;

      case R.id.edit:
        Intent intent = new Intent(Profile.this, CreateProfile.class);
        // Opens CreateProfile with fromProfile set; the fields are refreshed by onResume once this
        // screen is back in the foreground.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromProfile", true);
        startActivity(intent);
        return;

      case R.id.image_picker:
        checkCameraPermission();
        return;

      case R.id.camera:
        dispatchTakePicture();
        break;

      case R.id.gallery:
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(i, 234);
        break;

      default:
        return;
    }
    // Only the camera and gallery choices reach this line; every other case returns first.
    imagePopup.dismiss();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);
    bindViews();
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // A denial, or an empty result as when the request is interrupted, stops the chain with no
    // popup. After a grant the re-check moves on: 2233 leads to the storage check and 3344 to the
    // popup.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      switch (requestCode) {
        case 2233:
          checkCameraPermission();
          break;

        case 3344:
          checkStoragePermission();
          break;
      }
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Refilling here rather than in onCreate picks up changes saved by CreateProfile as well as
    // those after an upload.
    populateFields();
  }
}
