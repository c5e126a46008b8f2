/*
 * Base activity for screens that need write access to external storage. A subclass calls
 * setRootView before checkPermission, because the denial paths show Snackbars on rootView. It then
 * receives onPermissionGranted or onPermissionDenied. After a denial, the user sees either a
 * rationale Snackbar whose Ok button asks again, or a Snackbar that opens the app's settings page.
 * Returning from that page rechecks the permission.
 */
package com.dalrotra.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dalrotra.R;

public class HelperActivity extends AppCompatActivity {

    protected View rootView;
    private final int requestCode = 4;
    private final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * When the system offers no rationale, such as after further requests are blocked, the only
     * remaining route is the settings page.
     */
    private void requestWithRationale() {
        // Snackbar with Ok to display rationale for permission access
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showRationaleSnackbar();
        }
        // Snackbar with settings to allow access from settings
        else {
            showSettingsSnackbar();
        }
    }

    /**
     * Displays a Snackbar to provide rationale for the permission request
     */
    private void showRationaleSnackbar() {

        Snackbar.make(rootView, getString(R.string.permission_info), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.permission_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(HelperActivity.this,
                                permissions, 1000);
                    }
                })
                .show();
    }

    /**
     * Display a Snackbar for user to allow permission from settings menu
     */
    private void showSettingsSnackbar() {

        Snackbar.make(rootView, getString(R.string.permission_force), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.permission_settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The details-settings screen needs a URI built from the scheme in the
                        // string resource plus this app's package name.
                        Uri uri = Uri.fromParts(getString(R.string.permission_package),
                                getPackageName(), null);
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // NO_HISTORY keeps the settings screen out of the back stack once the user
                        // leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.setData(uri);
                        startActivityForResult(intent, 1000);
                    }
                })
                .show();
    }

    /**
     * Handle permission denied
     */
    private void handleDeniedPermission() {
        // Inform subclass
        onPermissionDenied();

        // Launch appropriate dialog
        requestWithRationale();
    }

    /**
     * Must be set before any denial, since both Snackbars are attached to this view.
     */
    protected void setRootView(View rootView) {
        this.rootView = rootView;
    }


    /**
     * Empty hook; subclasses override it to act once the permission is held.
     */
    protected void onPermissionGranted() {
        // Concrete action by child class
    }


    /**
     * Empty hook, called before the rationale or settings Snackbar appears.
     */
    protected void onPermissionDenied() {
        // Concrete action by child class
    }


    protected void checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(this, permissions, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Any request code other than 1000 is also routed to the denial path, as are an empty
        // result and a denied first entry.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Analyze requestCode
        if (requestCode != 1000 || grantResults.length == 0
                || grantResults[0] == PackageManager.PERMISSION_DENIED) {

            // Permission was denied
            handleDeniedPermission();

        } else {
            onPermissionGranted();
        }
    }

    /**
     * Back from the app's settings page, opened with code 1000: a permission granted there goes on
     * to onPermissionGranted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted();
        }
    }
}
