/*
 * Holds a normal and an optional second bitmap and turns them into a view background. With no
 * normal image the background is cleared. With one image it is a plain bitmap. With two it is a
 * state list that switches on the checked state for a ToggleButton and on the pressed state for
 * other views.
 */
package com.tnkfactory.ad.pub;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ToggleButton;

public final class ButtonBackground {

    public Bitmap normalBitmap;
    public Bitmap pressedBitmap;

    public ButtonBackground(final Bitmap normalBitmap) {
        this.pressedBitmap = null;
        this.normalBitmap = normalBitmap;
    }

    /**
     * Takes up to two comma-separated image URLs: the first becomes the normal image, the second
     * the alternate one, and further entries are ignored. Every "http:" is rewritten to "https:"
     * before loading. A null or empty string leaves both images null.
     */
    public ButtonBackground(final Context context, final String urls) {
        this.normalBitmap = null;
        this.pressedBitmap = null;
        if (urls == null || urls.length() == 0) {
            return;
        }

        final String[] split = urls.split(",");
        if (split.length > 0) {

            this.normalBitmap = ImageLoader.loadBitmap(context, split[0].replace("http:", "https:"));
        }
        if (split.length > 1) {
            this.pressedBitmap = ImageLoader.loadBitmap(context, split[1].replace("http:", "https:"));
        }
    }

    public final void applyBackground(final View view) {
        if (view == null) {
            return;
        }
        final Resources resources = view.getContext().getResources();
        // A missing normal image clears the background even when a second image exists. A single
        // image gives a plain bitmap with no state change.
        if (this.normalBitmap == null) {
            view.setBackground(null);
        } else if (this.pressedBitmap == null) {
            view.setBackground(new BitmapDrawable(resources, this.normalBitmap));
        } else if (view instanceof ToggleButton) {
            final StateListDrawable stateListDrawable = new StateListDrawable();
            // A ToggleButton shows the second image while checked. The empty state set is the
            // fallback and must come last.
            stateListDrawable.addState(new int[] { android.R.attr.state_checked }, new BitmapDrawable(resources, this.pressedBitmap));
            stateListDrawable.addState(new int[0], new BitmapDrawable(resources, this.normalBitmap));
            view.setBackground(stateListDrawable);
        } else {
            final StateListDrawable stateListDrawable2 = new StateListDrawable();
            // Other views show the second image while pressed.
            stateListDrawable2.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(resources, this.pressedBitmap));
            stateListDrawable2.addState(new int[0], new BitmapDrawable(resources, this.normalBitmap));
            view.setBackground(stateListDrawable2);
        }
    }
}
