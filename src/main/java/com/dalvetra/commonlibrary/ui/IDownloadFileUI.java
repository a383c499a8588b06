/*
 * Receives DownloadFileUI's single result: true only when every file succeeded.
 */
package com.dalvetra.commonlibrary.ui;

public interface IDownloadFileUI {
    void OnFileDownloaded(boolean bSuccess);
}
