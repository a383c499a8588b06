package com.dalvetra.commonlibrary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Rational;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.app.AppManager;
import com.dalvetra.commonlibrary.app.CCfg;
import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.constants.ConstantsAd;
import com.dalvetra.commonlibrary.constants.ConstantsPop;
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
import java.lang.ref.WeakReference;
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

/**
 * PIP 모드(Picture in Picture Mode) 관리 및 앱 시작 로직을 담당하는 클래스.
 * 
 * 주요 기능:
 * - Android PIP(화면 속 화면) 모드 전환 및 관리
 * - 서비스 가능 여부 체크
 * - 서버 점검 체크
 * - 앱 버전 및 필수 파일 업데이트 체크
 * - 앱 초기 리소스 다운로드 및 설치
 */
public class PipMode {
    private static final String TAG = "[WebSolterio] " + PipMode.class.getSimpleName();

    private final AppManager.BaseMainActivity baseMainActivity;
    
    /**
     * WeChat 로그인 진행 중 여부.
     * true일 때는 PIP 모드로 전환하지 않는다.
     */
    private boolean isWechatLoginInProgress = false;

    /**
     * 생성자
     * @param baseMainActivity BaseMainActivity 인스턴스
     */
    public PipMode(AppManager.BaseMainActivity baseMainActivity) {
        this.baseMainActivity = baseMainActivity;
    }

    /**
     * WeChat 로그인 진행 중 플래그 설정.
     * @param value true면 PIP 모드 전환을 하지 않음
     */
    public void setWechatLoginInProgress(boolean value) {
        isWechatLoginInProgress = value;
    }

    /**
     * 현재 액티비티를 화면 속 화면(PIP) 모드로 전환시킵니다.
     *
     * 동작 조건:
     * - Android O(26) 이상 버전
     * - PIP 모드를 지원하는 기기
     */
    void minimize() {
        // PIP 모드 지원 여부 확인
        if (!(baseMainActivity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) && supportsPiPMode())) {
            // The feature flag and the API level are both required, because PictureInPictureParams
            // exists only from Android O.
            CUtils.LOGD(TAG, "PIP 모드를 사용할 수 없습니다.");
            return;
        }

        // WebView가 없으면 종료
        if (baseMainActivity.getWebView() == null) {
            return;
        }

        // PipParam 빌더 생성
        PictureInPictureParams.Builder pipParamsBuilder = new PictureInPictureParams.Builder();

        // 동적으로 종횡비를 생성하여 PIP 매개변수 생성
        pipParamsBuilder.setAspectRatio(new Rational(baseMainActivity.getWebView().getWidth()
                , baseMainActivity.getWebView().getHeight())).build();

