package com.dalvetra.libbilling3.shop;

import static com.dalvetra.libbilling3.purchase.PurchaseConstants.KEY_ERROR_MSG;
import static com.dalvetra.libbilling3.purchase.PurchaseConstants.KEY_ERROR_TITLE;
import static com.dalvetra.libbilling3.purchase.PurchaseConstants.MEMBERSHIP_VALIDATION_WORKER;
import static com.dalvetra.libbilling3.purchase.PurchaseConstants.PAYMENT_LIMIT_WORKER;
import static com.dalvetra.libbilling3.purchase.PurchaseConstants.PURCHASE_ELIGIBILITY_WORK;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalvetra.commonlibrary.ui.AppAlertDialog;
import com.dalvetra.libbilling3.R;
import com.dalvetra.libbilling3.playbilling.ProductConfig;
import com.dalvetra.libbilling3.purchase.PurchaseEventListener;
import com.dalvetra.libbilling3.purchase.PurchaseFlowCoordinator;

/**
 * Shared base class for all three Shop tab fragments
 * (MembershipFragment, AvatarShopFragment, PointShopFragment).
 *
 * Provides:
 *   - Progress overlay initialisation and show/hide
 *   - WorkManager observer for the eligibility check
 *   - PurchaseEventListener implementation with safe defaults;
 *     subclasses override only what they need
 *   - Payment state management (isProcessingPayment / selectedProduct)
 *   - Abstract contract that each subclass must fulfill
 *
 * Subclass responsibilities:
 *   - Return its ProductCategory via getProductCategory()
 *   - Handle the eligibility-passed event in onEligibilityPassed()
 *   - Enable / disable its own UI controls via setContentEnabled()
 */
public abstract class BaseShopFragment extends Fragment implements PurchaseEventListener {

    // -------------------------------------------------------------------------
    // Progress overlay views — populated by initProgressOverlay()
    // -------------------------------------------------------------------------

    private View progressBackground;
    private CardView progressContainer;
    private TextView progressText;

    // -------------------------------------------------------------------------
    // Purchase state
    // -------------------------------------------------------------------------

    /** The product the user selected — held during the async eligibility check. */
    protected ShopProduct selectedProduct;

    /** Guards against concurrent payment initiations from rapid tapping. */
    protected boolean isProcessingPayment = false;

    // Tracks whether onEligibilityPassed() has already been triggered for the current payment.
    private boolean isWaitingForBillingResponse = false;

    // =========================================================================
    // Abstract contract — subclasses must implement
    // =========================================================================

    /** Declares which product category this tab handles. */
    protected abstract ProductConfig.ProductCategory getProductCategory();

    /**
     * Called once the eligibility worker for this fragment's product category succeeds.
     */
    protected abstract void onEligibilityPassed();

    /**
     * Enables or disables the fragment's interactive views (purchase buttons,
     * pricing card clicks, etc.) without affecting the progress overlay.
     */
    protected abstract void setContentEnabled(boolean enabled);

    // =========================================================================
    // Initialisation
    // =========================================================================

    /**
     * Locates and caches the progress overlay views from the host layout.
     * The layout file must contain R.id.progress_background,
     * R.id.progress_container, and R.id.progress_text.
     */
    protected void initProgressOverlay(@NonNull View rootView) {
        // All three lookups return null when the layout lacks the id; showProgressDialog and
        // closeProgressDialog then do nothing, keyed on progressBackground alone.
        progressBackground = rootView.findViewById(R.id.progress_background);
        progressContainer  = rootView.findViewById(R.id.progress_container);
        progressText       = rootView.findViewById(R.id.progress_text);
    }

    /**
     * Attaches a WorkManager observer so that live eligibility-check progress
     * updates are forwarded to the progress dialog.
     *
     * The observer is bound to the view lifecycle, so it is removed when the
     * view is destroyed.
     */
    protected void setupWorkerObserver() {
        // Every shop fragment watches the same unique work name, so an off-screen tab sees another
        // tab's workers too; the isProcessingPayment check in handleEligibilityProgress is what
        // keeps the idle tabs from reacting.
        WorkManager.getInstance(requireContext())
                .getWorkInfosForUniqueWorkLiveData(PURCHASE_ELIGIBILITY_WORK)
                .observe(getViewLifecycleOwner(), workInfoList -> {
                    // LiveData can emit an empty list before any work is enqueued under this name.
                    if (workInfoList == null || workInfoList.isEmpty()) return;
                    // The list can still hold earlier finished runs, so each entry goes through
                    // the same guards rather than only the newest.
                    for (WorkInfo workInfo : workInfoList) {
                        handleEligibilityProgress(workInfo);
                    }
                });
    }

