/*
 * Shows the membership purchase tab. A lifecycle-bound loader delivers membership products, which
 * are sorted by price. The cheapest fills the first plan button and the next cheapest fills the
 * second; if there is no second product, its row is hidden. A tap hands the chosen product to the
 * inherited eligibility check, and onEligibilityPassed then starts the purchase through the
 * billing facade, passing this fragment. Server verification callbacks update the progress
 * message. A consume success shows an alert whose confirm finishes the activity and sends a logout
 * message to the main web view.
 */
package com.dalvetra.libbilling3.shop.membership;

import static com.dalvetra.libbilling3.purchase.PurchaseConstants.PURCHASE_ELIGIBILITY_WORK;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.app.AppManager;
import com.dalvetra.commonlibrary.ui.AppAlertDialog;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.Billing3;
import com.dalvetra.libbilling3.R;
import com.dalvetra.libbilling3.playbilling.ProductConfig;
import com.dalvetra.libbilling3.shop.BaseShopFragment;
import com.dalvetra.libbilling3.shop.ShopProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * 마스터 멤버십 구매 탭 Fragment.
 * <p>
 * BaseShopFragment를 상속받아 구매 흐름을 처리하며, 멤버십 상품 로딩과 UI 관리를 담당합니다.
 */
public class MembershipFragment extends BaseShopFragment
{
    private static final String TAG = "[WebSolterio] " + MembershipFragment.class.getSimpleName();

    // UI 컴포넌트
    private View sectionPlanSelector;
    /**
     * Row holding the second plan button; it is hidden when fewer than two products load.
     */
    private View rowPlan6Month;
    private Button btnPlan1Month;
    private Button btnPlan6Month;

    // 로드된 상품 목록
    private List<ShopProduct> loadedProducts;

    @NonNull
    @Override
    protected ProductConfig.ProductCategory getProductCategory()
    {
        return ProductConfig.ProductCategory.MEMBERSHIP;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.shop_tab_membership, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // initViews must run first so the buttons exist before the loader can call
        // onProductsLoaded, which may happen synchronously inside addObserver.
        initViews(view);
        setupProductListener();
        setupWorkerObserver();
    }

    /**
     * UI 컴포넌트 초기화.
     * @param view Inflate된 뷰
     */
    private void initViews(@NonNull View view)
    {
        sectionPlanSelector = view.findViewById(R.id.section_plan_selector);
        rowPlan6Month = view.findViewById(R.id.row_plan_6month);
        btnPlan1Month = view.findViewById(R.id.btn_plan_1month);
        btnPlan6Month = view.findViewById(R.id.btn_plan_6month);

        initProgressOverlay(view);
    }

    /**
     * 멤버십 상품 로딩 리스너 설정.
     */
    private void setupProductListener()
    {
        MembershipProductLoader loader = new MembershipProductLoader(this::onProductsLoaded);
        // The fragment lifecycle is already at least CREATED here, so adding the observer makes
        // the lifecycle dispatch the loader's onCreate at once, which starts the load.
        getLifecycle().addObserver(loader);
    }

    /**
     * 멤버십 상품 로딩 완료 시 UI 업데이트.
     * @param products 멤버십 상품 목록
     */
    private void onProductsLoaded(@NonNull List<ShopProduct> products)
    {
        // Copies the list so sorting leaves the caller's list untouched, and keeps it for
        // onPurchaseClicked, which indexes into this sorted order.
        loadedProducts = new ArrayList<>(products);

        // 가격 오름차순 정렬
        loadedProducts.sort((p1, p2) -> Long.compare(p1.getPriceAmountMicros(), p2.getPriceAmountMicros()));

        // The empty and detached checks come after the copy, so loadedProducts is kept even when
        // nothing is shown.
        if (loadedProducts.isEmpty() || getActivity() == null) return;

        // Posts the view changes to the UI thread whichever thread delivered the list. For
        // example, prices of 49,000,000 and 9,900,000 micros sort to [9,900,000, 49,000,000], so
        // the first button shows the cheaper price. Products beyond the second get no button.
        requireActivity().runOnUiThread(() -> {
            // 1개월 상품 (첫 번째)
            btnPlan1Month.setText(loadedProducts.get(0).getFormattedPrice());
            btnPlan1Month.setOnClickListener(v -> onPurchaseClicked(0));

            // 6개월 상품 (두 번째)
            if (loadedProducts.size() >= 2) {
                btnPlan6Month.setText(loadedProducts.get(1).getFormattedPrice());
                btnPlan6Month.setOnClickListener(v -> onPurchaseClicked(1));
            } else {
                // With a single product the second row is removed from the layout (GONE), so only
                // one plan is offered.
                rowPlan6Month.setVisibility(View.GONE);
            }

            sectionPlanSelector.setVisibility(View.VISIBLE);
        });
    }

