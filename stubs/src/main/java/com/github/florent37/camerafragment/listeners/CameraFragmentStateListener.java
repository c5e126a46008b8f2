// Stand-in for com.github.florent37.camerafragment.listeners.CameraFragmentStateListener (florent37 CameraFragment library).
package com.github.florent37.camerafragment.listeners;

import java.io.File;

public interface CameraFragmentStateListener {

    void onCurrentCameraBack();

    void onCurrentCameraFront();

    void onFlashAuto();

    void onFlashOn();

    void onFlashOff();

    void onCameraSetupForPhoto();

    void onCameraSetupForVideo();

    void onRecordStateVideoReadyForRecord();

    void onRecordStateVideoInProgress();

    void onRecordStatePhoto();

    void shouldRotateControls(int degrees);

    void onStartVideoRecord(File outputFile);

    void onStopVideoRecord();
}
