// Stand-in for CameraX's ImageCapture (androidx.camera:camera-core), which Maven Central does not
// serve here. takePicture with an OnImageCapturedCallback reads the bound stand-in camera's picture
// (the file named by the system property `solterio.camera.image`, see StandInCamera) and hands the
// callback, through the given executor, a JPEG ImageProxy whose plane 0 holds the JPEG bytes.
// Not bound: ERROR_INVALID_CAMERA; no readable picture: ERROR_CAPTURE_FAILED.
package androidx.camera.core;

import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_CAMERA_CLOSED = 3;
    public static final int ERROR_INVALID_CAMERA = 4;

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(@NonNull ImageProxy image) {
            image.close();
        }

        public void onError(@NonNull ImageCaptureException exception) {
        }
    }

    private int flashMode;

    private ImageCapture(Builder b) {
        this.flashMode = b.flashMode;
    }

    public int getFlashMode() {
        return flashMode;
    }

    /**
     * The mode is only stored. The captured picture is the same file whatever mode is set, while
     * CameraX uses the mode to drive the flash when capturing.
     */
    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    /** The stand-in camera's picture is upright whatever the rotation: images report 0 degrees. */
    public void setTargetRotation(int rotation) {
    }

    /**
     * Only this in-memory overload exists here; CameraX also has one that writes to
     * OutputFileOptions and reports through OnImageSavedCallback. In this stub the picture file is
     * read on the calling thread, and only the callback is handed to the executor.
     */
    public void takePicture(@NonNull Executor executor, @NonNull final OnImageCapturedCallback callback) {
        StandInCamera camera = boundCamera();
        if (camera == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException(ERROR_INVALID_CAMERA,
                    "Not bound to a valid Camera [" + this + "]", null)));
            return;
        }
        final byte[] jpeg;
        try {
            jpeg = camera.readJpeg();
        } catch (IOException e) {
            executor.execute(() -> callback.onError(new ImageCaptureException(ERROR_CAPTURE_FAILED,
                    "Capture failed: " + e.getMessage(), e)));
            return;
        }
        final ImageProxy image = new JpegImage(jpeg, SystemClock.elapsedRealtimeNanos());
        executor.execute(() -> callback.onCaptureSuccess(image));
    }

    public static final class Builder {
        private int flashMode = FLASH_MODE_OFF;

        /** Capture mode and aspect ratio do not change the stand-in camera's picture. */
        @NonNull
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        @NonNull
        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        @NonNull
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        /** See ImageCapture.setTargetRotation. */
        @NonNull
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        @NonNull
        public ImageCapture build() {
            return new ImageCapture(this);
        }
    }

    /** A captured JPEG: one plane holding the compressed bytes. */
    private static final class JpegImage implements ImageProxy {
        private final ByteBuffer buffer;
        private final int width;
        private final int height;
        private final long timestamp;
        private boolean closed;

        JpegImage(byte[] jpeg, long timestamp) {
            this.buffer = ByteBuffer.wrap(jpeg);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
            this.width = o.outWidth;
            this.height = o.outHeight;
            this.timestamp = timestamp;
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @NonNull
        @Override
        public PlaneProxy[] getPlanes() {
            if (closed) {
                throw new IllegalStateException("Image is already closed");
            }
            return new PlaneProxy[]{new PlaneProxy() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @NonNull
                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @NonNull
        @Override
        public ImageInfo getImageInfo() {
            return new ImageInfo() {
                @Override
                public int getRotationDegrees() {
                    return 0;
                }

                @Override
                public long getTimestamp() {
                    return timestamp;
                }
            };
        }
    }
}
