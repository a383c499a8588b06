// Stand-in for CameraX's Camera (androidx.camera:camera-core): what bindToLifecycle returns.
package androidx.camera.core;

import androidx.annotation.NonNull;

public interface Camera {
    @NonNull
    CameraControl getCameraControl();

    @NonNull
    CameraInfo getCameraInfo();
}
