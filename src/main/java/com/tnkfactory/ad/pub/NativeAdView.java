/*
 * Places one native ad into a container supplied by the host app, then tracks when the ad is shown
 * and clicked. load starts a request only from state 0. Once the ad is in state 2, bindNativeView
 * records the container in the shared viewOwners map, unbinding any other ad that held it.
 * bindViews then copies text, images and progress into the views the binder names, and inserts a
 * media view built by createView. If the container is visible at bind time, notifyShown runs at
 * once; otherwise layout, global-layout and scroll listeners are attached. notifyShown and prepare
 * both stamp shownTime and send the impression, which handleClick requires, and unbindViews undoes
 * the binding.
 */
package com.tnkfactory.ad.pub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tnkfactory.ad.AdError;
import com.tnkfactory.ad.AdItem;
import com.tnkfactory.ad.Logger;
import com.tnkfactory.ad.NativeAdItem;
import com.tnkfactory.ad.NativeViewBinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Relies on the inherited state, ad, listener, placementId and clickParam; binding, showing and
 * clicking all take effect only while state is 2.
 */
public final class NativeAdView extends AdSlot {
    /**
     * Set once from the constructor's cast; it is the item passed to listener callbacks and error
     * reports.
     */
    public final NativeAdItem adItem;
    /**
     * Zero until the ad is first shown or prepared; notifyShown, addLayoutListeners and
     * handleClick all test it, so resetting it to zero would let notifyShown fire onShow again.
     */
    public long shownTime = 0;
    /**
     * Visibility listeners installed by addLayoutListeners; each is null when not registered and
     * is nulled as soon as it is removed, so the add step can run anew.
     */
    public LayoutChangeListener layoutChangeListener = null;
    public GlobalLayoutListener globalLayoutListener = null;
    public ScrollChangedListener scrollListener = null;
    /**
     * Container bound through bindNativeView or onContainerReady; null when unbound.
     */
    public ViewGroup container = null;
    /**
     * Names which child view ids to fill; bindViews fails while it is null or disabled.
     */
    public NativeViewBinder binder = null;
    public final ClickListener clickListener = new ClickListener(this);
    /**
     * Process-wide tag computed once when the class loads; createView stamps it on the media
     * layout so bindViews and unbindViews can find and remove exactly that child inside the media
     * container without touching the host's own views.
     */
    public static final String viewTag = String.valueOf(System.currentTimeMillis());

    /**
     * The cast throws ClassCastException if the item is not a NativeAdItem, so only native items
     * may be passed here.
     */
    public NativeAdView(final AdItem adItem, final String placementId) {
        super(placementId);
        this.adItem = (NativeAdItem) adItem;
    }

    @Override
    public final void onViewReady(final View view) {
        if (view != null) {
            view.setOnClickListener(new ViewClickListener(this));
        }
    }

    @Override
    public final View createView(final Context context) {
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final ConstraintLayout layout = new ConstraintLayout(context);
        layout.setLayoutParams(params);
        layout.setTag(viewTag);

        // A height of 0 with a dimensionRatio lets ConstraintLayout derive the height from the
        // full width: with "320:50" and a 640 px wide parent, the media is 100 px tall.
        final ConstraintLayout.LayoutParams mediaMeasure = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);