    /**
     * Shared entry point for the eligibility-check flow.
     * Guards against concurrent initiations, shows a progress dialog,
     * then delegates to PurchaseFlowCoordinator.
     *
     * @param product    the product the user tapped
     */
    protected void startEligibilityCheck(@NonNull ShopProduct product) {
        // The flag stays set until resetPaymentState runs, so a flow that never reaches a cancel,
        // failure or reset callback leaves this tab unable to start another check.
        if (isProcessingPayment) return; // ignore rapid double-tap

        isProcessingPayment = true;
        // Set before the coordinator starts, so onEligibilityPassed in a subclass can read the
        // product the user tapped.
        selectedProduct = product;

        showProgressDialog(getString(R.string.check_payment_availability));

        // The price is whole currency units, truncated from micros; a product built without
        // ProductDetails passes 0.
        PurchaseFlowCoordinator.getInstance().startEligibilityCheck(
                requireActivity(),
                this,   // self is the listener
                product.getPriceInUnits(),
                getProductCategory()
        );
    }

    // =========================================================================
    // WorkManager progress observer
    // =========================================================================

    /**
     * Translates a raw WorkInfo state change into a progress message or
     * triggers the post-eligibility callback.
     */
    private void handleEligibilityProgress(@NonNull WorkInfo workInfo) {
        // Stale WorkInfo for a finished or cancelled payment arrives whenever the observer
        // re-attaches, such as after a tab's view is recreated; without this check it would
        // re-show the overlay or errors. The list's items come in no fixed order: once the check has
        // passed, a payment-limit item after the membership one must not re-show the overlay either.
        if (!isProcessingPayment || isWaitingForBillingResponse) return;

        WorkInfo.State state = workInfo.getState();

        if (state == WorkInfo.State.SUCCEEDED) {
            // Update the dialog to the "passed" state for the completed worker
            updateProgressMessage(successMessageFor(workInfo));

            // The guard prevents double-handling if the same WorkInfo state is observed twice.
            if (isEligibilityComplete(workInfo) && !isWaitingForBillingResponse) {
                // Set before the callback so a re-entrant emission during onEligibilityPassed
                // cannot trigger it a second time; only resetPaymentState clears it.
                isWaitingForBillingResponse = true;
                onEligibilityPassed();
            }

        } else if (state == WorkInfo.State.FAILED) {
            // A FAILED item with no output data is ignored, leaving the overlay and the payment
            // flag as they are.
            if (workInfo.getOutputData().getKeyValueMap().isEmpty()) return;

            closeProgressDialog();

            String failTitle = workInfo.getOutputData().getString(KEY_ERROR_TITLE);
            String failMsg   = workInfo.getOutputData().getString(KEY_ERROR_MSG);

            showError(
                    failTitle != null ? failTitle : getString(R.string.error_title_default),
                    failMsg   != null ? failMsg   : getString(R.string.error_msg_default)
            );
            // Runs after the error is queued; showError posts to the main looper, so the dialog
            // still appears after the state is cleared.
            resetPaymentState();

        } else if (state == WorkInfo.State.RUNNING) {
            updateProgressMessage(progressMessageFor(workInfo));
        }
    }

    /** Maps a RUNNING work item to a user-visible progress message. */
    @NonNull
    private String progressMessageFor(@NonNull WorkInfo workInfo) {
        // Tags are matched by substring, so any tag containing the worker name counts; the first
        // matching tag in iteration order decides the message.
        for (String tag : workInfo.getTags()) {
            if (tag.contains(PAYMENT_LIMIT_WORKER))
                return getString(R.string.request_monthly_payment_limit);
            if (tag.contains(MEMBERSHIP_VALIDATION_WORKER))
                return getString(R.string.request_membership_validation);
        }
        return getString(R.string.request_work);
    }

    /** Maps a SUCCEEDED work item to a user-visible confirmation message. */
    @NonNull
    private String successMessageFor(@NonNull WorkInfo workInfo) {
        for (String tag : workInfo.getTags()) {
            if (tag.contains(PAYMENT_LIMIT_WORKER))
                return getString(R.string.success_monthly_payment_limit);
            if (tag.contains(MEMBERSHIP_VALIDATION_WORKER))
                return getString(R.string.success_membership_validation);
        }
        return getString(R.string.success_work);
    }

