@file:JvmName("CameraFindStoneMainActivityKt")

package com.solterio.libcamerafindstone

/**
 * Broadcast action and extra key that carry a consumed volume-down key code from the activity.
 */
const val KEY_EVENT_ACTION = "key_event_action"
const val KEY_EVENT_EXTRA = "key_event_extra"

/**
 * Delay in milliseconds before system bars are hidden after resume.
 */
internal const val IMMERSIVE_FLAG_TIMEOUT = 500L
