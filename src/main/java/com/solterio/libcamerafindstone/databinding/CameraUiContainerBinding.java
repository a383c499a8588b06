/*
 * Binds the camera control layout: a ConstraintLayout holding capture, flash, two camera-select
 * and photo-view buttons, a zoom SeekBar and three text views. inflate builds the tree from
 * camera_ui_container and hands the root to bind. bind looks up each child by id and stores them
 * all in final fields. A binding exists only when all nine children are found; otherwise bind
 * throws, naming the first id that was missing.
 */
package com.solterio.libcamerafindstone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solterio.libcamerafindstone.R;

/**
 * Fields are set once in the private constructor and never change. getRoot and cameraUiContainer
 * return the same ConstraintLayout.
 */
public final class CameraUiContainerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView cameraAnalysisRemainCount;

  @NonNull
  public final ImageButton cameraCaptureButton;

  @NonNull
  public final ImageButton cameraFlashButton;

  @NonNull
  public final ImageButton cameraSelButton1;

  @NonNull
  public final ImageButton cameraSelButton2;

  /**
   * Same object as rootView, because bind casts the root rather than searching for a child with
   * this id.
   */
  @NonNull
  public final ConstraintLayout cameraUiContainer;

  @NonNull
  public final SeekBar cameraZoomSeekBar;

  @NonNull
  public final TextView cameraZoomState;

  @NonNull
  public final ImageButton photoViewButton;

  @NonNull
  public final TextView textView;

  private CameraUiContainerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView cameraAnalysisRemainCount, @NonNull ImageButton cameraCaptureButton,
      @NonNull ImageButton cameraFlashButton, @NonNull ImageButton cameraSelButton1,
      @NonNull ImageButton cameraSelButton2, @NonNull ConstraintLayout cameraUiContainer,
      @NonNull SeekBar cameraZoomSeekBar, @NonNull TextView cameraZoomState,
      @NonNull ImageButton photoViewButton, @NonNull TextView textView) {
    this.rootView = rootView;
    this.cameraAnalysisRemainCount = cameraAnalysisRemainCount;
    this.cameraCaptureButton = cameraCaptureButton;
    this.cameraFlashButton = cameraFlashButton;
    this.cameraSelButton1 = cameraSelButton1;
    this.cameraSelButton2 = cameraSelButton2;
    this.cameraUiContainer = cameraUiContainer;
    this.cameraZoomSeekBar = cameraZoomSeekBar;
    this.cameraZoomState = cameraZoomState;
    this.photoViewButton = photoViewButton;
    this.textView = textView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraUiContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing the parent with attach set to false lets the inflater size the root for that parent
   * without attaching it. addView then attaches it only when asked, and a null parent with
   * attachToParent true throws a NullPointerException.
   */
  @NonNull
  public static CameraUiContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.camera_ui_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraUiContainerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block lets every failed lookup jump to one shared error path, with id still
    // holding the resource id that was not found. For example, if camera_flash_button is absent,
    // id keeps that value and the later lookups never run.
    missingId: {
      id = R.id.camera_analysis_remain_count;
      TextView cameraAnalysisRemainCount = ViewBindings.findChildViewById(rootView, id);
      if (cameraAnalysisRemainCount == null) {
        break missingId;
      }

      id = R.id.camera_capture_button;
      ImageButton cameraCaptureButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraCaptureButton == null) {
        break missingId;
      }

      id = R.id.camera_flash_button;
      ImageButton cameraFlashButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraFlashButton == null) {
        break missingId;
      }

      id = R.id.camera_sel_button1;
      ImageButton cameraSelButton1 = ViewBindings.findChildViewById(rootView, id);
      if (cameraSelButton1 == null) {
        break missingId;
      }

      id = R.id.camera_sel_button2;
      ImageButton cameraSelButton2 = ViewBindings.findChildViewById(rootView, id);
      if (cameraSelButton2 == null) {
        break missingId;
      }

      // No lookup happens here, because the container is the root itself. The cast throws
      // ClassCastException if the root is some other ViewGroup type.
      ConstraintLayout cameraUiContainer = (ConstraintLayout) rootView;

      id = R.id.camera_zoom_seekBar;
      SeekBar cameraZoomSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (cameraZoomSeekBar == null) {
        break missingId;
      }

      id = R.id.camera_zoom_state;
      TextView cameraZoomState = ViewBindings.findChildViewById(rootView, id);
      if (cameraZoomState == null) {
        break missingId;
      }

      id = R.id.photo_view_button;
      ImageButton photoViewButton = ViewBindings.findChildViewById(rootView, id);
      if (photoViewButton == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned non-null, so every @NonNull field really holds
      // a view.
      return new CameraUiContainerBinding((ConstraintLayout) rootView, cameraAnalysisRemainCount,
          cameraCaptureButton, cameraFlashButton, cameraSelButton1, cameraSelButton2,
          cameraUiContainer, cameraZoomSeekBar, cameraZoomState, photoViewButton, textView);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message. This
    // line is reached only by a break out of the labeled block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
