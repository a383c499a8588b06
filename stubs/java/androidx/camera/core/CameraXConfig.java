// Stand-in for CameraX's CameraXConfig (androidx.camera:camera-core): the settings an application
// gives CameraX through CameraXConfig.Provider. The stand-in ProcessCameraProvider reads the
// application's config and offers only the cameras its limiter accepts.
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class CameraXConfig {

    public interface Provider {
        @NonNull
        CameraXConfig getCameraXConfig();
    }

    private final int minimumLoggingLevel;
    private final CameraSelector availableCamerasLimiter;

    private CameraXConfig(Builder b) {
        this.minimumLoggingLevel = b.minimumLoggingLevel;
        this.availableCamerasLimiter = b.availableCamerasLimiter;
    }

    public int getMinimumLoggingLevel() {
        return minimumLoggingLevel;
    }

    @Nullable
    public CameraSelector getAvailableCamerasLimiter(@Nullable CameraSelector valueIfMissing) {
        return availableCamerasLimiter != null ? availableCamerasLimiter : valueIfMissing;
    }

    /**
     * Unlike CameraX's builder, this one sets only the logging level and the camera limiter. It
     * has no executor, handler or camera-factory setters.
     */
    public static final class Builder {
        private int minimumLoggingLevel = android.util.Log.DEBUG;
        private CameraSelector availableCamerasLimiter;

        public Builder() {
        }

        @NonNull
        public static Builder fromConfig(@NonNull CameraXConfig config) {
            Builder b = new Builder();
            b.minimumLoggingLevel = config.minimumLoggingLevel;
            b.availableCamerasLimiter = config.availableCamerasLimiter;
            return b;
        }

        @NonNull
        public Builder setMinimumLoggingLevel(int logLevel) {
            this.minimumLoggingLevel = logLevel;
            return this;
        }

        @NonNull
        public Builder setAvailableCamerasLimiter(@NonNull CameraSelector selector) {
            this.availableCamerasLimiter = selector;
            return this;
        }

        @NonNull
        public CameraXConfig build() {
            return new CameraXConfig(this);
        }
    }
}