        // aspect ratio of the media area by ad size type
        switch (ad.sizeType) {
            case 123:
                mediaMeasure.dimensionRatio = "80:80";
                break;
            case 154:
                mediaMeasure.dimensionRatio = "216:36";
                break;
            case 218:
                mediaMeasure.dimensionRatio = "300:50";
                break;
            case 282:
                mediaMeasure.dimensionRatio = "320:50";
                break;
            case 410:
                mediaMeasure.dimensionRatio = "728:90";
                break;
            case 474:
                mediaMeasure.dimensionRatio = "320:100";
                break;
            case 59:
                mediaMeasure.dimensionRatio = "50:50";
                break;
            case 187:
                mediaMeasure.dimensionRatio = "150:150";
                break;
            case 251:
                mediaMeasure.dimensionRatio = "240:240";
                break;
            case 26:
                mediaMeasure.dimensionRatio = "720:100";
                break;
            case 90:
                mediaMeasure.dimensionRatio = "640:200";
                break;
            case 1:
                mediaMeasure.dimensionRatio = "640:1320";
                break;
            case 3:
                mediaMeasure.dimensionRatio = "640:640";
                break;
            case 130:
                mediaMeasure.dimensionRatio = "320:250";
                break;
            case 196:
                mediaMeasure.dimensionRatio = "720:1280";
                break;
            case 2:
                mediaMeasure.dimensionRatio = "1200:627";
                break;
            case 385:
                mediaMeasure.dimensionRatio = "720:1280";
                break;
            case 386:
                mediaMeasure.dimensionRatio = "1280:720";
                break;
            case 193:
                mediaMeasure.dimensionRatio = "320:480";
                break;
            case 450:
                mediaMeasure.dimensionRatio = "300:250";
                break;
            case 451:
                mediaMeasure.dimensionRatio = "200:200";
                break;
            case 194:
                mediaMeasure.dimensionRatio = "480:320";
                break;
            case 170:
                mediaMeasure.dimensionRatio = "1200:627";
                break;
            case 171:
                mediaMeasure.dimensionRatio = "627:627";
                break;
            case 257:
                mediaMeasure.dimensionRatio = "640:960";
                break;
            case 258:
                mediaMeasure.dimensionRatio = "960:640";
                break;
            case 321:
                mediaMeasure.dimensionRatio = "768:1024";
                break;
            case 322:
                mediaMeasure.dimensionRatio = "1024:768";
                break;
            // Unknown size types fall back to a square; -1 is the MATCH_PARENT value, so the width
            // stays full as in every other case.
            default:
                mediaMeasure.dimensionRatio = "640:640";
                mediaMeasure.width = -1;
                break;
        }

        final ButtonBackground mediaBg = (ButtonBackground) ad.images.get(StringCipher.decode("c77c089be85694"));
        // A missing image entry and an entry without a bitmap both lead to the HTML branch.
        final Bitmap nativeImage = (mediaBg != null) ? mediaBg.normalBitmap : null;

        // The bitmap takes precedence: when an image and HTML are both present, only the image is
        // shown.
        if (nativeImage != null) {
            final ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(mediaMeasure);
            imageView.setAdjustViewBounds(true);

            imageView.setImageBitmap(nativeImage);

            layout.addView(imageView);
        } else if (ad.html != null) {
            // The web view gets an AdHandler tied to this ad; when pageUrls are present,
            // navigation is ignored and a PagerUpdater is installed as the page listener.
            final TrackingWebView webView = new TrackingWebView(context);
            webView.setLayoutParams(mediaMeasure);
            webView.setHandler(new AdHandler(webView.getContext(), this));

            if (ad.pageUrls != null) {
                webView.ignoreNavigation = true;
                webView.client.callbacks.pageListener = new PagerUpdater(webView);
            }

            // The HTML is loaded as text/html in UTF-8 against baseUrl, so relative references
            // resolve from it; no history URL is given.
            webView.loadDataWithBaseURL(
                    ad.baseUrl,
                    ad.html,
                    "text/html",
                    "utf-8",
                    null
            );

            layout.addView(webView);
        } else {
            return null;
        }

