package com.dalvetra.libbilling3.shop.point;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.app.AppManager;
import com.dalvetra.commonlibrary.shop.PointShopProtocol;
import com.dalvetra.commonlibrary.ui.AppAlertDialog;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.R;
import com.dalvetra.libbilling3.shop.ShopActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 포인트샵 탭 Fragment
 *
 * WebView <-> 네이티브 브릿지를 통해 포인트 아이템 목록을 표시하고 구매를 처리합니다.
 * - 아이템 목록: 이름, 실제 이미지, 수량, 가격(파란색 PT), BUY 버튼, +/– 버튼
 * - 구매 버튼 클릭 시: AppAlertDialog → 보유 PT 체크 → WebView 전달
 * - Google Play 결제 미사용 (포인트로 결제)
 *
 * WebView 메시지 처리는 PointShopProtocol.Callback 인터페이스로 분리
 */
public class PointShopFragment extends Fragment implements PointShopProtocol.Callback {

    private static final String TAG = "[WebSolterio] " + PointShopFragment.class.getSimpleName();

    // 구매 결과 코드 (PointShopProtocol.Callback.onBuyResult 의 resultCode 값)
    private static final int RESULT_OK = 0;
    /**
     * Result codes the web layer returns in onBuyResult; any other value is shown as a generic
     * error with the code appended.
     */
    private static final int RESULT_INSUFFICIENT_MONEY = 11;
    private static final int RESULT_LIMIT_EXCEEDED = 12;

    // ===========================================================
    // Fields
    // ===========================================================

    private PointShopAdapter adapter;
    private View loadingView;
    private View emptyView;

    private long myPoint = 0;     // 현재 보유 PT (WebView에서 수신할 때마다 갱신)
    /**
     * Set just before the buy request is sent to the WebView and cleared only when onBuyResult
     * arrives; with no response, further buys stay blocked.
     */
    private boolean isBuying = false;   // 중복 구매 방지 플래그

