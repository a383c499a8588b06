// Stand-in for CameraX's UseCase (androidx.camera:camera-core), which Maven Central does not serve
// here: the base of Preview and ImageCapture; remembers the camera it is bound to.
package androidx.camera.core;

public abstract class UseCase {
    private StandInCamera camera;

    StandInCamera boundCamera() {
        return camera;
    }

    void onAttached(StandInCamera camera) {
        this.camera = camera;
    }

    void onDetached() {
        this.camera = null;
    }
}
