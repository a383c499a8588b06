/*
 * Drives the startup of the activity that hosts the app's web content. It applies launch
 * parameters, downloads and parses a line-based config file on a background thread, checks
 * maintenance and version state, installs or updates the bundled web files, and finally configures
 * the WebView and loads the start page. Background work reports back through mHandler as messages
 * whose what code names the finished stage (4 global cfg, 1 regional cfg, 3 first install, 2 web
 * update), with a "success" flag in the data bundle. Parsed config lives in the shared CCfg
 * singleton, while installed versions are kept in preferences under APP_VERSION, WEB_VERSION,
 * CFG_FILE_VERSION and FILE_<name>. Once StartApp completes, isReady lets onLogin run a background
 * check of the config's ETag; when it changed, the user is asked to log out and the activity is
 * recreated.
 */
package com.dalvetra.commonlibrary.app;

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
import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.activity.PipMode.MyHandler;
import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.constants.ConstantsAd;
import com.dalvetra.commonlibrary.constants.ConstantsPop;
import com.dalvetra.commonlibrary.constants.ConstantsWechat;
import com.dalvetra.commonlibrary.keyboard.KeyboardHeightProvider;
import com.dalvetra.commonlibrary.network.INetworkTask;
import com.dalvetra.commonlibrary.network.NetworkTask;
import com.dalvetra.commonlibrary.network.UrlUtils;
import com.dalvetra.commonlibrary.ui.DownloadFileUI;
import com.dalvetra.commonlibrary.ui.IAlertDialogResponse;
import com.dalvetra.commonlibrary.ui.IDownloadFileUI;
import com.dalvetra.commonlibrary.ui.MyAlertDialog;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.webview.BaseWVClient;
import com.dalvetra.commonlibrary.webview.BaseWebChromeClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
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
    private final static String TAG = "[WebSolterio] StartAppDele";

    /**
     * Activity this delegate drives; every UI call, string lookup and WebView access goes through
     * it, and it is also registered with AppManager as the current activity.
     */
    private final BaseMainActivity baseMainActivity;

    /**
     * Config-reading thread; myAppCreate and RecvGlobalCfg each replace it with a new thread, so
     * it refers only to the most recent read.
     */
    private Thread mThread;
    /**
     * Receives the stage-result messages sent from background threads; it is created in
     * myAppCreate before any of those threads start, since each of them posts to it.
     */
    private Handler mHandler;

    /**
     * Set at the end of StartApp; onLogin does nothing until it is true, so patch checks never run
     * before the WebView has been configured.
     */
    private boolean isReady = false;
    /**
     * True while an onLogin patch check runs; volatile because it is set on the caller's thread
     * and cleared on the worker thread.
     */
    private volatile boolean isChecking = false;

    /**
     * Only stores the activity; no work starts until myAppCreate is called.
     */
    public StartAppDele(BaseMainActivity baseMainActivity) {
        this.baseMainActivity = baseMainActivity;
    }

    // Run the startup tasks.
    public void myAppCreate() {
        // Registers this activity in the shared AppManager, through which _ShowProgressDialog and
        // _CloseProgressDialog also work.
        AppManager.shared().SetActivity(this.baseMainActivity);
        AppManager.shared().SetBaseMainActivity(this.baseMainActivity);

        //Set the orientation to be fixed vertically.
        this.baseMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must come before findViewById(R.id.webView) below, which finds the view only once this
        // layout is inflated.
        this.baseMainActivity.setContentView(R.layout.activity_main);

        //Keep the screen on.
        this.baseMainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Process scheme parameters.
        Intent intent = this.baseMainActivity.getIntent();

        if (intent != null) {
            Uri uri = intent.getData();


            // Reset first so no earlier value carries over; it stays empty when the launch has
            // neither a data URI query nor the extra below.
            this.baseMainActivity.setExecQuery("");
            if (uri != null) {

                CUtils.LOGD(TAG, "setExecQuery");

                String scheme = uri.getScheme();
                CUtils.LOGD(TAG, "scheme : " + scheme);

                String host = uri.getHost();
                CUtils.LOGD(TAG, "host : " + host);

                String path = uri.getPath();
                CUtils.LOGD(TAG, "path : " + path);

                String query = uri.getQuery(); // gets everything after the '?', equivalent to params
                CUtils.LOGD(TAG, "query : " + query);

                // Stored with a leading '&', so a launch URI ending in ?a=1&b=2 gives "&a=1&b=2",
                // the form later passed to UrlUtils.getStartUrl in StartApp.
                if (query != null) this.baseMainActivity.setExecQuery("&" + query);
            }

            //from WechatAPI
            String wechat_extInfo = intent.getStringExtra(ConstantsWechat.EXTRA_WECHAT_EXT_INFO);
            CUtils.LOGD(TAG, "wechat_extInfo : " + wechat_extInfo);
            // Appended after any URI query, each part with its own '&': a query a=1 and an extra
            // x=2 give "&a=1&x=2".
            if (wechat_extInfo != null) {
                this.baseMainActivity.setExecQuery(this.baseMainActivity.getExecQuery() + "&" + wechat_extInfo);
            }
        }//end of if(intent!=null)

        //Prepare handler.
        mHandler = new MyHandler(baseMainActivity);

        //Get the configuration.
        mThread = new Thread() {
            public void run() {
                super.run();
                // Regional builds read the regional cfg directly; otherwise the global cfg is read
                // first, and RecvGlobalCfg reads the regional one afterwards.
                if (Constants.IsChina() == true) {
                    ReadCFG();
                } else {
                    ReadGlobalCFG();
                }
            }
        };
        // The handler was created just above, so the thread can post its result whichever cfg it
        // reads.
        mThread.start();

        //get pop on off system
        Thread popThread = new Thread() {
            public void run() {
                super.run();
                GetReqPopAutoSystem();
            }
        };
        // Runs alongside the config thread; its result only sets ConstantsPop fields and does not
        // hold up startup.
        popThread.start();

        //Get Firebase instance ID.
        this.baseMainActivity.FirebaseInstanceToken();

        //Check Google play services.
        this.baseMainActivity.CheckGooglePlayServices();

        //Get UI objects.
        this.baseMainActivity.setWebView(this.baseMainActivity.findViewById(R.id.webView));
        // The provider is created here but started only in the posted runnable below.
        this.baseMainActivity.setKeyboardHeightProvider(new KeyboardHeightProvider(this.baseMainActivity));

        // Start listening to keyboard events later.
        this.baseMainActivity.findViewById(R.id.webView).post(new Runnable() {
            public void run() {
                // Posting to the WebView defers start() until the UI thread has finished the
                // current setup and the view is attached to its window.
                baseMainActivity.getKeyboardHeightProvider().start();
            }
        });
    }// end of myAppCreate().

    /**
     * Service Integration global cfg
     */
    private void ReadGlobalCFG() {
        // Reads the global cfg into CCfg's global map on the calling thread, then posts what=4
        // with the success flag whether the data was already present, read now, or failed.
        boolean success = true;
        HttpURLConnection urlConnection = null;
        BufferedReader br = null;
        try {
            // Non-empty global data counts as already read: the network is skipped and success is
            // reported at once.
            if (CCfg.shared().GetGlobalData() != null) {
                if (CCfg.shared().GetGlobalData().isEmpty() == false) {
                    // 이미 읽은 경우.
                    Message msg = mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("success", success);
                    msg.setData(b);

                    msg.what = 4;
                    mHandler.sendMessage(msg);
                    return;
                }
            }

            HashMap<String, List<List<String>>> global = null;

            // A missing map is created and registered in CCfg before parsing, so rows added below
            // are visible through CCfg as they are read.
            if (CCfg.shared().GetGlobalData() == null) {
                global = new HashMap<String, List<List<String>>>();
                CCfg.shared().SetGlobalData(global);
            } else {
                global = CCfg.shared().GetGlobalData();
            }

            String urlString = "https://download.gameservice.example/mobile/down_korea/service/cfg/MobileService.cfg";
            // The time-string parameter makes each request URL different, which together with the
            // disabled caches keeps a stored copy from being served.
            urlString += "?t=" + CUtils.GetTimeString();

            //Open connection.
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);
            // Five-second limits for connecting and for each read; a timeout throws and is
            // reported as failure.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();

            //Read data.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
            br = new BufferedReader(isr);
            String s = "";

            // p accepts lines that start with '/' and a word key, q pulls out every bracketed
            // value; for example "/FILE [a.js] [3] [url] [7]" gives key FILE and the row [a.js, 3,
            // url, 7].
            Pattern p = Pattern.compile("^\\/(\\w+)\\s*.*$");
            Pattern q = Pattern.compile("\\[(.*?)\\]");

            Matcher m;
            Matcher n;
            // Each matching line appends one row under its key, so repeated keys such as several
            // FILE lines become a list of rows in file order; lines that do not start with '/' are
            // ignored.
            while ((s = br.readLine()) != null) {
                s = s.trim();
                if (s.length() == 0) continue;

                m = p.matcher(s);
                if (m.matches() == false) continue;
                String key = m.group(1);
                List<List<String>> rows = global.get(key);
                if (rows == null) {
                    rows = new ArrayList<List<String>>();
                    global.put(key, rows);
                }

                List<String> row = new ArrayList<String>();
                n = q.matcher(s);

                // A matching line with no brackets still adds an empty row.
                while (n.find())
                    row.add(n.group(1));
                rows.add(row);
            }//while 루프 끝.

            in.close();
            isr.close();
            br.close();
        } catch (Exception e) {
            // Any exception, from the URL, the connection or the read, is reported as
            // success=false through the same message below.
            success = false;
            e.printStackTrace();
        } finally {
            //Close the streams and the connection also when reading fails.
            try { if (br != null) br.close(); } catch (IOException ignored) { }
            if (urlConnection != null) urlConnection.disconnect();
        }

        // 읽기 끝. 핸들러로 메시지 전송.
        Message msg = mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("success", success);
        msg.setData(b);

        msg.what = 4;
        mHandler.sendMessage(msg);
    }

    public void RecvGlobalCfg() {
        // Continues after the global cfg: closes the progress dialog, stops if the global cfg
        // announces maintenance, and otherwise reads the regional cfg on a new thread, which
        // reports what=1.
        CUtils.LOGD(TAG, "RecvGlobalCfg");
        _CloseProgressDialog();

        if (CheckServiceGlobalPossible() == false) return;

        mThread = new Thread() {
            public void run() {
                super.run();
                ReadCFG();
            }
        };
        mThread.start();
    }


    /**
     * if ReadGlobalCFG() Failed, Can not start Application.
     */
    public void FailedRecvGlobalCFG() {
        // Startup cannot continue without the global cfg, so the single button exits the app
        // through CUtils.Exit.
        CUtils.LOGD(TAG, "FailedRecvGlobalCFG");
        _CloseProgressDialog();

        final Activity act = this.baseMainActivity;
        // The "(Integration cfg)" suffix tells this failure apart from FailedPrepareApp's
        // otherwise identical message.
        new AlertDialog.Builder(baseMainActivity)
                .setTitle(CUtils.GetAppName())
                .setMessage(this.baseMainActivity.getString(R.string.ERR_CONFIG_DOWNLOAD) + "(Integration cfg)")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CUtils.Exit(act);
                    }
                })
                .create()
                .show();
    }

    private boolean CheckServiceGlobalPossible() {
        // Missing or empty entries mean no maintenance flag, so service is allowed.
        List<List<String>> service_p = CCfg.shared().getServiceGlobalPossible();

        if (service_p == null) return true;
        if (service_p.size() < 1) return true;

        //Check if service is allowed.
        String value = service_p.get(0).get(0);
        String message = GetTimeMessage();
        // Only the first field of the first row is checked; "1000" means maintenance, shown in a
        // dialog whose OK finishes the activity, and false makes RecvGlobalCfg stop.
        if (value.equals("1000")) {
            //Server maintenance.
            final Activity act = this.baseMainActivity;
            IAlertDialogResponse response = new IAlertDialogResponse() {
                @Override
                public void OnOk() {
                    act.finish();
                }

                @Override
                public void OnCancel() {
                }
            };

            // Unlike CheckServicePossible, the text is built from the time info by GetTimeMessage
            // rather than taken from the cfg row.
            MyAlertDialog dialog = new MyAlertDialog(act,
                    "Server maintenance", message, response);
            dialog.Show(1);
            return false;
        }

        return true;
    }

    /**
     * 시간 정보를 받아서 시간 메시지 만들기.
     */
    private String GetTimeMessage() {
        // Builds the maintenance text from the time info of the current region.
        String template = this.baseMainActivity.getString(R.string.SERVER_MAINTENANCE);
        String timeString = "";
        if (Constants.IsChina() == true) {
            //베이징 시간.
            timeString = CCfg.shared().getChinaTimeInfo();
        } else {
            //한국 시간.
            timeString = CCfg.shared().getKoreaTimeInfo();
        }
        String message = "";

        if (!(Objects.equals(timeString, ""))) {
            // The time info must split on '-' into exactly six parts, which fill the template's
            // placeholders in order; any other count, or an empty value, falls back to the fixed
            // text SERVER_MAINTENANCE.
            String[] token = timeString.split("-");
            if (token.length == 6) {
                message = String.format(template, token[0], token[1]
                        , token[2], token[3]
                        , token[4], token[5]);
            }

        }
        if (message.equals("")) {
            message = "SERVER_MAINTENANCE";
        }

        return message;
    }

    private void ReadCFG() {
        // Same parsing as ReadGlobalCFG, but from Constants.GetCfgUrl() into CCfg's main data map,
        // reported with what=1.
        boolean success = true;
        HttpURLConnection urlConnection = null;
        BufferedReader br = null;
        try {
            // Data already parsed skips the download, so a repeated startup while CCfg still holds
            // it reuses it.
            if (CCfg.shared().GetData() != null) {
                if (CCfg.shared().GetData().isEmpty() == false) {
                    // 이미 읽은 경우.
                    // 핸들러로 메시지 전송.
                    Message msg = mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("success", success);
                    msg.setData(b);

                    msg.what = 1;
                    mHandler.sendMessage(msg);
                    return;
                }
            }

            HashMap<String, List<List<String>>> data = null;

            if (CCfg.shared().GetData() == null) {
                data = new HashMap<String, List<List<String>>>();
                CCfg.shared().SetData(data);
            } else {
                data = CCfg.shared().GetData();
            }

            String urlString = Constants.GetCfgUrl();
            urlString += "?t=" + CUtils.GetTimeString();

            //Open connection.
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();

            //Read data.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
            br = new BufferedReader(isr);
            String s = "";

            Pattern p = Pattern.compile("^\\/(\\w+)\\s*.*$");
            Pattern q = Pattern.compile("\\[(.*?)\\]");

            Matcher m;
            Matcher n;
            while ((s = br.readLine()) != null) {
                s = s.trim();
                if (s.length() == 0) continue;

                m = p.matcher(s);
                if (m.matches() == false) continue;

                String key = m.group(1);
                List<List<String>> rows = data.get(key);
                if (rows == null) {
                    rows = new ArrayList<List<String>>();
                    data.put(key, rows);
                }

                List<String> row = new ArrayList<String>();
                n = q.matcher(s);

                while (n.find())
                    row.add(n.group(1));

                rows.add(row);
            }//while 루프 끝.

            in.close();
            isr.close();
            br.close();
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            //Close the streams and the connection also when reading fails.
            try { if (br != null) br.close(); } catch (IOException ignored) { }
            if (urlConnection != null) urlConnection.disconnect();
        }

        // 읽기 끝. 핸들러로 메시지 전송.
        Message msg = mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("success", success);
        msg.setData(b);

        msg.what = 1;
        mHandler.sendMessage(msg);
    }

    /**
     * If app was installed or updated, and web files are restored or copied, it can be called.
     * (Installed 또는 Updated 되고, 웹 리소스 파일들이 복원되거나 복사된 후 호출 가능함)
     */
    public void PrepareApp() {
        CUtils.LOGD(TAG, "========================================");
        CUtils.LOGD(TAG, "PrepareApp 시작");
        CUtils.LOGD(TAG, "========================================");

        // Closes the dialog shown during the cfg read; each branch below either stops with a
        // dialog or ends in InstallApp, UpdateApp, DoUpdateFile or StartApp.
        _CloseProgressDialog();
        final Activity act = this.baseMainActivity;

        CUtils.LOGD(TAG, "[PrepareApp] 서비스 가능 여부 체크");
        // Maintenance stops the flow here; the dialog's OK finishes the activity.
        if (CheckServicePossible() == false) {
            //서비스 불가능 경우.
            CUtils.LOGD(TAG, "[PrepareApp] 서비스 불가능 (return)");
            return;
        }
        CUtils.LOGD(TAG, "[PrepareApp] 서비스 가능");

        int appVersion = CUtils.GetAppVersion(); //Current app version.
        int cfgAppVersion = CCfg.shared().getCfgAppVersion(); //Cfg app version.
        CUtils.LOGD(TAG, "[PrepareApp] 앱 버전 체크 - 현재: " + appVersion + ", cfg: " + cfgAppVersion);

        // For example, an installed version 10 with a cfg version 12 shows the new-version dialog;
        // OK opens the store and finishes, and nothing else runs.
        if (appVersion < cfgAppVersion) {
            // Need to update the application.
            // Move to the store.
            CUtils.LOGD(TAG, "[PrepareApp] 앱 업데이트 필요 - 스토어로 이동");
            IAlertDialogResponse response = new IAlertDialogResponse() {
                @Override
                public void OnOk() {
                    CUtils.GoStore();
                    act.finish();
                }

                @Override
                public void OnCancel() {
                }
            };

            MyAlertDialog dialog = new MyAlertDialog(act,
                    CUtils.FindString(R.string.TITLE_NEW_VERSION), CUtils.FindString(R.string.MSG_NEW_VERSION), response);
            dialog.Show(1);
            return;
        }

        CUtils.LOGD(TAG, "[PrepareApp] 앱 버전 최신");

        //check web version (웹 버전 체크)
        //Read the web version that was saved.
        int webVersion = CUtils.GetPrefInt("WEB_VERSION");
        CUtils.LOGD(TAG, "[PrepareApp] 저장된 웹 버전: " + webVersion);

        // A stored web version of zero is read as never installed, so the bundled package is
        // unpacked instead of any version comparison.
        if (webVersion == 0) {
            //If the web version is set to 0, it is not installed, so install it.
            CUtils.LOGD(TAG, "[PrepareApp] 최초 설치 - InstallApp() 호출");
            //WEB_VERSION is saved by MyHandler (what=3) once the unzip has succeeded.
            CUtils.SetPrefInt("APP_VERSION", CUtils.GetAppVersion());
            // APP_VERSION is recorded so CheckZipFile does not unpack the same bundle again on the
            // next launch, and CFG_FILE_VERSION gives doFirstRunCheck its installed file version.
            CUtils.SetPrefInt("CFG_FILE_VERSION", Constants.GetFileVersion());
            InstallApp();
        } else {
            //Already installed: unzip the bundled files again if the app was upgraded,
            //so that newly added files are applied.
            CUtils.LOGD(TAG, "[PrepareApp] CheckZipFile 호출");
            // Runs before the web version comparison, so files from an upgraded bundle are in
            // place before any download writes over them.
            CheckZipFile();

            //Compare web versions.
            int cfgWebVersion = CCfg.shared().getCfgWebVersion(); //Cfg web version.
            CUtils.LOGD(TAG, "[PrepareApp] 웹 버전 체크 - 현재: " + webVersion + ", cfg: " + cfgWebVersion);

            // A higher cfg web version takes precedence over per-file updates; the file list is
            // checked only when the full web package is current.
            if (webVersion < cfgWebVersion) {
                //웹 버전 업데이트 필요.
                CUtils.LOGD(TAG, "[PrepareApp] 웹 업데이트 필요 - UpdateApp() 호출");
                UpdateApp();
            } else {
                //If the web version is not updated,
                //Check UpdateFile() and update app.

                List<List<String>> list = new ArrayList<List<String>>();
                // The list collects the FILE rows that need downloading; DoUpdateFile calls
                // StartApp again once the downloads report success.
                if (CheckUpdateFile(list) == true) {
                    CUtils.LOGD(TAG, "[PrepareApp] 파일 업데이트 필요 - DoUpdateFile() 호출 (완료 후 StartApp 재호출됨)");
                    // 업데이트를 해야 할 경우.
                    DoUpdateFile(list);
                } else {
                    // 업데이트 처리 끝 or 업데이트 할 게 없는 경우.
                    CUtils.LOGD(TAG, "[PrepareApp] 최신 버전 - StartApp() 호출");
                    StartApp();
                }
            }
        }
    }

    public void FailedPrepareApp() {
        // Same exit-only dialog as FailedRecvGlobalCFG, shown when the regional cfg read failed.
        CUtils.LOGD(TAG, "FailedPrepareApp");
        _CloseProgressDialog();

        final Activity act = this.baseMainActivity;
        new AlertDialog.Builder(baseMainActivity)
                .setTitle(CUtils.GetAppName())
                .setMessage(this.baseMainActivity.getString(R.string.ERR_CONFIG_DOWNLOAD))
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
     * //처음으로 웹 파일을 설치할 때 호출된다.
     */
    private void InstallApp() {
        // ProgressDialog 띄우기.
        _ShowProgressDialog(this.baseMainActivity.getString(R.string.SYSTEM_APP_FIRST_INSTALL));

        //zip file을 복사해온다.
        String zipFile = CUtils.copyFileFromBundle("WebSolterio.zip", CUtils.GetCachesFolder());
        // An empty path means the bundled zip could not be copied to the caches folder;
        // FailedStartApp is reported and no handler message is sent.
        if (zipFile.equals("")) {
            CUtils.ShowToast("Error : The bundle file could not be copied..");
            FailedStartApp();
            return;
        }

        //루트 폴더가 없으면 만든다.
        String folder = CUtils.GetRootFolder();
        File rootFolder = new File(folder);
        // mkdir creates only the last folder level, so the root folder's parent must already
        // exist.
        if (!rootFolder.exists()) {
            CUtils.LOGD(TAG, "폴더 생성.");
            rootFolder.mkdir(); //폴더 생성.
        }

        //압축 풀기.
        boolean success = CUtils.UnZip(zipFile, folder);

        // 핸들러로 메시지 전송.
        Message msg = mHandler.obtainMessage();
        // Unpacking ran on the calling thread; its result goes to the handler as what=3 with the
        // success flag.
        Bundle b = new Bundle();
        b.putBoolean("success", success);
        msg.setData(b);

        msg.what = 3;
        mHandler.sendMessage(msg);
    }

    /**
     * 웹 파일을 업데이트 한다.
     * 백그라운드로 다운로드 받고, 압축을 푼다.
     */
    private void UpdateApp() {
        // ProgressDialog 띄우기.
        _ShowProgressDialog(this.baseMainActivity.getString(R.string.SYSTEM_APP_UPDATE_START));

        // Downloads the whole web package on a worker thread and unpacks it straight from the
        // network stream into the root folder, with no temporary file; each handled outcome posts
        // what=2.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    CUtils.LOGD(TAG, "ZIP 다운로드 시작.");
                    String urlString;
                    // The region flag picks the download host, matching the split between ReadCFG
                    // and ReadGlobalCFG.
                    if (Constants.IsChina() == true) {
                        urlString = "https://newdownload.cnservice.example/mobile/WebSolterio/files/WebSolterio.zip";
                    } else {
                        urlString = "https://download.gameservice.example/mobile/down_korea/service/service/files/WebSolterio.zip";
                    }
                    urlString += "?t=" + CUtils.GetTimeString();

                    //Open connection.
                    URL url = new URL(urlString);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setUseCaches(false);
                    urlConnection.setDefaultUseCaches(false);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);

                    // Reading a header opens the connection, so no explicit connect() is needed
                    // before getInputStream.
                    String strCookie = urlConnection.getHeaderField("Set-Cookie");

                    //Get zip file data through InputStream.
                    //(InputStream을 통해 zip 파일 data 얻어오기)
                    InputStream inputStream = urlConnection.getInputStream();

                    CUtils.LOGD(TAG, "ZIP 다운로드 완료.");

                    // 압축 풀기.
                    String folder = CUtils.GetRootFolder();
                    File rootFolder = new File(folder);
                    if (!rootFolder.exists()) {
                        CUtils.LOGD(TAG, "폴더 생성.");
                        rootFolder.mkdir(); //폴더 생성.
                    }

                    // The success flag sent to the handler follows UnZip's return value.
                    if (CUtils.UnZip(inputStream, folder) == true) {
                        // 압축 풀었음.
                        // 핸들러로 메시지 전송.
                        Message msg = mHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putBoolean("success", true);
                        msg.setData(b);

                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    } else {
                        // 압축 안풀림.
                        // 실패.
                        // 핸들러로 메시지 전송.
                        Message msg = mHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putBoolean("success", false);
                        msg.setData(b);

                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    }
                    urlConnection.disconnect();
                } catch (MalformedURLException | ProtocolException e) {
                    // Malformed URL, protocol and I/O errors are reported as failure with what=2,
                    // so the handler still hears about them.
                    e.printStackTrace();

                    // 백그라운드 스레드 종료됨.
                    // 핸들러로 메시지 전송.
                    Message msg = mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("success", false);
                    msg.setData(b);

                    msg.what = 2;
                    mHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();

                    // 백그라운드 스레드 종료됨.
                    // 핸들러로 메시지 전송.
                    Message msg = mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("success", false);
                    msg.setData(b);

                    msg.what = 2;
                    mHandler.sendMessage(msg);
                }
            }
        };

        //Go ahead.
        Thread thread = new Thread(task);
        // Returns at once; the progress dialog shown above stays up until a later step closes it.
        thread.start();
    }

    /**
     * If it's available, it returns true.
     */
    private boolean CheckServicePossible() {
        // Missing or empty service rows mean the service is available.
        List<List<String>> service_p = CCfg.shared().getServicePossible();

        if (service_p == null) return true;
        if (service_p.size() < 1) return true;

        //Check if service is allowed.
        List<String> list = service_p.get(0);
        // The first row needs at least two fields, the flag and the message to show; "1000" means
        // maintenance.
        String value = list.get(0);
        String message = list.get(1);
        if (value.equals("1000")) {
            //Server maintenance.
            final Activity act = this.baseMainActivity;
            IAlertDialogResponse response = new IAlertDialogResponse() {
                @Override
                public void OnOk() {
                    act.finish();
                }

                @Override
                public void OnCancel() {
                }
            };

            MyAlertDialog dialog = new MyAlertDialog(act,
                    "Server maintenance", message, response);
            dialog.Show(1);
            return false;
        }

        return true;
    }

    /**
     * If the app was upgraded, unzip the zip file bundled inside the APP again.
     */
    private void CheckZipFile() {
        String fileName = "WebSolterio.zip";
        // The bundled zip is copied to the caches folder on each call, even when no unpacking
        // follows.
        String zipFile = CUtils.copyFileFromBundle(fileName, CUtils.GetCachesFolder());

        if (zipFile.equals("")) {
            CUtils.ShowToast("Error : The bundle file could not be copied..");
            return;
        }

        //If there is no zip file, there is no need to decompress it.
        File f = new File(zipFile);
        // The copied file must exist; otherwise there is nothing to unpack.
        if (f.exists() == false) return;

        //Get the saved app version.
        int prefAppVersion = CUtils.GetPrefInt("APP_VERSION"); //Saved app version.

        //If the current app version is high.
        if (prefAppVersion < CUtils.GetAppVersion()) {
            // Unpacking happens only when the stored APP_VERSION is below the running one, for
            // example stored 10 and current 11; equal or higher stored values skip it.
            String reason = "";
            if (prefAppVersion < CUtils.GetAppVersion()) {
                reason = "앱 버전 업그레이드 (저장된 버전: " + prefAppVersion + " → 현재 버전: " + CUtils.GetAppVersion() + ")";
            }
            CUtils.LOGD(TAG, "[CheckZipFile] ZIP 파일 압축 해제 시작 - 사유: " + reason);
            String folder = CUtils.GetRootFolder();

            File rootFolder = new File(folder);
            if (!rootFolder.exists()) {
                CUtils.LOGD(TAG, "폴더 생성.");
                rootFolder.mkdir(); //폴더 생성.
            }

            //Unzip.
            if (CUtils.UnZip(zipFile, folder) == true) {
                // APP_VERSION is saved only after a successful unpack, so a failed one is tried
                // again on the next launch.
                CUtils.LOGD(TAG, "[CheckZipFile] ZIP 파일 압축 해제 완료");
                //압축을 해제한 다음에는 현재 버전을 저장해 놓는다.
                CUtils.SetPrefInt("APP_VERSION", CUtils.GetAppVersion());
            }
        } else {
            CUtils.LOGD(TAG, "[CheckZipFile] ZIP 파일 압축 해제 불필요 (앱 버전: " + CUtils.GetAppVersion() + ", 저장된 버전: " + prefAppVersion + ")");
        }
    }

    /**
     * returns whether it is necessary to update the file.
     */
    private boolean CheckUpdateFile(List<List<String>> list) {
        // Static counter shared by all instances, used only in the log lines.
        checkUpdateFileCallCount++;
        CUtils.LOGD(TAG, "========================================");
        CUtils.LOGD(TAG, "CheckUpdateFile 시작 [" + checkUpdateFileCallCount + "회차]");

        //If cfgFileVersion is smaller than Constants.FILE_VERSION, versioning will not be done.
        //(cfgFileVersion 이 Constants.FILE_VERSION 보다 작으면 버저닝을 하지 않는다)
        int cfgFileVersion = CCfg.shared().getCfgFileVersion(); //Cfg file version.
        int constFileVersion = Constants.GetFileVersion(); //Constants file version.
        CUtils.LOGD(TAG, "Cfg 파일 버전: " + cfgFileVersion + ", Constants 파일 버전: " + constFileVersion);

        // For example, a cfg file version 5 below a constant 6 turns off per-file updates
        // entirely.
        if (cfgFileVersion < constFileVersion) {
            CUtils.LOGD(TAG, "파일 버전이 낮아 업데이트 불필요 (return false)");
            CUtils.LOGD(TAG, "========================================");
            return false;
        }

        List<List<String>> myList = CCfg.shared().getCfgUpdateFile();
        // No FILE rows means nothing to update.
        if (myList == null) {
            CUtils.LOGD(TAG, "업데이트 파일 목록이 null (return false)");
            CUtils.LOGD(TAG, "========================================");
            return false;
        }
        CUtils.LOGD(TAG, "cfg에서 가져온 업데이트 파일 후보 수: " + myList.size());

        boolean needUpdate = false;

        // File version of the entry; an entry without one keeps the previous entry's value.
        int updateFileVersion = -1;

        for (int i = 0; i < myList.size(); i++) {
            List<String> item = myList.get(i);
            // Rows need name, version and URL; shorter rows are skipped without changing
            // updateFileVersion.
            if (item.size() < 3) {
                CUtils.LOGD(TAG, "  [" + i + "] 파일 정보 부족 (skip)");
                continue;
            }

            String name = item.get(0); //Name of the file to download.
            // A non-numeric version throws NumberFormatException, which is not caught here and
            // reaches the caller.
            int version = Integer.parseInt(item.get(1)); //File version.

            //Each file may carry its own file version as the 4th field.
            if (item.size() >= 4) {
                // A fourth field sets the file version for this row and for following rows without
                // one; rows before the first such field keep -1.
                updateFileVersion = Integer.parseInt(item.get(3));
            }
            int cfgFileVerVal = CCfg.shared().getCfgFileVersion();
            // Only rows whose file version equals the cfg file version take part; all others are
            // skipped.
            if (updateFileVersion != cfgFileVerVal) {
                CUtils.LOGD(TAG, "  [" + i + "] " + name + " - 버전 불일치 (파일웹버전:" + updateFileVersion + " != cfg버전:" + cfgFileVerVal + ") (skip)");
                continue;
            }

            String key = "FILE_" + name;
            int prefVersion = CUtils.GetPrefInt(key);
            // The target joins both versions: cfg file version 7 with entry version 3 gives
            // 7000003, so a higher cfg file version outranks any entry version below one million;
            // the product fits in an int only while the cfg file version is at most 2147.
            int prefFileVersion = cfgFileVerVal * 1000000 + version;

            // A stored value of zero is treated as never downloaded, so the row is added.
            if (prefVersion == 0) {
                // If there is no stored version, it is newly updated.
                // (저장된 버전이 없으면 새로 업데이트 해야 한다)
                CUtils.LOGD(TAG, "  [" + i + "] " + name + " - 저장된 버전 없음 (업데이트 필요, 현재:0, 목표:" + prefFileVersion + ")");
                // list may be null when only the yes/no answer is wanted; needUpdate is still set.
                if (list != null) {
                    list.add(item);
                }
            } else {
                // For example, a stored 7000003 against a target of 7000003 is current and
                // skipped, while a stored 6000009 is lower and the row is added.
                if (prefVersion >= prefFileVersion) {
                    // If the stored version value is high, it will not be updated.
                    // (저장된 버전 값이 높으면 업데이트를 하지 않는다)
                    CUtils.LOGD(TAG, "  [" + i + "] " + name + " - 최신 버전 (현재:" + prefVersion + ", 목표:" + prefFileVersion + ") (skip)");
                    continue;
                }
                CUtils.LOGD(TAG, "  [" + i + "] " + name + " - 버전 낮음 (업데이트 필요, 현재:" + prefVersion + ", 목표:" + prefFileVersion + ")");
                if (list != null) {
                    list.add(item);
                }
            }
            // Reached only for rows that need an update.
            needUpdate = true;
        }

        CUtils.LOGD(TAG, "업데이트 필요 여부: " + needUpdate + ", 업데이트 대상 파일 수: " + (list != null ? list.size() : 0));
        CUtils.LOGD(TAG, "CheckUpdateFile 종료 [" + checkUpdateFileCallCount + "회차]");
        CUtils.LOGD(TAG, "========================================");
        return needUpdate;
    }

    /**
     * Update the file that needs to be updated. (Background download, decompression.)
     * (업데이트가 필요한 파일을 업데이트한다. (백그라운드 다운로드, 압축해제.))
     */
    private void DoUpdateFile(List<List<String>> list) {
        CUtils.LOGD(TAG, "========================================");
        CUtils.LOGD(TAG, "DoUpdateFile 시작 - 업데이트할 파일 수: " + list.size());
        // Logs each row's name, version and URL; rows shorter than three fields are not logged.
        for (int i = 0; i < list.size(); i++) {
            List<String> item = list.get(i);
            if (item.size() >= 3) {
                CUtils.LOGD(TAG, "  [" + (i + 1) + "] 파일명: " + item.get(0) + ", 버전: " + item.get(1) + ", URL: " + item.get(2));
            }
        }
        CUtils.LOGD(TAG, "========================================");
        // File Download Listener (파일 다운로드 리스너)
        IDownloadFileUI response = new IDownloadFileUI() {
            @Override
            public void OnFileDownloaded(boolean isOK) {
                // On success StartApp runs again, repeating the web and file checks; if the stored
                // FILE_ values are still below their targets, the same files are offered again. On
                // failure only a toast is shown and StartApp is not called.
                if (isOK == true) {
                    CUtils.LOGD(TAG, "=======================> DoUpdateFile Succeed. 파일 다운로드 성공");
                    CUtils.LOGD(TAG, "=======================> 파일 업데이트 완료 - StartApp 재호출");
                    //Process succeeded, continue.
                    StartApp();
                } else {
                    CUtils.LOGD(TAG, "=======================> DoUpdateFile Failed. 파일 다운로드 실패");
                    CUtils.LOGD(TAG, "실패 원인: 일부 파일 다운로드가 완료되지 않았습니다.");
                    //Process failed.
                    CUtils.ShowToast("update failed. Check your Internet status. Or Perhaps you need to reinstall.");
                }
            }
        };

        // DownloadFileUI 생성
        CUtils.LOGD(TAG, "DownloadFileUI 다이얼로그 생성 및 표시");
        // The dialog receives the rows and reports the download outcome through the listener
        // above.
        DownloadFileUI dialog = new DownloadFileUI(this.baseMainActivity, list
                , this.baseMainActivity.getString(R.string.SYSTEM_APP_FILE_UPDATE_START), response);
        dialog.show();
        CUtils.LOGD(TAG, "DownloadFileUI 다이얼로그 표시 완료");
    }

    /**
     * StartApp() : App 시작.
     * WebView 설정 및 웹페이지 로드
     */
    private static int startAppCallCount = 0;
    /**
     * Static counter for CheckUpdateFile's logs, kept across instances.
     */
    private static int checkUpdateFileCallCount = 0;

    public void StartApp() {
        // Static counter used only to label logs; calls after the first are logged as re-runs
        // after a file update.
        startAppCallCount++;
        String callInfo = "[" + (startAppCallCount == 1 ? "1회차 - 초기 호출" : startAppCallCount + "회차 - 파일 업데이트 후 재호출") + "]";

        CUtils.LOGD(TAG, "========================================");
        CUtils.LOGD(TAG, "StartApp 시작 " + callInfo);
        CUtils.LOGD(TAG, "========================================");

        // ProgressDialog close(ProgressDialog 닫기)
        _CloseProgressDialog();
        CUtils.LOGD(TAG, "[1/9] ProgressDialog 닫기 완료");

        // ProgressDialog 띄우기(Display ProgressDialog)
        _ShowProgressDialog(this.baseMainActivity.getString(R.string.SYSTEM_APP_READY));
        CUtils.LOGD(TAG, "[2/9] ProgressDialog 표시 완료");

        // The checks below repeat PrepareApp's because this method is also the continuation after
        // DoUpdateFile; a remaining web or file update is started instead of the page load.
        int currentWebVersion = CUtils.GetPrefInt("WEB_VERSION");
        int webVersion = CCfg.shared().getCfgWebVersion();
        CUtils.LOGD(TAG, "[3/9] 버전 체크 - 현재 버전: " + currentWebVersion + ", 설정 버전: " + webVersion);

        // For example, a stored web version 4 with cfg version 5 starts UpdateApp and leaves the
        // page unloaded.
        if (currentWebVersion < webVersion) {
            // the update must be performed.(업데이트를 해야 한다.)
            CUtils.LOGD(TAG, "[3/9] 업데이트 필요 - UpdateApp() 호출");
            UpdateApp();
            return;
        }
        // 업데이트를 할 필요가 없을 경우.(No need to update.)
        List<List<String>> list = new ArrayList<List<String>>();
        if (CheckUpdateFile(list) == true) {
            // 업데이트를 해야할 경우.(The update must be performed.)
            CUtils.LOGD(TAG, "[3/9] 파일 업데이트 필요 - DoUpdateFile() 호출, 업데이트 파일 수: " + list.size());
            DoUpdateFile(list);
            return;
        }
        CUtils.LOGD(TAG, "[3/9] 버전 체크 완료 - 최신 버전");

        // Banner initialization.(배너 초기화).
        CUtils.LOGD(TAG, "[4/9] 광고 플래그 설정 시작");
        // Ad flags are set before ad initialisation and before the start URL is built below.
        UrlUtils.setAdFlag();
        CUtils.LOGD(TAG, "[4/9] 광고 플래그 설정 완료");

        if (ConstantsAd.AD_ENABLE) {
            CUtils.LOGD(TAG, "[5/9] 광고 초기화 시작");
            this.baseMainActivity.OnADInit(); // 광고 초기화를 진행한다.
            CUtils.LOGD(TAG, "[5/9] OnADInit() 완료");
            this.baseMainActivity.OnADInitEx();
            CUtils.LOGD(TAG, "[5/9] OnADInitEx() 완료");
        } else {
            CUtils.LOGD(TAG, "[5/9] 광고 비활성화 상태");
        }

        CUtils.LOGD(TAG, "[6/9] startUrl 생성 시작");
        // The exec query collected in myAppCreate is passed in here, so launch parameters reach
        // the loaded page.
        String startUrl = UrlUtils.getStartUrl(this.baseMainActivity.getExecQuery());
        CUtils.LOGD(TAG, "[6/9] startUrl: " + startUrl);

        CUtils.LOGD(TAG, "[7/9] 웹뷰 셋팅 시작");
        WebSettings webSettings = this.baseMainActivity.getWebView().getSettings();
        CUtils.LOGD(TAG, "[7/9] WebSettings 객체 획득 완료");

        // File and content access are turned on before CUtils.DefaultWebSettings applies the
        // remaining settings.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        CUtils.LOGD(TAG, "[7/9] FileAccess, ContentAccess 설정 완료");

        CUtils.DefaultWebSettings(this.baseMainActivity.getWebView(), webSettings);
        CUtils.LOGD(TAG, "[7/9] DefaultWebSettings 적용 완료");

        CUtils.LOGD(TAG, "[8/9] 웹뷰 캐시 초기화 및 URL 로드 시작");
        // With false, WebView clears only its in-memory cache and keeps disk files.
        this.baseMainActivity.getWebView().clearCache(false);
        CUtils.LOGD(TAG, "[8/9] clearCache 완료");

        this.baseMainActivity.getWebView().loadUrl(startUrl);
        CUtils.LOGD(TAG, "[8/9] loadUrl 완료");

        CUtils.LOGD(TAG, "[9/9] WebViewClient 설정 시작");
        // The same chrome client is passed to BaseWVClient's constructor below.
        BaseWebChromeClient baseWebChromeClient = new BaseWebChromeClient(this.baseMainActivity);
        this.baseMainActivity.getWebView().setWebChromeClient(baseWebChromeClient);
        CUtils.LOGD(TAG, "[9/9] setWebChromeClient 완료");

        this.baseMainActivity.getWebView().setWebViewClient(new BaseWVClient(this.baseMainActivity, this.baseMainActivity.getApplicationContext(), baseWebChromeClient));
        CUtils.LOGD(TAG, "[9/9] setWebViewClient 완료");

        CUtils.LOGD(TAG, "========================================");
        // After this point isReady becomes true so onLogin can run, and the current cfg ETag is
        // recorded as the baseline for later HEAD checks.
        CUtils.LOGD(TAG, "StartApp 완료 [" + startAppCallCount + "회차]");
        CUtils.LOGD(TAG, "========================================");

        // 준비 완료. 로그인 시 백그라운드 패치 체크 가능.
        isReady = true;

        // 현재 cfg ETag 저장 (이후 HEAD 방식 패치 체크 기준값).
        saveCurrentCfgEtag();
    }

    /**
     * cfg ETag를 읽어 SharedPreferences에 저장한다.
     * StartApp() 완료 후 백그라운드로 호출되며, 이후 HEAD 방식 체크의 기준값이 된다.
     */
    private void saveCurrentCfgEtag() {
        // Runs on its own thread; a missing or empty ETag or any error leaves the stored value as
        // it was, so with none stored the next login falls back to doFirstRunCheck.
        new Thread(() -> {
            try {
                String queryString = "?t=" + System.currentTimeMillis();
                URL url = new URI(Constants.GetCfgUrl() + queryString).toURL();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // HEAD fetches headers only; the time parameter keeps the URL unique per request.
                conn.setRequestMethod("HEAD");
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();
                String etag = conn.getHeaderField("ETag");
                conn.disconnect();
                if (etag != null && !etag.isEmpty()) {
                    CUtils.SetPrefString("CFG_ETAG", etag);
                    CUtils.LOGD(TAG, "[StartApp] 현재 cfg ETag 저장: " + etag);
                } else {
                    CUtils.LOGD(TAG, "[StartApp] ETag 없음 (저장 안 함)");
                }
            } catch (Exception e) {
                CUtils.LOGD(TAG, "[StartApp] ETag 저장 실패 (무시): " + e.getMessage());
            }
        }).start();
    }

    /**
     * 로그인 시 패치 체크.
     * - savedETag 있음  → HEAD ETag 비교 (이후 실행 방식)
     * - savedETag 없음  → cfg GET + APP/WEB/FILE 버전 확인 (첫 실행 방식)
     */
    private void doETagCheck() {
        // Runs on the worker thread started by onLogin.
        String savedETag = CUtils.GetPrefString("CFG_ETAG"); //Saved ETag from previous cfg download.
        // A null or empty stored ETag means there is no baseline, so the whole cfg is fetched and
        // compared by version.
        if (savedETag == null || savedETag.isEmpty()) {
            CUtils.LOGD(TAG, "[BgPatch] 첫 실행 체크 (savedETag 없음) → cfg GET + 버전 확인");
            doFirstRunCheck();
            return;
        }
        CUtils.LOGD(TAG, "[BgPatch] ETag 체크 시작");
        doHeadETagCheck(savedETag);
    }

    /**
     * 첫 실행 패치 체크.
     * cfg 전체를 GET으로 다운로드하여 최상단 버전 3종 + /FILE 항목을 파싱하고
     * 서버 기준 버전과 내부 설치 버전을 비교한다.
     * 이후 실행 시 HEAD ETag 방식이 동작할 수 있도록 ETag도 함께 저장한다.
     */
    private void doFirstRunCheck() {
        try {
            String queryString = "?t=" + System.currentTimeMillis();
            URL url = new URI(Constants.GetCfgUrl() + queryString).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            // Ten-second limits, twice those of the HEAD requests, as the whole cfg body is read
            // here.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();

            int respCode = conn.getResponseCode();
            String responseETag = conn.getHeaderField("ETag"); // 이후 HEAD 방식 기준값 저장용

            // A response without an ETag counts as failure too, because the ETag is needed as the
            // baseline; nothing is stored and no patch is scheduled.
            if (respCode != 200 || responseETag == null) {
                CUtils.LOGD(TAG, "[BgPatch] 첫 실행: cfg 다운로드 실패 code=" + respCode);
                conn.disconnect();
                return;
            }

            // cfg 전체 파싱: 최상단 버전 3종 + /FILE 항목
            InputStream in = new BufferedInputStream(conn.getInputStream());
            InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            String s;
            // Same line grammar as ReadCFG, but only APP_VERSION, WEB_VERSION, FILE_VERSION and
            // FILE lines are kept, and nothing is written to CCfg.
            Pattern headerP = Pattern.compile("^\\/(\\w+)\\s*.*$");
            Pattern bracketP = Pattern.compile("\\[(.*?)\\]");

            String cfgAppVerStr = null;
            String cfgWebVerStr = null;
            String cfgFileVerStr = null;
            List<List<String>> fileEntries = new ArrayList<>();

            while ((s = br.readLine()) != null) {
                s = s.trim();
                if (s.isEmpty()) continue;
                Matcher headerM = headerP.matcher(s);
                if (!headerM.matches()) continue;
                String key = headerM.group(1);
                Matcher bM = bracketP.matcher(s);

                // For version keys only the first bracket counts; a later line with the same key
                // overwrites the earlier value.
                if ("APP_VERSION".equals(key)) {
                    if (bM.find()) cfgAppVerStr = bM.group(1);
                } else if ("WEB_VERSION".equals(key)) {
                    if (bM.find()) cfgWebVerStr = bM.group(1);
                } else if ("FILE_VERSION".equals(key)) {
                    if (bM.find()) cfgFileVerStr = bM.group(1);
                } else if ("FILE".equals(key)) {
                    List<String> entry = new ArrayList<>();
                    while (bM.find()) entry.add(bM.group(1));
                    // FILE rows need at least name and version to be kept.
                    if (entry.size() >= 2) fileEntries.add(entry);
                }
            }
            // Once the body is read the response ETag is stored, so the next login uses the HEAD
            // check even if this one finds nothing to patch.
            br.close();
            isr.close();
            in.close();
            conn.disconnect();

            // ETag 저장 (이후 HEAD 방식 기준값)
            CUtils.SetPrefString("CFG_ETAG", responseETag);
            CUtils.LOGD(TAG, "[BgPatch] 첫 실행: ETag 저장 " + responseETag);

            // Missing or non-numeric versions stay 0, which never exceeds an installed value of 0
            // or more.
            int cfgAppVersion = 0, cfgWebVersion = 0, cfgFileVersion = 0;
            if (cfgAppVerStr != null) {
                try { cfgAppVersion = Integer.parseInt(cfgAppVerStr); }
                catch (NumberFormatException e) { CUtils.LOGD(TAG, "[BgPatch] 첫 실행: APP_VERSION 파싱 실패"); }
            }
            if (cfgWebVerStr != null) {
                try { cfgWebVersion = Integer.parseInt(cfgWebVerStr); }
                catch (NumberFormatException e) { CUtils.LOGD(TAG, "[BgPatch] 첫 실행: WEB_VERSION 파싱 실패"); }
            }
            if (cfgFileVerStr != null) {
                try { cfgFileVersion = Integer.parseInt(cfgFileVerStr); }
                catch (NumberFormatException e) { CUtils.LOGD(TAG, "[BgPatch] 첫 실행: FILE_VERSION 파싱 실패"); }
            }

            // 설치된 버전 (Prefs 기록값)
            int installedApp  = CUtils.GetPrefInt("APP_VERSION");
            // Installed values come from preferences: APP_VERSION and CFG_FILE_VERSION are written
            // in PrepareApp and CheckZipFile, WEB_VERSION elsewhere.
            int installedWeb  = CUtils.GetPrefInt("WEB_VERSION");
            int installedFile = CUtils.GetPrefInt("CFG_FILE_VERSION");

            CUtils.LOGD(TAG, "[BgPatch] 첫 실행 버전 비교:");
            CUtils.LOGD(TAG, "  APP:  cfg=" + cfgAppVersion + ", 설치=" + installedApp);
            CUtils.LOGD(TAG, "  WEB:  cfg=" + cfgWebVersion + ", 설치=" + installedWeb);
            CUtils.LOGD(TAG, "  FILE: cfg=" + cfgFileVersion + ", 설치=" + installedFile);
            CUtils.LOGD(TAG, "  /FILE 항목: 총 " + fileEntries.size() + "개");

            boolean needPatch = false;

            // 버전 기준 비교: APP, WEB, FILE
            if (cfgAppVersion > installedApp) {
                CUtils.LOGD(TAG, "[BgPatch] 첫 실행: APP_VERSION 패치 필요 (" + installedApp + " → " + cfgAppVersion + ")");
                needPatch = true;
            }
            // Checks stop at the first version the server has raised; for example a cfg web
            // version 5 over an installed 4 is enough.
            if (!needPatch && cfgWebVersion > installedWeb) {
                CUtils.LOGD(TAG, "[BgPatch] 첫 실행: WEB_VERSION 패치 필요 (" + installedWeb + " → " + cfgWebVersion + ")");
                needPatch = true;
            }
            if (!needPatch && cfgFileVersion > installedFile) {
                CUtils.LOGD(TAG, "[BgPatch] 첫 실행: FILE_VERSION 패치 필요 (" + installedFile + " → " + cfgFileVersion + ")");
                needPatch = true;
            }

            // 버전이 모두 같아도 /FILE 개별 항목에 FILE_VERSION 변경분이 있으면 패치 필요
            if (!needPatch) {
                CUtils.LOGD(TAG, "[BgPatch] 첫 실행: /FILE 항목 체크 시작 (총 " + fileEntries.size() + "개)");
                int matchCount = 0;
                // Even with all versions current, a FILE row counts when its fourth field equals
                // the cfg file version and its stored FILE_<name> is below the joined target; for
                // example file version 7, entry version 3, stored 7000002 below 7000003.
                for (int i = 0; i < fileEntries.size(); i++) {
                    List<String> entry = fileEntries.get(i);
                    if (entry.size() >= 4) {
                        try {
                            int fileEntryVer = Integer.parseInt(entry.get(3));
                            // An entry already installed at its version (FILE_<name>, as CheckUpdateFile reads it) needs no patch.
                            if (fileEntryVer == cfgFileVersion
                                    && CUtils.GetPrefInt("FILE_" + entry.get(0)) < cfgFileVersion * 1000000 + Integer.parseInt(entry.get(1))) {
                                matchCount++;
                                CUtils.LOGD(TAG, "  [" + i + "] " + entry.get(0) + " - FILE_VERSION 일치 (패치 대상)");
                            }
                        } catch (NumberFormatException ignored) {}
                    }
                }
                if (matchCount > 0) {
                    CUtils.LOGD(TAG, "[BgPatch] 첫 실행: FILE_VERSION=" + cfgFileVersion + " 대상 파일 " + matchCount + "개 존재 → 패치 필요");
                    needPatch = true;
                } else {
                    CUtils.LOGD(TAG, "[BgPatch] 첫 실행: FILE_VERSION=" + cfgFileVersion + " 대상 파일 없음");
                }
            }

            // Any need for a patch leads straight to the refresh dialog through schedulePatch.
            if (needPatch) {
                CUtils.LOGD(TAG, "[BgPatch] 첫 실행: 패치 필요 → 적용");
                schedulePatch();
            } else {
                CUtils.LOGD(TAG, "[BgPatch] 첫 실행: 패치 불필요 (모든 버전 최신)");
            }

        } catch (Exception e) {
            // All errors are logged and dropped; the login flow carries on unaffected.
            CUtils.LOGD(TAG, "[BgPatch] 첫 실행 체크 오류 (무시): " + e.getMessage());
        }
    }

    /**
     * 이후 실행 ETag 패치 체크.
     * cfg 전체를 받지 않고 HEAD 요청으로 ETag 변경 여부만 확인한다.
     * ETag가 같으면 변경 없음으로 즉시 종료, 다르면 패치 예약.
     */
    private void doHeadETagCheck(String savedETag) {
        try {
            String queryString = "?t=" + System.currentTimeMillis();
            URL url = new URI(Constants.GetCfgUrl() + queryString).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            int respCode = conn.getResponseCode();
            String responseETag = conn.getHeaderField("ETag");
            // The connection is closed right after reading the status and header; no body is read.
            conn.disconnect();

            CUtils.LOGD(TAG, "[BgPatch] HEAD " + respCode + " ETag: " + responseETag);

            // A non-200 status or a missing ETag ends the check without changing the stored value.
            if (respCode != 200 || responseETag == null) {
                CUtils.LOGD(TAG, "[BgPatch] HEAD 실패 또는 ETag 없음 → 종료");
                return;
            }

            // Exact string comparison of the header values, including any quotes the server sends.
            if (responseETag.equals(savedETag)) {
                CUtils.LOGD(TAG, "[BgPatch] ETag 동일 → 변경 없음");
                return;
            }

            // ETag 변경 감지 → 신규 ETag 저장 + 패치 예약
            CUtils.LOGD(TAG, "[BgPatch] ETag 변경 (저장:" + savedETag + " → 서버:" + responseETag + ") → 패치 예약");
            // The new ETag is stored before the dialog, so the same change is not reported again
            // on the next login.
            CUtils.SetPrefString("CFG_ETAG", responseETag);
            schedulePatch();

        } catch (Exception e) {
            CUtils.LOGD(TAG, "[BgPatch] ETag 체크 오류 (무시): " + e.getMessage());
        }
    }

    /**
     * 패치 적용: 감지 즉시 적용한다.
     */
    private void schedulePatch() {
        // Hands over to triggerConfigRefresh at once, with no delay or queue.
        CUtils.LOGD(TAG, "[BgPatch] 패치 감지 → 즉시 적용");
        triggerConfigRefresh();
    }

    public void onLogin() {
        CUtils.LOGD(TAG, "[BgPatch] onLogin 진입 (isReady=" + isReady + ", isChecking=" + isChecking + ")");
        if (!isReady) {
            CUtils.LOGD(TAG, "[BgPatch] skip: WebView 아직 미준비");
            return;
        }
        // The flag is checked and set on the calling thread, then cleared by the worker after
        // doETagCheck returns, so a login during a running check is skipped.
        if (isChecking) {
            CUtils.LOGD(TAG, "[BgPatch] skip: 이미 체크 중");
            return;
        }
        isChecking = true;
        CUtils.LOGD(TAG, "[BgPatch] onLogin → ETag 체크 시작");
        new Thread(() -> {
            doETagCheck();
            // Both paths of doETagCheck catch their own exceptions, so the flag is cleared after
            // each check.
            isChecking = false;
        }).start();
    }

    private void triggerConfigRefresh() {
        // 서버 세션 정리 후 앱 Activity 재시작 (웹뷰 재로드 후 cfg 재읽기).
        baseMainActivity.runOnUiThread(() -> {
            CUtils.LOGD(TAG, "[BgPatch] 패치 적용 알림 표시");
            new AlertDialog.Builder(baseMainActivity)
                    .setTitle(CUtils.GetAppName())
                    .setMessage(baseMainActivity.getString(R.string.MSG_PATCH_APPLY))
                    .setPositiveButton(baseMainActivity.getString(R.string.BTN_OK), (dialog, which) -> {
                        CUtils.LOGD(TAG, "[BgPatch] DO_LOGOUT → 서버 세션 종료 후 Activity 재시작");
                        // The page is asked to log out first; recreate runs only in the evaluation
                        // callback, so the script has run before the activity restarts.
                        baseMainActivity.getWebView().evaluateJavascript(
                                "G_VAR.MAIN_APP.OnRecvFromMobile('DO_LOGOUT','')",
                                result -> baseMainActivity.runOnUiThread(() -> baseMainActivity.recreate())
                        );
                    })
                    .setCancelable(false)
                    .show();
        });
    }

    public void onAppResume() {
    }

    // Called when the app could not be started because of an error.
    // (앱에 오류가 발생하여 시작할 수 없을 때 호출된다.)
    public void FailedStartApp() {
        // Reports the failure by toast only; the activity stays open and no retry is started.
        _CloseProgressDialog();

        CUtils.LOGD(TAG, "FailedStartApp: 앱에 오류가 발생하여 시작할 수 없음.");
        String errMsg = this.baseMainActivity.getString(R.string.ERROR_START_APP);
        CUtils.ShowToast(errMsg);
    }

    // GET POP ON OFF SYSTEM
    private void GetReqPopAutoSystem() {
        String url = ConstantsPop.GetPopAutoSystemUrl();
        // The result arrives in OnNetworkResult; a null result changes nothing.
        NetworkTask net = new NetworkTask(url, null, new INetworkTask() {
            @Override
            public void OnNetworkResult(String result, int code, String tag) {
                if (result != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        // Expects an object holding a PopAutoSystem array; only entries whose pk
                        // equals this package's name are used, and a later matching entry
                        // overwrites an earlier one.
                        JSONArray ja = jo.getJSONArray("PopAutoSystem");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jobject = (JSONObject) ja.get(i);
                            String pk = jobject.getString("pk");
                            if (Constants.PACKAGE_NAME.equals(pk)) {
                                // A false flag leaves the ConstantsPop values as they were,
                                // including any earlier true setting.
                                if (jobject.getBoolean("flag")) {
                                    ConstantsPop.EVENT_POP_ON = true;
                                    ConstantsPop.EVENT_POP_STIME = jobject.getLong("sTime");
                                    ConstantsPop.EVENT_POP_ETIME = jobject.getLong("eTime");
                                    ConstantsPop.EVENT_POP_URL = jobject.getString("url");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A missing key or wrong type throws JSONException, shown as a toast;
                        // fields set before the failure keep their values.
                        e.printStackTrace();
                        CUtils.ShowToast(e.getMessage());
                    }
                }
            }

        }, -1, "");
        net.execute();
    }

    private void _ShowProgressDialog(String message) {
        // Both progress helpers forward to AppManager's shared instance.
        AppManager.shared().ShowProgressDialog(message);
    }

    private void _CloseProgressDialog() {
        AppManager.shared().CloseProgressDialog();
    }
}
