/*
 * Callback that receives window height, keyboard height and orientation.
 */
package com.dalvetra.commonlibrary.keyboard;

public interface KeyboardHeightObserver {

    void onKeyboardHeightChanged(int height, int keyboardHeight, int orientation);
}
