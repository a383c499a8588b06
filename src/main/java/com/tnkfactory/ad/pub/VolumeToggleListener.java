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
        final VideoAdView videoAdView = this.videoView;

        // The cast assumes the clicked view is a ToggleButton. A checked toggle means muted.
        if (view == null) {
            return;
        }

        videoAdView.muted = ((ToggleButton) view).isChecked();
        if (videoAdView.muted) {
            if (videoAdView.adData.tracking != null && !videoAdView.adData.tracking.muteUrls.isEmpty()) {
                UrlPinger.getInstance().pingAll(videoAdView.adData.tracking.muteUrls);
            }
        } else if (videoAdView.adData.tracking != null && !videoAdView.adData.tracking.unmuteUrls.isEmpty()) {
            UrlPinger.getInstance().pingAll(videoAdView.adData.tracking.unmuteUrls);
        }
        // Player volume is set after the tracking ping, and is always the inverse of muted.
        videoAdView.player.setVolumeOn(!videoAdView.muted);
    }
}
