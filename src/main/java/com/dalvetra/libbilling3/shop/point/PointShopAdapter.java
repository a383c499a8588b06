/*
 * Renders point-shop items as rows, each with a quantity from 1 to 10 kept in countsArray, which
 * runs parallel to items and is reset to 1 by setItems. The minus and plus buttons change that
 * row's count and rebind it. BUY passes the item and its current count to the listener. setEnabled
 * toggles the buttons of all rows by rebinding them, and minus and plus also stay disabled at
 * their bounds.
 */
package com.dalvetra.libbilling3.shop.point;

import android.graphics.Color;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetra.libbilling3.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 포인트샵 아이템 목록 어댑터
 * <p>
 * 이미지 + 이름 + 가격(파란색 PT) + 수량 +/- + BUY 버튼
 */
public class PointShopAdapter extends RecyclerView.Adapter<PointShopAdapter.ViewHolder> {

    private static final int COUNT_MIN = 1;
    private static final int COUNT_MAX = 10;

    private static final int COLOR_PT_TEXT = Color.parseColor("#afc0c8");   // PT 글씨 파란색

    /**
     * Shared formatter whose locale is read once when the class loads. It adds grouping
     * separators, for example 12345 becomes 12,345 in a US locale.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance(Locale.getDefault());
    private final List<PointShopItem> items = new ArrayList<>();
    /**
     * Quantities indexed like items. It starts empty, so onBindViewHolder falls back to 1 for any
     * position it lacks.
     */
    private int[] countsArray = new int[0];
    private final OnBuyClickListener listener;
    /**
     * Read both at bind time, to set button states, and at click time in the BUY listener.
     */
    private boolean enabled = true;

    /**
     * 아이템 구매 버튼 클릭 콜백
     */
    public interface OnBuyClickListener {
        void onBuyClicked(PointShopItem item, int count);
    }

    public PointShopAdapter(OnBuyClickListener listener) {
        this.listener = listener;
    }

    /**
     * 아이템 목록을 설정하고 RecyclerView 갱신
     */
    public void setItems(List<PointShopItem> list) {
        items.clear();
        items.addAll(list);
        countsArray = new int[list.size()];
        // Every row starts at quantity 1, which discards counts chosen for the previous list.
        for (int i = 0; i < countsArray.length; i++) countsArray[i] = 1;
        notifyDataSetChanged();
    }

    /**
     * 구매 처리 중 여부에 따라 전체 버튼 활성/비활성
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Rebinds every row so each button's enabled state is recomputed from this flag.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_item_point, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PointShopItem item = items.get(position);
        // Positions past countsArray show 1 rather than throwing.
        int count = (position < countsArray.length) ? countsArray[position] : 1;

        // 아이템 이미지
        int drawableRes = frameNoToDrawable(item.getImageFrameNumber());
        // A 0 resource clears the image, so a recycled row does not keep the previous item's icon.
        if (drawableRes != 0) {
            holder.ivIcon.setImageResource(drawableRes);
        } else {
            holder.ivIcon.setImageDrawable(null);
        }

        holder.tvName.setText(item.getName());
        holder.tvPrice.setText(buildPriceSpan(item.getSellingPrice()));
        holder.tvCount.setText(String.valueOf(count));
        holder.btnBuy.setText(R.string.point_shop_btn_buy);

        // 버튼 상태
        holder.btnBuy.setEnabled(enabled);
        // At count 1 minus is disabled and at 10 plus is disabled; both are off while the adapter
        // is disabled.
        holder.btnMinus.setEnabled(enabled && count > COUNT_MIN);
        holder.btnPlus.setEnabled(enabled && count < COUNT_MAX);

        holder.btnMinus.setOnClickListener(v -> {
            // The position is read at click time, not captured at bind, so a row that moved uses
            // its current index and one that was removed is ignored as NO_POSITION.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            int current = countsArray[pos];
            if (current > COUNT_MIN) {
                countsArray[pos] = current - 1;
                // Rebinding this one row refreshes the count text and both buttons' enabled state;
                // for example, going from 9 to 10 disables plus.
                notifyItemChanged(pos);
            }
        });

        holder.btnPlus.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            int current = countsArray[pos];
            if (current < COUNT_MAX) {
                countsArray[pos] = current + 1;
                notifyItemChanged(pos);
            }
        });

        holder.btnBuy.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // enabled is checked again here because a click can arrive after setEnabled(false) but
            // before the row is rebound.
            if (pos == RecyclerView.NO_POSITION || !enabled) return;
            listener.onBuyClicked(items.get(pos), countsArray[pos]);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * "1000 PT" 형식 SpannableString 생성 (PT만 파란색)
     */
    private static SpannableString buildPriceSpan(long price) {
        String full = NUMBER_FORMAT.format(price) + " PT";
        SpannableString span = new SpannableString(full);
        // lastIndexOf picks the suffix just appended rather than an earlier match. For 1,000 PT,
        // ptStart is 5 and the span covers the space and PT up to index 8.
        int ptStart = full.lastIndexOf(" PT");
        span.setSpan(new ForegroundColorSpan(COLOR_PT_TEXT), ptStart, full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * imageFrameNo → 드로어블 리소스 매핑
     */
    private static int frameNoToDrawable(int frameNo) {
        // Only frame numbers 21, 22 and 23 have drawables. Any other value, including the -1 used
        // when a parsed item lacks imageFrameNo, returns 0.
        switch (frameNo) {
            case 21:
                return R.drawable.item_big_double;

            case 22:
                return R.drawable.item_gold_double;

            case 23:
                return R.drawable.item_silver_double;

        }
        return 0;
    }

    /**
     * Looks up each row's views once at creation so that every bind reuses them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivIcon;
        final TextView tvName;
        final TextView tvPrice;
        final TextView tvCount;
        final Button btnMinus;
        final Button btnPlus;
        final Button btnBuy;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_point_item_icon);
            tvName = itemView.findViewById(R.id.tv_point_item_name);
            tvPrice = itemView.findViewById(R.id.tv_point_item_price);
            tvCount = itemView.findViewById(R.id.tv_point_item_count);
            btnMinus = itemView.findViewById(R.id.btn_point_minus);
            btnPlus = itemView.findViewById(R.id.btn_point_plus);
            btnBuy = itemView.findViewById(R.id.btn_point_buy);
        }
    }
}
