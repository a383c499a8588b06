/*
 * Holds the five views of one shop row and passes each press of its purchase button, with the
 * row's adapter position, to the IClickListener supplied by the adapter.
 */
package com.dalvetra.libbilling.shop;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetra.libbilling.R;

public class CustomViewHolder extends RecyclerView.ViewHolder {

    protected TextView title;
    protected TextView price;
    protected ImageView sku_icon;
    protected TextView description;
    protected Button mBtnPurchase;

    public CustomViewHolder(@NonNull View itemView, final IClickListener listener) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        price = itemView.findViewById(R.id.price);
        sku_icon = itemView.findViewById(R.id.sku_icon);
        description = itemView.findViewById(R.id.description);
        mBtnPurchase = itemView.findViewById(R.id.state_button);

        // The listener is attached only when the layout contains the state_button view. The
        // position is read at click time, so it follows later changes to the list.
        if (mBtnPurchase != null) {
            mBtnPurchase.setOnClickListener(view -> listener.onButtonClicked(getAdapterPosition()));
        }
    }
}
