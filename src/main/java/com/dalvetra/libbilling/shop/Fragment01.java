/*
 * Shows the Play Billing product list inside the shop. onCreateView first checks, through the
 * billing manager, that product-details queries are supported. If so, it sets up a
 * CustomAdapterProduct and fills it from the manager's cached rows; if not, it shows the error
 * text and a toast for the response code. SetReceiver and onManagerReady must be called before the
 * view is created, because the adapter captures the receiver there and a missing provider stops
 * loading with the wait screen shown. getProductList builds Play Billing product query entries
 * from CBilling.PRODUCT_LIST for one product type.
 */
package com.dalvetra.libbilling.shop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling.CBilling;
import com.dalvetra.libbilling.R;
import com.dalvetra.libbilling.inapp.IBillingProvider;

import java.util.ArrayList;
import java.util.List;

public class Fragment01 extends Fragment {
    private static final String TAG = "[WebClient] Fragment01";
    private RecyclerView mRecyclerView;
    private CustomAdapterProduct mAdapter;
    private View mLoadingView;
    private TextView mErrorTextView;
    private IBillingProvider mBillingProvider;
    private IShopReceiver mReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment01, parent, false);
        mRecyclerView = view.findViewById(R.id.list);
        mLoadingView = view.findViewById(com.dalvetra.commonlibrary.R.id.screen_wait);
        mErrorTextView = view.findViewById(R.id.error_textview);

        if (isSupportedQueryProductDetailsAsync()) {
            // The receiver is captured now, so a later SetReceiver does not reach this adapter.
            mAdapter = new CustomAdapterProduct(mReceiver);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            CUtils.LOGD(TAG, "onCreateView");
            queryProductDetails();
        } else {
            // isFeatureSupported is queried a second time so that the failing code can be passed
            // on.
            displayAnErrorIfNeeded(CBilling.shared().getBillingManager().isFeatureSupported());
        }
        return view;
    }

    private boolean isSupportedQueryProductDetailsAsync() {
        int responseCode = CBilling.shared().getBillingManager().isFeatureSupported();
        // Only BillingResponseCode.OK counts as supported.
        boolean ret = responseCode == BillingClient.BillingResponseCode.OK;
        CUtils.LOGD(TAG, "QueryProductDetailsAsync 지원 여부:" + responseCode);
        return ret;
    }

    public void SetReceiver(IShopReceiver receiver) {
        mReceiver = receiver;
    }

    public void onManagerReady(IBillingProvider billingProvider) {
        mBillingProvider = billingProvider;
    }

    private void queryProductDetails() {
        ShowWaitScreen(true);

        // Without a provider from onManagerReady, the method returns here and the wait screen
        // stays visible.
        if (mBillingProvider == null) {
            return;
        }

        long startTime = System.currentTimeMillis();
        CUtils.LOGD(TAG, "queryProductDetails: " + (System.currentTimeMillis() - startTime) + "ms");

        // Skips filling the rows once the activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        addProductRows();
    }

    public final List<QueryProductDetailsParams.Product> getProductList(String productType) {
        CUtils.LOGD("getProductList");
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

        // Walks the keys in the map's own order and leaves out any product whose type differs from
        // productType, so the result can be empty.
        for (String productId : CBilling.PRODUCT_LIST.keySet()) {
            // Keys are filtered by the given product type, and each product is built with it.
            if (CBilling.PRODUCT_LIST.get(productId).getProductType().equals(productType)) {
                products.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(productType)
                                        .build());
            }
        }
        return products;
    }

    private void addProductRows() {
        CUtils.LOGD("addProductRows");
        ArrayList<ProductRowData> productRowDataList = CBilling.shared().getBillingManager().getProductRowDataList();

        // The adapter's click handler calls into this provider, so CBilling.shared() is installed
        // as a default when none has been set.
        if(mAdapter.GetBillingProvider() == null) {
            mAdapter.SetBillingProvider(CBilling.shared());
        }

        // With no cached rows, the billing manager is asked to build them and the adapter is not
        // updated here. The wait screen is hidden in both cases.
        if (productRowDataList.size() == 0) {
            CUtils.LOGD(TAG, "productRowDataList.size() == 0");
            CBilling.shared().getBillingManager().setProductRowDataList();
        } else {
            // Adapter 업데이트 여부 처리 필요
            mAdapter.UpdateList(productRowDataList);
        }

        ShowWaitScreen(false);
    }

    public void displayAnErrorIfNeeded(int responseCode) {
        // Nothing is shown when the activity is detached or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            CUtils.LOGI("No need to show an error - activity is finishing already");
            return;
        }

        mLoadingView.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.VISIBLE);
        // Three known codes get named messages. Any other code is shown as a number, so for
        // example 6 gives "Google Billing Client Error:6".
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: {
                CUtils.LOGD(TAG, "Google Billing Client Error:SERVICE_UNAVAILABLE");
                CUtils.ShowToast("Google Billing Client Error:SERVICE_UNAVAILABLE");
                break;
            }
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: {
                CUtils.LOGD(TAG, "Google Billing Client Error:BILLING_UNAVAILABLE");
                CUtils.ShowToast("Google Billing Client Error:BILLING_UNAVAILABLE");
                break;
            }
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: {
                CUtils.LOGD(TAG, "Google Billing Client Error:FEATURE_NOT_SUPPORTED");
                CUtils.ShowToast("Google Billing Client Error:FEATURE_NOT_SUPPORTED");
                break;
            }
            default: {
                String errorMessage = "Google Billing Client Error:" + responseCode;
                CUtils.LOGD(TAG, errorMessage);
                CUtils.ShowToast(errorMessage);
                break;
            }
        }
    }

    /**
     * 프로그레스 화면 제어
     */
    public void ShowWaitScreen(boolean bShow) {
        // Posting to the main looper with a 1 ms delay makes this safe to call from any thread,
        // but the visibility change happens on a later main-thread pass, not by the time the
        // method returns.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoadingView.setVisibility(bShow ? View.VISIBLE : View.GONE);
                mRecyclerView.setVisibility(bShow ? View.GONE : View.VISIBLE);
            }
        }, 1);
    }
}
