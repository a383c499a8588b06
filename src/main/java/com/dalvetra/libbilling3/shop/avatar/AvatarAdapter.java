package com.dalvetra.libbilling3.shop.avatar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetra.commonlibrary.storage.DownloadImageTask;
import com.dalvetra.libbilling3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 소장용 캐릭터 목록 어댑터
 * - JSON 응답의 "list" 배열 항목을 상위 Fragment에서 파싱 후 전달받음
 * - 카드 구성: 이름 / 효과 설명 / 보석 아이콘 / 가격
 */
public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.ViewHolder> {

    /**
     * Single-method callback so the fragment, not the adapter, decides what a card tap does; the
     * adapter only forwards the bound AvatarItem.
     */
    public interface OnAvatarClickListener {
        void onAvatarClicked(AvatarItem item);
    }

    /**
     * The adapter owns its own list; setItems copies entries in, so later changes to the caller's
     * list do not reach the adapter.
     */
    private final List<AvatarItem> items = new ArrayList<>();
    private final OnAvatarClickListener listener;
    /**
     * Shared by every card; flipping it rebinds all rows so buttons and click guards match the
     * payment state.
     */
    private boolean enabled = true;
    /** 현재 보유 보석 수. -1이면 잔액 정보 미수신 상태 */
    private int gemBalance = -1;

    public AvatarAdapter(OnAvatarClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole list and redraws every row; an empty list clears the grid, and a null
     * argument throws from addAll.
     */
    public void setItems(List<AvatarItem> newItems) {
        this.items.clear();
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    /** 보유 보석 잔액 갱신 - 잔액 부족 카드 dim 처리 */
    public void setGemBalance(int gemBalance) {
        // A negative value brings back the "unknown" state in which no card is dimmed.
        this.gemBalance = gemBalance;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shop_item_avatar, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AvatarItem item = items.get(position);
        holder.tvName.setText(item.getName());
        // The raw price string is shown as-is, so a non-numeric value still appears here while
        // counting as 0 for icon and dim checks.
        holder.tvPrice.setText(item.getSellingPrice());

        // bonus_text가 있을 때만 표시, 없으면 GONE 처리
        String bonusText = item.getBonusText();
        if (bonusText != null && !bonusText.isEmpty()) {
            holder.tvDesc.setText(bonusText);
            holder.tvDesc.setVisibility(View.VISIBLE);
        } else {
            holder.tvDesc.setVisibility(View.GONE);
        }

        // 가격에 따라 아이콘 선택: 100 이상은 루비, 미만은 청록
        int priceInt = item.getSellingPriceInt();
        // Example: a price of 100 gets the ruby icon and 99 the teal one; an unparsable price
        // reads as 0 and gets teal.
        int gemIcon = priceInt >= 100
                ? R.drawable.ic_gem_ruby
                : R.drawable.ic_gem_teal;
        holder.ivGemIconPrice.setImageResource(gemIcon);

        // 캐릭터 이미지 로드
        if (item.getImgUrl() != null && !item.getImgUrl().isEmpty()) {
            // A fresh download starts on every bind, including rebinds from setEnabled or
            // setGemBalance; with no URL the recycled ImageView is cleared.
            DownloadImageTask task = new DownloadImageTask(item.getImgUrl(), holder.ivAvatar);
            task.execute();
        } else {
            holder.ivAvatar.setImageDrawable(null);
        }

        // 보유 보석 부족 시 카드 흐림 처리
        boolean insufficient = gemBalance >= 0 && priceInt > gemBalance;
        // Alpha is set on every bind in both branches so a recycled card never keeps the dim state
        // of an earlier item.
        holder.itemView.setAlpha(insufficient ? 0.4f : 1.0f);

        // 버튼 enabled 상태 반영
        holder.btnBuy.setEnabled(enabled);

        // Both the card and the buy button share one listener, and enabled is read at tap time, so
        // taps made while disabled are ignored even if the view has not been redrawn yet.
        View.OnClickListener clickListener = (v) -> {
            if (enabled) {
                listener.onAvatarClicked(item);
            }
        };
        holder.itemView.setOnClickListener(clickListener);
        holder.btnBuy.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivAvatar;
        final ImageView ivGemIconPrice;
        final TextView tvName;
        final TextView tvDesc;
        final TextView tvPrice;
        final View btnBuy;

        ViewHolder(View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            ivGemIconPrice = itemView.findViewById(R.id.iv_gem_icon_price);
            tvName = itemView.findViewById(R.id.tv_avatar_name);
            tvDesc = itemView.findViewById(R.id.tv_avatar_desc);
            tvPrice = itemView.findViewById(R.id.tv_avatar_price);
            btnBuy = itemView.findViewById(R.id.btn_avatar_buy);
        }
    }
}
