/*
 * Callbacks that let camera screen code return a result or go back.
 */
package com.solterio.libcamerafindstone

interface NavigationInterface {
    fun moveToMainWithCameraAnalysisResult(serverResult: String)
    fun returnToMainWithoutPermission()
    fun clickBackButton()
}
