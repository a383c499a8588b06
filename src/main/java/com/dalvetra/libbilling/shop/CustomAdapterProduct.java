/*
 * Lists Play Billing products in a RecyclerView in ascending price order and starts a purchase
 * when a row's button is pressed. UpdateList replaces the rows and sorts them. On API 24 and above
 * it uses List.sort, and below that it uses a manual insertion by price. Each row gets its image
 * URL from CBilling.PRODUCT_LIST by product id. A click parses the shown price and asks the
 * receiver whether that amount is within the limit. Only when the receiver returns 1 are the
 * product details handed to the billing manager of the provider set through SetBillingProvider.
 */
package com.dalvetra.libbilling.shop;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.utils.DownloadImageTask;
import com.dalvetra.libbilling.CBilling;
import com.dalvetra.libbilling.R;
import com.dalvetra.libbilling.inapp.IBillingProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class CustomAdapterProduct extends RecyclerView.Adapter<CustomViewHolder> implements IClickListener {
    private ArrayList<ProductRowData> mList;
    private IBillingProvider mBillingProvider;
    private final IShopReceiver mReceiver;

    public CustomAdapterProduct(IShopReceiver receiver) {
        mReceiver = receiver;
        if (mList == null)
            mList = new ArrayList<>();
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sku_details_row, parent, false);
        return new CustomViewHolder(view, this);
    }

    /**
     * Returns the image URL registered for the product id, or an empty string when the id is not
     * in CBilling.PRODUCT_LIST; onBindViewHolder then skips the download.
     */
    public String GetImageByProductId(String productId) {
        if(CBilling.PRODUCT_LIST.containsKey(productId)) {
            return CBilling.PRODUCT_LIST.get(productId).getImgUrl();
        }
        return "";
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        ProductRowData productRowData = mList.get(position);
        holder.title.setText(productRowData.getTitle());
        holder.price.setText(productRowData.getFormattedPrice());
        // 이미지 URL 설정
        final String imgUrl = GetImageByProductId(productRowData.getProductId());
        if(!imgUrl.equals("")) {
            DownloadImageTask task = new DownloadImageTask(imgUrl, holder.sku_icon);
            task.execute();
        }
        holder.description.setText(productRowData.getDescription());
        holder.mBtnPurchase.setText(productRowData.getFormattedPrice());
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public void onButtonClicked(int position) {
        ProductRowData productRowData = mList.get(position);
        // Drops the first character and all commas of the formatted price, so "$1,200" becomes
        // "1200". A price with decimals such as "$0.99" leaves "0.99", which parseLong rejects, so
        // the catch below runs.
        String arrMoney = productRowData.getFormattedPrice().substring(1).replaceAll(",", "");

        try {
            Long nMoney = Long.parseLong(arrMoney);
            // Any other return value from checkLimitMoney leaves the click without effect.
            if (mReceiver.checkLimitMoney(nMoney) == 1) {
                //IAP: 인앱등록상품
                mBillingProvider.getBillingManager().purchaseProduct(productRowData.getProductDetails(), mReceiver);
            }
        } catch (Exception e) {
            // Any exception from parsing or from starting the purchase shows this toast, not only
            // a bad number.
            CUtils.ShowToast(CUtils.FindString(R.string.orderlimit_price_info_worng));
        }
    }

    public IBillingProvider GetBillingProvider() {
        return mBillingProvider;
    }

    public void SetBillingProvider(IBillingProvider billingProvider) {
        mBillingProvider = billingProvider;
    }

    /**
     * Clears and refills mList, sorts it by price micros in ascending order, then redraws the
     * whole list.
     */
    public void UpdateList(ArrayList<ProductRowData> list) {
        CUtils.LOGD("UpdateList");
        if (mList != null) {
            mList.clear();
        } else {
            mList = new ArrayList<>();
        }
        mList.addAll(list);

        // List.sort exists from API 24, so older devices use the insertion below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mList.sort(new CompareProductASC());
        }
        else {
            // Worked example with micros 300, 100, 200: 300 fills slot 0. 100 is not above 300, so
            // slot 0 shifts right, giving 100, 300. 200 passes 100, then shifts 300 right and
            // lands in slot 1, giving 100, 200, 300.
            ArrayList<ProductRowData> prodTemp = new ArrayList<>();
            long prodPrice[] = new long[mList.size()];
            Arrays.fill(prodPrice, -1);

            for (int i = 0; i < mList.size(); ++i) {
                ProductRowData arrData = mList.get(i);
                for (int j = 0; j < prodPrice.length; j++) {
                    if (prodPrice[j] == -1) {
                        prodPrice[j] = arrData.getPriceAmountMicros();
                        break;
                    } else {
                        if (arrData.getPriceAmountMicros() > prodPrice[j]) {
                            continue;
                        } else {
                            // 뒤쪽 값을 한 칸씩 밀고 j자리에 삽입
                            int rest = prodPrice.length - (j + 1);
                            if (rest >= 0) {
                                System.arraycopy(prodPrice, j, prodPrice, j + 1, rest);
                            }
                            prodPrice[j] = arrData.getPriceAmountMicros();
                            break;
                        }
                    }
                }
            }
            // Rebuilds the row list by walking the sorted prices and, for each one, taking every
            // row whose micros match, in the list's current order.
            for (long arrProd_Price : prodPrice) {
                for (int j = 0; j < mList.size(); j++) {
                    ProductRowData arrData = mList.get(j);
                    if (arrData.getPriceAmountMicros() == arrProd_Price) {
                        prodTemp.add(arrData);
                    }
                }
            }
            mList = prodTemp;
        }
        notifyDataSetChanged();
    }

    //오름차순 설정
    public static class CompareProductASC implements Comparator<ProductRowData> {
        @Override
        public int compare(ProductRowData o1, ProductRowData o2) {
            if (o1.getPriceAmountMicros() < o2.getPriceAmountMicros()) return -1;
            if (o1 == o2) return 0;
            return 1;
        }
    }

    //내림차순 설정
    public static class CompareProductDESC implements Comparator<ProductRowData> {
        @Override
        public int compare(ProductRowData o1, ProductRowData o2) {
            if (o1.getPriceAmountMicros() > o2.getPriceAmountMicros()) return -1;
            if (o1 == o2) return 0;
            return 1;
        }
    }
}
