/*
 * Shows gem packs as rows whose view type, icon and icon size all depend on the number parsed from
 * the product ID. Only a count of exactly 300 uses the discount layout. The title comes from
 * Billing3.PRODUCT_LIST when the product is listed there, otherwise from the product itself. A
 * single enabled flag controls every buy button and is checked again at click time.
 */
package com.dalvetra.libbilling3.shop.avatar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetra.libbilling3.Billing3;
import com.dalvetra.libbilling3.R;
import com.dalvetra.libbilling3.playbilling.InAppProduct;
import com.dalvetra.libbilling3.shop.ShopProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * 보석 상품 목록 어댑터
 * 300개 상품은 할인 레이아웃으로 표시한다.
 */
public class GemProductAdapter extends RecyclerView.Adapter<GemProductAdapter.ViewHolder> {

    public interface OnGemClickListener {
        void onGemPurchaseClicked(ShopProduct item);
    }

    /**
     * Both layouts must contain iv_gem_icon, tv_gem_title and btn_gem_buy, since one ViewHolder
     * binds either.
     */
    private static final int VIEW_TYPE_NORMAL   = 0;
    private static final int VIEW_TYPE_DISCOUNT = 1;

    private final List<ShopProduct> items = new ArrayList<>();
    private final OnGemClickListener listener;
    private boolean enabled = true;

    public GemProductAdapter(OnGemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<ShopProduct> newItems) {
        this.items.clear();
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    /** 결제 진행 중 활성/비활성 토글 - disabled 시 구매 버튼 클릭 무시 */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The type is parsed again for each position. "gem_300" gives VIEW_TYPE_DISCOUNT, while
        // "gem_100" or an unparseable ID (count 0) gives VIEW_TYPE_NORMAL.
        int gemCount = gemCountFromId(items.get(position).getProductId());
        return gemCount == 300 ? VIEW_TYPE_DISCOUNT : VIEW_TYPE_NORMAL;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = viewType == VIEW_TYPE_DISCOUNT
                ? R.layout.shop_item_gem_discount
                : R.layout.shop_item_gem;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ShopProduct item = items.get(position);

        // 상품 카탈로그 제목 우선 사용, 없으면 상품 정보의 제목
        InAppProduct ip = Billing3.PRODUCT_LIST.get(item.getProductId());
        holder.tvTitle.setText(ip != null ? ip.getTitle() : item.getTitle());
        holder.btnBuy.setText(item.getFormattedPrice());
        holder.btnBuy.setEnabled(enabled);

        // 구매 버튼 클릭 시 구매
        holder.btnBuy.setOnClickListener(v -> {
            // The lambda reads the adapter's current field, not the value at bind time, so a click
            // landing before the rebind is still ignored once the adapter is disabled.
            if (enabled) listener.onGemPurchaseClicked(item);
        });

        // 보석 개수 파싱
        int gemCount = gemCountFromId(item.getProductId());

        // 아이콘 및 크기 선택
        // - 300개: 트리플 루비 아이콘, 48dp
        // - 100개 이상: 루비 아이콘, 34dp
        // - 그 외: 청록 아이콘, 34dp
        int iconRes;
        int iconSizeDp;

        // For example, 300 gives the triple ruby at 48dp, 100 the ruby at 34dp, and 30 or 0 the
        // teal at 34dp.
        if (gemCount == 300) {
            iconRes = R.drawable.ic_gem_ruby_triple;
            iconSizeDp = 48;
        } else if (gemCount >= 100) {
            iconRes = R.drawable.ic_gem_ruby;
            iconSizeDp = 34;
        } else {
            iconRes = R.drawable.ic_gem_teal;
            iconSizeDp = 34;
        }
        holder.ivGemIcon.setImageResource(iconRes);

        // 아이콘 크기(dp)를 픽셀로 변환하여 동적 할당
        int iconSizePx = dpToPx(holder.itemView.getContext(), iconSizeDp);
        // The size is written on every bind, so a recycled view never keeps the size from an
        // earlier item.
        ViewGroup.LayoutParams params = holder.ivGemIcon.getLayoutParams();
        params.width = iconSizePx;
        params.height = iconSizePx;
        holder.ivGemIcon.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivGemIcon;
        final TextView tvTitle;
        final Button btnBuy;

        ViewHolder(View itemView) {
            super(itemView);
            ivGemIcon = itemView.findViewById(R.id.iv_gem_icon);
            tvTitle = itemView.findViewById(R.id.tv_gem_title);
            btnBuy = itemView.findViewById(R.id.btn_gem_buy);
        }
    }

    /** dp 값을 현재 화면 밀도에 맞는 픽셀(int) 값으로 변환합니다. */
    private static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /** productId 끝 숫자 파싱 */
    private int gemCountFromId(String productId) {
        try {
            // Same rule as the fragment's parser: the last digit run counts. Any failure,
            // including an ID with no digits, gives 0.
            String[] parts = productId.split("[^0-9]+");
            return Integer.parseInt(parts[parts.length - 1]);
        } catch (Exception e) {
            return 0;
        }
    }
}
