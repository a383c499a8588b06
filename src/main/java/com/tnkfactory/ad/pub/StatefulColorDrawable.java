/*
 * GradientDrawable whose solid color follows a ColorStateList that it stores itself. It reports
 * itself stateful only while a list is set. On each state change it picks the list's color for the
 * new state, falling back to 0 (transparent) when no entry matches.
 */
package com.tnkfactory.ad.pub;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;

public final class StatefulColorDrawable extends GradientDrawable {

    public ColorStateList tintColors = null;

    @Override
    public final boolean isStateful() {
        return tintColors != null;
    }

    @Override
    public final boolean onStateChange(int[] stateSet) {

        if (tintColors != null) {
            setColor(tintColors.getColorForState(stateSet, 0));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void setColor(ColorStateList colors) {
        tintColors = colors;
        // A null list drops the stored colors and sets color 0.
        if (tintColors == null) {
            setColor(0);
        } else {
            int[] stateSet = getState();
            int color = tintColors.getColorForState(stateSet, 0);
            setColor(color);
        }
    }
}
