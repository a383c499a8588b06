// Stand-in for CameraX's PreviewView (androidx.camera:camera-view), which Maven Central does not serve
// here: a View that shows a bound Preview's frames. Its SurfaceProvider shows the stand-in camera's
// frame (its picture file) in an ImageView inside this FrameLayout.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private final ImageView frameView;

    private final Preview.SurfaceProvider surfaceProvider = request -> showFrame(request.getStandInFrame());

    public PreviewView(@NonNull Context context) {
        this(context, null);
    }

    public PreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        frameView = new ImageView(context);
        frameView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @NonNull
    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    private void showFrame(@Nullable android.graphics.Bitmap frame) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            frameView.setImageBitmap(frame);
        } else {
            post(() -> frameView.setImageBitmap(frame));
        }
    }
}
