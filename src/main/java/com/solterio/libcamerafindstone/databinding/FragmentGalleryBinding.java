/*
 * Binds the gallery screen: a ConstraintLayout root holding analytics, back, delete and share
 * buttons, a ViewPager2, and a nested ConstraintLayout named cutoutSafeArea. inflate creates the
 * fragment_gallery tree and passes it to bind. bind looks up all six children by id and constructs
 * the binding only when each is found. Unlike the camera bindings, the inner container here is a
 * real child found by id, not the root.
 */
package com.solterio.libcamerafindstone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.solterio.libcamerafindstone.R;

public final class FragmentGalleryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton analyticsButton;

  @NonNull
  public final ImageButton backButton;

  /**
   * A separate child ConstraintLayout, distinct from rootView.
   */
  @NonNull
  public final ConstraintLayout cutoutSafeArea;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final ViewPager2 photoViewPager;

  @NonNull
  public final ImageButton shareButton;

  private FragmentGalleryBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton analyticsButton, @NonNull ImageButton backButton,
      @NonNull ConstraintLayout cutoutSafeArea, @NonNull ImageButton deleteButton,
      @NonNull ViewPager2 photoViewPager, @NonNull ImageButton shareButton) {
    this.rootView = rootView;
    this.analyticsButton = analyticsButton;
    this.backButton = backButton;
    this.cutoutSafeArea = cutoutSafeArea;
    this.deleteButton = deleteButton;
    this.photoViewPager = photoViewPager;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root to the parent only on request, so the same bind path
    // serves both cases.
    View root = inflater.inflate(R.layout.fragment_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGalleryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Six lookups run in a fixed order, and the first null result breaks out with id holding that
    // view's id, so the error names exactly one view. For example, with delete_button missing, the
    // photo_view_pager and share_button checks are skipped.
    missingId: {
      id = R.id.analytics_button;
      ImageButton analyticsButton = ViewBindings.findChildViewById(rootView, id);
      if (analyticsButton == null) {
        break missingId;
      }

      id = R.id.back_button;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.cutout_safe_area;
      // findChildViewById is generic, so a view with this id but of a type other than
      // ConstraintLayout fails here with ClassCastException, not with the missing-view error.
      ConstraintLayout cutoutSafeArea = ViewBindings.findChildViewById(rootView, id);
      if (cutoutSafeArea == null) {
        break missingId;
      }

      id = R.id.delete_button;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.photo_view_pager;
      ViewPager2 photoViewPager = ViewBindings.findChildViewById(rootView, id);
      if (photoViewPager == null) {
        break missingId;
      }

      id = R.id.share_button;
      ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      return new FragmentGalleryBinding((ConstraintLayout) rootView, analyticsButton, backButton,
          cutoutSafeArea, deleteButton, photoViewPager, shareButton);
    }
    // Reached only by a break; the numeric id is turned into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
