// Stand-in for CameraX's Preview (androidx.camera:camera-core), which Maven Central does not serve
// here: once bound to a camera and given a SurfaceProvider (e.g. PreviewView's), it sends that
// provider a SurfaceRequest carrying the camera's frame.
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Preview extends UseCase {

    public interface SurfaceProvider {
        void onSurfaceRequested(@NonNull SurfaceRequest request);
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(@Nullable SurfaceProvider provider) {
        this.surfaceProvider = provider;
        requestSurface();
    }

    @Override
    void onAttached(StandInCamera camera) {
        super.onAttached(camera);
        requestSurface();
    }

    private void requestSurface() {
        StandInCamera camera = boundCamera();
        if (camera != null && surfaceProvider != null) {
            surfaceProvider.onSurfaceRequested(new SurfaceRequest(camera.readFrame()));
        }
    }

    /**
     * Unlike CameraX's builder, this one ignores aspect ratio and rotation.
     */
    public static final class Builder {
        @NonNull
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        @NonNull
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        @NonNull
        public Preview build() {
            return new Preview();
        }
    }
}
