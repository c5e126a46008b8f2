package com.dalrotra.Activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.github.florent37.camerafragment.a.d;
import com.github.florent37.camerafragment.configuration.Configuration;
import com.github.florent37.camerafragment.widgets.CameraSettingsView;
import com.github.florent37.camerafragment.widgets.CameraSwitchView;
import com.github.florent37.camerafragment.widgets.FlashSwitchView;
import com.github.florent37.camerafragment.widgets.RecordButton;
import com.dalrotra.R;

import java.io.File;

public class Camera extends AppCompatActivity implements android.view.View.OnClickListener{

    private com.github.florent37.camerafragment.b_2 getCameraFragment() {
        return (com.github.florent37.camerafragment.b_2) getSupportFragmentManager().findFragmentByTag("Camera");
    }

    private String fileName = "photo";

    private int position = 0;

    public interface PhotoSavedListener {
        void onPhotoSaved(int position, String filePath);
    }

    private static PhotoSavedListener photoSavedListener;

    public void setPhotoSavedListener(PhotoSavedListener photoSavedListener) {
        this.photoSavedListener = photoSavedListener;
    }

    CameraSwitchView cameraSwitchView;
    FlashSwitchView flashSwitchView;
    CameraSettingsView cameraSettingsView;
    RecordButton recordButton;

    public void toggleFlash() {
        com.github.florent37.camerafragment.b_2 cameraFragment = this.getCameraFragment();
        if(cameraFragment != null){
            cameraFragment.c();
        }
    }

    public void switchCamera() {
        com.github.florent37.camerafragment.b_2 cameraFragment = this.getCameraFragment();
        if(cameraFragment != null){
            cameraFragment.b();
        }
    }

    public void openSettings() {
        com.github.florent37.camerafragment.b_2 cameraFragment = this.getCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.e_();
        }
    }

    public void takePhoto() {
        com.github.florent37.camerafragment.b_2 cameraFragment = this.getCameraFragment();
        if (cameraFragment != null) {
            String path = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            cameraFragment.a(new com.github.florent37.camerafragment.a.b_2() {
                @Override
                public void a(byte[] data, String filePath) {
                    photoSavedListener.onPhotoSaved(position,filePath);
                    finish();
                }

                @Override
                public void a(String message) {

                }
            },path,fileName);
        }
    }

    @Override
    public void onClick(View view) {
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
        if (param != null){
            fileName = param.getString("file_name","photo");
            position = param.getInt("position",0);

            if (ActivityCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            com.github.florent37.camerafragment.a_2 cameraFragment = com.github.florent37.camerafragment.a_2.a(new Configuration.a_2()
                    .a(7)
                    .a());


            getSupportFragmentManager().beginTransaction()
                    .b(R.id.content, cameraFragment ,"Camera")
                    .d();

            cameraSwitchView = (CameraSwitchView) findViewById(R.id.front_back_camera_switcher);
            flashSwitchView = (FlashSwitchView) findViewById(R.id.flash_switch_view);
            cameraSettingsView = (CameraSettingsView) findViewById(R.id.settings_view);
            recordButton = (RecordButton) findViewById(R.id.record_button);


            cameraSwitchView.setOnClickListener(this);
            flashSwitchView.setOnClickListener(this);
            cameraSettingsView.setOnClickListener(this);
            recordButton.setOnClickListener(this);
            if (cameraFragment != null) {
                cameraFragment.a(new d() {
                    @Override
                    public void a() {
                        cameraSwitchView.b();
                    }

                    @Override
                    public void a(int zoomValue) {
                        ViewCompat.a(cameraSwitchView, (float) zoomValue);
                        ViewCompat.a(flashSwitchView, (float) zoomValue);
                    }

                    @Override
                    public void a(File photoFile) {

                    }

                    @Override
                    public void b() {
                        cameraSwitchView.a();
                    }

                    @Override
                    public void c() {
                        flashSwitchView.c();
                    }

                    @Override
                    public void d() {
                        flashSwitchView.b();
                    }

                    @Override
                    public void e() {
                        flashSwitchView.a();
                    }

                    @Override
                    public void f() {
                        recordButton.c();
                        flashSwitchView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void g() {
                        recordButton.a();
                        flashSwitchView.setVisibility(View.GONE);
                    }

                    @Override
                    public void h() {

                    }

                    @Override
                    public void i() {
                        recordButton.b();
                    }

                    @Override
                    public void j() {
                        recordButton.c();
                    }

                    @Override
                    public void k() {
                        cameraSettingsView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
