/*
 * Static helpers shared across the library: logging, toasts, WebView setup, a key-value store, zip
 * extraction, asset copying, app and store lookups, time and number formatting, hashing, and
 * overlay checks. Most helpers read global state rather than taking parameters: the preference and
 * toast helpers use the activity currently held by BaseGlobalApplication.AppManager, while the
 * folder, version and store helpers use the global application context. The UnZip overload that
 * takes a path delegates to the stream overload, which checks each entry through
 * ensureZipPathSafety. searchSpecificPackages writes a preference flag through SetPrefBoolean and
 * then shows a dialog on the main thread.
 */
package com.dalvetra.commonlibrary.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.app.CCfg;
import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.ui.IAlertDialogResponse;
import com.dalvetra.commonlibrary.ui.MyAlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds no instance state. The only mutable statics are DATE_FORMAT and the two store URL
 * overrides, and every caller in the process sees changes to them.
 */
public class CUtils {

    /**
     * Produces 14 digits: year, month, day, hour, minute, second. This field is public and not
     * final, so reassigning it changes the output of both the UTC and the Seoul formatters.
     */
    public static String DATE_FORMAT = "yyyyMMddHHmmss";
    public static final String TAG = "[WebSolterio] ";

    public static void LOGE(String _tag, String s) {
        Log.e(_tag, s);
    }
    /**
     * The one-argument overloads log under the shared TAG. The two-argument overloads let callers
     * pick their own tag.
     */
    public static void LOGE(String s) { Log.e(TAG, s); }
    public static void LOGD(String _tag, String s) {
        Log.d(_tag, s);
    }
    public static void LOGI(String _tag, String s) {
        Log.i(_tag, s);
    }
    public static void LOGI(String s) {
        Log.i(TAG, s);
    }
    public static void LOGW(String _tag, String s) {
        Log.w(_tag, s);
    }
    public static void LOGW(String s) {
        Log.w(TAG, s);
    }
    public static void LOGD(String s) {
        Log.d(TAG, s);
    }

