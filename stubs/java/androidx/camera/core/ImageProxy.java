// Stand-in for CameraX's ImageProxy (androidx.camera:camera-core): a captured image. For
// ImageCapture's in-memory capture it is a JPEG whose bytes are the buffer of plane 0.
package androidx.camera.core;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getFormat();

    int getWidth();

    int getHeight();

    @NonNull
    PlaneProxy[] getPlanes();

    @NonNull
    ImageInfo getImageInfo();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        @NonNull
        ByteBuffer getBuffer();
    }
}
