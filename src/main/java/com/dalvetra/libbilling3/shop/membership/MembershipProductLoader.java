/*
 * Loads membership products when the owning lifecycle reaches onCreate. If the billing facade
 * reported OK, it filters the facade's product list; otherwise it logs, shows a toast with the
 * response code and never calls the listener. When the list is still empty, it registers a
 * callback with the facade that re-reads and filters the list later. The listener may therefore be
 * called either during onCreate or afterwards.
 */
package com.dalvetra.libbilling3.shop.membership;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.BillingClient;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.Billing3;
import com.dalvetra.libbilling3.playbilling.InAppProduct;
import com.dalvetra.libbilling3.playbilling.ProductConfig;
import com.dalvetra.libbilling3.shop.ShopProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * 마스터 멤버십 상품 로딩 담당 라이프사이클 관찰자.
 * <p>
 * Billing3의 productRowDataList에서 MEMBERSHIP 카테고리 상품만 필터링하여 제공합니다.
 */
public class MembershipProductLoader implements DefaultLifecycleObserver
{
    private static final String TAG = "[WebSolterio] " + MembershipProductLoader.class.getSimpleName();
    /**
     * Receives the filtered list, either directly from onCreate or from the facade callback.
     */
    private final OnMembershipProductsLoadedListener listener;

    /**
     * 상품 로딩 완료 리스너 인터페이스
     */
    public interface OnMembershipProductsLoadedListener
    {
        void onProductsLoaded(List<ShopProduct> products);
    }

    public MembershipProductLoader(OnMembershipProductsLoadedListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner)
    {
        int billingResponseCode = Billing3.getInstance().getBillingFacade().getResponseCode();

        if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
            loadMembershipProducts();
        } else {
            CUtils.LOGD(TAG, "Billing feature not supported: " + billingResponseCode);
            CUtils.ShowToast("Google Billing Client Error: " + billingResponseCode);
        }
    }

    /**
     * 빌링라이브러리에서 멤버십 상품만 필터링하여 로드합니다.
     */
    private void loadMembershipProducts()
    {
        // 빌링라이브러리에서 로드된 전체 상품 목록
        ArrayList<ShopProduct> allProducts = Billing3.getInstance().getBillingFacade().getProductRowDataList();

        // An empty list is taken to mean products have not arrived yet. The callback re-reads the
        // list from the facade rather than using allProducts, which was empty.
        if (allProducts.isEmpty()) {
            // 아직 상품 로드가 안된 경우, 콜백 등록
            Billing3.getInstance().getBillingFacade().setProductRowDataList(() -> {
                ArrayList<ShopProduct> updatedList = Billing3.getInstance().getBillingFacade().getProductRowDataList();
                List<ShopProduct> membershipProducts = filterMembership(updatedList);
                listener.onProductsLoaded(membershipProducts);
            });
        } else {
            // 이미 로드된 상품에서 필터링
            List<ShopProduct> membershipProducts = filterMembership(allProducts);
            listener.onProductsLoaded(membershipProducts);
        }
    }

    /**
     * 전체 상품 목록에서 마스터 멤버십 상품만 필터링합니다.
     * @param allProducts 전체 상품 목록
     * @return 멤버십 상품만 포함된 목록
     */
    private List<ShopProduct> filterMembership(List<ShopProduct> allProducts)
    {
        List<ShopProduct> membershipProducts = new ArrayList<>();

        // Input order is kept and sorting is left to the listener. A product with no entry in
        // Billing3.PRODUCT_LIST is dropped, as is any MEMBERSHIP product whose ID ends with
        // master6. For example, two membership IDs where one ends in master6 yield a one-item
        // list.
        for (ShopProduct p : allProducts) {
            InAppProduct config = Billing3.PRODUCT_LIST.get(p.getProductId());
            if (config != null) {
                if (config.getCategory() == ProductConfig.ProductCategory.MEMBERSHIP) {
                    if (p.getProductId().endsWith("master6")) continue;
                    membershipProducts.add(p);
                    CUtils.LOGD(TAG, "회원제 상품 로드: " + p.getProductId());
                }
            }
        }

        return membershipProducts;
    }
}
