// Part of the stand-in for CameraX (androidx.camera), which Maven Central does not serve here: the
// device. There is no camera on this machine; the stand-in device has a back camera (flash unit,
// zoom 1x-8x) and a front camera (no flash, zoom 1x-4x). What either camera "sees" is the picture in
// the file named by the system property `solterio.camera.image` (JPEG recommended; other formats
// BitmapFactory reads are turned into JPEG). Without that file a capture fails.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class StandInCamera implements Camera {
    /** System property naming the picture file the stand-in camera sees. */
    public static final String IMAGE_PROPERTY = "solterio.camera.image";

    private final int lensFacing;
    private final boolean flashUnit;
    private final float maxZoom;
    private final MutableLiveData<ZoomState> zoomState;
    private final MutableLiveData<Integer> torchState = new MutableLiveData<>(TorchState.OFF);

    private StandInCamera(int lensFacing, boolean flashUnit, float maxZoom) {
        this.lensFacing = lensFacing;
        this.flashUnit = flashUnit;
        this.maxZoom = maxZoom;
        this.zoomState = new MutableLiveData<>(new Zoom(1f, maxZoom));
    }

    /** The cameras of the stand-in device. */
    public static StandInCamera[] deviceCameras() {
        return new StandInCamera[]{
                new StandInCamera(CameraSelector.LENS_FACING_BACK, true, 8f),
                new StandInCamera(CameraSelector.LENS_FACING_FRONT, false, 4f)
        };
    }

    public int getLensFacing() {
        return lensFacing;
    }

    /** Binds use cases to this camera (called by the stand-in ProcessCameraProvider). */
    public void attach(UseCase useCase) {
        useCase.onAttached(this);
    }

    /** Unbinds a use case (called by the stand-in ProcessCameraProvider). */
    public void detach(UseCase useCase) {
        useCase.onDetached();
    }

    /** The picture the camera sees, as JPEG bytes. */
    byte[] readJpeg() throws IOException {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || path.isEmpty()) {
            throw new IOException("no picture: system property " + IMAGE_PROPERTY + " is not set");
        }
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            return bytes;
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bmp == null) {
            throw new IOException("not a picture: " + path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** The picture the camera sees, for the preview; null when there is none. */
    Bitmap readFrame() {
        try {
            byte[] jpeg = readJpeg();
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (IOException e) {
            return null;
        }
    }

    @NonNull
    @Override
    public CameraControl getCameraControl() {
        return control;
    }

    @NonNull
    @Override
    public CameraInfo getCameraInfo() {
        return info;
    }

    private static <T> void set(MutableLiveData<T> data, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(value);
        } else {
            data.postValue(value);
        }
    }

    /**
     * Unlike CameraX, these futures are already done when returned, and on the main thread the
     * state is set at once.
     */
    private final CameraControl control = new CameraControl() {
        @NonNull
        @Override
        public ListenableFuture<Void> enableTorch(boolean torch) {
            if (!flashUnit) {
                return Futures.immediateFailedFuture(new IllegalStateException("No flash unit"));
            }
            set(torchState, torch ? TorchState.ON : TorchState.OFF);
            return Futures.immediateFuture(null);
        }

        @NonNull
        @Override
        public ListenableFuture<Void> setZoomRatio(float ratio) {
            if (ratio < 1f || ratio > maxZoom) {
                return Futures.immediateFailedFuture(new IllegalArgumentException(
                        "Requested zoomRatio " + ratio + " is not within valid range [1.0 , " + maxZoom + "]"));
            }
            set(zoomState, new Zoom(ratio, maxZoom));
            return Futures.immediateFuture(null);
        }

        @NonNull
        @Override
        public ListenableFuture<Void> setLinearZoom(float linearZoom) {
            // The ratio is linear in linearZoom: 0.5 on the back camera gives 1 + 7 × 0.5 = 4.5x.
            // CameraX maps it through the crop width instead.
            if (linearZoom < 0f || linearZoom > 1f) {
                return Futures.immediateFailedFuture(new IllegalArgumentException(
                        "Requested linearZoom " + linearZoom + " is not within valid range [0..1]"));
            }
            set(zoomState, new Zoom(1f + (maxZoom - 1f) * linearZoom, maxZoom));
            return Futures.immediateFuture(null);
        }
    };

    private final CameraInfo info = new CameraInfo() {
        @NonNull
        @Override
        public LiveData<ZoomState> getZoomState() {
            return zoomState;
        }

        @NonNull
        @Override
        public LiveData<Integer> getTorchState() {
            return torchState;
        }

        @Override
        public boolean hasFlashUnit() {
            return flashUnit;
        }
    };

    private static final class Zoom implements ZoomState {
        private final float ratio;
        private final float max;

        Zoom(float ratio, float max) {
            this.ratio = ratio;
            this.max = max;
        }

        @Override
        public float getZoomRatio() {
            return ratio;
        }

        @Override
        public float getMaxZoomRatio() {
            return max;
        }

        @Override
        public float getMinZoomRatio() {
            return 1f;
        }

        @Override
        public float getLinearZoom() {
            return max == 1f ? 0f : (ratio - 1f) / (max - 1f);
        }
    }
}
