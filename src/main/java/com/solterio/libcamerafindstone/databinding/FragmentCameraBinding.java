/*
 * Binds the camera screen layout: a ConstraintLayout root with a back button, a RectOverlay and a
 * CameraX PreviewView. inflate builds the tree from fragment_camera and passes it to bind, which
 * finds each child by id. The binding is built only when all three are present; otherwise bind
 * throws, naming the missing id. cameraContainer is the root itself, not a separate child.
 */
package com.solterio.libcamerafindstone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solterio.libcamerafindstone.R;
import com.solterio.libcamerafindstone.utils.RectOverlay;

public final class FragmentCameraBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final ConstraintLayout cameraContainer;

  @NonNull
  public final RectOverlay rectOverlay;

  @NonNull
  public final PreviewView viewFinder;

  private FragmentCameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backButton, @NonNull ConstraintLayout cameraContainer,
      @NonNull RectOverlay rectOverlay, @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.cameraContainer = cameraContainer;
    this.rectOverlay = rectOverlay;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and is added to the parent only when attachToParent is true.
    // A null parent in that case fails at addView.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in the order back_button, rect_overlay, view_finder. The first null result
    // breaks out with id still set to that view, so later views are never searched.
    missingId: {
      id = R.id.back_button;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      // Takes the root as the container without a lookup. The cast fails with ClassCastException
      // for a root of another type.
      ConstraintLayout cameraContainer = (ConstraintLayout) rootView;

      id = R.id.rect_overlay;
      RectOverlay rectOverlay = ViewBindings.findChildViewById(rootView, id);
      if (rectOverlay == null) {
        break missingId;
      }

      id = R.id.view_finder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      return new FragmentCameraBinding((ConstraintLayout) rootView, backButton, cameraContainer,
          rectOverlay, viewFinder);
    }
    // Turns the numeric id into its resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