    /**
     * Needs AppManager to hold a current activity, because the toast is built on that activity
     * rather than on the application context.
     */
    public static void ShowToast(String s) {
        Toast.makeText(BaseGlobalApplication.AppManager.shared().GetActivity(), s, Toast.LENGTH_SHORT).show();
    }
    public static void ShowToastLong(String s) {
        Toast.makeText(BaseGlobalApplication.AppManager.shared().GetActivity(), s, Toast.LENGTH_LONG).show();
    }
    /**
     * Configures a WebView to run page scripts, let file: pages read other files and origins, open
     * popup windows and use DOM storage. Text zoom is fixed at 100 percent so the system font
     * scale does not resize page text. Mixed content is never allowed, so an HTTPS page will not
     * load HTTP subresources.
     */
    public static void DefaultWebSettings(WebView _webView, WebSettings _webSettings)
    {
        _webSettings.setJavaScriptEnabled(true);						// 웹 javascript 를 사용할 수 있게 하는 설정
        _webSettings.setAllowFileAccessFromFileURLs(true);
        _webSettings.setAllowUniversalAccessFromFileURLs(true);

        _webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        _webSettings.setSupportMultipleWindows(true);			// 팝업 창을 열 수 있게 한다.
        _webSettings.setDomStorageEnabled(true);
        _webSettings.setTextZoom(100);
        _webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it must be called for each WebView
        // that needs it.
        cookieManager.setAcceptThirdPartyCookies(_webView, true);

        // This switch is static and covers every WebView in the process. Remote debugging is
        // turned on only when the app's manifest marks it debuggable.
        WebView.setWebContentsDebuggingEnabled((_webView.getContext().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
    /**
     * Splits a query-like string into pairs on each ampersand and equals sign. For "a=1&b=&c=3=4",
     * "a" maps to "1". "b" is dropped, because split discards the trailing empty piece and leaves
     * one element. "c" maps to "3", because only the piece after the first '=' is kept. A repeated
     * key keeps its last value, and a null argument throws.
     */
    public static HashMap<String, String> Parsing(String str)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        String[] pairs = str.split("&");
        for(String pair : pairs)
        {
            String[] idx = pair.split("=");
            if(idx.length > 1) {
                map.put(idx[0], idx[1]);
            }
        }
        return map;
    }
    /**
     * Hashes each signing certificate with SHA and Base64-encodes the digest with flag 0 (the
     * default flags). When there are several signatures, each one overwrites keyHash, so the last
     * one is returned. Any failure is logged and yields null.
     */
    public static String getHashKey(Context context){
        String keyHash = null;
        try{
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for(Signature signature : info.signatures){
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = new String(Base64.encode(md.digest(), 0));

                CUtils.LOGD("##### keyHash : " + keyHash);

                System.out.println("##### keyHash : "+keyHash);
            }
        } catch (Exception e){
            Log.e("name not found", e.toString());
        }

        if(keyHash != null){
            return keyHash;
        }else{
            return null;
        }
    }
    /**
     * Throws ActivityNotFoundException if no installed app handles the URL's scheme.
     */
    public static void OpenWebBrowser(Activity _act, String _url)
    {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
        _act.startActivity(i);
    }
    /**
     * All preference helpers share the private file "pref", opened through AppManager's current
     * activity. apply() writes to disk asynchronously, but a get call made right after it already
     * sees the new value.
     */
    public static void SetPrefString( String _key, String _value)
    {
        SharedPreferences pref = BaseGlobalApplication.AppManager.shared().GetActivity().getSharedPreferences("pref",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(_key, _value);
        editor.apply();
    }
    /**
     * Returns an empty string when the key is absent.
     */
    public static String GetPrefString( String _key)
    {
        SharedPreferences pref = BaseGlobalApplication.AppManager.shared().GetActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE); // pref 개체 생성(name, mode)

        return pref.getString(_key, ""); // saveKey값으로 저장된 데이터 가져오기
    }
    public static void SetPrefInt( String _key, int _value)
    {
        SharedPreferences pref = BaseGlobalApplication.AppManager.shared().GetActivity().getSharedPreferences("pref",
                Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(_key, _value);
        editor.apply();
    }
    /**
     * Returns 0 when the key is absent, so callers cannot tell a stored 0 from a missing key.
     */
    public static int GetPrefInt( String _key)
    {
        SharedPreferences pref = BaseGlobalApplication.AppManager.shared().GetActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE); // pref 개체 생성(name, mode)

        return pref.getInt(_key, 0);
    }
    /**
     * The boxed value is unboxed for putLong, so it must not be null.
     */
    public static void SetPrefLong( String _key, Long _value)
    {
        SharedPreferences pref = BaseGlobalApplication.AppManager.shared().GetActivity().getSharedPreferences("pref",
                Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putLong(_key, _value);
        editor.apply();
    }
    /**
     * Returns 0 when the key is absent, boxed into a Long.
     */
    public static Long GetPrefLong( String _key)
    {
        SharedPreferences pref = BaseGlobalApplication.AppManager.shared().GetActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE); // pref 개체 생성(name, mode)

        return pref.getLong(_key, 0);
    }
    public static void SetPrefBoolean( String _key, boolean _value) {
        SharedPreferences pref = BaseGlobalApplication.AppManager.shared().GetActivity().getSharedPreferences("pref",
                Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(_key, _value);
        editor.apply();
    }
    /**
     * Returns false when the key is absent.
     */
    public static Boolean GetPrefBoolean( String _key)
    {
        SharedPreferences pref = BaseGlobalApplication.AppManager.shared().GetActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE); // pref 개체 생성(name, mode)

        return pref.getBoolean(_key, false); // saveKey값으로 저장된 데이터 가져오기 기본값은 false
    }
    /**
     * Extracts the archive at the given path into the output folder. The archive file is deleted
     * only when extraction succeeds. If it cannot be opened, or extraction fails, it is kept and
     * false is returned.
     */
    public static boolean UnZip(String _strPathZipFile, String _strOutFolder) {
        try {
            if (!UnZip(new FileInputStream(_strPathZipFile), _strOutFolder)) {
                return false;
            }

            // file 삭제
            File file = new File(_strPathZipFile);
            if(file.exists()) {
                file.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    /**
     * Reads entries one by one and writes each file under _strOutFolder, creating directories as
     * needed. Entries that fail the path check are logged and skipped, not treated as an error, so
     * the call can still return true. Any IOException ends the loop and returns false, and files
     * already written stay on disk.
     */
    public static boolean UnZip(InputStream _is, String _strOutFolder) {
        CUtils.LOGD("WebSolterio UNZIP", "압축을 해제합니다.");

        try {
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(_is));
            ZipEntry ze = null;

            while ((ze = zin.getNextEntry()) != null) {

                String filename = ze.getName();
                // The entry name is joined as given. Any ".." segments are resolved only in the
                // canonical-path check that follows.
                File unzipFile = new File(_strOutFolder + File.separator + filename);
                try {
                    ensureZipPathSafety(unzipFile, _strOutFolder);
                } catch (Exception e) {
                    e.printStackTrace();
                    // 대상 폴더 밖으로 나가는 항목은 건너뛴다.
                    continue;
                }
                if (ze.isDirectory()) {
                    unzipFile.mkdirs();
                    continue;
                }
                // 폴더 항목이 없는 압축 파일도 있으므로 상위 폴더를 만든다.
                unzipFile.getParentFile().mkdirs();
                byte[] buffer = new byte[4096];
                int length = 0;
                FileOutputStream fos = new FileOutputStream(unzipFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);
                // Within a ZipInputStream, read returns -1 at the end of the current entry, not
                // the whole archive. Each file therefore receives exactly its own entry's bytes.
                while ((length = zin.read(buffer, 0, 4096)) != -1)
                    bos.write(buffer, 0, length);
                bos.flush();
                bos.close();

            }
            // Closing the zip stream also closes the stream passed in by the caller.
            zin.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

            CUtils.LOGD("WebSolterio UNZIP", "압축 해제 실패.");
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            CUtils.LOGD("WebSolterio UNZIP", "압축 해제 실패.");
            return false;
        }

        CUtils.LOGD("WebSolterio UNZIP", "압축 해제 완료.");
        return true;
    }

    /** 경로 취약점 대응 코드 */
    private static void ensureZipPathSafety(final File _outputFile, final String _destinationDirectory) throws Exception {
        // Canonical paths resolve ".." segments and symbolic links before the comparison. For
        // example, entry "../x" under "/d/www" resolves to "/d/x". That path does not start with
        // "/d/www/", so this throws and the entry is skipped. The separator is appended so that a
        // sibling folder such as "/d/www2" cannot pass the prefix test. It also means an entry
        // that resolves to the destination folder itself is rejected.
        String destDirCanonicalPath = (new File(_destinationDirectory)).getCanonicalPath();
        String outputFilecanonicalPath = _outputFile.getCanonicalPath();

        if(!outputFilecanonicalPath.startsWith(destDirCanonicalPath + File.separator)) {
            CUtils.LOGE("ensureZipPathSafety SecurityException");
            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", outputFilecanonicalPath));
        }
    }

    /**
     * NEW_TASK is required because the context may not be an activity. The app is only moved to
     * the background, not closed.
     */
    public static void GoHome(Context _context) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);
    }
    public static void Exit(Activity _act)
    {

        // Finishes only the given activity. Other activities in the task and the process keep
        // running.
        _act.finish();
    }

    /**
     * Copies a bundled asset to rootFolder/fileName and returns that path, or an empty string on
     * any failure. If fileName contains folders, the matching folders must already exist under
     * rootFolder, because FileOutputStream does not create them.
     */
    public static String copyFileFromBundle(String fileName, String rootFolder) {
        AssetManager am = BaseGlobalApplication.getGlobalApplicationContext().getAssets();
        InputStream is = null;
        FileOutputStream fos = null;
        String copiedFile = "";
        int read = -1;
        byte[] buff = new byte[1024];

        try {
            is = am.open(fileName);
            copiedFile = rootFolder + File.separator + fileName;
            fos = new FileOutputStream(copiedFile);
            while ((read = is.read(buff)) != -1) {
                fos.write(buff, 0, read);
            }
            is.close();

            fos.flush();
            fos.close();

        } catch (Exception e) {
            Log.e("tag", e.getMessage());
            return "";
        }

        return copiedFile;
    }
    /**
     * Returns -1 if the package lookup fails.
     */
    public static int GetAppVersion() {

        Context ctx =  BaseGlobalApplication.getGlobalApplicationContext();
        int versionCode = -1;
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    /**
     * Returns the app's display label, or an empty string if the lookup fails.
     */
    public static String GetAppName() {
        Context ctx =  BaseGlobalApplication.getGlobalApplicationContext();

        String result = "";
        try {
            PackageManager pm = ctx.getPackageManager();
            result += pm.getPackageInfo(ctx.getPackageName(), 0).applicationInfo.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * When set, these replace the configured download URL and the built-in fallback store page in
     * the first GoStore branch only. The other branches ignore them.
     */
    private static String sApkDownloadUrlOverride = null;
    private static String sStoreFallbackUrlOverride = null;

    public static void setApkDownloadUrlOverride(String _url) {
        sApkDownloadUrlOverride = _url;
    }

    public static void setStoreFallbackUrlOverride(String _url) {
        sStoreFallbackUrlOverride = _url;
    }

    /**
     * Chooses a store target by build flavor. In the first branch, the download URL is the
     * override or CCfg's value, and if no app can open it, a fallback web store page for this
     * package is opened. The second branch opens CCfg's URL with no fallback. Otherwise a market:
     * URI is tried first, then the equivalent web store page. Each intent carries NEW_TASK because
     * it is started from the application context, not an activity.
     */
    public static void GoStore()
    {
        Context ctx =  BaseGlobalApplication.getGlobalApplicationContext();

        if (Constants.IsChinaLite()) {
            String downloadUrl = sApkDownloadUrlOverride != null
                    ? sApkDownloadUrlOverride
                    : CCfg.shared().getCfgApkDownloadURL();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                String fallbackStoreUrl = sStoreFallbackUrlOverride != null
                        ? sStoreFallbackUrlOverride
                        : "https://app.mi.com/details?id=" + ctx.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackStoreUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        } else if (Constants.IsChina()) {
            String downloadUrl = CCfg.shared().getCfgApkDownloadURL();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } else {
            String appName = ctx.getPackageName();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        }
    }
    public static String GetCachesFolder() {
        Context ctx =  BaseGlobalApplication.getGlobalApplicationContext();
        return ctx.getCacheDir().getAbsolutePath();
    }
    public static String GetDocumentFolder() {
        Context ctx =  BaseGlobalApplication.getGlobalApplicationContext();
        return ctx.getFilesDir().getAbsolutePath();
    }
    /**
     * Returns whole seconds since the Unix epoch as decimal text.
     */
    public static String GetTimeString() {
        Long tsLong = System.currentTimeMillis()/1000;

        return tsLong.toString();
    }
    /**
     * Returns the two-digit day of the month in the device's default time zone, for example "07".
     */
    public static String GetDayString() {
        Long tsLong = System.currentTimeMillis();

        Date df = new Date(tsLong);
        return new SimpleDateFormat("dd").format(df);
    }
    /**
     * The web server is sent Seoul local time, not UTC.
     */
    public static String GetTimeStringForOurWebServer() { return getKSTdatetimeAsString(); }
    public static String getUTCdatetimeAsString() {
        // A new formatter is built on each call because SimpleDateFormat instances are not safe to
        // share across threads.
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }
    public static String getKSTdatetimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return sdf.format(new Date());
    }
    /**
     * Points to the "www" folder inside the app's private files directory.
     */
    public static String GetRootFolder() {
        return  GetDocumentFolder() + File.separator + "www";
    }
    /**
     * Groups digits with commas, so "1234567" becomes "1,234,567". An empty string returns empty.
     * Non-numeric text throws NumberFormatException, and values outside the long range throw as
     * well.
     */
    public static String MakeCommaString(String _String) {

        if( _String.length() == 0)
            return "";

        long   tmp = Long.parseLong(_String);
        DecimalFormat df = new DecimalFormat("###,###");
        return df.format(tmp);
    }
    /**
     * Returns an empty string, not the resource text, when AppManager holds no activity.
     */
    public static String FindString(int _resID){
        if (BaseGlobalApplication.AppManager.shared().GetActivity() != null) {
            return BaseGlobalApplication.AppManager.shared().GetActivity().getString(_resID);
        }
        else{
            return "";
        }
    }
    /**
     * Builds language and country from the default locale, for example "zh-CN". If the locale has
     * no country, the result ends with a bare hyphen.
     */
    public static String GetLocaleLangString() {
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }
    /**
     * Returns true for the China build flavor regardless of locale. Otherwise it returns true for
     * any "zh-" locale except "zh-TW". For example, "zh-CN" and "zh-HK" return true, while "zh-TW"
     * and "en-US" return false.
     */
    public static boolean IsChinaLang() {
        if (Constants.IsChina()) {
            return true;
        }
        
        String langString = GetLocaleLangString();
        if( langString.startsWith("zh-")) {
            if( langString.startsWith("zh-TW")) // 중국어 번체이면..
                return false;
            
            return true;
        }
        
        return false;
    }
    public static Point GetScreenSize(Activity _Activity) {
        Display display = _Activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }
    /**
     * Hashes the text's bytes in the platform default charset and returns lowercase hex. Each byte
     * is written as two digits by adding 0x100 and dropping the leading character. For example,
     * 0x0a becomes 266, which is "10a" in hex, which becomes "0a". An unknown algorithm name
     * yields an empty string.
     */
    public static String Digest(String _algorithm, String _plainText) {
        String result = "";
        try{
            byte[] plainText = _plainText.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance(_algorithm);
            messageDigest.update(plainText);
            byte[] digest = messageDigest.digest();

            StringBuffer hexString = new StringBuffer();

            for( int i = 0; i < digest.length; i++) {
                hexString.append(Integer.toString((digest[i]&0xff) + 0x100, 16).substring(1));
            }

            result = hexString.toString();

        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }
    public static void showMsg(Activity _act, String _title, String message){
        CUtils.LOGD(TAG, message);
        // Posting to the main looper lets callers on any thread show the dialog. The zero delay
        // still defers it until current main-thread work finishes.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(
                ()->{
                    MyAlertDialog myAlertDialog = new MyAlertDialog(_act, _title, message, null);
                    myAlertDialog.Show(1);
                },0);

    }
    /**
     * Only has an effect on API 31 and above. On earlier versions both overlay helpers do nothing.
     */
    public static void setHideOverlay(Activity _act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            _act.getWindow().setHideOverlayWindows(true);
            CUtils.LOGD(TAG, "setHideOverlay");
        }
    }
    public static void setShowOverlay(Activity _act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            _act.getWindow().setHideOverlayWindows(false);
            CUtils.LOGD(TAG, "setShowOverlay");
        }
    }

    /**
     * Maps package names to the display names inserted into the warning message. Map.of is
     * immutable and does not guarantee iteration order, so if several listed packages are
     * installed, which one is reported is not fixed.
     */
    static Map<String, String> OVERLAY_PACKAGE_MAP = Map.of(
            "cn.ezandroid.aq.pro.connector", "AhQ",
            "com.example.overlaytest", "Overlay Test"
    );
    /**
     * Runs only below API 31. For the first listed package that is installed, it sets
     * PREF_EXIT_FROM_CHECK_OVERLAY, shows a non-cancelable warning whose OK button sends the user
     * to the home screen, and stops checking. _ctx must be an Activity, because the dialog casts
     * it.
     */
    public static void searchSpecificPackages(Context _ctx){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Andoid 12(S)부터 오버레이 패키지 Deny 기능이 있다.
            return;
        }
        
        PackageManager packageManager = _ctx.getPackageManager();
        
        for (Map.Entry<String, String> entry : OVERLAY_PACKAGE_MAP.entrySet()) {
            String packageName = entry.getKey();
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, so
                // reaching the next line means the package is installed.
                packageManager.getPackageInfo(packageName,0);

                CUtils.SetPrefBoolean("PREF_EXIT_FROM_CHECK_OVERLAY", true);
                String title = _ctx.getString(R.string.fcm_message);
                String message = String.format(_ctx.getString(R.string.warning_install_overlay_package), entry.getValue());
                
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(()->{
                    MyAlertDialog myAlertDialog = new MyAlertDialog((Activity) _ctx, title, message, new IAlertDialogResponse() {
                        @Override
                        public void OnOk() {
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Like GoHome, this only moves the app to the background. The activity
                            // itself is not finished here.
                            _ctx.startActivity(i);
                        }
                        @Override
                        public void OnCancel() {
                        }
                    });
                    myAlertDialog.showNotCancelable();
                },0);
                
                return;
            } catch (PackageManager.NameNotFoundException e) {
                // 설치되지 않은 패키지는 다음 항목으로 넘어간다.
            }
        }
    }
}
