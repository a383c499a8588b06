/*
 * Button callbacks that MyAlertDialog forwards its positive and negative clicks to.
 */
package com.dalvetra.commonlibrary.ui;

/**
 * Simple Alert용 콜백
 */
public interface IAlertDialogResponse {
    void OnOk();
    void OnCancel();

    interface IDownloadFileUI {
        void OnFileDownloaded(boolean bSuccess);
    }
}