    /**
     * 요금제 구매 버튼 클릭 처리.
     * @param planIndex 선택된 요금제 인덱스 (0: 1개월, 1: 6개월)
     */
    private void onPurchaseClicked(int planIndex)
    {
        // Ignores a tap that comes before products load or whose index is past the list, for
        // example index 1 when only one product was loaded.
        if (loadedProducts == null || planIndex >= loadedProducts.size()) return;
        startEligibilityCheck(loadedProducts.get(planIndex));
    }

    @Override
    protected void onEligibilityPassed()
    {
        closeProgressDialog();

        // selectedProduct is an inherited field. Without it or its product details no purchase can
        // start, so an error is shown and payment state is reset instead.
        if (selectedProduct == null || selectedProduct.getProductDetails() == null) {
            CUtils.LOGE(TAG, "onEligibilityPassed: product is null");
            showError(getString(R.string.error_title_default), getString(R.string.error_msg_default));
            resetPaymentState();
            return;
        }

        Billing3.getInstance().getBillingFacade().purchaseProduct(selectedProduct.getProductDetails(), this);
    }

    @Override
    protected void setContentEnabled(boolean enabled)
    {
        // The null checks make this a no-op for any button initViews has not yet assigned.
        if (btnPlan1Month != null) btnPlan1Month.setEnabled(enabled);
        if (btnPlan6Month != null) btnPlan6Month.setEnabled(enabled);
    }

    @Override
    public void showConsumeSuccess(int gem)
    {
        // Posts to the main looper and re-checks isAdded and the activity's finishing state inside
        // the post, since the fragment may be detached by the time it runs. Confirming the alert
        // calls finishAndLogout.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isAdded() && !requireActivity().isFinishing()) {
                AppAlertDialog.alert(requireActivity(), getString(R.string.billing_success_title), getString(R.string.success_billing_consume), this::finishAndLogout).show();
            }
        });
    }

    @Override
    public void onServerVerificationStarted()
    {
        updateProgressMessage(getString(R.string.request_master_membership_purchase));
    }

    @Override
    public void onServerVerificationSuccess()
    {
        updateProgressMessage(getString(R.string.success_master_membership_purchase));
    }

    // ==========================================
    // Lifecycle
    // ==========================================

    @Override
    public void onResume()
    {
        super.onResume();
        // Pending purchases 확인
        if (Billing3.getInstance().getBillingFacade() != null && Billing3.getInstance().getBillingFacade().getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Runs on every resume, but only when the facade exists and reported OK; otherwise no
            // purchase query is made.
            Billing3.getInstance().getBillingFacade().queryPurchases();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The unique eligibility work is cancelled only while a payment is in progress, but
        // payment state is reset either way.
        if (isProcessingPayment) {
            WorkManager.getInstance(requireContext()).cancelUniqueWork(PURCHASE_ELIGIBILITY_WORK);
        }
        resetPaymentState();
    }

    private void finishAndLogout()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        // finish() is requested right away, while the web-view message is posted to run 100 ms
        // later. Nothing is sent if no main activity is registered at that moment.
        handler.postDelayed(() -> {
            AppManager.BaseMainActivity webViewActivity = BaseGlobalApplication.AppManager.shared().GetBaseMainActivity();
            if (webViewActivity != null) {
                webViewActivity.getWebView().loadUrl("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('DO_LOGOUT')");
            }
        }, 100);

        requireActivity().finish();
    }
}