    // ===========================================================
    // Lifecycle
    // ===========================================================

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_tab_point, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Registered before the first request so the items response is not missed; unregistered in
        // onDestroyView.
        PointShopProtocol.register(this);
        requestItemList();
    }

    // ===========================================================
    // 초기화
    // ===========================================================

    /**
     * 로딩/빈 목록 뷰와 아이템 RecyclerView 초기화
     */
    private void initViews(@NonNull View view) {
        loadingView = view.findViewById(R.id.point_loading);
        emptyView = view.findViewById(R.id.point_empty);

        RecyclerView rv = view.findViewById(R.id.rv_point_items);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new PointShopAdapter(this::onBuyClicked);
        rv.setAdapter(adapter);

        // 상품 간 구분선
        DividerItemDecoration divider = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(requireContext(), R.drawable.shop_list_divider);
        if (drawable != null) {
            divider.setDrawable(drawable);
        }
        rv.addItemDecoration(divider);
    }

    // ===========================================================
    // WebView / Native Bridge
    // ===========================================================

    /**
     * 로딩 표시 후 WebView에 아이템 목록 요청을 전달
     */
    private void requestItemList() {
        setLoading(true);
        sendToWebView("DO_POINT_SHOP_GET_ITEMS");
    }

    // ===========================================================
    // 구매 버튼 콜백
    // ===========================================================

    /**
     * 구매 버튼 클릭 처리
     * - 확인 다이얼로그 표시 → YES 시 requestBuy 호출
     */
    private void onBuyClicked(PointShopItem item, int count) {
        if (isBuying || !isAdded()) return;

        // Total cost in PT, e.g. price 300 x count 3 = 900. The balance is checked only after the
        // user confirms, in requestBuy.
        long totalCost = item.getSellingPrice() * count;
        String msg = String.format(Locale.getDefault(), getString(R.string.point_shop_confirm_buy), item.getName(), count, totalCost);

        // 구매 확인 다이얼로그 → YES 시 WebView 전달
        AppAlertDialog.confirm(requireActivity(), getString(R.string.btn_purchase_text), msg,
                () -> requestBuy(item, count, totalCost), null  // NO: 아무 동작 없음
        ).show();
    }

    /**
     * WebView에 구매 요청 전달
     */
    private void requestBuy(PointShopItem item, int count, long totalCost) {
        // PT 부족 시 WebView 호출 없이 즉시 에러 표시
        if (totalCost > myPoint) {
            showError(getString(R.string.error_title_default), getString(R.string.point_shop_err_not_enough));
            return;
        }

        isBuying = true;
        setLoading(true);

        // ShopCode와 수량을 WebView에 전달
        sendToWebView("DO_POINT_SHOP_BUY", item.getCode(), String.valueOf(count));
    }

    // ===========================================================
    // Internal Bridge Helpers
    // ===========================================================

    /**
     * WebView에 메시지 전송
     * G_VAR.MAIN_APP.OnRecvFromMobile() 을 통해 JS 레이어로 전달
     */
    private void sendToWebView(String methodName, String... args) {
        AppManager.BaseMainActivity activity = BaseGlobalApplication.AppManager.shared().GetBaseMainActivity();
        if (activity == null || activity.getWebView() == null) {
            CUtils.LOGE(TAG, "sendToWebView: WebView not available");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('").append(methodName).append("'");
        for (String arg : args) {
            // Backslashes are escaped before quotes so that each added quote escape is not itself
            // doubled. Each argument becomes a single-quoted JS string literal.
            sb.append(",'").append(arg.replace("\\", "\\\\").replace("'", "\\'")).append("'");
        }
        sb.append(")");

        final String js = sb.toString();
        // loadUrl must run on the UI thread; this method can be called from bridge callbacks on
        // other threads.
        activity.runOnUiThread(() -> activity.getWebView().loadUrl(js));
    }

    // ===========================================================
    // PointShopProtocol.Callback 구현 — WebView → 네이티브 응답 수신
    // ===========================================================

    /**
     * 아이템 목록 수신 시 호출
     * JSON 파싱 후 어댑터 갱신
     */
    @Override
    public void onItemsReceived(String itemJson, long myPoint) {
        if (!isAdded()) return;

        // The balance is stored before the UI post so a buy confirmed right after uses the new
        // value.
        this.myPoint = myPoint;

        // UI 업데이트는 메인 스레드에서
        final List<PointShopItem> items = parseItems(itemJson);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isAdded()) return;
            setLoading(false);
            adapter.setItems(items);
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * 구매 결과 수신 시 호출
     * 구매 결과 코드와 갱신된 내 포인트 수신
     */
    @Override
    public void onBuyResult(int resultCode, long myPoint) {
        if (!isAdded()) return;

        // Cleared right away, before the UI post, so the next purchase is allowed even if the
        // dialog post is skipped because the fragment detached.
        isBuying = false;
        this.myPoint = myPoint;

        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isAdded()) return;
            setLoading(false);

            if (resultCode == RESULT_OK) {
                showMessage(getString(R.string.billing_success_title), getString(R.string.point_shop_success_buy));
                // 잔여 PT 등 정보가 바뀌었으므로 ShopActivity의 잔액도 갱신
                if (getActivity() instanceof ShopActivity) {
                    ((ShopActivity) getActivity()).requestGemAndPoint();
                }
            } else if (resultCode == RESULT_INSUFFICIENT_MONEY) {
                showError(getString(R.string.error_title_default), getString(R.string.point_shop_err_not_enough));
            } else if (resultCode == RESULT_LIMIT_EXCEEDED) {
                showError(getString(R.string.error_title_default), getString(R.string.point_shop_err_limit_over));
            } else {
                showError(getString(R.string.error_title_default), getString(R.string.point_shop_err_default) + " (" + resultCode + ")");
            }
        });
    }

    // ===========================================================
    // JSON Parser
    // ===========================================================

    /**
     * WebView에서 전달된 아이템 JSON 배열을 PointShopItem 리스트로 변환
     *
     * @param json 아이템 JSON 배열 문자열
     * @return 파싱된 아이템 리스트
     */
    private List<PointShopItem> parseItems(String json) {
        List<PointShopItem> result = new ArrayList<>();
        // A null or blank payload yields an empty list, which shows the empty view.
        if (json == null || json.trim().isEmpty()) return result;

        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                result.add(new PointShopItem(
                        obj.getString("code"),
                        obj.getString("name"),
                        obj.optLong("sellingPrice", 0),
                        obj.optString("desc", ""),
                        obj.optInt("imageFrameNo", -1)
                ));
            }
        } catch (JSONException e) {
            CUtils.LOGE(TAG, "parseItems error: " + e.getMessage());
        }

        return result;
    }

    // ===========================================================
    // UI Helpers
    // ===========================================================

    private void setLoading(boolean loading) {
        // Callers from bridge threads go through a main-looper post first; this view change must
        // stay on the UI thread.
        if (!isAdded()) return;
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void showMessage(String title, String message) {
        if (!isAdded()) return;
        new Handler(Looper.getMainLooper()).post(() ->
                AppAlertDialog.alert(requireActivity(), title, message, null).show()
        );
    }

    private void showError(String title, String message) {
        if (!isAdded()) return;
        new Handler(Looper.getMainLooper()).post(() ->
                AppAlertDialog.alertError(requireActivity(), title, message, null).show()
        );
    }

    // ===========================================================
    // Lifecycle Cleanup
    // ===========================================================

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PointShopProtocol.unregister();
    }
}
