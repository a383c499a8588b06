/*
 * Shows the shop's own server-side items in a RecyclerView and buys them through the shop's web
 * endpoints. Rows are appended with AddItem, and each bound row shows its title, price,
 * description and icon; item and avatar rows also get a gem drawable on the buy button. A button
 * press from a CustomViewHolder opens a confirmation dialog. On OK, the item code and the user's
 * credentials from the billing manager are posted to an endpoint chosen by the item type.
 * OnNetworkResult handles the reply by request code and calls DoRequestGem on the receiver when
 * the purchase succeeds.
 */
package com.dalvetra.libbilling.shop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetra.commonlibrary.AppManager;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.utils.DownloadImageTask;
import com.dalvetra.commonlibrary.utils.IAlertDialogResponse;
import com.dalvetra.commonlibrary.utils.INetworkTask;
import com.dalvetra.commonlibrary.utils.MyAlertDialog;
import com.dalvetra.commonlibrary.utils.NetworkTask;
import com.dalvetra.libbilling.CBilling;
import com.dalvetra.libbilling.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomAdapter extends RecyclerView.Adapter<CustomViewHolder> implements IClickListener, INetworkTask {

    /**
     * Told through DoRequestGem once a purchase reply carries a non-empty order id.
     */
    private final IShopReceiver mReceiver;
    private final Activity mActivity;
    private ArrayList<ItemInfo> mList;

    public CustomAdapter(IShopReceiver receiver, Activity activity) {
        mReceiver = receiver;
        mActivity = activity;
        // A new instance never has a list yet, so this always creates an empty one.
        if (mList == null)
            mList = new ArrayList<>();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void AddItem(ItemInfo info) {
        // Each call appends one row and redraws the whole list, so adding n rows triggers n full
        // refreshes.
        mList.add(info);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sku_details_row, parent, false);
        return new CustomViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        final ItemInfo info = mList.get(position);
        holder.title.setText(info.getTitle());
        holder.price.setText(info.getPrice());
        String imgUrl = info.getImgUrl();
        // The download is started before the bundled icon resource is set on the same ImageView.
        DownloadImageTask task = new DownloadImageTask(imgUrl, holder.sku_icon);
        task.execute();
        holder.sku_icon.setImageResource(info.getSku_icon());
        holder.description.setText(info.getDescription());

        if (info.getType() == ItemInfo.TYPE_ITEM || info.getType() == ItemInfo.TYPE_AVATA) {
            // The drawable comes from the app-wide activity held by AppManager, not from
            // mActivity.
            Drawable drawable = AppManager.shared().GetActivity().getResources().getDrawable(com.dalvetra.commonlibrary.R.mipmap.gem);
            // setCompoundDrawables draws with the bounds it is given, so they must be set here:
            // left 40 to 100 and top 0 to 60 gives a 60 by 60 icon shifted 40 pixels right.
            drawable.setBounds(40, 0, 100, 60);
            holder.mBtnPurchase.setCompoundDrawables(drawable, null, null, null);
        }
        holder.mBtnPurchase.setText(info.getPrice());
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public void onButtonClicked(int position) {
        final ItemInfo info = mList.get(position);
        final int type = info.getType();

        // Credentials are read at click time and captured by the dialog callback below, so the
        // request uses these values even if they change before OK is pressed.
        final String uid = CBilling.shared().getBillingManager().getUserOrgID();
        final String pwd = CBilling.shared().getBillingManager().getUserPW();
        final String order_item = info.getCode();
        CUtils.LOGD("결제", "uid:" + uid);
        CUtils.LOGD("결제", "pwd:****");
        CUtils.LOGD("결제", "order_item:" + order_item);

        IAlertDialogResponse response = new IAlertDialogResponse() {
            @Override
            public void OnOk() {
                // Items go to the item endpoint with request code 3 and avatars to the avatar
                // endpoint with code 4, and OnNetworkResult uses these codes to pick the failure
                // message. Any other type does nothing on OK.
                if (type == ItemInfo.TYPE_ITEM) {
                    ContentValues values = new ContentValues();
                    values.put("uid", uid);
                    values.put("pwd", pwd);
                    values.put("order_item", order_item);

                    NetworkTask task = new NetworkTask("https://api.shop.example/client/mobile/android/shop/item_buy.php", values, CustomAdapter.this, 3, "");
                    task.execute();
                } else if (type == ItemInfo.TYPE_AVATA) {
                    ContentValues values = new ContentValues();
                    values.put("uid", uid);
                    values.put("pwd", pwd);
                    values.put("order_item", order_item);

                    NetworkTask task = new NetworkTask("https://api.shop.example/client/mobile/android/shop/avata_buy.php", values, CustomAdapter.this, 4, "");
                    task.execute();
                }
            }

            @Override
            public void OnCancel() {

            }
        };

        // The purchase request is sent only from OnOk, so cancelling the dialog leaves everything
        // unchanged.
        MyAlertDialog dlg = new MyAlertDialog(mActivity, CUtils.FindString(com.dalvetra.commonlibrary.R.string.ST_BUY), CUtils.FindString(com.dalvetra.commonlibrary.R.string.MSG_BUY), response);
        dlg.Show(2);
    }

    @Override
    public void OnNetworkResult(String result, int requestCode, String tag) {
        // Codes 3 and 4 follow the same steps and differ only in the failure message. Any other
        // code is ignored.
        try {
            if (requestCode == 3) {
                // A null result shows the item failure dialog and stops before any parsing.
                if (result == null) {
                    MyAlertDialog dialog = new MyAlertDialog(mActivity, CUtils.FindString(com.dalvetra.commonlibrary.R.string.Error_title), CUtils.FindString(com.dalvetra.commonlibrary.R.string.shop_item_purchase_failed), null);
                    dialog.Show(1);
                    return;
                }

                JSONObject jobj = new JSONObject(result);
                // getString throws JSONException when order_id is absent, so the call ends in the
                // catch below without any message to the user.
                String orderId = jobj.getString("order_id");

                // Success means a non-empty order id: it shows a toast and calls DoRequestGem on
                // the receiver. An empty id is only logged.
                if (!orderId.equals("")) {
                    CUtils.LOGD("delivery success : " + orderId);
                    CUtils.ShowToast(CUtils.FindString(com.dalvetra.commonlibrary.R.string.billingPurchaseSuccess));
                    mReceiver.DoRequestGem();
                } else {
                    CUtils.LOGD("delivery failed");
                }
            } else if (requestCode == 4) {
                if (result == null) {
                    MyAlertDialog dialog = new MyAlertDialog(mActivity, CUtils.FindString(com.dalvetra.commonlibrary.R.string.Error_title), CUtils.FindString(com.dalvetra.commonlibrary.R.string.shop_avatar_purchase_failed), null);
                    dialog.Show(1);
                    return;
                }

                JSONObject jobj = new JSONObject(result);
                String orderId = jobj.getString("order_id");

                if (!orderId.equals("")) {
                    CUtils.LOGD("delivery success : " + orderId);
                    CUtils.ShowToast(CUtils.FindString(com.dalvetra.commonlibrary.R.string.billingPurchaseSuccess));
                    mReceiver.DoRequestGem();
                } else {
                    CUtils.LOGD("delivery failed");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
