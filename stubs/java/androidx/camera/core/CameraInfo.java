// Stand-in for CameraX's CameraInfo (androidx.camera:camera-core): zoom and torch state, flash unit.
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

public interface CameraInfo {
    @NonNull
    LiveData<ZoomState> getZoomState();

    @NonNull
    LiveData<Integer> getTorchState();

    boolean hasFlashUnit();
}