    /**
     * Returns true if the SUCCEEDED worker is the eligibility-stage worker
     * appropriate for this fragment's product category.
     */
    private boolean isEligibilityComplete(@NonNull WorkInfo workInfo) {
        // MEMBERSHIP uses the membership validation worker as its final eligibility stage;
        // all other categories use the payment limit worker.
        String expectedWorker = getProductCategory() == ProductConfig.ProductCategory.MEMBERSHIP
                ? MEMBERSHIP_VALIDATION_WORKER
                : PAYMENT_LIMIT_WORKER;

        // MEMBERSHIP completes on the membership validation worker; a payment-limit success in
        // that flow only updates the message.
        for (String tag : workInfo.getTags()) {
            if (tag.contains(expectedWorker)) return true;
        }
        return false;
    }

    // =========================================================================
    // State management
    // =========================================================================

    /**
     * Clears all in-progress purchase state.
     * Called on cancellation, eligibility failure, server failure or consumption failure.
     */
    protected void resetPaymentState() {
        // The fields are plain, unsynchronised fields, so calls are expected on the main thread
        // along with the observer callbacks.
        isProcessingPayment          = false;
        selectedProduct              = null;
        isWaitingForBillingResponse  = false;
    }

    // =========================================================================
    // PurchaseEventListener — default implementations
    // Subclasses override the methods where they need custom UI behaviour.
    // =========================================================================

    /**
     * {@inheritDoc}
     * Default: shows a generic "processing" message.
     */
    @Override
    public void showProgressDialog() {
        showProgressDialog(getString(R.string.processing_payment));
    }

    /**
     * {@inheritDoc}
     * Default: hides the progress overlay and re-enables content.
     */
    @Override
    public void closeProgressDialog() {
        // Checks attachment before requireActivity, which throws once the fragment is detached.
        if (!isAdded()) return;
        requireActivity().runOnUiThread(() -> {
            // The overlay views are null until initProgressOverlay runs; progressContainer is
            // assumed found whenever progressBackground is.
            if (progressBackground == null) return;
            progressBackground.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            setContentEnabled(true);
        });
    }

    /**
     * Updates the progress label while the dialog is visible.
     * If the dialog is hidden it is re-shown with the given message.
     */
    protected void updateProgressMessage(String message) {
        if (!isAdded()) return;
        requireActivity().runOnUiThread(() -> {
            if (progressText == null || message == null) return;
            // When the overlay was never found (background null) only the label is set; a hidden
            // overlay is re-shown, which also disables content again.
            if (progressBackground == null || progressBackground.getVisibility() == View.VISIBLE) {
                progressText.setText(message);
            } else {
                // Overlay hidden → show it again with the message
                showProgressDialog(message);
            }
        });
    }

    /** {@inheritDoc} Default: closes dialog, displays error, resets state. */
    @Override
    public void onServerVerificationFailed(@NonNull String title, @NonNull String msg) {
        closeProgressDialog();
        showError(title, msg);
        resetPaymentState();
    }

    /** {@inheritDoc} Default: closes dialog, displays error, resets state. */
    @Override
    public void onPurchaseConsumptionFailed(@NonNull String title, @NonNull String msg) {
        closeProgressDialog();
        showError(title, msg);
        resetPaymentState();
    }

    /** {@inheritDoc} Default: resets state silently. */
    @Override
    public void onPurchaseCanceled() {
        resetPaymentState();
    }

    // =========================================================================
    // Dialog helpers
    // =========================================================================

    protected void showProgressDialog(String message) {
        // A detached fragment silently skips the overlay rather than throwing.
        if (!isAdded()) return;
        requireActivity().runOnUiThread(() -> {
            if (progressBackground == null) return;
            progressBackground.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
            if (progressText != null) progressText.setText(message);
            setContentEnabled(false);
        });
    }

    /**
     * Shows an informational alert dialog.
     * Posted to the main thread via Handler.
     */
    protected void showMessage(String title, String msg) {
        // Either text being null drops the dialog entirely instead of showing a partial one.
        if (title == null || msg == null || !isAdded()) return;
        // isAdded is only checked before posting; requireActivity inside the posted lambda still
        // throws if the fragment detaches before it runs.
        new Handler(Looper.getMainLooper()).post(() ->
                AppAlertDialog.alert(requireActivity(), title, msg, null).show());
    }

    /**
     * Shows an error alert dialog (eligibility failure, server failure, consumption failure, etc.).
     * Posted to the main thread via Handler.
     */
    protected void showError(String title, String msg) {
        if (title == null || msg == null || !isAdded()) return;
        new Handler(Looper.getMainLooper()).post(() ->
                AppAlertDialog.alertError(requireActivity(), title, msg, null).show());
    }
}
