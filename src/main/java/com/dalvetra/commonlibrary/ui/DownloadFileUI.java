/*
 * Downloads a set of files while showing a progress dialog that cannot be cancelled, then reports
 * one overall result to an IDownloadFileUI callback. onStart starts the work. For the list form it
 * starts one background thread per usable entry; each thread copies a URL into the root folder and
 * posts a per-file result. For the array form a single thread posts one failure per element.
 * MyHandler receives those messages, updates the shared mNow, mFail and mFailedFiles state and
 * calls UpdateProgressData. That method closes the dialog and fires the callback once successes
 * alone, or successes plus failures, reach mCount.
 */
package com.dalvetra.commonlibrary.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.app.CCfg;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DownloadFileUI extends Dialog {
    /**
     * MSG_PROGRESS comes from the String[] path and only ever reports failure; MSG_FILE_RESULT
     * carries the per-file result of a real download.
     */
    private static int MSG_PROGRESS = 1;
    /**
     * Both codes are compared against msg.what in MyHandler; a message with any other code is
     * ignored there.
     */
    private static int MSG_FILE_RESULT = 2;

    /**
     * Each array element counts as one step toward mCount; only the array's length is used, never
     * the elements' contents.
     */
    protected DownloadFileUI(Activity act, String[] ar, String title, IDownloadFileUI callback) {
        super(act);
        Init();

        mAct = act;
        mArFiles = ar;
        mCount = mArFiles.length;
        mTitle = title;
        mInterface = callback;
    }

    /**
     * Each inner list is one file entry that onStart reads as path, version and URL, in that
     * order; mCount starts as the number of entries, counting short ones too.
     */
    public DownloadFileUI(Activity act, List<List<String>> arList, String title, IDownloadFileUI callback) {
        super(act);
        Init();

        mAct = act;
        mArListFiles = arList;
        mCount = mArListFiles.size();
        mTitle = title;
        mInterface = callback;
    }

    /**
     * Runs from both constructors before the fields are assigned; because the dialog is not
     * cancelable, the back key and outside touches cannot close it, so it stays up until
     * UpdateProgressData or a caller dismisses it.
     */
    protected void Init() {
        setCancelable(false);
        setContentView(R.layout.custom_progress_dlg);
    }

    @Override
    public void show() {
        super.show();

        Point pt = CUtils.GetScreenSize(mAct);

        // The size comes from CUtils.GetScreenSize: for a 1080x2400 screen this gives a 972x480
        // pixel window.
        int width = (int) (pt.x * 0.9);
        int height = (int) (pt.y * 0.2);

        getWindow().setLayout(width, height);
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Views are looked up here rather than in the constructor, and the first UpdateProgressData
     * call shows "0/N" before any work starts; with zero entries 0/0 is NaN, which the int cast
     * shows as "0%".
     */
    @Override
    protected void onStart() {
        super.onStart();

        mProgBar = findViewById(R.id.progressBar2);
        mProgBar.setMax(mCount);

        mProgressNumber = findViewById(R.id.progress_number);
        mProgressPercent = findViewById(R.id.progress_percent);
        mProgressText = findViewById(R.id.progress_text);
        mProgressText.setText(mTitle);

        UpdateProgressData();

        if (mArFiles != null && mArFiles.length > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each iteration waits one second before posting, so with three elements the
                    // last failure arrives after about three seconds and the callback then
                    // receives false.
                    for (int i = 0; i < mCount; i++) {
                        // An interrupted sleep is only logged; the message for that step is still
                        // posted.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        Bundle b = new Bundle();
                        b.putBoolean("success", false);

                        Message m = mHandler.obtainMessage();
                        m.setData(b);
                        m.what = MSG_PROGRESS;
                        mHandler.sendMessage(m);
                    }
                }
            }).start();
        } else if (mArListFiles != null) {
            // The array constructor leaves mArListFiles null; an empty array has already closed
            // the dialog with success above.
            mCount = mArListFiles.size();

            // Entries are visited in index order, but each download runs on its own thread, so
            // result messages can arrive in any order; the counting does not depend on order.
            for (int i = 0; i < mArListFiles.size(); i++) {
                List<String> ls = mArListFiles.get(i);

                // Only entries with at least three elements start a thread and produce a
                // MSG_FILE_RESULT; elements past the third are ignored.
                if (ls.size() >= 3) {
                    String filepath = ls.get(0);
                    // The version text must parse as an integer; it is later packed into the saved
                    // preference value.
                    int fileversion = Integer.valueOf(ls.get(1));
                    // Both URL objects below use this string: the entry's URL followed by a t
                    // query parameter taken from CUtils.GetTimeString().
                    String updatePath = ls.get(2)
                            + "?t="
                            + CUtils.GetTimeString();

                    // strFileInfo is used only in log lines.
                    String strFileInfo = String.format("%s [ver. %d] %s", filepath, fileversion, updatePath);

                    // The captured locals are fresh on each iteration, so each thread works on its
                    // own entry's path, version and URL.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 연결 설정
                                CUtils.LOGD("파일 다운로드 시작 => " + strFileInfo);

                                URL uri = new URL(updatePath);
                                // This connection is configured but never connected; the actual
                                // transfer is done by copyURLToFile below, with the same timeouts.
                                HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
                                conn.setRequestMethod("GET");
                                conn.setUseCaches(false);
                                conn.setDefaultUseCaches(false);
                                conn.setConnectTimeout(5000);
                                conn.setReadTimeout(5000);

                                CUtils.LOGD("파일 다운로드 완료 => " + strFileInfo);

                                // 저장 폴더 경로
                                String outPath = CUtils.GetRootFolder();

                                // 폴더가 없으면 생성
                                File f = new File(outPath);
                                if (!f.exists()) {
                                    CUtils.LOGD("폴더 생성.");
                                    f.mkdir();
                                }

                                // 파일 복사
                                CUtils.LOGD("파일 복사 시작 => " + strFileInfo);

                                URL downloadUri = new URL(updatePath);
                                // The folder check runs before the copy starts, so a rejected name
                                // ends in the IOException handler below and is reported as a
                                // failed file.
                                File destFile = resolveInFolder(outPath, filepath);
                                // copyURLToFile applies 5000 ms connect and read timeouts; a
                                // timeout or a failed request is thrown as an IOException and
                                // reported as a failure.
                                FileUtils.copyURLToFile(downloadUri, destFile, 5000, 5000);

                                CUtils.LOGD("파일 복사 완료 => " + strFileInfo);
                                CUtils.LOGD("복사된 파일 경로: " + destFile.getAbsolutePath());
                                CUtils.LOGD("복사된 파일 크기: " + destFile.length() + " bytes");

                                // handler로 데이터 전송
                                SendToHandler(MSG_FILE_RESULT, true, filepath, fileversion, updatePath);

                            } catch (MalformedURLException | ProtocolException e) {
                                // URL 관련 또는 프로토콜 에러
                                CUtils.LOGD("!!!!! URL 오류 발생: " + filepath);
                                CUtils.LOGD("!!!!! 오류 타입: " + e.getClass().getSimpleName());
                                CUtils.LOGD("!!!!! 오류 메시지: " + e.getMessage());
                                CUtils.LOGD("!!!!! URL: " + updatePath);
                                e.printStackTrace();

                                // The same path, version and URL go back in the failure message so
                                // that the handler can log and toast them.
                                SendToHandler(MSG_FILE_RESULT, false, filepath, fileversion, updatePath);
                            } catch (IOException e) {
                                // 파일 I/O 에러
                                CUtils.LOGD("!!!!! IO 오류 발생: " + filepath);
                                CUtils.LOGD("!!!!! 오류 메시지: " + e.getMessage());
                                CUtils.LOGD("!!!!! URL: " + updatePath);
                                e.printStackTrace();

                                // Both handlers send the same failure message, so they differ only
                                // in what they log.
                                SendToHandler(MSG_FILE_RESULT, false, filepath, fileversion, updatePath);
                            }
                        }
                    };

                    // No reference to the thread is kept; the dialog learns that it has finished
                    // only through its result message.
                    new Thread(r).start();
                }
            }
        }
    }

    /**
     * Returns folder/name after checking that its canonical form lies inside the folder's
     * canonical form; for example, folder "/data/app" with name "../x" resolves to "/data/x",
     * which lacks the prefix "/data/app/" and throws. The trailing separator keeps a sibling such
     * as "/data/app2" from passing the prefix test.
     */
    private static File resolveInFolder(String folder, String name) throws IOException {
        String basePath = new File(folder + "/").getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        File dest = new File(folder + "/" + name);
        if (!dest.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("File path outside of root folder: " + name);
        }
        return dest;
    }

    /**
     * Called from the download threads; sendMessage queues the bundle for the handler's looper
     * under the same keys that MyHandler reads back.
     */
    private void SendToHandler(int what, boolean success, String filepath, int fileversion, String updatePath) {
        Bundle b = new Bundle();
        b.putBoolean("success", success);
        b.putString("filepath", filepath);
        b.putInt("fileversion", fileversion);
        b.putString("updatePath", updatePath);

        Message m = mHandler.obtainMessage();
        m.setData(b);
        m.what = what;
        mHandler.sendMessage(m);
    }

    /**
     * Runs after each result and once from onStart; the bar and the "done/total" label count only
     * successes, so failures never advance them.
     */
    public void UpdateProgressData() {
        mProgBar.setProgress(mNow);
        mProgressNumber.setText(mNow + "/" + mCount);

        // The percent is truncated, not rounded: 2 of 3 gives 66.66…, which is shown as "66%".
        double ratio = (double) mNow / mCount * 100.0;
        mProgressPercent.setText((int) ratio + "%");

        // Checked first, so the callback receives true only when no entry failed.
        if (mNow == mCount) {
            // 성공
            CUtils.LOGD("========================================");
            CUtils.LOGD("파일 업데이트 완료: 성공 " + mNow + "개 / 전체 " + mCount + "개");
            CUtils.LOGD("========================================");

            // custom dialog end delegate
            if (mInterface != null) {
                mInterface.OnFileDownloaded(true);
            }

            // dismiss
            dismiss();
        } else {
            // 실패 확인
            if (mNow + mFail == mCount) {
                // Reached once every entry has a result and at least one failed; the failed-file
                // list is filled only by list-form messages, since array-form messages carry no
                // path.
                CUtils.LOGD("========================================");
                CUtils.LOGD("파일 업데이트 종료: 성공 " + mNow + "개, 실패 " + mFail + "개 / 전체 " + mCount + "개");

                // 실패한 파일 목록 출력
                if (mFailedFiles.size() > 0) {
                    CUtils.LOGD("실패한 파일 목록:");
                    for (int i = 0; i < mFailedFiles.size(); i++) {
                        CUtils.LOGD("  [" + (i + 1) + "] " + mFailedFiles.get(i));
                    }
                }
                CUtils.LOGD("========================================");

                // custom dialog end delegate
                if (mInterface != null) {
                    mInterface.OnFileDownloaded(false);
                }

                // dismiss
                dismiss();
            }
        }
    }

    //===========================================================
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Holds the dialog weakly, so queued messages do not keep it alive; once it has been
     * collected, any remaining messages are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<DownloadFileUI> mCtx;

        /**
         * The implicit no-argument Handler constructor binds to the looper of the thread that
         * builds the dialog, so counters and views change there, not on the download threads.
         */
        public MyHandler(DownloadFileUI ctx) {
            mCtx = new WeakReference<DownloadFileUI>(ctx);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadFileUI ctx = mCtx.get();

            if (ctx != null) {
                if (msg.what == MSG_PROGRESS) {
                    Bundle b = msg.getData();
                    boolean success = b.getBoolean("success");
                    if (success) {
                        ctx.mNow++;
                    } else {
                        ctx.mFail++;
                    }

                    ctx.UpdateProgressData();
                } else if (msg.what == MSG_FILE_RESULT) {
                    Bundle b = msg.getData();
                    boolean success = b.getBoolean("success");
                    String filepath = b.getString("filepath");
                    int fileversion = b.getInt("fileversion");
                    String updatePath = b.getString("updatePath");

                    if (success) {
                        // 설정파일의 버전 보정
                        int nCfgFileVersion = CCfg.shared().getCfgFileVersion();
                        // Packs the config version above the file version: config version 3 with
                        // file version 42 gives 3000042, so file versions must stay below 1000000
                        // to keep the two parts apart.
                        int savedVersion = nCfgFileVersion * 1000000 + fileversion;

                        // The key is "FILE_" plus the entry path, so entries with the same path
                        // write to one key.
                        CUtils.SetPrefInt(String.format("FILE_%s", filepath), savedVersion);
                        CUtils.LOGD(filepath + " updated." + "(" + savedVersion + ")");
                        ctx.mNow++;
                    } else {
                        CUtils.LOGD("!!!!! 파일 업데이트 실패: " + filepath + " (ver." + fileversion + ") from " + updatePath);

                        String text = filepath + String.format(" update failed.(%d)", fileversion);
                        CUtils.ShowToast(text);

                        ctx.mFailedFiles.add(filepath);    // 실패한 파일 기록
                        ctx.mFail++;
                    }

                    ctx.UpdateProgressData();
                }
            }
        }
    }

    //===========================================================
    private Activity mAct;
    private String mTitle;
    private String[] mArFiles;
    private List<List<String>> mArListFiles;
    private IDownloadFileUI mInterface;

    /**
     * mCount is the number of expected results, mNow counts successes and mFail counts failures;
     * the handler changes mNow and mFail only on its own thread.
     */
    private int mCount = 0;
    private int mNow = 0;
    private int mFail = 0;
    private List<String> mFailedFiles = new ArrayList<>();  // 실패한 파일 목록

    private ProgressBar mProgBar;
    private TextView mProgressText;
    private TextView mProgressNumber;
    private TextView mProgressPercent;
}
