/*
 * Dialog that displays a QR code bitmap: the constructor sets the layout, onStart looks up the
 * image view, and show sizes the window and puts the bitmap into that view.
 */
package com.dalvetra.libwechat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dalvetra.commonlibrary.utils.CUtils;

public class QRCode extends Dialog {
    private Activity mAct;
    private ImageView mImgView;
    private Bitmap mBitmap;

    protected QRCode(Activity act, Bitmap bitmap) {
        super(act);
        mAct = act;
        mBitmap = bitmap;
        Init();
    }
    protected void Init()
    {
        setCancelable(true);

        this.setContentView(R.layout.dlg_qrcode);
    }
    @Override
    protected void onStart() {
        super.onStart();

        mImgView = findViewById(R.id.imgQrCode);
    }
    @Override
    public void show() {
        super.show();
        CUtils.GetScreenSize(mAct);
        // Fixed dialog size
        getWindow().setLayout(500, 500);
        // Dialog.show runs onStart on first showing, so the view is normally found by now; the
        // check covers a layout without that id.
        if(mImgView != null)
            mImgView.setImageBitmap(mBitmap);
    }
}
