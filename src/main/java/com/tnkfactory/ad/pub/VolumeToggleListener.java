/*
 * Mutes or unmutes a VideoAdView from its ToggleButton. The checked state becomes the muted flag,
 * and the matching mute or unmute tracking URLs are pinged when present. The player volume is then
 * turned on exactly when the video is not muted.
 */
package com.tnkfactory.ad.pub;

import android.view.View;
import android.widget.ToggleButton;

public final class VolumeToggleListener implements View.OnClickListener {

    public final VideoAdView videoView;

    public VolumeToggleListener(final VideoAdView videoView) {
        this.videoView = videoView;
    }

    @Override
    public final void onClick(final View view) {
        if (view == null) {
            return;
        }

        // The clicked view must be a ToggleButton, or the cast throws.
        videoView.muted = ((ToggleButton) view).isChecked();
        if (videoView.muted) {
            if (videoView.adData.tracking != null && !videoView.adData.tracking.muteUrls.isEmpty()) {
                UrlPinger.getInstance().pingAll(videoView.adData.tracking.muteUrls);
            }
        } else if (videoView.adData.tracking != null && !videoView.adData.tracking.unmuteUrls.isEmpty()) {
            UrlPinger.getInstance().pingAll(videoView.adData.tracking.unmuteUrls);
        }
        videoView.player.setVolumeOn(!videoView.muted);
    }
}
