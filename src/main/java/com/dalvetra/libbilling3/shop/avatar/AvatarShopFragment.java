/*
 * Shows a shop tab with two lists: gem packs bought through Play billing, and a two-column grid of
 * collectible avatars bought with gems through a server request. onViewCreated builds both
 * adapters first, then fills the gem list from the billing facade's product rows and fetches the
 * avatar list on a background thread, posting the reply back to the main thread. Gem purchases
 * pass an eligibility check before purchaseProduct starts. On consume success, the host activity's
 * gem display and the avatar grid's balance are updated. Avatar purchases are confirmed in a
 * dialog, both lists are disabled while the request runs, and a non-empty order_id counts as
 * success. currentGemBalance, -1 until known, drives both the click precheck and the card dimming.
 */
package com.dalvetra.libbilling3.shop.avatar;

import static com.dalvetra.libbilling3.purchase.PurchaseConstants.PURCHASE_ELIGIBILITY_WORK;

import android.content.ContentValues;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.dalvetra.commonlibrary.network.RequestHttpURLConnection;
import com.dalvetra.commonlibrary.ui.AppAlertDialog;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.ApiEndpoints;
import com.dalvetra.libbilling3.Billing3;
import com.dalvetra.libbilling3.R;
import com.dalvetra.libbilling3.playbilling.InAppProduct;
import com.dalvetra.libbilling3.playbilling.ProductConfig;
import com.dalvetra.libbilling3.shop.BaseShopFragment;
import com.dalvetra.libbilling3.shop.ShopActivity;
import com.dalvetra.libbilling3.shop.ShopProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvatarShopFragment extends BaseShopFragment {

    private static final String TAG = "[WebSolterio] AvatarShopFragment";

    /** 보석 묶음 표시 순서: 300개 → 30개 → 100개 */
    private static final int[] GEM_DISPLAY_ORDER = {300, 30, 100};

    private GemProductAdapter gemAdapter;
    private AvatarAdapter avatarAdapter;
    private View avatarLoadingView;
    /** 현재 보유 보석 잔액. -1이면 미수신 상태 */
    private int currentGemBalance = -1;

    @Override
    protected ProductConfig.ProductCategory getProductCategory() {
        return ProductConfig.ProductCategory.GEM;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_tab_avatar, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // initViews must run before the two loads, because their results are handed to the
        // adapters it creates.
        initViews(root);
        loadGemProducts();
        loadAvatarList();
        setupWorkerObserver();
    }

    private void initViews(@NonNull View root) {
        RecyclerView rvGem = root.findViewById(R.id.rv_gem_products);
        rvGem.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvGem.setNestedScrollingEnabled(false);
        // 자식 뷰가 RecyclerView 경계에서 잘리지 않도록
        rvGem.setClipChildren(false);
        // Clicks go to onGemPurchaseClicked only while the adapter is enabled; setContentEnabled
        // switches that during a payment.
        gemAdapter = new GemProductAdapter(this::onGemPurchaseClicked);
        rvGem.setAdapter(gemAdapter);

        RecyclerView rv = root.findViewById(R.id.rv_avatar_list);

        rv.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        rv.setNestedScrollingEnabled(false);

        // Spacings are converted once, so the decoration below reuses fixed pixel values. For
        // example, at density 2.75 they are 28, 22 and 3 px.
        final int hSp = dp(10);
        final int vSp = dp(8);
        final int divH = dp(1);

        // 열 간격
        // 왼쪽 열(index 0): 오른쪽에만 hSp 여백
        // 오른쪽 열(index 1): 왼쪽에만 hSp 여백
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect,
                                       @NonNull View view,
                                       @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                // A view being removed can report NO_POSITION (-1). Since -1 % 2 is -1 in Java,
                // neither column matches and both offsets stay 0.
                int pos = parent.getChildAdapterPosition(view);
                int col = pos % 2;
                outRect.right = (col == 0) ? hSp : 0;
                outRect.left = (col == 1) ? hSp : 0;
            }

            @Override
            public void onDraw(@NonNull Canvas c,
                               @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
                // 행 사이 가로 구분선 그리기
                int total = parent.getAdapter() != null ? parent.getAdapter().getItemCount() : 0;
                // 아이템이 3개 미만이면 구분선 없음
                if (total < 3) return;
                // (total-1)/2 는 마지막 행 번호. 그 이전 행 아래에만 구분선을 그림
                int maxDividerRow = (total - 1) / 2;

                // A new Paint is built on every draw pass; the colour is looked up each time from
                // the parent's context.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(ContextCompat.getColor(
                        parent.getContext(), R.color.shop_divider));

                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    int pos = parent.getChildAdapterPosition(child);
                    // Only attached children are visited, so dividers are drawn just for rows
                    // currently on screen.
                    if (pos == RecyclerView.NO_POSITION) continue;
                    int row = pos / 2;
                    // 마지막 행 이전 row의 왼쪽 열(pos%2==0)에서만 그림
                    if (row >= maxDividerRow) continue;
                    // One line spans the full width of the row, so drawing it from the left cell
                    // alone avoids painting it twice.
                    if (pos % 2 != 0) continue; // 오른쪽 열 skip

                    // The line sits halfway into the vertical spacing below the left cell, and is
                    // divH thick.
                    float y = child.getBottom() + vSp / 2f;
                    c.drawRect(
                            parent.getPaddingLeft(),
                            y,
                            parent.getWidth() - parent.getPaddingRight(),
                            y + divH,
                            paint
                    );
                }
            }
        });
        // Taps on a card or its buy button reach onAvatarClicked only while the adapter is
        // enabled.
        avatarAdapter = new AvatarAdapter(this::onAvatarClicked);
        rv.setAdapter(avatarAdapter);

        // 아바타 목록 로딩 표시
        avatarLoadingView = root.findViewById(R.id.avatar_loading);
        // 진행 오버레이 초기화
        initProgressOverlay(root);
    }

    /**
     * 보석 상품 목록만 사용한다.
     */
    private void loadGemProducts() {
        // When the facade already holds product rows they are shown at once; otherwise a callback
        // is registered that re-reads the list once it is filled.
        List<ShopProduct> list = Billing3.getInstance().getBillingFacade().getProductRowDataList();
        if (list.isEmpty()) {
            // 목록이 비어 있으면 callback 으로 처리
            Billing3.getInstance().getBillingFacade().setProductRowDataList(() -> {
                List<ShopProduct> gems = filterGem(Billing3.getInstance().getBillingFacade().getProductRowDataList());
                showGemProducts(gems);
            });
        } else {
            showGemProducts(filterGem(list));
        }
    }

    /** 전체 상품 목록에서 보석 카테고리 상품만 추출한다. */
    private List<ShopProduct> filterGem(@NonNull List<ShopProduct> source) {
        // Keyed by gem count, so of two gem products with the same count only the later one in the
        // source is kept.
        Map<Integer, ShopProduct> gemMap = new HashMap<>();

        for (ShopProduct sp : source) {
            InAppProduct ip = Billing3.PRODUCT_LIST.get(sp.getProductId());
            // A product missing from Billing3.PRODUCT_LIST is treated as not a gem and dropped.
            boolean isGem = (ip != null &&
                    ip.getCategory() == ProductConfig.ProductCategory.GEM);
            if (isGem) {
                int gemCount = gemCountFromId(sp.getProductId());
                gemMap.put(gemCount, sp);
            }
        }

        List<ShopProduct> result = new ArrayList<>();
        // Output order follows GEM_DISPLAY_ORDER, and counts outside it are dropped. Source counts
        // 100, 30, 300 and 50 become 300, 30, 100.
        for (int count : GEM_DISPLAY_ORDER) {
            ShopProduct sp = gemMap.get(count);
            if (sp != null) {
                result.add(sp);
            }
        }

        return result;
    }

    /** productId 끝 숫자를 gem 개수로 파싱한다. 실패 시 0 */
    private int gemCountFromId(@NonNull String productId) {
        try {
            // 숫자가 아닌 문자 기준 분할 후 마지막 토큰이 개수
            String[] parts = productId.split("[^0-9]+");
            return Integer.parseInt(parts[parts.length - 1]);
        } catch (Exception e) {
            return 0;
        }
    }

    private void showGemProducts(@NonNull List<ShopProduct> list) {
        // If the fragment is no longer attached, the list is not shown. Otherwise the update is
        // moved to the UI thread whichever thread called this.
        if (getActivity() == null) return;
        requireActivity().runOnUiThread(() -> gemAdapter.setItems(list));
    }

    /**
     * 보석 구매 버튼 클릭 - 구매 가능 여부 확인 시작.
     */
    private void onGemPurchaseClicked(@NonNull ShopProduct sp) {
        CUtils.LOGD(TAG, "onGemPurchaseClicked: productId=" + sp.getProductId());
        startEligibilityCheck(sp);
    }

    /**
     * 구매 가능 확인 후 진행 오버레이를 닫고 결제 시작
     */
    @Override
    protected void onEligibilityPassed() {
        // The progress overlay is closed before either outcome, so the billing sheet or the error
        // message isn't shown under it.
        closeProgressDialog();
        // Without product details the billing flow can't be launched, so this falls to the error
        // path.
        if (selectedProduct != null && selectedProduct.getProductDetails() != null) {
            CUtils.LOGD(TAG, "onEligibilityPassed: productId=" + selectedProduct.getProductId());
            Billing3.getInstance().getBillingFacade().purchaseProduct(selectedProduct.getProductDetails(), this);
        } else {
            // selectedProduct 없이 도달하는 비정상 경로 - 결제 상태 해제
            CUtils.LOGE(TAG, "onEligibilityPassed: product is null");
            showError(getString(R.string.error_title_default), getString(R.string.error_msg_default));
            resetPaymentState();
        }
    }

    /**
     * 보석 목록 + 아바타 목록 전체의 클릭 가능 여부 변경
     */
    @Override
    protected void setContentEnabled(boolean enabled) {
        // Both adapters are null-checked, because this can be called before initViews has created
        // them.
        if (gemAdapter != null) gemAdapter.setEnabled(enabled);
        if (avatarAdapter != null) avatarAdapter.setEnabled(enabled);
    }

    // ── 소장용 캐릭터 목록 로드
    private void loadAvatarList() {
        // The loading view stays visible until onAvatarListResponse runs, which hides it first
        // whatever the reply.
        setAvatarLoading(true);

        new Thread(() -> {
            String url = ApiEndpoints.getAvatarListUrl();
            RequestHttpURLConnection conn = new RequestHttpURLConnection();
            String response = conn.request(url, null);
            // The reply is posted to the main looper, since parsing ends in adapter and view
            // updates.
            new Handler(Looper.getMainLooper()).post(() -> onAvatarListResponse(response));
        }).start();
    }

    private void onAvatarListResponse(String response) {
        setAvatarLoading(false);

        // The fragment may have been detached while the request ran. Then, as on an empty reply,
        // the grid keeps its current items.
        if (!isAdded() || response == null || response.trim().isEmpty()) {
            CUtils.LOGE(TAG, "loadAvatarList: empty response");
            return;
        }

        try {
            JSONObject root = new JSONObject(response);
            JSONArray listArray = root.getJSONArray("list");
            List<AvatarItem> items = new ArrayList<>();

            for (int i = 0; i < listArray.length(); i++) {
                JSONObject obj = listArray.getJSONObject(i);
                // seq, name and sell_price are required: a missing one throws JSONException, and
                // the whole list is discarded. bonus_text and imgname default to "", which the
                // adapter treats as no description and no image.
                items.add(new AvatarItem(
                        obj.getString("seq"),
                        obj.getString("name"),
                        obj.getString("sell_price"),
                        obj.optString("bonus_text", ""),
                        obj.optString("imgname", "")
                ));
            }

            // 가격 내림차순 정렬 - 비싼 캐릭터를 위에 표시
            items.sort((a, b) -> b.getSellingPriceInt() - a.getSellingPriceInt());

            avatarAdapter.setItems(items);

        } catch (JSONException e) {
            CUtils.LOGE(TAG, "loadAvatarList parse error: " + e.getMessage());
        }
    }

    private void setAvatarLoading(boolean loading) {
        if (avatarLoadingView == null) return;
        avatarLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * 보유 보석 잔액 갱신.
     * AvatarAdapter.setGemBalance()로 구매 불가 카드 dim 처리도 함께 수행.
     *
     * @param balance 최신 보유 보석 수
     */
    public void onGemBalanceUpdated(int balance) {
        // Stored here for the precheck in onAvatarClicked. The adapter keeps its own copy for
        // dimming. For example, a balance of 80 dims a 100-gem card and blocks its click.
        currentGemBalance = balance;
        if (avatarAdapter != null) {
            // 잔액 기준 전달 → 구매 불가 카드 alpha dim 처리
            avatarAdapter.setGemBalance(balance);
        }
    }

    // ── 아바타 구매 플로우

    /**
     * 잔액 사전 체크 → 확인 다이얼로그 → 서버 요청 순서로 진행.
     *
     * @param item 구매 대상 아바타 아이템
     */
    private void onAvatarClicked(AvatarItem item) {
        if (!isAdded()) return;
        CUtils.LOGD(TAG, "onAvatarClicked: seq=" + item.getSeq() + ", price=" + item.getSellingPrice());

        // 잔액 사전 체크 - 잔액 정보가 있을 때만
        if (currentGemBalance >= 0 && item.getSellingPriceInt() > currentGemBalance) {
            showMessage(getString(R.string.title_notice), getString(R.string.error_avatar_insufficient_gem));
            return;
        }

        // The dialog shows the item name with the raw price string in parentheses.
        String message = getString(R.string.msg_purchase)
                + "\n" + item.getName()
                + " (" + item.getSellingPrice() + ")";

        // Only confirming sends the request; cancelling just logs and changes no state.
        AppAlertDialog.confirm(
                requireActivity(),
                getString(R.string.btn_purchase_text),
                message,
                () -> requestAvatarPurchase(item),
                () -> CUtils.LOGD(TAG, "onAvatarClicked: cancelled seq=" + item.getSeq())
        ).show();
    }

    private void requestAvatarPurchase(AvatarItem item) {
        CUtils.LOGD(TAG, "requestAvatarPurchase: seq=" + item.getSeq());
        // Disabling both lists before the thread starts means a second purchase can't be started
        // while this one is in flight. The click listeners check the flag at click time.
        setContentEnabled(false);

        new Thread(() -> {
            ContentValues params = new ContentValues();
            // Sent with the request: the facade's user ID and password, plus the avatar's seq as
            // order_item.
            params.put("uid", Billing3.getInstance().getBillingFacade().getUserOrgId());
            params.put("pwd", Billing3.getInstance().getBillingFacade().getUserPassword());
            params.put("order_item", item.getSeq());

            RequestHttpURLConnection conn = new RequestHttpURLConnection();
            String response = conn.request(ApiEndpoints.getAvatarBuyUrl(), params);
            CUtils.LOGD(TAG, "requestAvatarPurchase response: " + response);

            // The handler is posted to the main looper, because it touches the adapters and shows
            // dialogs.
            new Handler(Looper.getMainLooper()).post(() -> onAvatarPurchaseResponse(response));
        }).start();
    }

    private void onAvatarPurchaseResponse(String response) {
        // Lists are re-enabled before the isAdded check, so a detached fragment still restores the
        // flag.
        setContentEnabled(true);
        if (!isAdded()) return;

        if (response == null || response.trim().isEmpty()) {
            showError(getString(R.string.error_title_default), getString(R.string.error_avatar_purchase_failed));
            return;
        }

        try {
            JSONObject root = new JSONObject(response);
            String orderId = root.optString("order_id", "");

            // Success is decided only by a non-empty order_id in the reply. Any other reply, or
            // unparseable JSON, shows the same failure message.
            if (!orderId.isEmpty()) {
                // 성공 - order_id 존재 시 성공 메시지 출력
                showMessage(getString(R.string.billing_success_title), getString(R.string.success_avatar_purchase));

                // 보석 잔액 재조회
                if (getActivity() instanceof ShopActivity) {
                    ((ShopActivity) getActivity()).requestGemAndPoint();
                }
            } else {
                CUtils.LOGE(TAG, "onAvatarPurchaseResponse: no order_id. response=" + response);
                showError(getString(R.string.error_title_default), getString(R.string.error_avatar_purchase_failed));
            }

        } catch (JSONException e) {
            CUtils.LOGE(TAG, "onAvatarPurchaseResponse parse error: " + e.getMessage());
            showError(getString(R.string.error_title_default), getString(R.string.error_avatar_purchase_failed));
        }
    }
    /**
     * Billing3 콜백 오버라이드 - consume 성공 시 잔여 보석 수 전달
     */
    @Override
    public void showConsumeSuccess(int gemBalance) {
        // The callback may arrive on another thread, so all work is posted to the main looper and
        // skipped once the fragment is detached or its activity is finishing.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isAdded() || requireActivity().isFinishing()) return;
            // 상단 보석 표시 갱신 (ShopActivity 로 위임)
            boolean updateSuccess = (gemBalance > 0)
                    && (getActivity() instanceof ShopActivity);
            if (updateSuccess) {
                ((ShopActivity) getActivity()).updateGemDisplay(gemBalance);
            }

            // 잔액 어댑터도 즉시 동기화
            if (gemBalance > 0) {
                onGemBalanceUpdated(gemBalance);
            }

            // 잔여 보석 수가 있으면 메시지에 포함
            String msg = gemBalance > 0
                    ? getString(R.string.success_gem_purchase_with_balance, gemBalance)
                    : getString(R.string.success_billing_consume);
            showMessage(getString(R.string.billing_success_title), msg);

            // 결제 완료 → 결제 상태 해제
            resetPaymentState();
        });
    }
    // ── 서버 검증 진행 메시지 관리 ────────────────────────────────
    /**
     * 서버 검증 시작 시 진행 메시지 교체.
     */
    @Override
    public void onServerVerificationStarted() {
        // Replaces the text of the overlay set up by initProgressOverlay while the purchase is
        // checked on the server.
        updateProgressMessage(getString(R.string.request_item_payment));
    }

    /**
     * 서버 검증 성공 시 진행 메시지 교체.
     */
    @Override
    public void onServerVerificationSuccess() {
        updateProgressMessage(getString(R.string.success_item_payment));
    }

    private int dp(int value) {
        // Rounds to the nearest pixel. For example, at density 2.75, dp(10) is 27.5, which becomes
        // 28.
        return Math.round(value * requireContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 결제 진행 중이면 구매 가능 확인 워커 취소
        if (isProcessingPayment) {
            WorkManager.getInstance(requireContext())
                    .cancelUniqueWork(PURCHASE_ELIGIBILITY_WORK);
        }
        resetPaymentState();
    }
}
