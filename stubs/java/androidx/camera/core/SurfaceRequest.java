// Stand-in for CameraX's SurfaceRequest (androidx.camera:camera-core): a bound Preview asks its
// SurfaceProvider to show the camera's frames. The stand-in camera's frame is its picture file, which
// the request hands over as a Bitmap (getStandInFrame) instead of asking for a Surface.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class SurfaceRequest {
    private final Bitmap frame;

    SurfaceRequest(@Nullable Bitmap frame) {
        this.frame = frame;
    }

    @NonNull
    public Size getResolution() {
        return frame != null ? new Size(frame.getWidth(), frame.getHeight()) : new Size(0, 0);
    }

    /** The picture the stand-in camera sees, or null when no picture file is set. */
    @Nullable
    public Bitmap getStandInFrame() {
        return frame;
    }
}
