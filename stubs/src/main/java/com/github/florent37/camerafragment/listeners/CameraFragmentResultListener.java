// Stand-in for com.github.florent37.camerafragment.listeners.CameraFragmentResultListener (florent37 CameraFragment library).
package com.github.florent37.camerafragment.listeners;

public interface CameraFragmentResultListener {

    void onVideoRecorded(String filePath);

    void onPhotoTaken(byte[] bytes, String filePath);
}
