/*
 * Drives app start-up for the main activity: it reads launch data into an exec query, loads remote
 * config on worker threads and walks the result through service checks, version checks, bundle
 * install or web-content update, and finally loads the start page into the WebView. Worker threads
 * never touch the UI directly; ReadCFG, ReadGlobalCFG, InstallApp and UpdateApp each post a
 * Message with a "success" flag and their own what code (1, 4, 3, 2) to mHandler. The public
 * methods such as RecvGlobalCfg, PrepareApp and StartApp continue the chain on the activity side,
 * and DoUpdateFile calls StartApp itself. Config lives in the CCfg singleton, versions in int
 * preferences (WEB_VERSION, APP_VERSION, FILE_<name>), and the progress dialog in the AppManager
 * singleton.
 */
package com.dalvetra.commonlibrary.delegation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.dalvetra.commonlibrary.BaseGlobalApplication.AppManager;
import com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity;
import com.dalvetra.commonlibrary.webview.BaseWVClient;
import com.dalvetra.commonlibrary.webview.BaseWebChromeClient;
import com.dalvetra.commonlibrary.app.CCfg;
import com.dalvetra.commonlibrary.ui.DownloadFileUI;
import com.dalvetra.commonlibrary.activity.PipMode.MyHandler;
import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.constants.ConstantsAd;
import com.dalvetra.commonlibrary.constants.ConstantsPop;
import com.dalvetra.commonlibrary.constants.ConstantsWechat;
import com.dalvetra.commonlibrary.keyboard.KeyboardHeightProvider;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.ui.IAlertDialogResponse;
import com.dalvetra.commonlibrary.ui.IDownloadFileUI;
import com.dalvetra.commonlibrary.network.INetworkTask;
import com.dalvetra.commonlibrary.ui.MyAlertDialog;
import com.dalvetra.commonlibrary.network.NetworkTask;
import com.dalvetra.commonlibrary.network.UrlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartAppDele {

    private static final String TAG = "[WebSolterio] StartAppDele";

    /**
     * Activity every step works on; it also holds the WebView, exec query and keyboard provider
     * that this class sets and reads back.
     */
    private final BaseMainActivity baseMainActivity;
    /**
     * Receives the result messages from the worker threads; it must exist before any of them
     * starts, which myAppCreate ensures by creating it first.
     */
    private Handler mHandler;
    /**
     * Latest config-reading thread; RecvGlobalCfg replaces it with a new one that runs ReadCFG.
     */
    private Thread mThread;

    public StartAppDele(BaseMainActivity activity) {
        this.baseMainActivity = activity;
    }

    /**
     * Entry point run while the activity is being created; it wires up the window and WebView and
     * starts the two background jobs whose results arrive later through mHandler.
     */
    public void myAppCreate() {
        // Registers the activity in the AppManager singleton before anything uses it, such as the
        // progress dialog helpers below.
        AppManager.shared().SetActivity(baseMainActivity);
        AppManager.shared().SetBaseMainActivity(baseMainActivity);

        baseMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        baseMainActivity.setContentView(R.layout.activity_main);

        baseMainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent appIntent = baseMainActivity.getIntent();

        if (appIntent != null) {
            Uri uri = appIntent.getData();

            // Reset first so a launch without a query leaves an empty string rather than a value
            // kept on the activity.
            baseMainActivity.setExecQuery("");

            if (uri != null && uri.getQuery() != null) {
                CUtils.LOGD(TAG, "setExecQuery");
                CUtils.LOGD(TAG, "scheme : " + uri.getScheme());
                CUtils.LOGD(TAG, "host : " + uri.getHost());
                CUtils.LOGD(TAG, "path : " + uri.getPath());
                CUtils.LOGD(TAG, "query : " + uri.getQuery());

                // The query is stored with a leading "&" so it can be appended to another URL's
                // parameters; e.g. a link with query "a=1" and an extra of "b=2" give "&a=1&b=2".
                baseMainActivity.setExecQuery("&" + uri.getQuery());
            }

            // The extra is appended after the link query, so both can be present at once.
            String extInfo = appIntent.getStringExtra(ConstantsWechat.EXTRA_WECHAT_EXT_INFO);
            CUtils.LOGD(TAG, "wechat_extInfo : " + extInfo);

            if (extInfo != null) {
                baseMainActivity.setExecQuery(baseMainActivity.getExecQuery() + "&" + extInfo);
            }
        }

        // Created before either thread starts because ReadCFG, ReadGlobalCFG and their callers
        // send messages through it.
        mHandler = new MyHandler(baseMainActivity);

        mThread = new Thread() {
            @Override
            public void run() {
                super.run();

                // Global builds fetch the global config first; its result (what=4) leads to
                // RecvGlobalCfg, which then runs ReadCFG. Other builds go to ReadCFG directly.
                if(Constants.IsChina()) {
                    ReadCFG();
                }
                else {
                    ReadGlobalCFG();
                }
            }
        };
        mThread.start();

        // Event-popup info is fetched in parallel and only sets static ConstantsPop fields, so it
        // does not hold up start-up.
        new Thread() {
            @Override
            public void run() {
                super.run();
                GetReqPopAutoSystem();
            }
        }.start();

        baseMainActivity.FirebaseInstanceToken();

        // 구글 플레이 확인.
        baseMainActivity.CheckGooglePlayServices();

        baseMainActivity.setWebView(baseMainActivity.findViewById(R.id.webView));

        baseMainActivity.setKeyboardHeightProvider(new KeyboardHeightProvider(baseMainActivity));

        // Posting to the WebView runs start() later on the UI thread, after this method and the
        // rest of the creation work have returned.
        baseMainActivity.findViewById(R.id.webView).post(new Runnable() {
            @Override
            public void run() {
                baseMainActivity.getKeyboardHeightProvider().start();
            }
        });
    }


    /**
     * Downloads the global config into CCfg's global map, then reports with what=4. If the map
     * already has entries no request is made and success is still true.
     */
    private void ReadGlobalCFG() {
        boolean isSuccess = false;
        HttpURLConnection con = null;
        BufferedReader bufreader = null;

        try {
            // An existing but empty map is reused and filled in place, so whoever already holds
            // the map sees the new entries.
            if (CCfg.shared().GetGlobalData() == null || CCfg.shared().GetGlobalData().isEmpty()) {
                HashMap<String, List<List<String>>> config = null;

                if (CCfg.shared().GetGlobalData() == null) {
                    config = new HashMap<>();
                    CCfg.shared().SetGlobalData(config);
                } else
                    config = CCfg.shared().GetGlobalData();

                String cfg = "https://download.goservice.example/mobile/down_korea/service/cfg/MobileService.cfg?t=" + CUtils.GetTimeString();

                URL myFileUrl = new URL(cfg);

                con = (HttpURLConnection) myFileUrl.openConnection();
                con.setRequestMethod("GET");
                con.setUseCaches(false);
                con.setDefaultUseCaches(false);
                // Both timeouts are 5000 ms; a slow server ends in the catch block and a false
                // result.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.connect();

                InputStream stream = new BufferedInputStream(con.getInputStream());
                InputStreamReader inputStreamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                bufreader = new BufferedReader(inputStreamReader);
                String line = "";
                // A category line starts with "/" and a word; its bracketed parts become one item
                // list. E.g. "/Version [12] [x y]" adds ["12", "x y"] under key "Version". Lines
                // that do not start this way are skipped.
                Pattern category = Pattern.compile("^\\/(\\w+)\\s*.*$");
                // Non-greedy, so "[a][b]" yields "a" and "b" separately, and "[]" yields an empty
                // string.
                Pattern items = Pattern.compile("\\[(.*?)\\]");

                while ((line = bufreader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0)
                        continue;

                    Matcher m = category.matcher(line);
                    if (m.matches()) {
                        String key = m.group(1);

                        // A key that appears on several lines collects one inner list per line, in
                        // file order.
                        List<List<String>> entry = config.get(key);
                        if (entry == null) {
                            entry = new ArrayList<>();
                            config.put(key, entry);
                        }

                        List<String> item = new ArrayList<>();
                        entry.add(item);

                        Matcher n = items.matcher(line);
                        while (n.find()) {
                            item.add(n.group(1));
                        }
                    }

                }

                stream.close();
                inputStreamReader.close();
                bufreader.close();
            }

            // Reached both after a full read and when the map was already filled; any exception
            // skips it. Lines parsed before an exception stay in the map.
            isSuccess = true;
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // 읽기 중 오류가 나도 스트림과 연결을 닫는다
            try { if (bufreader != null) bufreader.close(); } catch (IOException ignored) { }
            if (con != null) con.disconnect();
        }

        Bundle data = new Bundle();
        data.putBoolean("success", isSuccess);

        // Sent whatever the outcome so the activity side always hears back, with the flag saying
        // which way it went.
        Message msg = mHandler.obtainMessage();
        msg.setData(data);
        msg.what = 4;
        mHandler.sendMessage(msg);
    }

    /**
     * Continues after a successful global config read: it closes the progress dialog, stops if the
     * global service check blocks start-up, and otherwise reads the regular config on a new
     * thread.
     */
    public void RecvGlobalCfg() {
        CUtils.LOGD(TAG, "RecvGlobalCfg");

        _CloseProgressDialog();

        if (!CheckServiceGlobalPossible())
            return;

        mThread = new Thread() {
            @Override
            public void run() {
                super.run();
                ReadCFG();
            }
        };
        mThread.start();
    }

    /**
     * Handles a failed global config read; the only button exits the app through CUtils.Exit, so
     * start-up does not go on.
     */
    public void FailedRecvGlobalCFG() {
        CUtils.LOGD(TAG, "FailedRecvGlobalCFG");

        _CloseProgressDialog();

        // Captured as a final local for the anonymous listener below.
        final Activity act = baseMainActivity;
        new AlertDialog.Builder(baseMainActivity)
                .setTitle(CUtils.GetAppName())
                .setMessage(baseMainActivity.getString(R.string.ERR_CONFIG_DOWNLOAD) + "(Integration cfg)")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CUtils.Exit(act);
                    }
                })
                .create()
                .show();
    }

    /**
     * Returns false and shows a blocking dialog only when the first item of the global service
     * list has code "1000"; a missing or empty list, or any other code, lets start-up continue.
     */
    private boolean CheckServiceGlobalPossible()
    {
        List<List<String>> list = CCfg.shared().getServiceGlobalPossible();
        if (list == null || list.size() < 1)
            return true;

        // Only the first field of the first item is read; the message text comes from
        // GetTimeMessage instead of the config.
        String code = list.get(0).get(0);
        String msg = GetTimeMessage();

        if (code.equals("1000"))
        {
            //경고창 표시하고 앱 실행 못하게 처리
            final Activity act = baseMainActivity;
            IAlertDialogResponse response = new IAlertDialogResponse()
            {
                public void OnOk() {
                    // OK closes the activity, so the app cannot be used while this code is set.
                    act.finish();
                }

                public void OnCancel() {

                }
            };

            MyAlertDialog dialog = new MyAlertDialog(act, "Server maintenance", msg, response);
            dialog.Show(1);

            return false;
        }
        return true;
    }


    /**
     * Fills the maintenance string resource with six parts of the time info for the build's
     * region, split on "-". E.g. "1-2-3-4-5-6" passes "1" to "6" as the six format arguments.
     */
    private String GetTimeMessage() {
        String start_time = baseMainActivity.getString(R.string.SERVER_MAINTENANCE);
        String timetext = "";
        String time = "";

        if(Constants.IsChina()) {
            time = CCfg.shared().getChinaTimeInfo();
        }
        else {
            time = CCfg.shared().getKoreaTimeInfo();
        }

        if(!Objects.equals(time, "")) {
            String[] times = time.split("-");
            // Any count other than six leaves timetext empty, so the literal fallback below is
            // used.
            if(times.length == 6) {
                timetext = String.format(start_time, times[0], times[1], times[2], times[3], times[4], times[5]);
            }
        }

        if(timetext.equals(""))
            timetext = "SERVER_MAINTENANCE";

        return  timetext;
    }

    /**
     * Same download and parse as ReadGlobalCFG, but into CCfg's main map from
     * Constants.GetCfgUrl(), and it reports with what=1.
     */
    private void ReadCFG()
    {
        boolean isSuccess = false;
        HttpURLConnection con = null;
        BufferedReader bufreader = null;

        try
        {
            if (CCfg.shared().GetData() == null || CCfg.shared().GetData().isEmpty())
            {
                HashMap<String, List<List<String>>> config = null;

                if (CCfg.shared().GetData() == null)
                {
                    config = new HashMap<>();
                    CCfg.shared().SetData(config);
                }
                else
                    config = CCfg.shared().GetData();

                String cfg = Constants.GetCfgUrl() +  "?t=" + CUtils.GetTimeString();
                URL myFileUrl = new URL(cfg);

                con = (HttpURLConnection) myFileUrl.openConnection();
                con.setRequestMethod("GET");
                con.setUseCaches(false);
                con.setDefaultUseCaches(false);
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.connect();

                InputStream stream = new BufferedInputStream(con.getInputStream());
                InputStreamReader inputStreamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                bufreader = new BufferedReader(inputStreamReader);
                String line = "";
                Pattern category = Pattern.compile("^\\/(\\w+)\\s*.*$");
                Pattern items = Pattern.compile("\\[(.*?)\\]");

                while ((line = bufreader.readLine()) != null)
                {
                    line = line.trim();
                    if (line.length() == 0)
                        continue;

                    Matcher m = category.matcher(line);
                    if (m.matches())
                    {
                        String key = m.group(1);

                        List<List<String>> entry = config.get(key);
                        if (entry == null)
                        {
                            entry = new ArrayList<>();
                            config.put(key, entry);
                        }

                        List<String> item = new ArrayList<>();
                        entry.add(item);

                        Matcher n = items.matcher(line);
                        while (n.find())
                        {
                            item.add(n.group(1));
                        }
                    }

                }

                stream.close();
                inputStreamReader.close();
                bufreader.close();
            }

            // As in ReadGlobalCFG, also true when the map was already filled and no request was
            // made.
            isSuccess = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // 읽기 중 오류가 나도 스트림과 연결을 닫는다
            try { if (bufreader != null) bufreader.close(); } catch (IOException ignored) { }
            if (con != null) con.disconnect();
        }

        Bundle data = new Bundle();
        data.putBoolean("success", isSuccess);

        Message msg = mHandler.obtainMessage();
        msg.setData(data);
        msg.what = 1;
        mHandler.sendMessage(msg);
    }

    /**
     * Main decision step once config is loaded; each branch ends in a dialog, install, update or
     * StartApp. A zero WEB_VERSION means first install, and otherwise the order is zip check, web
     * version, single-file updates, then start.
     */
    public void PrepareApp()
    {
        CUtils.LOGD(TAG, "PrepareApp");

        _CloseProgressDialog();

        final Activity act = baseMainActivity;

        if (!CheckServicePossible())
            return;

        // An app older than the config's app version stops here; OK opens the store and closes the
        // activity, and nothing else in this method runs.
        if (CUtils.GetAppVersion() < CCfg.shared().getCfgAppVersion())
        {
            IAlertDialogResponse response = new IAlertDialogResponse()
            {
                public void OnOk() {
                    CUtils.GoStore();
                    act.finish();
                }

                public void OnCancel() {

                }
            };

            MyAlertDialog dialog = new MyAlertDialog(act, CUtils.FindString(R.string.TITLE_NEW_VERSION), CUtils.FindString(R.string.MSG_NEW_VERSION), response);
            dialog.Show(1);

            return;
        }

        //파일 복사
        int version = CUtils.GetPrefInt("WEB_VERSION");
        if (version == 0)
        {
            CUtils.LOGD(TAG, "최초설치.");

            // WEB_VERSION은 압축 해제가 성공한 뒤 MyHandler(what=3)에서 저장
            CUtils.SetPrefInt("APP_VERSION", CUtils.GetAppVersion());

            InstallApp();
        }
        else
        {
            // Runs before the version checks so content from a newer bundled zip is in place
            // before any update compares against it.
            CheckZipFile();

            // Filled by CheckUpdateFile with the items to download, then handed to DoUpdateFile.
            ArrayList<List<String>>  updateFileList = new ArrayList<>();
            if (version < CCfg.shared().getCfgWebVersion())
            {
                CUtils.LOGD(TAG, "업데이트 필요.");

                UpdateApp();
            }
            else if (CheckUpdateFile(updateFileList))
            {
                DoUpdateFile(updateFileList);
            }
            else
            {
                CUtils.LOGD(TAG, "최신버전.");

                StartApp();
            }
        }
    }

    /**
     * Handles a failed regular config read; like FailedRecvGlobalCFG it offers only an exit
     * button.
     */
    public void FailedPrepareApp()
    {
        CUtils.LOGD(TAG, "FailedPrepareApp");

        _CloseProgressDialog();

        final Activity act = baseMainActivity;
        new AlertDialog.Builder(baseMainActivity)
                .setTitle(CUtils.GetAppName())
                .setMessage(baseMainActivity.getString(R.string.ERR_CONFIG_DOWNLOAD))
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CUtils.Exit(act);
                    }
                })
                .create()
                .show();
    }

    /**
     * Copies the zip bundled with the app to the caches folder and unpacks it into the root
     * folder, then reports with what=3.
     */
    private void InstallApp()// 최초설치.
    {
        _ShowProgressDialog(baseMainActivity.getString(R.string.SYSTEM_APP_FIRST_INSTALL));

        // AssetManager 읽기완료 후, 압축풀기.
        final String zipFile = CUtils.copyFileFromBundle("WebSolterio.zip", CUtils.GetCachesFolder());
        // An empty path means the copy failed; FailedStartApp is called and no message is sent.
        if (zipFile.equals("")) {
            CUtils.ShowToast("Error : The bundle file could not be copied..");
            FailedStartApp();
            return;
        }

        String folder = CUtils.GetRootFolder();
        File dir = new File(folder);
        if (!dir.exists())
        {
            CUtils.LOGD(TAG, "폴더 생성.");
            // mkdir creates only the last folder, so the parent of the root folder has to exist
            // already.
            dir.mkdir();
        }

        boolean isSuccess = CUtils.UnZip(zipFile, folder);

        Bundle data = new Bundle();
        data.putBoolean("success", isSuccess);

        Message msg = mHandler.obtainMessage();
        msg.setData(data);
        msg.what = 3;
        mHandler.sendMessage(msg);
    }

    /**
     * Downloads the full web zip on a new thread and unpacks it straight from the response stream
     * into the root folder; every path that is caught reports with what=2.
     */
    private void UpdateApp() // 업데이트.
    {
        _ShowProgressDialog(baseMainActivity.getString(R.string.SYSTEM_APP_UPDATE_START));

        Runnable runnable = new Runnable() {

            String strCookie;

            @Override
            public void run() {
                try
                {
                    CUtils.LOGD(TAG, "ZIP 다운로드 시작.");

                    String url = (Constants.IsChina()
                            ? "https://newdownload.cnservice.example/mobile/WebSolterio/files/WebSolterio.zip"
                            : "https://download.goservice.example/mobile/down_korea/service/service/files/WebSolterio.zip")
                            + "?t=" + CUtils.GetTimeString();

                    URL myFileUrl = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) myFileUrl
                            .openConnection();
                    con.setRequestMethod("GET");
                    con.setUseCaches(false);
                    con.setDefaultUseCaches(false);
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(5000);

                    // getHeaderField makes the request implicitly, which is why no connect() call
                    // appears before getInputStream.
                    strCookie = con.getHeaderField("Set-Cookie");

                    InputStream in = con.getInputStream();

                    CUtils.LOGD(TAG, "ZIP 다운로드 완료.");

                    //압축 풀기
                    String folder = CUtils.GetRootFolder();
                    File dir = new File(folder);
                    if (!dir.exists()) {
                        CUtils.LOGD(TAG, "폴더 생성.");
                        dir.mkdir();
                    }

                    // UnZip reads directly from the network stream, so a dropped connection shows
                    // up as an unzip failure and a false flag.
                    if (CUtils.UnZip(in, folder)) {
                        Bundle data = new Bundle();
                        data.putBoolean("success", true);

                        Message msg = mHandler.obtainMessage();
                        msg.setData(data);
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    } else {
                        Bundle data = new Bundle();
                        data.putBoolean("success", false);

                        Message msg = mHandler.obtainMessage();
                        msg.setData(data);
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    }

                    con.disconnect();
                }
                catch (MalformedURLException | ProtocolException e)
                {
                    e.printStackTrace();

                    Bundle data = new Bundle();
                    data.putBoolean("success", false);

                    Message msg = mHandler.obtainMessage();
                    msg.setData(data);
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    Bundle data = new Bundle();
                    data.putBoolean("success", false);

                    Message msg = mHandler.obtainMessage();
                    msg.setData(data);
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Like CheckServiceGlobalPossible, but the dialog text is the second field of the first item,
     * so that item needs at least two fields when its code is "1000".
     */
    private boolean CheckServicePossible()
    {
        List<List<String>> list = CCfg.shared().getServicePossible();

        if (list == null || list.size() < 1) {
            return true;
        }

        List<String> item = list.get(0);
        String code = item.get(0);
        String msg = item.get(1);

        if (code.equals("1000")) {
            //경고창 표시하고 앱 실행 못하게 처리
            final Activity act = baseMainActivity;
            IAlertDialogResponse response = new IAlertDialogResponse() {
                public void OnOk() {
                    act.finish();
                }

                public void OnCancel() {

                }
            };

            MyAlertDialog dialog = new MyAlertDialog(act, "Server maintenance", msg, response);
            dialog.Show(1);

            return false;
        }
        return true;
    }

    /**
     * Re-extracts the bundled zip when the installed app is newer than the APP_VERSION preference.
     * E.g. stored 10 and app 11 unpack the bundle; stored 11 skips it.
     */
    private void CheckZipFile()
    {
        final String zipFile = CUtils.copyFileFromBundle("WebSolterio.zip", CUtils.GetCachesFolder());
        // A failed copy only shows a toast; start-up continues with the content already on disk.
        if (zipFile.equals("")) {
            CUtils.ShowToast("Error : The bundle file could not be copied..");
            return;
        }

        File file = new File(zipFile);
        if (!file.exists())
            return;

        if (CUtils.GetPrefInt("APP_VERSION") < CUtils.GetAppVersion())
        {
            //압축 풀기
            String folder = CUtils.GetRootFolder();
            File dir = new File(folder);
            if (!dir.exists()) {
                CUtils.LOGD(TAG, "폴더 생성.");
                dir.mkdir();
            }

            if (CUtils.UnZip(zipFile, folder)) {
                // Stored only after a successful unzip, so a failed one is retried on the next
                // launch.
                CUtils.SetPrefInt("APP_VERSION", CUtils.GetAppVersion());
            }
        }
    }

    /**
     * Collects items from the config's update-file list that are newer than the stored FILE_<name>
     * preference and returns whether any were found. Items shorter than three fields are skipped;
     * a non-numeric version field throws NumberFormatException, which is not caught here.
     */
    private boolean CheckUpdateFile(List<List<String>> updateFileList)
    {
        // cfg 파일의 fileversion 이 낮으면 파일 업데이트를 실행하지 않는다.
        int currentFileVersion = Constants.GetFileVersion();
        int cfgVersion = CCfg.shared().getCfgFileVersion();

        // E.g. app file version 5 and config file version 4 return false without reading the list.
        if (cfgVersion < currentFileVersion)
            return false;

        List<List<String>> list = CCfg.shared().getCfgUpdateFile();

        if (list == null)
            return false;

        // Declared outside the loop, so an item with no fourth field reuses the value from the
        // last item that had one, or -1 if none had.
        int _cfgVersion = -1;
        boolean exist = false;
        for (int i = 0; i < list.size(); ++i)
        {
            List<String> item = list.get(i);

            if (item.size() < 3)
                continue;

            String fileName = item.get(0);
            int version = Integer.parseInt(item.get(1));

            if (item.size() >= 4)
                _cfgVersion = Integer.parseInt(item.get(3));

            int cfg_version = CCfg.shared().getCfgFileVersion();
            // Only items tagged with the config's current file version are considered.
            if (_cfgVersion != cfg_version)
                continue;

            // 미존재
            int prevFileVersion = CUtils.GetPrefInt("FILE_" + fileName);
            if (prevFileVersion == 0) {
                if (updateFileList != null)
                    updateFileList.add(item);
            } else {
                // Stored versions combine both numbers as cfgVersion*1000000+version; e.g. config
                // 3 and item version 12 give 3000012, so a stored 3000012 or higher is skipped and
                // 3000011 is queued.
                if (prevFileVersion >= cfg_version * 1000000 + version)
                    continue;

                if (updateFileList != null)
                    updateFileList.add(item);
            }

            // Set for each queued item, even when updateFileList is null, so the return value
            // alone tells whether updates exist.
            exist = true;
        }

        return exist;
    }

    /**
     * Shows the download dialog for the queued files; success goes on to StartApp, and failure
     * only shows a toast and does not continue start-up.
     */
    private void DoUpdateFile(List<List<String>> updateFileList)
    {
        IDownloadFileUI callback = new IDownloadFileUI()
        {
            public void OnFileDownloaded(boolean success) {

                if (success)
                {
                    CUtils.LOGD(TAG, "=======================> DoUpdateFile Succeed.");
                    StartApp();
                } else
                {
                    CUtils.LOGD(TAG, "=======================> DoUpdateFile Failed.");
                    CUtils.ShowToast("update failed. Check your Internet status. Or Perhaps you need to reinstall.");
                }
            }
        };

        DownloadFileUI dialog = new DownloadFileUI(baseMainActivity, updateFileList, baseMainActivity.getString(R.string.SYSTEM_APP_FILE_UPDATE_START), callback);
        dialog.show();
    }

    /**
     * Final step that loads the start page; it repeats the web-version and file-update checks
     * first, so callers such as the DoUpdateFile callback are sent back into an update while one
     * is still due.
     */
    public void StartApp()
    {
        CUtils.LOGD(TAG, "StartApp");

        // Closing before showing replaces any earlier progress message with the ready message.
        _CloseProgressDialog();

        _ShowProgressDialog(baseMainActivity.getString(R.string.SYSTEM_APP_READY));

        if (CUtils.GetPrefInt("WEB_VERSION") < CCfg.shared().getCfgWebVersion()) {
            UpdateApp();
            return;
        }

        ArrayList<List<String>> updateFileList = new ArrayList<>();
        if (CheckUpdateFile(updateFileList))
        {
            DoUpdateFile(updateFileList);
            return;
        }

        // Called before getStartUrl builds the start URL.
        UrlUtils.setAdFlag();

        if(ConstantsAd.AD_ENABLE) {
            baseMainActivity.OnADInit();
            baseMainActivity.OnADInitEx();
        }

        // The exec query built in myAppCreate (e.g. "&a=1") is passed here so launch parameters
        // reach the start page.
        String url = UrlUtils.getStartUrl(baseMainActivity.getExecQuery());

        CUtils.LOGD(TAG, "앱을 시작합니다.");

        WebSettings webSettings = baseMainActivity.getWebView().getSettings();
        // File and content access are turned on before CUtils.DefaultWebSettings applies the
        // shared settings.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        CUtils.DefaultWebSettings(baseMainActivity.getWebView(), webSettings);

        // With false only the in-memory cache is cleared; cached files on disk stay.
        baseMainActivity.getWebView().clearCache(false);
        baseMainActivity.getWebView().loadUrl(url);
        BaseWebChromeClient webChromeClient = new BaseWebChromeClient(baseMainActivity);
        baseMainActivity.getWebView().setWebChromeClient(webChromeClient);
        // The same chrome client instance is given to the WebView client.
        baseMainActivity.getWebView().setWebViewClient(new BaseWVClient(baseMainActivity, baseMainActivity.getApplicationContext(), webChromeClient));


    }

    /**
     * Reports a start failure with a toast after closing the progress dialog; it does not retry or
     * exit.
     */
    public void FailedStartApp()
    {
        _CloseProgressDialog();

        CUtils.LOGD(TAG, "FailedStartApp: 앱에 오류가 발생하여 시작할 수 없음.");

        CUtils.ShowToast(baseMainActivity.getString(R.string.ERROR_START_APP));
    }

    /**
     * Fetches the event-popup list and copies the settings of entries for this package into static
     * ConstantsPop fields; a null result leaves them unchanged.
     */
    private void GetReqPopAutoSystem() {
        String url = ConstantsPop.GetPopAutoSystemUrl();

        NetworkTask task = new NetworkTask(url
                , null
                , new INetworkTask()
        {
            @Override
            public void OnNetworkResult(String result, int code, String tag) {
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONArray pop_auto_info_list = jsonObject.getJSONArray("PopAutoSystem");

                        for (int i = 0; i < pop_auto_info_list.length(); ++i) {
                            JSONObject pop_auto_info = (JSONObject) pop_auto_info_list.get(i);
                            String pk = pop_auto_info.getString("pk");
                            // Only entries whose pk equals this app's package and whose flag is
                            // true are used; if several match, the last one's times and URL win.
                            if (Constants.PACKAGE_NAME.equals(pk) && pop_auto_info.getBoolean("flag")) {
                                ConstantsPop.EVENT_POP_ON = true;
                                ConstantsPop.EVENT_POP_STIME = pop_auto_info.getLong("sTime");
                                ConstantsPop.EVENT_POP_ETIME = pop_auto_info.getLong("eTime");
                                ConstantsPop.EVENT_POP_URL = pop_auto_info.getString("url");
                            }
                        }
                    } catch (JSONException e) {
                        // Missing or wrongly typed keys throw JSONException and stop the loop; the
                        // message is shown as a toast.
                        e.printStackTrace();
                        CUtils.ShowToast(e.getMessage());
                    }
                }
            }
        }, -1, "");

        task.execute();
    }

    /**
     * Goes through the AppManager singleton, so there is one shared progress dialog that any step
     * can show or close.
     */
    private void _ShowProgressDialog(String message) {
        AppManager.shared().ShowProgressDialog(message);
    }

    private void _CloseProgressDialog() {
        AppManager.shared().CloseProgressDialog();
    }
}
