// Stand-in for CameraX's Camera2Config (androidx.camera:camera-camera2), which Maven Central does not
// serve here: the default config (no camera limiter, DEBUG logging) that apps build theirs from.
package androidx.camera.camera2;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraXConfig;

public final class Camera2Config {
    private Camera2Config() {
    }

    @NonNull
    public static CameraXConfig defaultConfig() {
        // Unlike CameraX's, this config sets no camera factory.
        return new CameraXConfig.Builder().build();
    }
}
