// Stand-in for CameraX's CameraControl (androidx.camera:camera-core): torch and zoom.
package androidx.camera.core;

import androidx.annotation.NonNull;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Unlike CameraX's CameraControl, this declares no focus-metering or exposure-compensation
 * methods.
 */
public interface CameraControl {
    @NonNull
    ListenableFuture<Void> enableTorch(boolean torch);

    @NonNull
    ListenableFuture<Void> setZoomRatio(float ratio);

    @NonNull
    ListenableFuture<Void> setLinearZoom(float linearZoom);
}
