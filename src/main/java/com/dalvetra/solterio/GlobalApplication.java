/*
 * Initialises app-wide SDKs when the process starts and gives CameraX a fixed configuration: only
 * the default back camera, with log output below ERROR suppressed.
 */
package com.dalvetra.solterio;

import androidx.annotation.NonNull;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.libkakao.CSNSKakao;
import com.dalvetra.librarytracker.CTracker;

/**
 * Camera setup comes from CameraXConfig.Provider, so CameraX asks the application for its config
 * instead of using defaults.
 */
public class GlobalApplication extends BaseGlobalApplication implements CameraXConfig.Provider {

    public GlobalApplication() {
        super();
    }

    @Override
    public void onCreate() {
        // The base class sets itself up first, and only then are the Kakao and tracker SDKs given
        // this application as context.
        super.onCreate();

        CSNSKakao.shared().initApplication(this);
        CTracker.shared().Init(this);
    }
    @NonNull
    @Override
    public CameraXConfig getCameraXConfig() {
        // Starts from the Camera2 defaults and limits the cameras CameraX lists to the default
        // back camera, so no CameraX use can reach a front camera.
        return CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
                .setMinimumLoggingLevel(android.util.Log.ERROR)
                .setAvailableCamerasLimiter(CameraSelector.DEFAULT_BACK_CAMERA)
                .build();
    }
}
