/*
 * Runs a countdown on the given Looper with msg.what as the step. A non-zero step fades every
 * primary and secondary view in owner.registry using that value and schedules step - 1 one second
 * later, so starting at 3 fades at 3, 2 and 1 about a second apart and restores at 0. At 0, each
 * TextView gets its text back from its tag, each other view has the view stored in its tag hidden
 * and removed from that view's parent and is shown itself, and every view becomes clickable. Any
 * exception is printed and stops the countdown, since no further message is sent.
 */
package com.tnkfactory.ad.pub;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public final class ViewUpdateHandler extends Handler {
    public final BaseAdView owner;

    public ViewUpdateHandler(BaseAdView owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);

        // The step number also serves as the fade value passed to fadeView.
        int alpha = msg.what;

        try {
            final ViewRegistry reg = owner.registry;
            final ArrayList<View> primaryViews = reg.primaryViews;
            final ArrayList<View> secondaryViews = reg.secondaryViews;

            if (alpha == 0) {
                for (View primaryView : primaryViews) {
                    if (primaryView instanceof TextView) {
                        ((TextView) primaryView).setText((CharSequence) primaryView.getTag());
                    } else {
                        // The tag must be a View whose parent is a ViewGroup; otherwise the cast
                        // or a null parent throws and the catch below ends this pass.
                        View textView = (View) primaryView.getTag();

                        textView.setVisibility(View.GONE);
                        ((ViewGroup) textView.getParent()).removeView(textView);
                        primaryView.setVisibility(View.VISIBLE);
                    }
                    // Views become clickable again only when the countdown reaches 0.
                    primaryView.setClickable(true);
                }

                for (View secondaryView : secondaryViews) {
                    if (secondaryView instanceof TextView) {
                        ((TextView)secondaryView).setText((CharSequence)secondaryView.getTag());
                    } else {
                        View textView = (View)secondaryView.getTag();

                        textView.setVisibility(View.GONE);
                        ((ViewGroup)textView.getParent()).removeView(textView);
                        secondaryView.setVisibility(View.VISIBLE);
                    }
                    secondaryView.setClickable(true);
                }
            } else {
                for (View view : primaryViews) {
                    BaseAdView.fadeView(view, alpha);
                }
                for (View view : secondaryViews) {
                    BaseAdView.fadeView(view, alpha);
                }
                // Schedules the next lower step after 1000 ms; the chain ends when the 0 message
                // runs the restore branch.
                sendEmptyMessageDelayed(msg.what - 1, 1000);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
