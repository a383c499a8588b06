// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), which Maven Central
// does not serve here. getInstance reads the application's CameraXConfig (CameraXConfig.Provider) and
// offers the stand-in device's cameras (StandInCamera) that its limiter accepts. bindToLifecycle binds
// use cases to the first camera the selector accepts and unbinds them when the lifecycle is destroyed.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final List<StandInCamera> cameras = new ArrayList<>();
    /** Each bound use case, with the camera and lifecycle it is bound to. */
    private final Map<UseCase, StandInCamera> boundCamera = new HashMap<>();
    private final Map<UseCase, LifecycleOwner> boundOwner = new HashMap<>();

    private ProcessCameraProvider(CameraXConfig config) {
        CameraSelector limiter = config.getAvailableCamerasLimiter(null);
        for (StandInCamera c : StandInCamera.deviceCameras()) {
            if (accepts(limiter, c)) {
                cameras.add(c);
            }
        }
    }

    @NonNull
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(@NonNull Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            CameraXConfig config = app instanceof CameraXConfig.Provider
                    ? ((CameraXConfig.Provider) app).getCameraXConfig()
                    : Camera2Config.defaultConfig();
            instance = new ProcessCameraProvider(config);
        }
        return Futures.immediateFuture(instance);
    }

    /**
     * Only the selector's lens facing is compared here, so any camera filters a CameraSelector
     * holds are ignored by this stub; CameraX's own selector applies those filters as well.
     */
    private static boolean accepts(CameraSelector selector, StandInCamera camera) {
        return selector == null || selector.getLensFacing() == null
                || selector.getLensFacing() == camera.getLensFacing();
    }

    public boolean hasCamera(@NonNull CameraSelector selector) {
        for (StandInCamera c : cameras) {
            if (accepts(selector, c)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    public Camera bindToLifecycle(@NonNull final LifecycleOwner owner, @NonNull CameraSelector selector,
                                  @NonNull UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to bind use cases to a destroyed lifecycle");
        }
        StandInCamera camera = null;
        for (StandInCamera c : cameras) {
            if (accepts(selector, c)) {
                camera = c;
                break;
            }
        }
        if (camera == null) {
            throw new IllegalArgumentException("Provided camera selector unable to resolve a camera");
        }
        for (UseCase u : useCases) {
            LifecycleOwner other = boundOwner.get(u);
            if (other != null && other != owner) {
                throw new IllegalStateException("Use case " + u + " already bound to a different lifecycle");
            }
        }
        for (UseCase u : useCases) {
            if (boundCamera.containsKey(u)) {
                continue;
            }
            boundCamera.put(u, camera);
            boundOwner.put(u, owner);
            camera.attach(u);
        }
        owner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner o) {
                unbindOwner(o);
                o.getLifecycle().removeObserver(this);
            }
        });
        return camera;
    }

    public boolean isBound(@NonNull UseCase useCase) {
        return boundCamera.containsKey(useCase);
    }

    public void unbind(@NonNull UseCase... useCases) {
        for (UseCase u : useCases) {
            StandInCamera c = boundCamera.remove(u);
            boundOwner.remove(u);
            if (c != null) {
                c.detach(u);
            }
        }
    }

    public void unbindAll() {
        unbind(boundCamera.keySet().toArray(new UseCase[0]));
    }

    private void unbindOwner(LifecycleOwner owner) {
        List<UseCase> mine = new ArrayList<>();
        for (Map.Entry<UseCase, LifecycleOwner> e : boundOwner.entrySet()) {
            if (e.getValue() == owner) {
                mine.add(e.getKey());
            }
        }
        unbind(mine.toArray(new UseCase[0]));
    }
}
