/*
 * Hosts a camera preview for taking one photo into the app's external Pictures directory, then
 * reports the saved file path through a listener with a position supplied by the caller, and
 * closes. onCreate reads "file_name" and "position" from the intent extras. Only when extras exist
 * and camera permission is already granted does it attach a CameraFragment under the tag "Camera",
 * route the four control views to onClick, and register a state listener that keeps those controls
 * in step with the fragment. Each control action looks the fragment up by that tag and does
 * nothing when it is absent.
 */
package com.dalrotra.Activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.github.florent37.camerafragment.CameraFragment;
import com.github.florent37.camerafragment.CameraFragmentApi;
import com.github.florent37.camerafragment.listeners.CameraFragmentResultListener;
import com.github.florent37.camerafragment.listeners.CameraFragmentStateListener;
import com.github.florent37.camerafragment.configuration.Configuration;
import com.github.florent37.camerafragment.widgets.CameraSettingsView;
import com.github.florent37.camerafragment.widgets.CameraSwitchView;
import com.github.florent37.camerafragment.widgets.FlashSwitchView;
import com.github.florent37.camerafragment.widgets.RecordButton;
import com.dalrotra.R;

import java.io.File;

public class Camera extends AppCompatActivity implements View.OnClickListener{

    /**
     * Uses the same "Camera" tag as the transaction in onCreate; returns null when no fragment was
     * added, e.g. when permission was missing.
     */
    private CameraFragmentApi getCameraFragment() {
        return (CameraFragmentApi) getSupportFragmentManager().findFragmentByTag("Camera");
    }

    /**
     * Base name for the saved photo; the "file_name" extra replaces it.
     */
    private String fileName = "photo";

    /**
     * Returned unchanged with the file path so the receiver can tell which photo slot the picture
     * belongs to.
     */
    private int position = 0;

    public interface PhotoSavedListener {
        void onPhotoSaved(int position, String filePath);
    }

    /**
     * Static, so one listener is shared by every instance and stays set after this activity
     * finishes. It must be set before a photo is taken, because onPhotoTaken calls it directly.
     */
    private static PhotoSavedListener photoSavedListener;

    /**
     * Assigns the static field through the instance, so setting it on any instance affects all of
     * them.
     */
    public void setPhotoSavedListener(PhotoSavedListener photoSavedListener) {
        this.photoSavedListener = photoSavedListener;
    }

    CameraSwitchView cameraSwitchView;
    FlashSwitchView flashSwitchView;
    CameraSettingsView cameraSettingsView;
    RecordButton recordButton;

    public void toggleFlash() {
        CameraFragmentApi cameraFragment = this.getCameraFragment();
        if(cameraFragment != null){
            cameraFragment.toggleFlashMode();
        }
    }

    public void switchCamera() {
        CameraFragmentApi cameraFragment = this.getCameraFragment();
        if(cameraFragment != null){
            cameraFragment.switchCameraTypeFrontBack();
        }
    }

    public void openSettings() {
        CameraFragmentApi cameraFragment = this.getCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.openSettingDialog();
        }
    }

    public void takePhoto() {
        CameraFragmentApi cameraFragment = this.getCameraFragment();
        if (cameraFragment != null) {
            // App-specific external storage; the file is named from fileName, "photo" by default.
            String path = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            cameraFragment.takePhotoOrCaptureVideo(new CameraFragmentResultListener() {
                @Override
                public void onPhotoTaken(byte[] data, String filePath) {
                    photoSavedListener.onPhotoSaved(position,filePath);
                    // Closes right after reporting, so each launch yields one photo.
                    finish();
                }

                @Override
                public void onVideoRecorded(String filePath) {

                }
            },path,fileName);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id to the four controls wired in onCreate; any other id is ignored.
        switch (view.getId()) {
            case R.id.record_button:
                this.takePhoto();
                break;

            case R.id.front_back_camera_switcher:
                this.switchCamera();
                break;

            case R.id.settings_view:
                this.openSettings();
                break;

            case R.id.flash_switch_view:
                this.toggleFlash();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        Bundle param = getIntent().getExtras();
        // Without extras nothing is attached and the controls get no listeners.
        if (param != null){
            fileName = param.getString("file_name","photo");
            position = param.getInt("position",0);

            // Permission is only checked, never requested here. If it is not granted, onCreate
            // returns with no fragment, so every control action becomes a no-op.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            CameraFragment cameraFragment = CameraFragment.newInstance(new Configuration.Builder()
                    .setCamera(Configuration.CAMERA_FACE_REAR)
                    .build());


            // commitAllowingStateLoss lets the transaction commit even if the activity state has
            // already been saved.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, cameraFragment ,"Camera")
                    .commitAllowingStateLoss();

            cameraSwitchView = (CameraSwitchView) findViewById(R.id.front_back_camera_switcher);
            flashSwitchView = (FlashSwitchView) findViewById(R.id.flash_switch_view);
            cameraSettingsView = (CameraSettingsView) findViewById(R.id.settings_view);
            recordButton = (RecordButton) findViewById(R.id.record_button);


            cameraSwitchView.setOnClickListener(this);
            flashSwitchView.setOnClickListener(this);
            cameraSettingsView.setOnClickListener(this);
            recordButton.setOnClickListener(this);
            if (cameraFragment != null) {
                cameraFragment.setStateListener(new CameraFragmentStateListener() {
                    @Override
                    public void onCurrentCameraBack() {
                        cameraSwitchView.displayBackCamera();
                    }

                    @Override
                    public void shouldRotateControls(int degrees) {
                        // Only the switch and flash views rotate; the settings view and record
                        // button keep their orientation.
                        ViewCompat.setRotation(cameraSwitchView, degrees);
                        ViewCompat.setRotation(flashSwitchView, degrees);
                    }

                    @Override
                    public void onStartVideoRecord(File outputFile) {

                    }

                    @Override
                    public void onCurrentCameraFront() {
                        cameraSwitchView.displayFrontCamera();
                    }

                    @Override
                    public void onFlashOn() {
                        flashSwitchView.displayFlashOn();
                    }

                    @Override
                    public void onFlashOff() {
                        flashSwitchView.displayFlashOff();
                    }

                    @Override
                    public void onFlashAuto() {
                        flashSwitchView.displayFlashAuto();
                    }

                    @Override
                    public void onCameraSetupForPhoto() {
                        recordButton.displayPhotoState();
                        // The flash toggle shows in photo mode and is hidden in video mode below.
                        flashSwitchView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onCameraSetupForVideo() {
                        recordButton.displayVideoRecordStateReady();
                        flashSwitchView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRecordStateVideoReadyForRecord() {

                    }

                    @Override
                    public void onRecordStateVideoInProgress() {
                        recordButton.displayVideoRecordStateInProgress();
                    }

                    @Override
                    public void onRecordStatePhoto() {
                        recordButton.displayPhotoState();
                    }

                    @Override
                    public void onStopVideoRecord() {
                        // Makes the settings view visible again when video recording stops.
                        cameraSettingsView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
