/*
 * Builds the navigation step from the permissions screen to the camera screen; the returned
 * directions carry only the action id and no arguments.
 */
package com.solterio.libcamerafindstone.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.solterio.libcamerafindstone.R;

public class PermissionsFragmentDirections {
  private PermissionsFragmentDirections() {
  }

  public static NavDirections actionPermissionsToCamera() {
    return new ActionOnlyNavDirections(R.id.action_permissions_to_camera);
  }
}
