// Stand-in for com.github.florent37.camerafragment.CameraFragment (florent37 CameraFragment library). There is no
// camera: the view is a dark frame, and a photo is a small one-colour JPEG written where the real fragment writes it.
package com.github.florent37.camerafragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.github.florent37.camerafragment.configuration.Configuration;
import com.github.florent37.camerafragment.listeners.CameraFragmentResultListener;
import com.github.florent37.camerafragment.listeners.CameraFragmentStateListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraFragment extends Fragment implements CameraFragmentApi {

    private static final String ARG_CONFIGURATION = "camera_fragment_configuration";

    private static final int FLASH_AUTO = 0;
    private static final int FLASH_ON = 1;
    private static final int FLASH_OFF = 2;

    private CameraFragmentStateListener stateListener;
    private boolean front;
    private int flashMode = FLASH_AUTO;

    public static CameraFragment newInstance(Configuration configuration) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CONFIGURATION, configuration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout preview = new FrameLayout(inflater.getContext());
        preview.setBackgroundColor(Color.rgb(16, 16, 16));
        return preview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Configuration configuration = getArguments() == null ? null
                : (Configuration) getArguments().getSerializable(ARG_CONFIGURATION);
        // Only the camera face is read here, and setup is always reported as for photos; the
        // library can also set up for video.
        front = configuration != null && configuration.getCamera() == Configuration.CAMERA_FACE_FRONT;
        if (stateListener != null) {
            stateListener.onCameraSetupForPhoto();
            if (front) {
                stateListener.onCurrentCameraFront();
            } else {
                stateListener.onCurrentCameraBack();
            }
            notifyFlash();
        }
    }

    @Override
    public void setStateListener(CameraFragmentStateListener cameraFragmentStateListener) {
        this.stateListener = cameraFragmentStateListener;
    }

    /** Writes directoryPath/fileName.jpg and reports it through onPhotoTaken on the main thread, as the camera would. */
    @Override
    public void takePhotoOrCaptureVideo(final CameraFragmentResultListener resultListener, String directoryPath, String fileName) {
        File directory = new File(directoryPath);
        directory.mkdirs();
        final File file = new File(directory, fileName + ".jpg");
        // The photo here is a fixed 64x64 one-colour JPEG, warm for the front camera and cool for
        // the back; the library captures from the camera.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(front ? Color.rgb(200, 120, 80) : Color.rgb(80, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        final byte[] bytes = out.toByteArray();
        try {
            FileOutputStream fileOut = new FileOutputStream(file);
            try {
                fileOut.write(bytes);
            } finally {
                fileOut.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) {
                    resultListener.onPhotoTaken(bytes, file.getAbsolutePath());
                }
            }
        });
    }

    /** No settings to show without a camera. */
    @Override
    public void openSettingDialog() {
    }

    @Override
    public void switchCameraTypeFrontBack() {
        // Only the flag flips here; the library also opens the other camera.
        front = !front;
        if (stateListener != null) {
            if (front) {
                stateListener.onCurrentCameraFront();
            } else {
                stateListener.onCurrentCameraBack();
            }
        }
    }

    /** Cycles auto -> on -> off -> auto. */
    @Override
    public void toggleFlashMode() {
        flashMode = flashMode == FLASH_AUTO ? FLASH_ON : flashMode == FLASH_ON ? FLASH_OFF : FLASH_AUTO;
        notifyFlash();
    }

    private void notifyFlash() {
        if (stateListener == null) {
            return;
        }
        if (flashMode == FLASH_AUTO) {
            stateListener.onFlashAuto();
        } else if (flashMode == FLASH_ON) {
            stateListener.onFlashOn();
        } else {
            stateListener.onFlashOff();
        }
    }
}