        return layout;
    }

    @Override
    public final void onContainerReady(final ViewGroup container) {
        this.container = container;
        if (container != null) {
            if (ad.clickMode == 0) {
                container.setOnClickListener(this.clickListener);
            } else {
                container.setOnTouchListener(new TouchListener2(this, container));
            }
        }
    }

    /**
     * Fills the binder's views from the ad and inserts the media view. It changes nothing and
     * returns false unless state is 2 and a container and an enabled binder are set. It also
     * returns false when no media view could be placed; in that case the texts and images already
     * set stay in place and no click views are wired.
     */
    public final boolean bindViews() {
        if (state != 2 || container == null ||
            binder == null || !binder.enabled) {
            return false;
        }

        // Each field is filled only if the binder declares it and the found view has the expected
        // type; a missing id or a view of the wrong type is skipped silently.
        if (binder.hasTitle) { // Title
            final View titleView = container.findViewById(binder.titleId);
            if (titleView instanceof TextView) {
                ((TextView) titleView).setText(ad.title);
            }
        }

        if (binder.hasDescription) { // Description
            final View descView = container.findViewById(binder.descriptionId);
            if (descView instanceof TextView) {
                ((TextView) descView).setText(ad.description);
            }
        }

        if (binder.hasCallToAction) { // Call to action
            final View ctaView = container.findViewById(binder.callToActionId);
            if (ctaView instanceof TextView) {
                ((TextView) ctaView).setText(ad.callToAction);
            }
        }

        if (binder.hasIcon) { // Icon image
            final View iconView = container.findViewById(binder.iconId);
            if (iconView instanceof ImageView) {
                final ImageView imageView = (ImageView) iconView;
                // A missing icon image sets a null bitmap, which clears any earlier image in that
                // view.
                final ButtonBackground iconBg = (ButtonBackground) ad.images.get(StringCipher.decode("c77c0895e65f"));
                imageView.setImageBitmap((iconBg != null) ? iconBg.normalBitmap : null);
            }
        }

        if (binder.hasRatingText) { // Rating description
            final View ratingView = container.findViewById(binder.ratingTextId);
            if (ratingView instanceof TextView) {
                ((TextView) ratingView).setText(ad.ratingText);
            }
        }

        if (binder.hasRatingImage) { // Rating image
            final View ratingView = container.findViewById(binder.ratingImageId);
            if (ratingView instanceof ImageView) {
                final ImageView imageView = (ImageView) ratingView;
                final ButtonBackground ratingBg = (ButtonBackground) ad.images.get(StringCipher.decode("c77c179ae6569e"));
                imageView.setImageBitmap((ratingBg != null) ? ratingBg.normalBitmap : null);
            }
        }

        if (binder.hasPriceText) { // Price description
            final View priceView = container.findViewById(binder.priceTextId);
            if (priceView instanceof TextView) {
                ((TextView) priceView).setText(ad.priceText);
            }
        }

        if (binder.hasPriceIcon) { // Price icon
            final View priceView = container.findViewById(binder.priceIconId);
            if (priceView instanceof ImageView) {
                final ImageView imageView = (ImageView) priceView;
                final ButtonBackground priceBg = (ButtonBackground) ad.images.get(StringCipher.decode("c77c0c97fb5a"));
                imageView.setImageBitmap((priceBg != null) ? priceBg.normalBitmap : null);

                // The price icon becomes clickable only when the ad carries a priceLink.
                if (ad.priceLink != null) {
                    priceView.setOnClickListener(new PriceClickListener(this));
                }
            }
        }

        // Progress views are touched only when progress is positive; unbindViews applies the same
        // test, so the two checks must change together.
        if (ad.progress > 0.0f) {
            if (binder.hasProgressBar) {
                final View progressView = container.findViewById(binder.progressBarId);
                if (progressView != null) {
                    final float r = ad.progress / binder.progressMax;
                    final float step = binder.progressStep;
                    // With a step, the ratio is truncated down to a whole number of steps:
                    // progress 37, progressMax 100 and progressStep 10 give r 0.37, a step
                    // fraction of 0.1 and a fillRatio of 0.3. With step 0, the raw 0.37 is used.
                    final float fillRatio = (step > 0) ? (float) ((int)(r/(step/binder.progressMax)) * (step/binder.progressMax)) : r;

                    final ProgressShape shape = new ProgressShape(fillRatio, binder.shapeStyle, binder.fillColor, binder.emptyColor, binder.borderColor);
                    final ShapeDrawable drawable = new ShapeDrawable(shape);
                    progressView.setBackground(drawable);
                }
            }

            // The raw progress value is shown, not the ratio, so progress 37 is displayed as
            // "37.0".
            if (binder.hasPercentText) { // Percent description
                final View percentView = container.findViewById(binder.percentTextId);
                if (percentView instanceof TextView) {
                    ((TextView) percentView).setText(String.valueOf(ad.progress));
                }
            }
        }

        // 뷰 추가.
        View customView = null;
        // The media view goes into the binder's mediaContainerId; a missing view, or one that is
        // not a ViewGroup, only logs a warning and leaves customView null.
        final View customContainer = container.findViewById(this.binder.mediaContainerId);
        if (customContainer == null) {
            Logger.w(StringCipher.decode("e5770f82ec5f855dfa7a730337ea75be85ce431f2b50c68d5e"));
        } else {
            if (customContainer instanceof ViewGroup) {
                final ViewGroup viewGroup = (ViewGroup) customContainer;

                // Removing the previously tagged view first keeps a rebind from stacking several
                // media views in the same container.
                final View orgView = viewGroup.findViewWithTag(viewTag);
                if (orgView != null) viewGroup.removeView(orgView);

                // The media view is created with the container's context, and a null result adds
                // nothing.
                customView = createView(viewGroup.getContext());
                if (customView != null) viewGroup.addView(customView);
            } else {
                Logger.w(StringCipher.decode("e5770f82ec5f855dfa7a730337ea75be85ce43186473c18c0770a5710af5e8"));
            }
        }

        if (customView == null) {
            return false;
        } else {
            // Click wiring happens only after media was inserted; each listed id found in the
            // container gets the same click or touch handling that onContainerReady chooses by
            // clickMode.
            for (int id : (ArrayList<Integer>) binder.clickViewIds) {
                final View clickableView = container.findViewById(id);
                if (clickableView != null) {
                    if (ad.clickMode == 0) {
                        clickableView.setOnClickListener(clickListener);
                    } else {
                        clickableView.setOnTouchListener(new TouchListener2(this, clickableView));
                    }
                }
            }
        }

        return true;
    }

    /**
     * Reverses bindViews. It removes the visibility listeners, blanks each declared field, removes
     * the tagged media view and clears click and touch listeners on the listed views. It then
     * drops the binder, the ownership entry and the container.
     */
    public final void unbindViews() {
        if (container != null) {
            if (layoutChangeListener != null) {
                container.removeOnLayoutChangeListener(layoutChangeListener);
                layoutChangeListener = null;
            }
            removeLayoutListeners(container);
        }

        if (binder != null) {
            if (binder.hasTitle) { // Title
                final View titleView = container.findViewById(binder.titleId);
                if (titleView instanceof TextView) {
                    ((TextView) titleView).setText("");
                }
            }

            if (binder.hasDescription) { // Description
                final View descView = container.findViewById(binder.descriptionId);
                if (descView instanceof TextView) {
                    ((TextView) descView).setText("");
                }
            }

            if (binder.hasCallToAction) { // Call to action
                final View ctaView = container.findViewById(binder.callToActionId);
                if (ctaView instanceof TextView) {
                    ((TextView) ctaView).setText("");
                }
            }

            if (binder.hasIcon) { // Icon image
                final View iconView = container.findViewById(binder.iconId);
                if (iconView instanceof ImageView) {
                    ((ImageView) iconView).setImageBitmap(null);
                }
            }

            if (binder.hasRatingText) { // Rating description
                final View ratingView = container.findViewById(binder.ratingTextId);
                if (ratingView instanceof TextView) {
                    ((TextView) ratingView).setText("");
                }
            }

            if (binder.hasRatingImage) { // Rating image
                final View ratingView = container.findViewById(binder.ratingImageId);
                if (ratingView instanceof ImageView) {
                    ((ImageView) ratingView).setImageBitmap(null);
                }
            }

            if (binder.hasPriceText) { // Price description
                final View priceView = container.findViewById(binder.priceTextId);
                if (priceView instanceof TextView) {
                    ((TextView) priceView).setText("");
                }
            }

            if (binder.hasPriceIcon) { // Price icon
                final View priceView = container.findViewById(binder.priceIconId);
                if (priceView instanceof ImageView) {
                    ((ImageView) priceView).setImageBitmap(null);
                    // The price click listener set in bindViews is removed here whether or not a
                    // priceLink existed.
                    priceView.setOnClickListener(null);
                }
            }

            if (ad.progress > 0.0f) {
                if (binder.hasProgressBar) { // Progress bar
                    final View progressView = container.findViewById(binder.progressBarId);
                    if (progressView != null) {
                        progressView.setBackground(null);
                    }
                }

                if (binder.hasPercentText) { // Percent description
                    final View percentView = container.findViewById(binder.percentTextId);
                    if (percentView instanceof TextView) {
                        ((TextView) percentView).setText("");
                    }
                }
            }

            final View customContainer = container.findViewById(binder.mediaContainerId);
            if (customContainer instanceof ViewGroup) {
                final View orgView = ((ViewGroup) customContainer).findViewWithTag(viewTag);
                if (orgView != null) ((ViewGroup) customContainer).removeView(orgView);
            }

            // Both listeners are cleared because bindViews picks one of them by clickMode, and the
            // mode is not checked again here.
            for (Integer integer : (ArrayList<Integer>) binder.clickViewIds) {
                final View clickableView = container.findViewById(integer);
                if (clickableView != null) {
                    clickableView.setOnClickListener(null);
                    clickableView.setOnTouchListener(null);
                }
            }

            binder = null;
        }

        if (container != null) {
            // Removes this container's owner entry, so a later bindNativeView on it finds no owner
            // to unbind.
            viewOwners.remove(container);
        }

        container = null;
    }

    /**
     * Maps each container to the ad currently bound into it, so that at most one ad owns a
     * container. Weak keys and weakly held ads (which reference their container) let containers
     * that are no longer used be collected.
     */
    public static final WeakHashMap<ViewGroup, WeakReference<NativeAdView>> viewOwners = new WeakHashMap<>();

    @Override
    public final void bindNativeView(final ViewGroup container, final NativeViewBinder binder) {
        if (container == null) return;

        final WeakReference<NativeAdView> ownerRef = viewOwners.get(container);
        final NativeAdView owner = (ownerRef != null) ? ownerRef.get() : null;
        if (owner != null) {
            if (owner == this) return;
            owner.unbindViews();
        }

        unbindViews();
        // Ownership, container and binder are recorded even when state is not yet 2, so a later
        // bindViews call has what it needs.
        viewOwners.put(container, new WeakReference<>(this));
        this.container = container;
        this.binder = binder;

        if (state == 2) {
            if (bindViews()) {
                // Visibility is checked only after a successful bind; a failed bind neither
                // reports a show nor attaches listeners.
                if (LayoutUtils.isVisible(this.container, false)) {
                    notifyShown();
                } else {
                    // 광고가 표시되기 전이라면 좌표로 감지하도록 설정
                    addLayoutListeners();
                }
            }
        }
    }

    @Override
    public final void load(final Context context, final boolean reload) {
        if (!hasPlacementId()) {
            notifyError(adItem, AdError.FAIL_NO_PLACEMENT_ID);
            return;
        }
        if (state != 0) {
            notifyError(adItem, AdError.FAIL_DUP_LOAD);
            return;
        }
        state = 1;

        // Visibility listeners left over from an earlier bind are removed before the request
        // starts.
        if (container != null) {
            if (layoutChangeListener != null) {
                container.removeOnLayoutChangeListener(layoutChangeListener);
                layoutChangeListener = null;
            }
            removeLayoutListeners(container);
        }

        // AD 정보 받아오기
        new AdLoader(context).request(placementId, 2, reload, new NativeLoadCallback(this));
    }

    @Override
    public final void prepare(final Context context) {
        sendImpression(context);
        shownTime = System.currentTimeMillis();
    }

    /**
     * Removes only the global-layout and scroll listeners from the view's ViewTreeObserver;
     * callers remove layoutChangeListener themselves, as unbindViews, load and notifyShown do.
     */
    public final void removeLayoutListeners(final View container) {
        if (container == null) return;

        if (globalLayoutListener != null) {
            container.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            globalLayoutListener = null;
        }

        if (scrollListener != null) {
            container.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            scrollListener = null;
        }
    }

    /**
     * Attaches the three visibility listeners only for an unshown ad in state 2 that has a
     * container. An existing layoutChangeListener skips the whole block, so the listeners are
     * added as a set and never twice.
     */
    public final void addLayoutListeners() {
        if (state == 2 && this.container != null && shownTime <= 0) {
            if (this.layoutChangeListener == null) {
                if (layoutChangeListener == null) {
                    layoutChangeListener = new LayoutChangeListener(this);
                    container.addOnLayoutChangeListener(layoutChangeListener);
                }

                if (container != null) {
                    if (globalLayoutListener == null) {
                        globalLayoutListener = new GlobalLayoutListener(this, container);
                        container.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
                    }

                    if (scrollListener == null) {
                        scrollListener = new ScrollChangedListener(this, container);
                        container.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
                    }
                }
            }
        }
    }

    /**
     * Fires at most once while shownTime stays set, because shownTime is stamped first and later
     * calls fail the check. It then removes all visibility listeners, sends the impression and
     * calls onShow.
     */
    public final void notifyShown() {
        if (shownTime <= 0 && state == 2 && container != null) {
            shownTime = System.currentTimeMillis();

            if (container != null) {
                if (layoutChangeListener != null) {
                    container.removeOnLayoutChangeListener(layoutChangeListener);
                    layoutChangeListener = null;
                }
                removeLayoutListeners(container);
            }

            sendImpression(container.getContext());

            if (listener != null) listener.onShow(adItem);
        }
    }

    // reports the impression once per ad
    private void sendImpression(final Context context) {
        // The flag lives on the ad data and is set before the request starts, so prepare and
        // notifyShown together still report only one impression.
        if (!ad.impressionSent) {
            ad.impressionSent = true;
            final RequestThread request = new RequestThread(context, ad.serverUrl,
                    StringCipher.decode("d66d03d8e0"),
                    StringCipher.decode("d66a0e95ec428242fe6f76462dea3cbf84"),
                    new Object[]{ad.campaignId, ad.adId}, ad.requestListener);
            // The ad's tracking URLs travel with the request as extras.
            request.extras = ad.trackingUrls;
            request.start();
        }
    }

    /**
     * Opens the link only for an ad in state 2 that has been shown, and only once minClickDelay
     * milliseconds have passed since shownTime. Earlier clicks and clicks with a null link are
     * dropped without a callback.
     */
    public final void handleClick(final Context context, final String link) {
        if (link == null) return;

        // Example: with shownTime 10000 and minClickDelay 1000, a click at 10500 is rejected and a
        // click at 11000 is accepted.
        if (state == 2 && shownTime != 0 &&
                (System.currentTimeMillis() - shownTime) >= ad.minClickDelay) {

            // The final URL combines landingUrl with the clicked link, the ad id and clickParam
            // before opening; onClick is reported only after the link is opened.
            LinkUtils.open(context, LinkUtils.buildUrl(ad.landingUrl, link, ad.adId, 0, clickParam), true);

            if (listener != null) listener.onClick(adItem);
        }
    }
}
