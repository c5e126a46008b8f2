// Stand-in for com.github.florent37.camerafragment.configuration.Configuration (florent37 CameraFragment library).
package com.github.florent37.camerafragment.configuration;

import java.io.Serializable;

/**
 * Holds only the camera face, unlike the library's fuller settings.
 */
public final class Configuration implements Serializable {

    public static final int CAMERA_FACE_FRONT = 6;
    public static final int CAMERA_FACE_REAR = 7;

    private int cameraFace = CAMERA_FACE_REAR;

    private Configuration() {
    }

    public int getCamera() {
        return cameraFace;
    }

    public static class Builder {
        private final Configuration configuration = new Configuration();

        public Builder setCamera(int camera) {
            configuration.cameraFace = camera;
            return this;
        }

        public Configuration build() {
            return configuration;
        }
    }
}
