package com.dalvetra.commonlibrary.keyboard;

public interface KeyboardHeightObserver {

    void onKeyboardHeightChanged(int width, int height, int orientation);
}
