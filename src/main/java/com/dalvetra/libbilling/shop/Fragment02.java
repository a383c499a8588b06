/*
 * Loads the server's item catalog into a CustomAdapter and shows it in the shop. onCreateView
 * builds the adapter with the receiver and activity set earlier through SetReceiver and
 * SetActivity, so those must be called first. It then calls RequestProductList, which posts an
 * empty form with request code 0. OnNetworkResult turns each entry of the reply's "list" array
 * into a TYPE_ITEM row, and buying those rows is handled inside CustomAdapter.
 */
package com.dalvetra.libbilling.shop;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.utils.INetworkTask;
import com.dalvetra.commonlibrary.utils.NetworkTask;
import com.dalvetra.libbilling.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment02 extends Fragment implements INetworkTask {
    private RecyclerView mRecyclerView;
    private CustomAdapter mAdapter;
    private View mLoadingView;
    private TextView mErrorTextView;
    private IShopReceiver mReceiver;
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment01, parent, false);
        mRecyclerView = view.findViewById(R.id.list);
        mLoadingView = view.findViewById(com.dalvetra.commonlibrary.R.id.screen_wait);
        mErrorTextView = view.findViewById(R.id.error_textview);

        mAdapter = new CustomAdapter(mReceiver, mActivity);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        CUtils.LOGD("Fragment02 onCreateView");
        RequestProductList();
        return view;
    }

    public void SetReceiver(IShopReceiver receiver) {
        mReceiver = receiver;
    }

    public void SetActivity(Activity act) {
        mActivity = act;
    }

    /**
     * 물품리스트 요청 <br>
     * OnNetworkResult 참조
     */
    public void RequestProductList() {
        ShowWaitScreen(true);

        // No form fields are sent; the endpoint is called with an empty value set.
        ContentValues values = new ContentValues();

        NetworkTask task = new NetworkTask("https://api.shop.example/client/mobile/android/shop/item_json.php", values, this, 0, "");
        task.execute();
    }

    @Override
    public void OnNetworkResult(String result, int requestCode, String tag) {
        // On a null result the wait screen is hidden and the error text shown.
        if(result == null) {
            mLoadingView.setVisibility(View.GONE);
            mErrorTextView.setVisibility(View.VISIBLE);
            return;
        }
        // The null check above runs before the request code is read, so it applies to any code.
        // Apart from that check, codes other than 0 are ignored.
        if(requestCode == 0) {
            try {
                // The wait screen is hidden before parsing, so the list area is shown even if
                // parsing fails.
                ShowWaitScreen(false);

                JSONObject jObject = new JSONObject(result);
                JSONArray jsonArray = jObject.getJSONArray("list");
                // Each entry must carry the keys item, item_name, item_price, item_info and
                // item_img. A missing key throws JSONException, which keeps the rows already added
                // and shows the exception message as a toast.
                for( int i = 0; i < jsonArray.length(); i++ ) {
                    JSONObject curObj = jsonArray.getJSONObject(i);
                    String item = curObj.getString("item");
                    String item_name = curObj.getString("item_name");
                    String item_price = curObj.getString("item_price");
                    String item_info = curObj.getString("item_info");
                    String item_img = curObj.getString("item_img");

                    // The icon resource is 0, so the row's picture comes only from the downloaded
                    // item_img.
                    ItemInfo info = new ItemInfo(ItemInfo.TYPE_ITEM, item, item_name, item_price, 0, item_info, item_img);
                    mAdapter.AddItem(info);
                }
                // AddItem already refreshes after each row; this call refreshes once more after
                // the loop.
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                CUtils.ShowToast(e.getMessage());
            }
        }
    }

    /**
     * 프로그레스 화면 제어
     */
    public void ShowWaitScreen(boolean bShow) {
        // Unlike Fragment01's version, this sets visibility directly rather than posting it, so it
        // has to be called on the main thread.
        mRecyclerView.setVisibility(bShow ? View.GONE : View.VISIBLE);
        mLoadingView.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }
}
