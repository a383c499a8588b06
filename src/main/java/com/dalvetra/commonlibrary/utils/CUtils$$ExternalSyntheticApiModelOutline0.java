package com.dalvetra.commonlibrary.utils;

import android.app.PictureInPictureParams;

import com.dalvetra.commonlibrary.app.AppManager;

public final /* synthetic */ class CUtils$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ android.app.PictureInPictureParams.Builder m() {
        return new android.app.PictureInPictureParams.Builder();
    }

    public static /* synthetic */ boolean m(AppManager.BaseMainActivity baseMainActivity, PictureInPictureParams pictureInPictureParams) {
        return baseMainActivity.enterPictureInPictureMode(pictureInPictureParams);
    }
}