        // Android 12(31) 이상에서는 seamless resize를 끈다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pipParamsBuilder.setSeamlessResizeEnabled(false).build();
        }

        // PIP 모드로 전환
        try {
            // The platform rejects aspect ratios outside the range it supports by throwing. The
            // catch logs the error and the activity stays full screen.
            baseMainActivity.enterPictureInPictureMode(pipParamsBuilder.build());
        } catch (Exception e) {
            CUtils.LOGE(e.getMessage());
        }
    }

    /**
     * PIP 모드 상태가 변경되었을 때 호출되는 콜백.
     * PIP 모드 진입 시 배너 광고를 숨기고, 해제 시 다시 표시합니다.
     *
     * @param isInPictureInPictureMode PIP 모드로 전환되었으면 true, 해제되었으면 false
     */
    public void myPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        String pipState;
        if (isInPictureInPictureMode) {
            // 화면속화면이 되었을 때의 처리;
            baseMainActivity.OnHideBannerAdView();
            // The web side receives "pip" while minimized and the device kind after restore, as
            // the argument of CMD_PIP.
            pipState = "pip";
            CUtils.LOGD(TAG, "onPictureInPictureModeChanged isInPictureInPictureMode:" + (UrlUtils.getDi(UrlUtils.getDeviceKind())));
        } else {
            // 화면속화면이  복원되었을 때의 처리;
            baseMainActivity.OnShowBannerAdView();
            pipState = UrlUtils.getDeviceKind();
            CUtils.LOGD(TAG, "onPictureInPictureModeChanged Restore:" + (UrlUtils.getDi(UrlUtils.getDeviceKind())));
        }
        // The value is placed between single quotes in the script, so it must not contain a quote.
        String strCmd = String.format("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('CMD_PIP','%s')", pipState);
        baseMainActivity.getWebView().loadUrl(strCmd);
    }

    /**
     * 사용자가 앱을 떠날 때 호출되는 훅.
     * 조건에 맞으면 PIP 모드로 전환한다.
     */
    public void myUserLeaveHint() {
        // WeChat 로그인 진행 중이면 PIP 모드로 전환하지 않는다.
        if (isWechatLoginInProgress) {
            return;
        }

        // minimize still checks device support and the WebView itself, so this only adds the user
        // preference on top.
        if (iWantToBeInPipModeNow()) {
            minimize();
        }
    }

    /**
     * Returns true when leaving the app should switch to PIP.
     */
    boolean iWantToBeInPipModeNow() {

        boolean bExitFromCheckOverlay = CUtils.GetPrefBoolean("PREF_EXIT_FROM_CHECK_OVERLAY");
        CUtils.LOGD(TAG, "bExitFromCheckOverlay:" + bExitFromCheckOverlay);
        if (bExitFromCheckOverlay) {
            // The overlay-exit flag is consumed on read. Only the next leave is kept out of PIP,
            // not later ones.
            CUtils.SetPrefBoolean("PREF_EXIT_FROM_CHECK_OVERLAY", false);
            return false;
        }

        // PIP "사용"일때가 기본, null일때도 기본(비정상상태)
        String strSolterioPip = CUtils.GetPrefString("SOLTERIO_PIP");
        // PIP stays on by default. A missing setting or "1" enables it, and any other value
        // disables it.
        if (strSolterioPip == null || strSolterioPip.equals("1")) {
            CUtils.LOGD(TAG, "PIP 모드 활성");
            return true;
        }

        CUtils.LOGD(TAG, "PIP 모드 비활성");
        return false;
    }

    // PIP 모드 지원을 위해 Build.VERSION_CODES.O (Build.VERSION_CODES의 버전 중 하나) 이상의 버전인지 확인합니다.
    public boolean supportsPiPMode() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }


    /**
     * 갱신 파일 확인 및 업데이트 로직
     *
     * baseMainActivity와 부속 Handler를 하나의 클래스로 묶어 메인 로직 분리
     *
     * 주요 단계:
     * 1. myAppCreate() - WebView 초기화 및 설정 파일 다운로드 시작
     * 2. PrepareApp() - 앱 버전, 서비스 가능 여부, 파일 업데이트 필요성 판단
     * 3. InstallApp()/UpdateApp() - 최초 설치 및 전체 업데이트
     * 4. CheckUpdateFile()/DoUpdateFile() - 개별 파일 업데이트
     * 5. StartApp() - 최종 앱 실행
     *
     * UrlUtils.getStartUrl(query) 주소가 WebView에 로딩되면 웹 코드가 처리 시작됨.
     */
    public static class StartAppDele {

        private static final String TAG = "[WebSolterio] " + StartAppDele.class.getSimpleName();

        private final AppManager.BaseMainActivity baseMainActivity;

        /**
         * Handler - Main UI Thread에서 실행되는 핸들러.
         * 네트워크 요청 결과를 받아 UI를 업데이트.
         *
         * 메시지 타입:
         * - what=1: CFG 파일 다운로드 완료 → PrepareApp() 호출
         * - what=2: ZIP 파일 다운로드 완료 → StartApp() 호출
         * - what=3: 최초 설치 완료 → StartApp() 호출
         * - what=4: 전역 CFG 파일 다운로드 완료 → RecvGlobalCfg() 호출
         */
        private Handler mHandler;

        /**
         * Thread - Main UI Thread가 아닌 백그라운드에서 실행되는 스레드
         * 네트워크 다운로드, 일반적으로 장시간 작업 시 사용.
         */
        private Thread mThread;

        /**
         * Written on the main thread at the end of StartApp and read by onLogin.
         */
        private boolean isReady = false;

        /** 백그라운드 패치 체크 진행 중 플래그 (중복 실행 방지) */
        private volatile boolean isChecking = false;

        /**
         * 생성자 - BaseMainActivity 받아서 초기화
         * @param baseMainActivity BaseMainActivity 인스턴스
         */
        public StartAppDele(AppManager.BaseMainActivity baseMainActivity) {
            super();
            this.baseMainActivity = baseMainActivity;
        }

        /**
         * myAppCreate() - 앱 생성 시 호출되는 초기화 메서드
         *
         * 호출 순서:
         * 1. AppManager에 액티비티 참조 등록
         * 2. 세로 화면 고정 및 레이아웃 설정
         * 3. Intent에서 실행 쿼리 및 WeChat 데이터 추출
         * 4. Handler 생성 및 MyHandler 인스턴스화
         * 5. Thread 생성 (config 다운로드용)
         * 6. config 다운로드 요청 시작 (new Thread().start())
         * 7. 팝업 시스템 정보 요청 시작
         * 8. FCM 토큰 발급
         * 9. Google Play Services 확인
         * 10. WebView 초기화
         * 11. 키보드 높이 변경 감지 설정
         */
        public void myAppCreate() {


            // 현재 액티비티를 AppManager에 등록
            BaseGlobalApplication.AppManager.shared().SetActivity(baseMainActivity);

            // Both registrations happen before the worker threads start, which keeps the
            // AppManager progress dialogs tied to this activity.
            BaseGlobalApplication.AppManager.shared().SetBaseMainActivity(baseMainActivity);

            // 화면 방향을 세로로 고정
            baseMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // 메인 레이아웃 설정
            baseMainActivity.setContentView(R.layout.activity_main);

            // 화면이 자동으로 잠기지 않도록 설정
            baseMainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Intent에서 실행 쿼리 및 WeChat 데이터 추출
            Intent intent = baseMainActivity.getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                // The exec query is reset on every create, so the query of an earlier intent is
                // never reused.
                baseMainActivity.setExecQuery("");

                if (uri != null && uri.getQuery() != null) {
                    CUtils.LOGD(TAG, "setExecQuery");

                    CUtils.LOGD(TAG, "scheme : " + uri.getScheme());
                    CUtils.LOGD(TAG, "host : " + uri.getHost());
                    CUtils.LOGD(TAG, "path : " + uri.getPath());
                    CUtils.LOGD(TAG, "query : " + uri.getQuery());

                    // The leading "&" lets the query be appended to a start URL that already has
                    // parameters. For example, "a=1" becomes "&a=1".
                    baseMainActivity.setExecQuery("&" + uri.getQuery());
                }

                // WeChat에서 전달한 추가 정보 수집
                String wechat_extInfo = intent.getStringExtra("wechat_extInfo");
                CUtils.LOGD(TAG, "wechat_extInfo : " + wechat_extInfo);
                if (wechat_extInfo != null) {
                    // This is appended even without a URI query. For example, extInfo "b=2" alone
                    // gives "&b=2", and with query "a=1" it gives "&a=1&b=2".
                    baseMainActivity.setExecQuery(baseMainActivity.getExecQuery() + "&" + wechat_extInfo);
                }
            }

            // Handler 생성: 메인 스레드에서 실행되며 UI 업데이트 담당
            mHandler = new MyHandler(baseMainActivity);

            // ========== 설정 파일 로드 ==========
            mThread = new Thread() {
                public void run() {
                    super.run();

                    if (Constants.IsChina()) {
                        ReadCFG();
                    } else {
                        ReadGlobalCFG();
                    }
                }
            };
            // mHandler is assigned above, before this start, because ReadCFG and ReadGlobalCFG
            // post their result to it from the worker thread.
            mThread.start();

            // ========== 팝업 시스템 정보 로드 ==========
            new Thread() {
                public void run() {
                    super.run();

                    // The popup request runs alongside the cfg download. Neither one waits for the
                    // other.
                    GetReqPopAutoSystem();
                }
            }.start();

            // ========== FCM 토큰 발급 요청 ==========
            // Firebase Cloud Messaging(FCM) 토큰을 발급받아 푸시 알림 수신 준비
            baseMainActivity.FirebaseInstanceToken();


            // ========== Google Play Services 확인 ==========
            baseMainActivity.CheckGooglePlayServices();

            // ========== WebView 참조 획득 ==========
            baseMainActivity.setWebView(baseMainActivity.findViewById(R.id.webView));

            // ========== 키보드 높이 변경 감지 설정 ==========
            baseMainActivity.setKeyboardHeightProvider(new KeyboardHeightProvider(baseMainActivity));

            // 레이아웃이 생성된 후 키보드 감지기 시작
            baseMainActivity.findViewById(R.id.webView).post(new Runnable() {
                public void run() {
                    baseMainActivity.getKeyboardHeightProvider().start();
                }
            });
        }

        private void ReadGlobalCFG() {

            boolean bRet = true;
            HttpURLConnection con = null;
            BufferedReader bufferedReader = null;

            try {
                HashMap<String, List<List<String>>> data;
                // The global cfg is read only once per CCfg lifetime. A later call with data
                // already present reports success without a request.
                if ((CCfg.shared().GetGlobalData() == null) || (CCfg.shared().GetGlobalData().isEmpty())) {

                    if (CCfg.shared().GetGlobalData() == null) {
                        data = new HashMap<>();
                        CCfg.shared().SetGlobalData(data);
                    } else {
                        data = CCfg.shared().GetGlobalData();
                    }
                    String strUrl = "https://download.korea-cdn.example/mobile/down_korea/service/cfg/MobileService.cfg" + "?t=" + CUtils.GetTimeString();
                    URL url                     =   new URL(strUrl);
                    con                         =   (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    con.setUseCaches(false);
                    con.setDefaultUseCaches(false);
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(5000);
                    con.connect();

                    BufferedInputStream bufferedInputStream = new BufferedInputStream(con.getInputStream());
                    InputStreamReader inputStreamReader = new InputStreamReader(bufferedInputStream, StandardCharsets.UTF_8);
                    bufferedReader = new BufferedReader(inputStreamReader);
                    String line;

                    // Lines must start with "/" followed by word characters to be kept. Everything
                    // else, including comment lines, is skipped.
                    Pattern cmdPattern = Pattern.compile("^\\/(\\w+)\\s*.*$");  // 정규식 패턴 : /CMD 부분 추출
                    Pattern bracketPattern = Pattern.compile("\\[(.*?)\\]");  // 정규식 패턴 : [ 인자 ] 부분 추출
                    // 한 줄씩 데이터를 읽어옵니다.
                    while ((line = bufferedReader.readLine()) != null) {
                        line = line.trim();
                        if(line.length() == 0) continue;
                        // 주어진 텍스트에서 패턴을 찾습니다.
                        Matcher matcher = cmdPattern.matcher(line);
                        if (!matcher.matches()) continue;
                        String command = matcher.group(1);
                        List<List<String>> v = data.get(command);
                        if(v == null) {
                            v = new ArrayList<>();
                            data.put(command, v);
                        }
                        List<String> parameters = new ArrayList<>();
                        // "[ 인자 ]" 부분의 매칭되는 텍스트를 반복적으로 찾습니다.
                        matcher = bracketPattern.matcher(line);
                        while (matcher.find()) {
                            parameters.add(matcher.group(1));
                        }
                        v.add(parameters);
                    }

                    bufferedInputStream.close();
                    inputStreamReader.close();
                    bufferedReader.close();
                }
            }catch (Exception e){
                e.printStackTrace();
                bRet = false;
            } finally {
                // 읽기 중 오류가 나도 스트림과 연결을 닫는다
                try { if (bufferedReader != null) bufferedReader.close(); } catch (IOException ignored) { }
                if (con != null) con.disconnect();
            }

            Bundle b = new Bundle();
            b.putBoolean("success", bRet);
            Message message = mHandler.obtainMessage();
            message.setData(b);
            // what=4 routes to RecvGlobalCfg on success and to FailedRecvGlobalCFG on failure.
            message.what = 4;
            mHandler.sendMessage(message);

        }
        public void RecvGlobalCfg() {
            CUtils.LOGD(TAG, "RecvGlobalCfg");
            _CloseProgressDialog();
            // A maintenance code in the global cfg stops startup here, before the regular cfg is
            // requested.
            if(!CheckServiceGlobalPossible())
            {
                return;
            }
            // The regular cfg is read on a new worker. Its what=1 result then continues with
            // PrepareApp, just as on the China path.
            mThread = new Thread() {
                public void run() {
                    super.run();
                    ReadCFG();
                }
            };
            mThread.start();
        }
        public void FailedRecvGlobalCFG() {
            CUtils.LOGD(TAG, "FailedRecvGlobalCFG");
            _CloseProgressDialog();
            final Activity act = baseMainActivity;
            new AlertDialog.Builder(baseMainActivity).setTitle(CUtils.GetAppName())
                    .setMessage(baseMainActivity.getString(R.string.ERR_CONFIG_DOWNLOAD) + "(Integration cfg)")
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CUtils.Exit(act);
                        }
                    }).create().show();
        }
        private boolean CheckServiceGlobalPossible() {

            List<List<String>> serviceGlobalPossible = CCfg.shared().getServiceGlobalPossible();
            // A missing or empty entry means service is available.
            if(serviceGlobalPossible == null  || serviceGlobalPossible.size() < 1)return true;
            // The first entry must have at least one argument, or get(0) throws. Only the code
            // "1000" blocks startup.
            String code = serviceGlobalPossible.get(0).get(0);
            String message = GetTimeMessage();
            if (code.equals("1000")){

                final Activity act = baseMainActivity;
                IAlertDialogResponse alertDialogResponse = new IAlertDialogResponse() {
                    public void OnOk() {
                        act.finish();
                    }
                    public void OnCancel() {
                    }
                };

                MyAlertDialog myAlertDialog = new MyAlertDialog(act, "Server maintenance", message, alertDialogResponse);
                myAlertDialog.Show(1);

                return false;
            }
            return true;
        }
        private String GetTimeMessage(){
            String message = baseMainActivity.getString(R.string.SERVER_MAINTENANCE);
            String strTimeList;
            if(Constants.IsChina()) {
                strTimeList = CCfg.shared().getChinaTimeInfo();
            }
            else {
                strTimeList = CCfg.shared().getKoreaTimeInfo();
            }
            String msg;
            // The time info must be six '-'-separated fields in the order month, day, hour,
            // minute, next month, next day. For example, "3-15-10-30-3-16" fills the six
            // placeholders of SERVER_MAINTENANCE in that order.
            if(!Objects.equals(strTimeList, "")){

                String[] args = strTimeList.split("-");
                // '-'로 구분된 6개 값을 점검 시간 메시지에 순서대로 채운다
                if(args.length == 6){
                    String month = args[0];
                    String day = args[1];
                    String hour = args[2];
                    String minutes = args[3];
                    String nextMonth     = args[4];
                    String nextDay = args[5];
                    msg = String.format(message, month, day, hour, minutes, nextMonth, nextDay);
                }
                else
                {
                    msg = "";
                }
            }
            else
            {
                msg ="";
            }
            if(msg.equals("")){
                // When the time info is empty or has a different field count, the literal text
                // "SERVER_MAINTENANCE" is shown instead of a formatted message.
                msg = "SERVER_MAINTENANCE";
            }
            return msg;
        }

        /**
         * ReadCFG() - 서버에서 설정 파일을 다운로드한다.
         *
         * 실행 순서:
         * 1. 이미 다운로드한 데이터가 없으면 서버에서 다운로드
         * 2. Constants.GetCfgUrl() URL에서 HTTP GET 요청
         * 3. 응답 본문을 HashMap으로 파싱
         * 4. Handler에 메시지 전달 (what=1)
         *
         * 예외 처리:
         * - 다운로드 오류 시 success=false를 Handler에 전달
         * - 이후 FailedPrepareApp() 호출됨
         *
         * 백그라운드 스레드에서 실행: New Thread() 안에서 호출
         */
        private void ReadCFG() {
            boolean bRet = true;
            HttpURLConnection con = null;
            BufferedReader bufferedReader = null;

            try {
                HashMap<String, List<List<String>>> data;
                // A cfg already held in CCfg is reused without any request, and success is still
                // reported. This is why triggerConfigRefresh clears the data before recreating.
                if ((CCfg.shared().GetData() == null) || (CCfg.shared().GetData().isEmpty())) {

                    if (CCfg.shared().GetData() == null) {
                        data = new HashMap<>();
                        CCfg.shared().SetData(data);
                    } else {
                        data = CCfg.shared().GetData();
                    }

                    // The time string makes every request URL unique, so intermediate caches
                    // cannot return an older cfg. setUseCaches(false) covers the local cache.
                    String strUrl = Constants.GetCfgUrl() + "?t=" + CUtils.GetTimeString();
                    URL url = new URL(strUrl);
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");  // HTTP GET 요청
                    con.setUseCaches(false);
                    con.setDefaultUseCaches(false);
                    con.setConnectTimeout(5000);  // [중요] 연결 제한 시간 5초
                    con.setReadTimeout(5000);     // [중요] 읽기 제한 시간 5초
                    con.connect();  // TCP 연결 시작

                    BufferedInputStream bufferedInputStream = new BufferedInputStream(con.getInputStream());
                    InputStreamReader inputStreamReader = new InputStreamReader(bufferedInputStream, StandardCharsets.UTF_8);
                    bufferedReader = new BufferedReader(inputStreamReader);
                    String line;

                    // 정규식 패턴: /CMD 부분 추출
                    Pattern cmdPattern = Pattern.compile("^\\/(\\w+)\\s*.*$");
                    // 정규식 패턴: [ 인자 ] 부분 추출
                    Pattern bracketPattern = Pattern.compile("\\[(.*?)\\]");

                    // 한 줄씩 데이터를 읽어온다
                    while ((line = bufferedReader.readLine()) != null) {
                        line = line.trim();
                        if(line.length() == 0) continue;  // 빈 라인 스킵

                        // 현재 라인이 "/CMD [파라미터]" 형식인지 확인
                        Matcher matcher = cmdPattern.matcher(line);
                        if (!matcher.matches()) continue;  // 형식 미일치 시 무시

                        String command = matcher.group(1);
                        // A command that appears on several lines gets one parameter list per
                        // line, in file order. For example, two "/FILE [a.js] [3] [url]" lines
                        // give FILE two lists.
                        List<List<String>> v = data.get(command);
                        if(v == null) {
                            v = new ArrayList<>();
                            data.put(command, v);  // HashMap에 저장 (key: Command, value: 파라미터 리스트들)
                        }

                        // A command line with no brackets still adds an empty list, so the command
                        // key exists with a count of entries.
                        List<String> parameters = new ArrayList<>();
                        // 라인에서 모든 "[인자]" 부분을 추출
                        matcher = bracketPattern.matcher(line);
                        // The bracket pattern is non-greedy. "[a] [b]" yields "a" and "b" instead
                        // of one "a] [b" argument.
                        while (matcher.find()) {
                            parameters.add(matcher.group(1));  // 각 [] 안의 내용 추출
                        }

                        v.add(parameters);  // 같은 Command에 여러 라인의 파라미터들을 리스트로 저장
                    }

                    bufferedInputStream.close();
                    inputStreamReader.close();
                    bufferedReader.close();
                }
            }catch (Exception e){
                e.printStackTrace();
                bRet = false;
            } finally {
                // 읽기 중 오류가 나도 스트림과 연결을 닫는다
                try { if (bufferedReader != null) bufferedReader.close(); } catch (IOException ignored) { }
                if (con != null) con.disconnect();
            }

            // 다운로드 결과를 Handler에 전달 (메인 스레드에서 UI 업데이트)
            Bundle b = new Bundle();
            b.putBoolean("success", bRet);
            // The result always goes through mHandler, so PrepareApp or FailedPrepareApp runs on
            // the thread that created the handler, not on this worker.
            Message message = mHandler.obtainMessage();
            message.setData(b);
            message.what = 1;  // what=1: CFG 다운로드 완료 토큰
            mHandler.sendMessage(message);  // MyHandler에서 what=1 처리
        }

        /**
         * PrepareApp() - CFG 다운로드 후 호출. 앱 버전, 서비스 가능 여부, 업데이트 필요성 판단.
         *
         * 판단 순서:
         * 1. 서비스 가능 여부 확인 (CheckServicePossible)
         * 2. 앱 버전 확인: 설치된 버전 vs cfg 버전
         *    - 앱이 너무 오래되면 Play Store로 이동
         * 3. 최초 설치인지 확인
         *    - true: InstallApp() 호출
         *    - false: ZIP 파일 압축 해제 및 확인 후 파일 업데이트 필요성 판단
         * 4. 필요시 UpdateApp() 호출
         */
        public void PrepareApp() {
            CUtils.LOGD(TAG, "========================================");
            CUtils.LOGD(TAG, "PrepareApp 시작");
            CUtils.LOGD(TAG, "========================================");

            // Any progress dialog left from the cfg download is closed before a dialog or the next
            // step replaces it.
            _CloseProgressDialog();
            final Activity act = baseMainActivity;

            // [1단계] 서비스 가능 여부 확인
            CUtils.LOGD(TAG, "[PrepareApp] 서비스 가능 여부 체크");
            if(!CheckServicePossible())
            {
                CUtils.LOGD(TAG, "[PrepareApp] 서비스 불가능 (return)");
                return;
            }

            CUtils.LOGD(TAG, "[PrepareApp] 서비스 가능");

            // [2단계] 앱 버전 확인: 설치된 버전 vs cfg 버전
            int nCurrentAppVersion = CUtils.GetAppVersion();  // 현재 설치된 앱 버전
            int nCfgAppVersion = CCfg.shared().getCfgAppVersion();  // 서버 설정 파일의 버전
            CUtils.LOGD(TAG, "[PrepareApp] 앱 버전 체크 - 현재: " + nCurrentAppVersion + ", cfg: " + nCfgAppVersion);

            // 앱이 너무 오래된 경우 Play Store로 강제 이동
            if(nCurrentAppVersion < nCfgAppVersion) {
                // The cfg's app version acts as a minimum. Any installed build below it cannot
                // continue, and its only choice is the store plus finish.
                CUtils.LOGD(TAG, "[PrepareApp] 앱 업데이트 필요 - 스토어로 이동");
                IAlertDialogResponse alertDialogResponse = new IAlertDialogResponse() {
                    public void OnOk() {
                        CUtils.GoStore();
                        act.finish();
                    }
                    public void OnCancel() {
                    }
                };

                MyAlertDialog myAlertDialog = new MyAlertDialog(act, CUtils.FindString(R.string.TITLE_NEW_VERSION), CUtils.FindString(R.string.MSG_NEW_VERSION), alertDialogResponse);
                myAlertDialog.Show(1);
                return;
            }

            CUtils.LOGD(TAG, "[PrepareApp] 앱 버전 최신");

            // [3단계] 저장된 웹 버전 확인
            // SharedPreferences에서 이전에 설치한 웹 버전을 읽음
            int nSavedWebVersion = CUtils.GetPrefInt("WEB_VERSION");
            // The branch below depends on 0 meaning "never installed". WEB_VERSION is written only
            // after a successful unzip, so a failed first install leaves 0 and the next launch
            // installs again.
            CUtils.LOGD(TAG, "[PrepareApp] 저장된 웹 버전: " + nSavedWebVersion);

            List<List<String>> listUpdateFile;

            // [4단계] 판단: 최초 설치? 업데이트 필요?
            if(nSavedWebVersion == 0) {
                // 저장된 버전이 없음 = 최초 설치
                CUtils.LOGD(TAG, "[PrepareApp] 최초 설치 - InstallApp() 호출");
                // SharedPreferences에 버전 정보 초기화 (WEB_VERSION은 압축 해제가 성공한 뒤 MyHandler(what=3)에서 저장)
                CUtils.SetPrefInt("APP_VERSION", CUtils.GetAppVersion());
                // APP_VERSION is recorded before the bundle is unpacked, so CheckZipFile will not
                // unpack the same bundle again on the next launch of this build.
                CUtils.SetPrefInt("CFG_FILE_VERSION", Constants.GetFileVersion());

                // InstallApp runs on the current thread, the handler's main thread here. Its
                // result is still posted as what=3, so StartApp runs after this message finishes.
                InstallApp();  // 앱 최초 설치 (내장 번들 ZIP 압축 해제)
            }
            else
            {
                // [중요] 이미 설치된 상태. 먼저 ZIP 파일 압축 해제 상태 확인
                CUtils.LOGD(TAG, "[PrepareApp] CheckZipFile 호출");
                CheckZipFile();  // 앱 버전이 올라갔으면 내장 번들 ZIP을 다시 압축 해제

                // 서버 설정 파일의 웹 버전 확인
                int nCfgWebVersion = CCfg.shared().getCfgWebVersion();
                CUtils.LOGD(TAG, "[PrepareApp] 웹 버전 체크 - 현재: " + nSavedWebVersion + ", cfg: " + nCfgWebVersion);

                listUpdateFile = new ArrayList<>();

                // A newer web version on the server always wins over per-file updates. UpdateApp
                // replaces everything, and StartApp rechecks the files afterwards.
                if(nSavedWebVersion < nCfgWebVersion) {
                    // 웹 버전이 낮음 = 업데이트 필요
                    CUtils.LOGD(TAG, "[PrepareApp] 웹 업데이트 필요 - UpdateApp() 호출");
                    UpdateApp();  // 전체 ZIP 파일 다운로드 및 재설치
                }
                else if(CheckUpdateFile(listUpdateFile)) {
                    // 웹 버전은 최신이지만 개별 파일 중 업데이트 필요한 것이 있음
                    CUtils.LOGD(TAG, "[PrepareApp] 파일 업데이트 필요 - DoUpdateFile() 호출 (완료 후 StartApp 재호출됨)");
                    DoUpdateFile(listUpdateFile);  // 개별 파일만 다운로드
                }
                else
                {
                    // 모든 버전이 최신 - 앱 실행
                    CUtils.LOGD(TAG, "[PrepareApp] 최신 버전 - StartApp() 호출");
                    StartApp();
                }
            }
        }

        public void FailedPrepareApp() {
            CUtils.LOGD(TAG, "FailedPrepareApp");
            _CloseProgressDialog();
            final Activity act = baseMainActivity;
            new AlertDialog.Builder(baseMainActivity).setTitle(CUtils.GetAppName())
                    .setMessage(baseMainActivity.getString(R.string.ERR_CONFIG_DOWNLOAD))
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CUtils.Exit(act);
                        }
                    }).create().show();
        }

        /**
         * InstallApp() - 최초 설치 시 로컬 번들 ZIP 파일을 복사하고 압축 해제.
         *
         * 실행 순서:
         * 1. 로컬 번들 ZIP 파일을 캐시 폴더에 복사
         * 2. ZIP 파일을 RootFolder에 압축 해제
         * 3. 완료 후 Handler에 메시지 전달 (what=3)
         */
        private void InstallApp() {

            // The progress dialog stays open until StartApp or FailedStartApp replaces or closes
            // it.
            _ShowProgressDialog(baseMainActivity.getString(R.string.SYSTEM_APP_FIRST_INSTALL));

            boolean bUnZip;
            {
                // An empty result means the bundled ZIP could not be copied. Startup ends at
                // FailedStartApp without posting a handler message.
                String zipFile = CUtils.copyFileFromBundle("WebSolterio.zip", CUtils.GetCachesFolder());
                if (zipFile.equals("")) {
                    CUtils.ShowToast("Error : The bundle file could not be copied..");
                    FailedStartApp();
                    return;
                }

                String zipRoot = CUtils.GetRootFolder();

                File file = new File(zipRoot);
                if (!file.exists()) {
                    CUtils.LOGD(TAG, "폴더 생성.");
                    // mkdir creates only the last folder level. The parent of the root folder has
                    // to exist already.
                    file.mkdir();
                }

                // The bundled ZIP is unpacked over whatever the root folder already holds.
                bUnZip = CUtils.UnZip(zipFile, zipRoot);
            }

            Bundle b = new Bundle();
            b.putBoolean("success", bUnZip);
            Message message = mHandler.obtainMessage();
            message.setData(b);
            message.what = 3;
            mHandler.sendMessage(message);
        }

        private void UpdateApp() {
            _ShowProgressDialog(baseMainActivity.getString(R.string.SYSTEM_APP_UPDATE_START));

            Runnable task = new Runnable() {
                private String strCookie;

                public void run() {
                    try {
                        CUtils.LOGD(TAG, "ZIP 다운로드 시작.");
                        // The ZIP is read from the network stream and unpacked as it arrives. No
                        // copy is kept on disk.
                        String strUrl = Constants.IsChina() ? "https://download.china-cdn.example/mobile/files/WebApp.zip" : "https://download.korea-cdn.example/mobile/down_korea/service/service/files/WebApp.zip";
                        strUrl += "?t=" + CUtils.GetTimeString();
                        URL url = new URL(strUrl);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("GET");
                        con.setUseCaches(false);
                        con.setDefaultUseCaches(false);
                        con.setConnectTimeout(5000);
                        con.setReadTimeout(5000);

                        // Reading a header makes HttpURLConnection connect implicitly, so no
                        // explicit connect call is needed.
                        strCookie = con.getHeaderField("Set-Cookie");

                        InputStream is = con.getInputStream();
                        CUtils.LOGD(TAG, "ZIP 다운로드 완료.");

                        String zipRoot = CUtils.GetRootFolder();
                        File file = new File(zipRoot);
                        if (!file.exists()) {
                            CUtils.LOGD(TAG, "폴더 생성.");
                            file.mkdir();
                        }

                        // Success and failure both go out as what=2. The handler then records
                        // WEB_VERSION or calls FailedStartApp.
                        if(CUtils.UnZip(is, zipRoot))
                        {
                            Bundle b = new Bundle();
                            b.putBoolean("success", true);
                            Message message = mHandler.obtainMessage();
                            message.setData(b);
                            message.what = 2;
                            mHandler.sendMessage(message);
                        }
                        else
                        {
                            Bundle b = new Bundle();
                            b.putBoolean("success", false);
                            Message message = mHandler.obtainMessage();
                            message.setData(b);
                            message.what = 2;
                            mHandler.sendMessage(message);
                        }

                        con.disconnect();

                    } catch (MalformedURLException e) {
                        e.printStackTrace();

                        Bundle b = new Bundle();
                        b.putBoolean("success", false);
                        Message message = mHandler.obtainMessage();
                        message.setData(b);
                        message.what = 2;
                        mHandler.sendMessage(message);

                    } catch (ProtocolException e) {
                        e.printStackTrace();

                        Bundle b = new Bundle();
                        b.putBoolean("success", false);
                        Message message = mHandler.obtainMessage();
                        message.setData(b);
                        message.what = 2;
                        mHandler.sendMessage(message);

                    } catch (IOException e) {
                        e.printStackTrace();

                        Bundle b = new Bundle();
                        b.putBoolean("success", false);
                        Message message = mHandler.obtainMessage();
                        message.setData(b);
                        message.what = 2;
                        mHandler.sendMessage(message);

                    }

                }
            };

            // The download runs on its own thread because network I/O is not allowed on the main
            // thread.
            Thread thread = new Thread(task);
            thread.start();
        }

        private boolean CheckServicePossible() {

            List<List<String>> servicePossible = CCfg.shared().getServicePossible(); // [0]: 코드, [1]: 메시지
            // Without a service entry the app starts normally.
            if(servicePossible == null  || servicePossible.size() < 1)return true;
            List<String> strParm = servicePossible.get(0);
            // The first entry needs both a code and a message, or get(1) throws. The message comes
            // from the cfg as is.
            String code = strParm.get(0);
            String message = strParm.get(1);
            if (code.equals("1000")){

                final Activity act = baseMainActivity;
                IAlertDialogResponse alertDialogResponse = new IAlertDialogResponse() {
                    public void OnOk() {
                        act.finish();
                    }
                    public void OnCancel() {
                    }
                };

                MyAlertDialog myAlertDialog = new MyAlertDialog(act, "Server maintenance", message, alertDialogResponse);
                myAlertDialog.Show(1);

                return false;
            }
            return true;
        }

        private void  CheckZipFile(){
            // The bundle is copied before the version check, so a copy failure shows a toast even
            // when no unpack would have been needed.
            String strZipFile = CUtils.copyFileFromBundle("WebSolterio.zip", CUtils.GetCachesFolder());
            if (strZipFile.equals("")){
                CUtils.ShowToast("Error : The bundle file could not be copied..");
                return;
            }

            // 로컬 ZIP 파일 생성 여부 확인
            File fileLocalZip = new File(strZipFile);
            if(!fileLocalZip.exists()) return;

            {

                // SharedPreferences에서 이전에 저장된 앱 버전 읽음
                int nSavedAppVersion = CUtils.GetPrefInt("APP_VERSION");

                // 현재 설치된 앱 버전이 저장된 버전보다 높으면 압축 해제 필요
                // 예: 새 버전 업데이트 후 첫 실행 시
                if(nSavedAppVersion >= CUtils.GetAppVersion()) {
                    // Unpacking happens only when this build is newer than the build that last
                    // unpacked the bundle.
                    CUtils.LOGD(TAG, "[CheckZipFile] ZIP 파일 압축 해제 불필요 (앱 버전: " + CUtils.GetAppVersion() + ", 저장된 버전: " + nSavedAppVersion + ")");
                    return;  // 이미 최신 버전의 ZIP 파일이 압축 해제됨
                }

                // 압축 해제 필요 사유 기록
                String deploy_msg = "";
                if(nSavedAppVersion < CUtils.GetAppVersion()) {
                    deploy_msg = "앱 버전 업그레이드 (저장된 버전: " + nSavedAppVersion + " → 현재 버전: " + CUtils.GetAppVersion() + ")";
                }
                CUtils.LOGD(TAG, "[CheckZipFile] ZIP 파일 압축 해제 시작 - 사유: " + deploy_msg);

                // ZIP 파일을 RootFolder에 압축 해제
                String zipRoot = CUtils.GetRootFolder();
                File file = new File(zipRoot);
                if (!file.exists()) {
                    CUtils.LOGD(TAG, "폴더 생성.");
                    file.mkdir();
                }

                // APP_VERSION is advanced only after a successful unzip. A failed unpack is
                // retried on the next launch.
                if(CUtils.UnZip(strZipFile, zipRoot)) {
                    CUtils.LOGD(TAG, "[CheckZipFile] ZIP 파일 압축 해제 완료");

                    // 압축 해제 완료 후 버전 업데이트
                    CUtils.SetPrefInt("APP_VERSION", CUtils.GetAppVersion());
                }
            }
        }

        /**
         * CheckUpdateFile() - 개별 파일의 업데이트 필요성을 확인한다.
         *
         * 비교: 파일의 현재 버전 vs cfg에 명시된 최신 버전
         *
         * 판단 기준:
         * 1. cfg 파일 버전이 Constants 파일 버전보다 낮지 않은지 확인
         * 2. cfg의 UPDATE_FILE 목록과 현재 설치된 파일 버전 비교
         *
         * 반환값:
         * - true: 업데이트가 필요한 파일 있음 (listUpdateFile에 파일 목록 반환)
         * - false: 업데이트 불필요
         *
         * @param listUpdateFile [OUT] 업데이트 필요한 파일 목록
         *                              형식: (파일명, 버전, URL)
         * @return 업데이트 필요한지 여부
         */
        private boolean CheckUpdateFile(List<List<String>> listUpdateFile) {
            String fileName;
            int nCfgFileVersion;
            int nSavedFileVersion;
            // arg[3]이 없는 항목은 직전 항목의 값(처음에는 -1)으로 비교된다
            int nCfgFileWebVersion = -1;
            boolean update = false;

            // 호출 횟수 추적
            checkUpdateFileCallCount++;

            CUtils.LOGD(TAG, "========================================");
            CUtils.LOGD(TAG, "CheckUpdateFile 시작 [" + checkUpdateFileCallCount + "회차]");

            // 방어 코드: cfg의 파일 버전이 Constants의 버전보다 낮으면 종료
            int nCfgFileVersionFromCCfg = CCfg.shared().getCfgFileVersion();
            // When the server's file version is below the one built into the app, no per-file
            // update is offered and the list is left untouched.
            int nFileVersionFromConst = Constants.GetFileVersion();
            CUtils.LOGD(TAG, "Cfg 파일 버전: " + nCfgFileVersionFromCCfg + ", Constants 파일 버전: " + nFileVersionFromConst);

            if(nCfgFileVersionFromCCfg < nFileVersionFromConst) {
                // cfg 파일 버전이 앱 내장 버전보다 낮으면 개별 파일 업데이트 불필요
                CUtils.LOGD(TAG, "파일 버전이 낮아 업데이트 불필요 (return false)");
                CUtils.LOGD(TAG, "========================================");
                return false;
            }

            // cfg의 UPDATE_FILE 목록 확인
            List<List<String>> listFile = CCfg.shared().getCfgUpdateFile();
            // A cfg without UPDATE_FILE entries means nothing to update.
            if(listFile == null) {
                CUtils.LOGD(TAG, "업데이트 파일 목록이 null (return false)");
                CUtils.LOGD(TAG, "========================================");
                return false;
            }

            CUtils.LOGD(TAG, "cfg에서 가져온 업데이트 파일 후보 수: " + listFile.size());

            // 각 업데이트 파일에 대해 버전 확인
            for(int i=0; i < listFile.size(); i++)
            {
                List<String> nodeUpdateFile = listFile.get(i);

                // 파일 정보가 충분한지 확인 (이름, 버전, URL 최소 3개 필요)
                if(nodeUpdateFile.size() < 3) {
                    // An entry needs a name, a version and a URL. Shorter entries are skipped
                    // before any parse.
                    CUtils.LOGD(TAG, "  [" + i + "] 파일 정보 부족 (skip)");
                    continue;
                }

                fileName = nodeUpdateFile.get(0);  // 파일명 추출
                String strFileVersion = nodeUpdateFile.get(1);
                // A non-numeric version here throws NumberFormatException out of this method and
                // out of PrepareApp or StartApp. Nothing in this loop catches it.
                nCfgFileVersion = Integer.parseInt(strFileVersion);  // cfg에 명시된 최신 버전

                // arg[3]의 파일웹버전이 현재 cfg 파일 버전과 일치해야 업데이트 대상
                boolean isTargetVersion = true;
                if(nodeUpdateFile.size() >= 4) {
                    // This value is kept across iterations on purpose. Later three-argument
                    // entries are judged by it.
                    nCfgFileWebVersion = Integer.parseInt(nodeUpdateFile.get(3));
                }
                int currentFileVersion = CCfg.shared().getCfgFileVersion();
                // Only entries whose fourth argument equals the current cfg file version are
                // candidates. Entries without a fourth argument reuse the value from the previous
                // entry, so their order in the cfg matters.
                if(nCfgFileWebVersion != currentFileVersion) {
                    // 파일웹버전이 현재 배포 버전과 다르면 업데이트 불필요
                    CUtils.LOGD(TAG, "  [" + i + "] " + fileName + " - 버전 불일치 (파일웹버전:" + nCfgFileWebVersion + " != cfg버전:" + currentFileVersion + ") (skip)");
                    isTargetVersion = false;
                }

                // 파일웹버전이 일치하는 경우에만 SharedPreferences의 저장된 버전과 비교
                if(isTargetVersion) {
                    // The saved FILE_<name> value is compared against the packed target below. A
                    // stored 0 counts as "never downloaded", and that file is always queued.
                    nSavedFileVersion = CUtils.GetPrefInt("FILE_" + fileName);  // SharedPreferences에 저장된 현재 버전
                    // The target packs two numbers into one int as currentFileVersion * 1000000 +
                    // the entry's version. For example, cfg file version 12 and entry version 345
                    // give 12000345, so a value saved under an older cfg file version, such as
                    // 11000999, always sorts below. The entry version must stay under 1000000 and
                    // the cfg file version under 2148, or the sum no longer fits an int and stays
                    // ordered.
                    int nNeedsWebVersion = currentFileVersion * 1000000;  // 1000000 곱해서 필요한 버전 계산
                    nNeedsWebVersion += nCfgFileVersion;
                    // cfg 버전 > 저장된 버전이면 업데이트 필요
                    if(nSavedFileVersion == 0){
                        // 저장된 버전 없음 = 최초 로드, 업데이트 필요
                        CUtils.LOGD(TAG, "  [" + i + "] " + fileName + " - 저장된 버전 없음 (업데이트 필요, 현재:" + nSavedFileVersion + ", 목표:" + nNeedsWebVersion + ")");
                        update = true;
                        // The list may be null when only the yes/no answer is wanted.
                        if(listUpdateFile != null)
                            listUpdateFile.add(nodeUpdateFile);
                    }
                    else if(nSavedFileVersion >= nNeedsWebVersion){
                        // 버전이 최신 = 업데이트 불필요
                        CUtils.LOGD(TAG, "  [" + i + "] " + fileName + " - 최신 버전 (현재:" + nSavedFileVersion + ", 목표:" + nNeedsWebVersion + ") (skip)");
                        continue;  // 다음 파일 확인
                    }
                    else  {
                        // 버전이 낮음 = 업데이트 필요
                        CUtils.LOGD(TAG, "  [" + i + "] " + fileName + " - 버전 낮음 (업데이트 필요, 현재:" + nSavedFileVersion + ", 목표:" + nNeedsWebVersion + ")");
                        update = true;
                        if(listUpdateFile != null)
                            listUpdateFile.add(nodeUpdateFile);
                    }
                }
            }

            CUtils.LOGD(TAG, "업데이트 필요 여부: " + update + ", 업데이트 대상 파일 수: " + (listUpdateFile != null ? listUpdateFile.size() : 0));
            CUtils.LOGD(TAG, "CheckUpdateFile 종료 [" + checkUpdateFileCallCount + "회차]");
            CUtils.LOGD(TAG, "========================================");

            return update;
        }

        /**
         * DoUpdateFile() - 개별 파일 다운로드를 실행한다.
         *
         * 실행 과정:
         * 1. DownloadFileUI 생성 (다운로드 진행 상황 UI 표시)
         * 2. 다운로드 완료 시 IDownloadFileUI.OnFileDownloaded() 콜백 호출
         * 3. 성공하면 콜백에서 StartApp() 재호출 (파일 갱신 후 앱 실행 재개)
         *
         * @param listUpdateFile 업데이트할 파일 목록
         *                       형식: (파일명, 버전, URL)
         */
        private void DoUpdateFile(List<List<String>> listUpdateFile)
        {
            CUtils.LOGD(TAG, "========================================");
            CUtils.LOGD(TAG, "DoUpdateFile 시작 - 업데이트할 파일 수: " + listUpdateFile.size());
            for(int i=0; i < listUpdateFile.size(); i++) {
                List<String> nodeUpdateFile = listUpdateFile.get(i);
                // Only entries with at least three fields are logged. All entries are still handed
                // to DownloadFileUI.
                if(nodeUpdateFile.size() >= 3) {
                    CUtils.LOGD(TAG, "  [" + (i+1) + "] 파일명: " + nodeUpdateFile.get(0) + ", 버전: " + nodeUpdateFile.get(1) + ", URL: " + nodeUpdateFile.get(2));
                }
            }
            CUtils.LOGD(TAG, "========================================");

            // 다이얼로그 콜백 정의: 다운로드 완료 후 처리
            IDownloadFileUI downloadFileUI = new IDownloadFileUI() {
                public void OnFileDownloaded(boolean bSuccess) {
                    if(bSuccess){
                        // 다운로드 성공: 파일이 갱신되었으므로 StartApp() 재호출
                        CUtils.LOGD(TAG, "=======================> DoUpdateFile Succeed. 파일 다운로드 성공");
                        CUtils.LOGD(TAG, "=======================> 파일 업데이트 완료 - StartApp 재호출");
                        // StartApp runs CheckUpdateFile again, so any file whose FILE_<name> value
                        // is still below its target is requested once more.
                        StartApp();  // 이제 버전이 최신이므로 앱 시작 가능
                    }
                    else{
                        // 다운로드 실패: 사용자에게 에러 메시지 표시
                        CUtils.LOGD(TAG, "=======================> DoUpdateFile Failed. 파일 다운로드 실패");
                        CUtils.LOGD(TAG, "실패 원인: 일부 파일 다운로드가 완료되지 않았습니다.");
                        // On failure, StartApp is not called and the WebView is not loaded. Only
                        // the toast reports the problem.
                        CUtils.ShowToast("update failed. Check your Internet status. Or Perhaps you need to reinstall.");
                    }
                }
            };

            CUtils.LOGD(TAG, "DownloadFileUI 다이얼로그 생성 및 표시");
            // DownloadFileUI: 파일 다운로드 진행 상황을 표시하는 다이얼로그
            DownloadFileUI kDownloadFileUI = new DownloadFileUI(baseMainActivity, listUpdateFile, baseMainActivity.getString(R.string.SYSTEM_APP_FILE_UPDATE_START), downloadFileUI);
            kDownloadFileUI.show();
            CUtils.LOGD(TAG, "DownloadFileUI 다이얼로그 표시 완료");
        }

        // [StartApp() / CheckUpdateFile() 호출 횟수 추적]
        private static int startAppCallCount = 0;
        /**
         * Both counters are static, so they keep counting across recreate() and across
         * StartAppDele instances.
         */
        private static int checkUpdateFileCallCount = 0;

        /**
         * StartApp() - 최종 앱 실행 메서드. WebView에 메인 페이지를 로드한다.
         *
         * 호출 경로:
         * 1. PrepareApp() → StartApp()
         * 2. MyHandler.handleMessage (what=2/3) → StartApp()
         * 3. DoUpdateFile 완료 후 StartApp() (파일 갱신 완료 → 앱 실행)
         *
         * 실행 순서:
         * 1. 로딩 다이얼로그 표시
         * 2. 웹 버전 확인 - 필요시 UpdateApp() 호출
         * 3. CheckUpdateFile() 확인 - 필요시 DoUpdateFile() 호출
         * 4. 광고 초기화 (ConstantsAd.AD_ENABLE이 true면 OnADInit 실행)
         * 5. UrlUtils.getStartUrl() 호출 - 최종 시작 URL 생성
         * 6. WebView 설정
         * 7. loadUrl()로 시작 URL 로드
         * 8. WebChromeClient 및 WebViewClient 설정
         */
        public void StartApp() {

            // 호출 횟수 증가
            startAppCallCount++;
            // Only the first StartApp call since the process started is labelled as the initial
            // call.
            String callCount = startAppCallCount == 1 ? "[1회차 - 초기 호출]" : "[" + startAppCallCount + "회차 - 파일 업데이트 후 재호출]";

            CUtils.LOGD(TAG, "========================================");
            CUtils.LOGD(TAG, "StartApp 시작 " + callCount);
            CUtils.LOGD(TAG, "========================================");

            // ========== [1/9] 로딩 화면 표시 ==========
            _CloseProgressDialog();
            CUtils.LOGD(TAG, "[1/9] ProgressDialog 닫기 완료");
            // The previous dialog is closed first, so only one progress dialog is open at a time.
            _ShowProgressDialog(baseMainActivity.getString(R.string.SYSTEM_APP_READY));
            CUtils.LOGD(TAG, "[2/9] ProgressDialog 표시 완료");

            // ========== [3/9] 버전 확인 및 필요시 업데이트 실행 ==========
            int nWebVersion, nCfgWebVersion;

            nWebVersion = CUtils.GetPrefInt("WEB_VERSION");  // 현재 설치된 웹 리소스 버전
            nCfgWebVersion = CCfg.shared().getCfgWebVersion();  // 서버 cfg의 최신 웹 버전
            CUtils.LOGD(TAG, "[3/9] 버전 체크 - 현재 버전: " + nWebVersion + ", 설정 버전: " + nCfgWebVersion);

            // An early return leaves the READY dialog open. UpdateApp and DoUpdateFile replace it
            // and call StartApp again when they finish.
            if(nWebVersion < nCfgWebVersion){
                // 웹 버전이 낮음 = ZIP 파일 전체 다운로드 및 재설치 필요
                CUtils.LOGD(TAG, "[3/9] 업데이트 필요 - UpdateApp() 호출");
                UpdateApp();  // ZIP 파일 전체 다운로드 및 재설치
                return;  // UpdateApp() 완료 후 StartApp() 다시 호출됨
            }
            else{
                // 웹 버전은 최신이지만 개별 파일 업데이트 확인
                List<List<String>> listUpdateFile = new ArrayList<>();
                // CheckUpdateFile also runs here, because paths through the handler, what=2 and
                // what=3, reach StartApp without PrepareApp's file check.
                if(CheckUpdateFile(listUpdateFile)){
                    // 개별 파일 중 업데이트 필요한 것이 있음 - 해당 파일만 다운로드
                    CUtils.LOGD(TAG, "[3/9] 파일 업데이트 필요 - DoUpdateFile() 호출, 업데이트 파일 수: " + listUpdateFile.size());
                    DoUpdateFile(listUpdateFile);  // 완료 후 StartApp() 다시 호출됨
                    return;
                }
            }
            CUtils.LOGD(TAG, "[3/9] 버전 체크 완료 - 최신 버전");

            // ========== [4/9] 광고 초기화 설정 ==========

            CUtils.LOGD(TAG, "[4/9] 광고 플래그 설정 시작");
            UrlUtils.setAdFlag();  // 광고 표시 여부 설정
            CUtils.LOGD(TAG, "[4/9] 광고 플래그 설정 완료");

            if(ConstantsAd.AD_ENABLE) {
                CUtils.LOGD(TAG, "[5/9] 광고 초기화 시작");
                baseMainActivity.OnADInit();
                CUtils.LOGD(TAG, "[5/9] OnADInit() 완료");
                baseMainActivity.OnADInitEx();
                CUtils.LOGD(TAG, "[5/9] OnADInitEx() 완료");
            } else {
                CUtils.LOGD(TAG, "[5/9] 광고 비활성화 상태");
            }

            // ========== [6/9] 시작 URL 생성 ==========

            // WebView에 로드할 시작 URL 확보
            CUtils.LOGD(TAG, "[6/9] startUrl 생성 시작");
            // The exec query built in myAppCreate is passed as is and already starts with "&" when
            // present.
            String strUrl = UrlUtils.getStartUrl(baseMainActivity.getExecQuery());
            CUtils.LOGD(TAG, "[6/9] startUrl: " + strUrl);

            // ========== [7/9] WebView 설정 ==========

            CUtils.LOGD(TAG, "[7/9] 웹뷰 셋팅 시작");
            WebSettings webSettings = baseMainActivity.getWebView().getSettings();
            CUtils.LOGD(TAG, "[7/9] WebSettings 객체 획득 완료");

            // WebView에서 로컬 파일 접근 허용
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            CUtils.LOGD(TAG, "[7/9] FileAccess, ContentAccess 설정 완료");

            // 기본 WebView 설정 적용
            CUtils.DefaultWebSettings(baseMainActivity.getWebView(), webSettings);
            CUtils.LOGD(TAG, "[7/9] DefaultWebSettings 적용 완료");

            // ========== [8/9] 웹 콘텐츠 로드 ==========

            // 웹 콘텐츠 로드 시작
            // 이후 처리는 HTML/JavaScript 리소스가 담당
            CUtils.LOGD(TAG, "[8/9] 웹뷰 캐시 초기화 및 URL 로드 시작");
            baseMainActivity.getWebView().clearCache(false);  // 캐시 초기화 (false: 디스크 파일은 유지)
            CUtils.LOGD(TAG, "[8/9] clearCache 완료");
            baseMainActivity.getWebView().loadUrl(strUrl);  // startUrl 로드
            CUtils.LOGD(TAG, "[8/9] loadUrl 완료");

            // ========== [9/9] 이벤트 핸들러 설정 ==========

            // WebChromeClient 설정
            CUtils.LOGD(TAG, "[9/9] WebViewClient 설정 시작");
            BaseWebChromeClient webChromeClient = new BaseWebChromeClient(baseMainActivity);
            baseMainActivity.getWebView().setWebChromeClient(webChromeClient);
            CUtils.LOGD(TAG, "[9/9] setWebChromeClient 완료");

            // WebViewClient 설정
            baseMainActivity.getWebView().setWebViewClient(new BaseWVClient(baseMainActivity, baseMainActivity.getApplicationContext(), webChromeClient));
            CUtils.LOGD(TAG, "[9/9] setWebViewClient 완료");

            CUtils.LOGD(TAG, "========================================");
            CUtils.LOGD(TAG, "StartApp 완료 [" + startAppCallCount + "회차]");
            CUtils.LOGD(TAG, "========================================");

            // 백그라운드 패치 체크 준비 완료 (WebView 초기화 완료 후에만 체크 시작)
            isReady = true;
            // 현재 cfg ETag를 미리 저장해두면 첫 자동체크도 시작부터 지원
            saveCurrentCfgEtag();
        }

        // ===================================================================
        // [백그라운드 패치 관리]
        // 앱 실행 중 로그인 시 서버 cfg 변경을 감지하여 재시작.
        // ===================================================================
        /**
         * 현재 cfg의 ETag를 백그라운드로 읽어서 SharedPreferences에 저장.
         * StartApp() 완료 직후 호출 → doHeadETagCheck()가 비교할 기준값 확보.
         * 실패해도 무시 (savedETag가 없으면 doETagCheck에서 doFirstRunCheck가 처리).
         */
        private void saveCurrentCfgEtag() {
            // This runs off the main thread because it does network I/O. Storing the ETag right
            // after StartApp lets the first onLogin use the cheaper HEAD check. Failure only
            // leaves that check to doFirstRunCheck.
            new Thread(() -> {
                try {
                    String urlStr = Constants.GetCfgUrl() + "?t=" + System.currentTimeMillis();
                    HttpURLConnection con = (HttpURLConnection) java.net.URI.create(urlStr).toURL().openConnection();
                    con.setRequestMethod("HEAD");
                    con.setUseCaches(false);
                    con.setDefaultUseCaches(false);
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(5000);
                    con.connect();

                    String etag = con.getHeaderField("ETag");
                    con.disconnect();

                    // An empty or missing ETag is not stored. Otherwise doETagCheck would compare
                    // against a value the server never sends.
                    if (etag != null && !etag.isEmpty()) {
                        CUtils.SetPrefString("CFG_ETAG", etag);
                        CUtils.LOGD(TAG, "[StartApp] 현재 cfg ETag 저장: " + etag);
                    } else {
                        CUtils.LOGD(TAG, "[StartApp] ETag 없음 (저장 안 함)");
                    }
                } catch (Exception e) {
                    // 실패해도 앱 시작 막지 않음
                    CUtils.LOGD(TAG, "[StartApp] ETag 저장 실패 (무시): " + e.getMessage());
                }
            }).start();
        }

        /**
         * ETag 체크 - 저장된 ETag 유무에 따라 체크 방식을 분기.
         *
         * 조건:
         * - savedETag 있음 → HEAD 만 실행
         * - savedETag 없음 (첫 실행) → GET + cfg 버전 저장값 비교
         */
        private void doETagCheck() {
            String savedETag = CUtils.GetPrefString("CFG_ETAG");

            // An empty CFG_ETAG means saveCurrentCfgEtag has never succeeded. The full GET path
            // then decides from the versions instead.
            if (savedETag == null || savedETag.isEmpty()) {
                // savedETag 없음 = 첫 실행 → GET + 버전 비교
                CUtils.LOGD(TAG, "[BgPatch] 첫 실행 체크 (savedETag 없음) → cfg GET + 버전 확인");
                doFirstRunCheck();
            } else {
                // savedETag 있음 → HEAD 만 실행
                CUtils.LOGD(TAG, "[BgPatch] ETag 체크 시작");
                doHeadETagCheck(savedETag);
            }
        }


        /**
         * 첫 실행 체크 - savedETag 없을 때 GET + 버전 비교.
         *
         * 실행 순서:
         * 1. cfg GET → 전체 body 파싱
         * 2. Response Header의 ETag 저장
         * 3. cfg의 APP_VERSION/WEB_VERSION/FILE_VERSION과 SharedPreferences 저장값 비교
         * 4. /FILE 항목별로 cfg fileVersion 일치 여부 체크
         * 5. 패치 대상이 있으면 schedulePatch() 호출
         */
        private void doFirstRunCheck() {
            try {
                String urlStr = Constants.GetCfgUrl() + "?t=" + System.currentTimeMillis();
                HttpURLConnection con = (HttpURLConnection) java.net.URI.create(urlStr).toURL().openConnection();
                con.setRequestMethod("GET");
                con.setUseCaches(false);
                con.setDefaultUseCaches(false);
                // These 10-second timeouts are longer than the 5 seconds used elsewhere, because
                // this request reads the whole body and not just headers.
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.connect();

                int code = con.getResponseCode();
                String etag = con.getHeaderField("ETag");

                // With no ETag or a non-200 status, nothing is stored. The next onLogin therefore
                // takes this GET path again instead of the HEAD path.
                if (code != 200 || etag == null) {
                    CUtils.LOGD(TAG, "[BgPatch] 첫 실행: cfg 다운로드 실패 code=" + code);
                    con.disconnect();
                    return;
                }

                // cfg body 파싱
                InputStream is = new BufferedInputStream(con.getInputStream());
                InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr);
                String line;
                Pattern cmdPattern = Pattern.compile("^\\/(\\w+)\\s*.*$");
                Pattern bracketPattern = Pattern.compile("\\[(.*?)\\]");

                String cfgAppVersionStr = null;
                String cfgWebVersionStr = null;
                String cfgFileVersionStr = null;
                List<List<String>> cfgFileList = new ArrayList<>();

                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0) continue;

                    Matcher matcher = cmdPattern.matcher(line);
                    if (!matcher.matches()) continue;

                    String command = matcher.group(1);

                    Matcher bracketMatcher = bracketPattern.matcher(line);
                    // For the version commands, only the first [..] argument is read. Any further
                    // brackets on the line are ignored.
                    if ("APP_VERSION".equals(command)) {
                        if (bracketMatcher.find()) cfgAppVersionStr = bracketMatcher.group(1);
                        continue;
                    } else if ("WEB_VERSION".equals(command)) {
                        if (bracketMatcher.find()) cfgWebVersionStr = bracketMatcher.group(1);
                        continue;
                    } else if ("FILE_VERSION".equals(command)) {
                        if (bracketMatcher.find()) cfgFileVersionStr = bracketMatcher.group(1);
                        continue;
                    }

                    // /FILE 항목 파싱 (인자 2개 이상만 수집)
                    if ("FILE".equals(command)) {
                        List<String> fileParams = new ArrayList<>();
                        while (bracketMatcher.find()) {
                            fileParams.add(bracketMatcher.group(1));
                        }
                        // /FILE lines with fewer than two arguments are dropped and not counted.
                        if (fileParams.size() >= 2) {
                            cfgFileList.add(fileParams);
                        }
                        continue;
                    }
                }

                // The ETag is stored only after the whole body has been read. A read failure above
                // ends in the catch and leaves CFG_ETAG empty.
                br.close(); isr.close(); is.close();
                con.disconnect();

                // ETag는 항상 저장 (다음 체크의 기준값)
                CUtils.SetPrefString("CFG_ETAG", etag);
                CUtils.LOGD(TAG, "[BgPatch] 첫 실행: ETag 저장 " + etag);

                // APP_VERSION, WEB_VERSION, FILE_VERSION 비교
                boolean needPatch = false;

                // cfg 값 파싱
                int cfgAppVersion = 0, cfgWebVersion = 0, cfgFileVersion = 0;
                // A missing or unparsable version stays 0. A 0 is never greater than a saved
                // value, so it cannot trigger a patch by itself.
                if (cfgAppVersionStr != null) { try { cfgAppVersion = Integer.parseInt(cfgAppVersionStr); } catch (NumberFormatException e) { CUtils.LOGD(TAG, "[BgPatch] 첫 실행: APP_VERSION 파싱 실패"); } }
                if (cfgWebVersionStr != null) { try { cfgWebVersion = Integer.parseInt(cfgWebVersionStr); } catch (NumberFormatException e) { CUtils.LOGD(TAG, "[BgPatch] 첫 실행: WEB_VERSION 파싱 실패"); } }
                if (cfgFileVersionStr != null) { try { cfgFileVersion = Integer.parseInt(cfgFileVersionStr); } catch (NumberFormatException e) { CUtils.LOGD(TAG, "[BgPatch] 첫 실행: FILE_VERSION 파싱 실패"); } }

                // 저장된 값
                int savedAppVersion = CUtils.GetPrefInt("APP_VERSION");
                int savedWebVersion = CUtils.GetPrefInt("WEB_VERSION");
                int savedCfgFileVersion = CUtils.GetPrefInt("CFG_FILE_VERSION");

                CUtils.LOGD(TAG, "[BgPatch] 첫 실행 버전 비교:");
                CUtils.LOGD(TAG, "  APP:  cfg=" + cfgAppVersion + ", 설치=" + savedAppVersion);
                CUtils.LOGD(TAG, "  WEB:  cfg=" + cfgWebVersion + ", 설치=" + savedWebVersion);
                CUtils.LOGD(TAG, "  FILE: cfg=" + cfgFileVersion + ", 설치=" + savedCfgFileVersion);
                CUtils.LOGD(TAG, "  /FILE 항목: 총 " + cfgFileList.size() + "개");

                // cfg 버전이 저장값보다 높으면 패치 필요
                if (cfgAppVersion > savedAppVersion) {
                    CUtils.LOGD(TAG, "[BgPatch] 첫 실행: APP_VERSION 패치 필요 (" + savedAppVersion + " → " + cfgAppVersion + ")");
                    needPatch = true;
                }
                // Once one check has decided a patch is needed, the later comparisons are skipped.
                // Only the first reason is logged.
                if (!needPatch && cfgWebVersion > savedWebVersion) {
                    CUtils.LOGD(TAG, "[BgPatch] 첫 실행: WEB_VERSION 패치 필요 (" + savedWebVersion + " → " + cfgWebVersion + ")");
                    needPatch = true;
                }
                if (!needPatch && cfgFileVersion > savedCfgFileVersion) {
                    CUtils.LOGD(TAG, "[BgPatch] 첫 실행: FILE_VERSION 패치 필요 (" + savedCfgFileVersion + " → " + cfgFileVersion + ")");
                    needPatch = true;
                }

                // /FILE 항목 체크 - arg[3]과 cfg fileVersion 비교
                if (!needPatch) {
                    CUtils.LOGD(TAG, "[BgPatch] 첫 실행: /FILE 항목 체크 시작 (총 " + cfgFileList.size() + "개)");
                    int matchCount = 0;
                    for (int i = 0; i < cfgFileList.size(); i++) {
                        List<String> fileParams = cfgFileList.get(i);
                        // Entries with only two or three arguments have no file-web-version and
                        // never count as patch targets here.
                        if (fileParams.size() >= 4) {
                            try {
                                // This uses the same packed target as CheckUpdateFile,
                                // cfgFileVersion * 1000000 + the file's version. A file counts
                                // only when its fourth argument matches FILE_VERSION and the
                                // installed copy is still below that target. A non-numeric field
                                // drops just this entry.
                                int webVersionFromCfg = Integer.parseInt(fileParams.get(3));
                                // 설치된 버전(FILE_<파일명>)이 CheckUpdateFile과 같은 기준으로 이미 최신이면 패치 대상이 아니다
                                if (webVersionFromCfg == cfgFileVersion
                                        && CUtils.GetPrefInt("FILE_" + fileParams.get(0)) < cfgFileVersion * 1000000 + Integer.parseInt(fileParams.get(1))) {
                                    matchCount++;
                                    CUtils.LOGD(TAG, "  [" + i + "] " + fileParams.get(0) + " - FILE_VERSION 일치 (패치 대상)");
                                }
                            } catch (NumberFormatException e) {
                                // 숫자 파싱 실패 시 무시
                            }
                        }
                    }
                    if (matchCount > 0) {
                        CUtils.LOGD(TAG, "[BgPatch] 첫 실행: FILE_VERSION=" + cfgFileVersion + " 대상 파일 " + matchCount + "개 존재 → 패치 필요");
                        needPatch = true;
                    } else {
                        CUtils.LOGD(TAG, "[BgPatch] 첫 실행: FILE_VERSION=" + cfgFileVersion + " 대상 파일 없음");
                    }
                }

                if (needPatch) {
                    CUtils.LOGD(TAG, "[BgPatch] 첫 실행: 패치 필요 → 적용");
                    schedulePatch();
                } else {
                    CUtils.LOGD(TAG, "[BgPatch] 첫 실행: 패치 불필요 (모든 버전 최신)");
                }

            } catch (Exception e) {
                CUtils.LOGD(TAG, "[BgPatch] 첫 실행 체크 오류 (무시): " + e.getMessage());
            }
        }

        /**
         * HEAD 방식 ETag 체크.
         * cfg에 HEAD 요청 → 응답 헤더의 ETag만 읽음 → savedETag와 비교.
         * 변경됐으면 ETag를 갱신하고 schedulePatch() 호출.
         */
        private void doHeadETagCheck(String savedETag) {
            try {
                String urlStr = Constants.GetCfgUrl() + "?t=" + System.currentTimeMillis();
                HttpURLConnection con = (HttpURLConnection) java.net.URI.create(urlStr).toURL().openConnection();
                con.setRequestMethod("HEAD");
                con.setUseCaches(false);
                con.setDefaultUseCaches(false);
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.connect();

                int code = con.getResponseCode();

                String currentETag = con.getHeaderField("ETag");
                con.disconnect();

                CUtils.LOGD(TAG, "[BgPatch] HEAD " + code + " ETag: " + currentETag);

                // A failed request or a missing ETag is treated as "no change". The stored ETag
                // stays as it was.
                if (code != 200 || currentETag == null) {
                    CUtils.LOGD(TAG, "[BgPatch] HEAD 실패 또는 ETag 없음 → 종료");
                    return;
                }

                // savedETag와 ETag 비교
                if (currentETag.equals(savedETag)) {
                    CUtils.LOGD(TAG, "[BgPatch] ETag 동일 → 변경 없음");
                    return;
                }

                // 변경됨 → 패치 예약
                CUtils.LOGD(TAG, "[BgPatch] ETag 변경 (저장:" + savedETag + " → 서버:" + currentETag + ") → 패치 예약");
                // ETag도 갱신 (다음 체크 때 기준이 되도록)
                CUtils.SetPrefString("CFG_ETAG", currentETag);
                // The new ETag is already stored at this point, so a later onLogin compares
                // against it and does not report the same change again. Any ETag difference leads
                // here, even if no version in the cfg changed.
                schedulePatch();

            } catch (Exception e) {
                CUtils.LOGD(TAG, "[BgPatch] ETag 체크 오류 (무시): " + e.getMessage());
            }
        }

        /**
         * 패치 자동 적용 - 변경 감지 시 사용자 알림 후 액티비티 재시작으로 즉시 적용.
         */
        private void schedulePatch() {
            CUtils.LOGD(TAG, "[BgPatch] 패치 감지 → 즉시 적용");
            // Detection leads straight to the restart prompt. Nothing is deferred or queued.
            triggerConfigRefresh();
        }

        /**
         * 사용자 로그인 완료 시점. 백그라운드에서 패치 체크.
         * WebView 준비 완료 후에만 동작, 중복 실행 방지.
         */
        public void onLogin() {
            // isReady turns true only at the end of StartApp. Logins that arrive while files are
            // still installing or downloading never start a check.
            CUtils.LOGD(TAG, "[BgPatch] onLogin 진입 (isReady=" + isReady + ", isChecking=" + isChecking + ")");
            // WebView 준비 안됨 → skip
            if (!isReady) {
                CUtils.LOGD(TAG, "[BgPatch] skip: WebView 아직 미준비");
                return;
            }
            // 이미 체크 중 → 중복 실행 방지
            if (isChecking) {
                CUtils.LOGD(TAG, "[BgPatch] skip: 이미 체크 중");
                return;
            }
            // The flag is set on the calling thread before the worker starts. A second onLogin
            // arriving before the worker runs is therefore rejected.
            isChecking = true;
            CUtils.LOGD(TAG, "[BgPatch] onLogin → ETag 체크 시작");
            new Thread(() -> {
                doETagCheck();
                // Both check methods catch their own exceptions, so this reset is reached after
                // every check and the next login can check again.
                isChecking = false;
            }).start();
        }

        /**
         * cfg 변경 감지 시 호출. UI 스레드에서 실행.
         * 사용자에게 AlertDialog 표시 → 확인 클릭 시:
         * 1. 웹에 DO_LOGOUT 명령 전달
         * 2. JavaScript 실행 결과 수신 후 액티비티 재시작
         */
        private void triggerConfigRefresh() {
            // The check methods run on the onLogin worker thread, so the dialog must be posted to
            // the UI thread.
            baseMainActivity.runOnUiThread(() -> {
                CUtils.LOGD(TAG, "[BgPatch] 패치 적용 알림 표시");
                // The dialog cannot be cancelled. Its only way out is the button that restarts the
                // activity.
                new AlertDialog.Builder(baseMainActivity)
                        .setTitle(CUtils.GetAppName())
                        .setMessage(baseMainActivity.getString(R.string.MSG_PATCH_APPLY))
                        .setPositiveButton(baseMainActivity.getString(R.string.BTN_OK), (d, w) -> {
                            // DO_LOGOUT 전달 → 결과 수신 후 액티비티 재시작
                            CUtils.LOGD(TAG, "[BgPatch] DO_LOGOUT → 서버 세션 종료 후 Activity 재시작");
                            // 재시작한 Activity가 cfg를 다시 받도록 캐시된 cfg를 비운다
                            CCfg.shared().GetData().clear();
                            // This is reset together with the cleared data before recreate, so the
                            // restarted activity begins from the same state as a fresh cfg load.
                            CCfg.shared().mFlag = "";
                            // recreate runs from the evaluateJavascript result callback. This way
                            // the web side receives DO_LOGOUT before the activity is torn down.
                            baseMainActivity.getWebView().evaluateJavascript(
                                    "G_VAR.MAIN_APP.OnRecvFromMobile('DO_LOGOUT','')",
                                    result -> baseMainActivity.runOnUiThread(() -> baseMainActivity.recreate()));
                        })
                        .setCancelable(false)
                        .show();
            });
        }

        /**
         * FailedStartApp() - 앱 시작 실패 시 에러 처리.
         *
         * 호출 경로:
         * - MyHandler에서 실패 메시지 수신
         * - InstallApp/UpdateApp 후 다운로드 실패
         *
         * 동작:
         * 1. 로딩 다이얼로그 닫기
         * 2. Toast로 에러 메시지 표시
         */
        public void FailedStartApp() {
            // Only the dialog is closed and a toast shown. The activity stays open with whatever
            // the WebView has loaded.
            _CloseProgressDialog();
            CUtils.LOGD(TAG, "FailedStartApp: 앱에 오류가 발생하여 시작할 수 없음.");
            CUtils.ShowToast(baseMainActivity.getString(R.string.ERROR_START_APP));
        }

        /**
         * GetReqPopAutoSystem() - 자동 팝업 시스템 정보를 서버에서 비동기로 요청한다.
         *
         * 호출 시점: myAppCreate() 실행 중 (Thread로 분리)
         *
         * 동작:
         * 1. ConstantsPop.GetPopAutoSystemUrl() 호출
         * 2. NetworkTask로 비동기 HTTP 요청
         * 3. 응답받은 JSON:
         *    - PopAutoSystem 배열 파싱
         *    - 현재 앱과 일치하는 pk 찾기 (Constants.PACKAGE_NAME)
         *    - flag = true인 항목 저장
         *    - ConstantsPop.EVENT_POP_ON, EVENT_POP_STIME, EVENT_POP_ETIME, EVENT_POP_URL 설정
         * 4. 에러 발생 시 Toast 표시
         */
        private void GetReqPopAutoSystem() {
            String strAutoPopUrl = ConstantsPop.GetPopAutoSystemUrl();
            NetworkTask networkTask = new NetworkTask(strAutoPopUrl, null, new INetworkTask() {
                public void OnNetworkResult(String result, int nCmd, String szMsg) {
                    if(result != null)
                    {
                        try {
                            JSONObject json = new JSONObject(result);
                            JSONArray pkList = json.getJSONArray("PopAutoSystem");
                            for (int i = 0; i < pkList.length(); i++) {
                                JSONObject pkListItem = (JSONObject)  pkList.get(i);
                                String pk = pkListItem.getString("pk");
                                // Only entries for this package are used. When several match with
                                // flag true, the last one sets the values.
                                if(Constants.PACKAGE_NAME.equals(pk)) {
                                    boolean flag = pkListItem.getBoolean("flag");
                                    if(flag)
                                    {
                                        ConstantsPop.EVENT_POP_ON = true;
                                        ConstantsPop.EVENT_POP_STIME = pkListItem.getLong("sTime");
                                        ConstantsPop.EVENT_POP_ETIME = pkListItem.getLong("eTime");
                                        ConstantsPop.EVENT_POP_URL = pkListItem.getString("url");
                                    }
                                }
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            // A missing key or a wrong type in the JSON ends parsing with a toast.
                            // Values already set by earlier entries are kept.
                            CUtils.ShowToast(e.getMessage());
                        }
                    }
                }
            }, -1, "");
            networkTask.execute();
        }

        /**
         * _ShowProgressDialog() - 로딩 중 화면 표시.
         * @param strText 로딩 메시지
         */
        private void _ShowProgressDialog(String strText) {
            BaseGlobalApplication.AppManager.shared().ShowProgressDialog(strText);
        }

        /**
         * _CloseProgressDialog() - 로딩 화면 닫기.
         */
        private void _CloseProgressDialog() {
            BaseGlobalApplication.AppManager.shared().CloseProgressDialog();
        }

        public void onAppResume() {}
    }

    /**
     * MyHandler - 비동기 작업 결과를 받아 메인 스레드에서 처리하는 핸들러.
     *
     * 메시지 타입:
     * - what=1: ReadCFG 완료
     * - what=2: ZIP 다운로드 및 압축 해제 완료
     * - what=3: InstallApp 완료
     * - what=4: ReadGlobalCFG 완료
     *
     * 성공/실패에 따라 PrepareApp/StartApp/RecvGlobalCfg 또는 Failed* 호출.
     */
    public static class MyHandler extends Handler {
        /** 약한 참조: Activity 누수 방지 */
        private final WeakReference<AppManager.BaseMainActivity> mRef;
        private static final String TAG = "[WebSolterio] " + MyHandler.class.getSimpleName();

        /**
         * 생성자 - BaseMainActivity의 약한 참조 저장
         * @param baseActivity BaseMainActivity 인스턴스
         */
        public MyHandler(AppManager.BaseMainActivity baseActivity) {
            // The handler is created on the main thread in myAppCreate, so it uses the main
            // looper. Every handleMessage call runs on the UI thread.
            mRef = new WeakReference<>(baseActivity);
        }

        /**
         * 메시지 수신 시 처리하는 콜백.
         * Thread에서 sendMessage()로 전송된 결과를 메인 스레드에서 처리.
         */
        @Override
        public void handleMessage(Message msg) {

            // Messages posted after the activity has been collected are dropped without any
            // callback.
            AppManager.BaseMainActivity baseMainActivity = mRef.get();
            if (baseMainActivity == null) return;  // 액티비티가 이미 소멸되어 수거됨: 결과를 받을 화면이 없다

            if (msg.what == 2) {
                // ZIP 파일 다운로드 및 압축 해제 완료 메시지
                if (msg.getData().getBoolean("success")) {
                    CUtils.LOGD(TAG, "ZIP 다운로드 및 압축해제 완료.");

                    // 웹 버전 및 파일 버전 저장
                    CUtils.SetPrefInt("WEB_VERSION", CCfg.shared().getCfgWebVersion());
                    // Both versions come from the server cfg, so StartApp's version check passes
                    // right after a full update.
                    CUtils.SetPrefInt("CFG_FILE_VERSION", CCfg.shared().getCfgFileVersion());

                    // 압축 해제 완료 후 앱 실행
                    CUtils.LOGD(TAG, "ZIP 업데이트 완료 - StartApp 재호출");
                    baseMainActivity.StartApp();

                } else {
                    CUtils.LOGE(TAG, "Error occured.");
                    baseMainActivity.FailedStartApp();
                }
            } else if (msg.what == 1) {
                // cfg (설정 파일) 다운로드 완료 메시지
                if (msg.getData().getBoolean("success")) {
                    CUtils.LOGD(TAG, "CFG 다운로드 완료.");
                    baseMainActivity.PrepareApp();
                } else {
                    CUtils.LOGE(TAG, "config download error");
                    baseMainActivity.FailedPrepareApp();
                }
            } else if (msg.what == 3) {
                // 최초 설치 완료 메시지 (InstallApp)
                if (msg.getData().getBoolean("success")) {
                    CUtils.LOGD(TAG, "최초설치 ZIP 압축해제 완료.");

                    // 웹 버전 및 파일 버전 저장 (웹 버전은 내장 번들 버전으로 두어 StartApp이 서버 WebApp.zip을 확인하게 한다)
                    CUtils.SetPrefInt("WEB_VERSION", Constants.GetWebVersion());
                    // The cfg file version is recorded even though the bundled files were
                    // unpacked. Per-file targets are therefore measured against the server's file
                    // version.
                    CUtils.SetPrefInt("CFG_FILE_VERSION", CCfg.shared().getCfgFileVersion());

                    // 개별 파일 업데이트는 StartApp() 안에서 CheckUpdateFile()로 확인
                    // (업데이트 필요한 파일이 있으면 다운로드 후 StartApp() 다시 호출됨)
                    CUtils.LOGD(TAG, "최초 설치 완료 - StartApp 호출 (개별 파일 업데이트 체크 예정)");
                    baseMainActivity.StartApp();

                } else {
                    CUtils.LOGE(TAG, "Error occured.");
                    baseMainActivity.FailedStartApp();
                }
            } else if (msg.what == 4) {
                // 전역 설정 파일 다운로드 완료 메시지
                if (msg.getData().getBoolean("success")) {
                    CUtils.LOGD(TAG, "CFG 글로벌 다운로드 완료.");

                    baseMainActivity.RecvGlobalCfg();
                } else {
                    CUtils.LOGE(TAG, "config global download error");
                    baseMainActivity.FailedRecvGlobalCFG();
                }
            }
        }
    }
}
