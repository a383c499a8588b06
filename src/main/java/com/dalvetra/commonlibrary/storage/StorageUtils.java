/*
 * Static helpers for saving text and PNG bitmaps to device storage, and for building file names
 * and result messages. On API 29 and above, a MediaStore row is inserted under a relative path and
 * written through the returned URI. The method then returns a File built from the public directory
 * plus the display name MediaStore actually stored. The direct-write path goes from
 * tryMultiplePublicLocations through tryCreateAndSaveFile to tryDirectSaveFile, which uses
 * getUniqueFile so an existing file is never overwritten. notifyGallery and createSuccessMessage
 * work from a saved File or path, and the class keeps no state beyond constants.
 */
package com.dalvetra.commonlibrary.storage;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.app.AppManager;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 스토리지 관련 유틸리티 클래스
 */
public class StorageUtils {

    /**
     * Tag passed to every CUtils log call in this class.
     */
    private static final String TAG = "[WebSolterio] StorageUtils";

    public static final String MIME_TYPE_SGF = "application/x-sgf";
    /**
     * MIME type given to MediaStore for bitmaps, which are always compressed as PNG here.
     */
    public static final String MIME_TYPE_IMAGE = "image/png";

    /**
     * Charset name used both to encode text to bytes and to URL-decode.
     */
    private static final String UTF_8 = "UTF-8";

    /**
     * 파일 타입 열거형 (타입별 표시 문자열 리소스 관리)
     */
    public enum FileType {
        /**
         * Each constant holds a string resource id that createSuccessMessage resolves into the
         * localized type label for its messages.
         */
        SGF_FILE(R.string.file_type_sgf),
        SCREENSHOT(R.string.file_type_screenshot),
        IMAGE(R.string.file_type_image),
        DOCUMENT(R.string.file_type_document),
        VIDEO(R.string.file_type_video),
        AUDIO(R.string.file_type_audio);

        private final int stringResId;

        FileType(int stringResId) {
            this.stringResId = stringResId;
        }

        public int getStringResId() {
            return stringResId;
        }
    }

    /**
     * 권한 확인 (Android 버전에 따라 권한 모델이 달라짐)
     *
     * @param activity 액티비티 객체
     * @return 권한이 있으면 true, 없으면 false
     */
    public static boolean hasStoragePermission(AppManager.BaseMainActivity activity) {
        // Android 10 (API 29) 이상에서는 WRITE_EXTERNAL_STORAGE 권한 없이 저장하므로 권한이 있는 것으로 처리한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on the method returns true without any check, matching the MediaStore save
            // path, which needs no write permission.
            return true;
        }

        // Android 10 (API 29) 미만에서는 WRITE_EXTERNAL_STORAGE 권한 필요
        try {
            // ContextCompat.checkSelfPermission 대신 직접 activity 메서드 사용
            return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            // Any exception during the check is logged and treated as granted, so a failed check
            // never blocks saving.
            CUtils.LOGW(TAG ,"권한 확인 실패: " + e.getMessage());
            // 권한 확인이 실패하면 true로 가정
            return true;
        }
    }

    /**
     * 현재 권한 상태를 자세히 로그로 출력 (디버깅용)
     *
     * @param activity 액티비티 객체
     */
    public static void logPermissionStatus(AppManager.BaseMainActivity activity) {
        // The outer try keeps a logging failure from reaching the caller, and the inner try per
        // permission lets one failed check still report the other.
        try {
            CUtils.LOGD(TAG, "=== 권한 상태 확인 ===");
            CUtils.LOGD(TAG, "SDK 버전: " + Build.VERSION.SDK_INT);
            CUtils.LOGD(TAG, "외부 스토리지 상태: " + Environment.getExternalStorageState());

            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

            for (String permission : permissions) {
                try {
                    boolean granted = activity.checkSelfPermission(permission) ==
                            PackageManager.PERMISSION_GRANTED;
                    CUtils.LOGD(TAG, permission + ": " + (granted ? "허용됨" : "거부됨"));
                } catch (Exception e) {
                    CUtils.LOGD(TAG, permission + ": 확인 불가 (" + e.getMessage() + ")");
                }
            }
        } catch (Exception e) {
            CUtils.LOGE(TAG, "권한 상태 로그 실패: " + e.getMessage());
        }
    }

    /**
     * 파일명에서 유효하지 않은 문자 제거
     */
    public static String sanitizeFilename(String filename) {
        // Replaces each of \ / : * ? " < > | with an underscore and keeps everything else, so
        // "a/b:c.sgf" becomes "a_b_c.sgf". A null filename throws NullPointerException.
        return filename.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * 중복된 파일명이 있을 경우, 숫자를 붙여서 유일한 파일 반환
     */
    public static File getUniqueFile(File originalFile) {
        // A name that is not taken is returned as given, with no suffix.
        if (!originalFile.exists()) {
            return originalFile;
        }

        String filename = originalFile.getName();
        String nameWithoutExtension;
        String extension = "";

        // A dot at index 0 does not count as an extension, so ".sgf" becomes ".sgf_1", while
        // "game.sgf" becomes "game_1.sgf", then "game_2.sgf".
        int lastDotIndex = filename.lastIndexOf('.');
        if (lastDotIndex > 0) {
            nameWithoutExtension = filename.substring(0, lastDotIndex);
            extension = filename.substring(lastDotIndex);
        } else {
            nameWithoutExtension = filename;
        }

        // For a bare name with no parent this is null, and new File(null, name) then resolves the
        // name as a relative path.
        File directory = originalFile.getParentFile();
        int counter = 1;

        // Counting starts at 1 with no upper bound and stops at the first name that does not
        // exist.
        while (true) {
            String newFilename = nameWithoutExtension + "_" + counter + extension;
            File newFile = new File(directory, newFilename);
            if (!newFile.exists()) {
                return newFile;
            }
            counter++;
        }
    }

    /**
     * 날짜 포맷 파일명 생성
     */
    public static String createTimestampFilename(String prefix, String extension, String pattern) {
        // The pattern uses SimpleDateFormat syntax in the default locale, and the extension is
        // appended as is, so it must include its dot, e.g. ("shot", ".png", pattern) gives
        // "shot_<timestamp>.png".
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        String timestamp = sdf.format(new Date());
        return prefix + "_" + timestamp + extension;
    }

    /**
     * 파라미터에서 안전하게 문자열 추출 (없으면 빈 문자열)
     */
    public static String getStringParam(Map<String, String> params, String key) {
        // A null map, a missing key and a null value all give "".
        if (params == null) {
            return "";
        }
        String value = params.get(key);
        return value != null ? value : "";
    }

    /**
     * URL 디코딩 안전하게 수행
     */
    public static String safeUrlDecode(String encodedFileContent) {
        // Null or empty input returns "" without calling the decoder.
        if (encodedFileContent == null || encodedFileContent.isEmpty()) {
            return "";
        }
        try {
            // Decoding follows form-encoding rules, so '+' becomes a space. Malformed %-sequences
            // throw IllegalArgumentException, which returns "" like a failed decoding.
            return URLDecoder.decode(encodedFileContent, UTF_8);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            CUtils.LOGE(TAG, "URL decode failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Base64 프리픽스 제거 (데이터 URL 스키마 제거)
     */
    public static String removeBase64Prefix(String base64Content, String prefix) {
        // Unlike safeUrlDecode, null is passed through as null. Input without the prefix is
        // returned unchanged, and prefix + "X" gives "X".
        if (base64Content == null) {
            return null;
        }

        return base64Content.startsWith(prefix)
                ? base64Content.substring(prefix.length())
                : base64Content;
    }

    /**
     * 외부 스토리지 사용 가능 여부 확인
     */
    public static boolean isExternalStorageAvailable() {
        // Only a read-write mount counts, so a read-only mounted state returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * 앱 전용 디렉토리 경로 생성 (권한 불필요)
     */
    public static File createAppDirectory(AppManager.BaseMainActivity activity, String folderName, String type) {
        // Only the path is built and no directory is created, so the caller must call mkdirs. The
        // fallbacks run from the typed app-specific directory, to the app-specific external root,
        // to internal files.
        File directory;

        // 앱 전용 외부 디렉토리 (권한 불필요, 앱 삭제 시 자동 삭제)
        File baseDir = activity.getExternalFilesDir(type);
        if (baseDir != null) {
            directory = new File(baseDir, folderName);
        } else {
            // fallback: 앱 전용 외부 디렉토리 루트, 없으면 내부 파일 디렉토리
            baseDir = activity.getExternalFilesDir(null);
            if (baseDir != null) {
                directory = new File(baseDir, folderName);
            } else {
                directory = new File(activity.getFilesDir(), folderName);
            }
        }

        return directory;
    }

    /**
     * 공용 디렉토리 생성
     */
    public static File createPublicDirectory(String type, String subDirectory) {
        // Unavailable storage or a failed mkdirs returns null instead of throwing, so callers must
        // check for null.
        if (!isExternalStorageAvailable()) {
            CUtils.LOGE(TAG , "외부 스토리지를 사용할 수 없습니다");
            return null;
        }

        File publicDir = Environment.getExternalStoragePublicDirectory(type);
        File directory = new File(publicDir, subDirectory);

        // An existing directory is returned without checking that it is writable.
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                CUtils.LOGE(TAG ,"공용 디렉토리 생성 실패: " + directory.getAbsolutePath());
                return null;
            }
        }

        return directory;
    }

    /**
     * MediaStore API를 통한 파일 저장 (Android 10 이상)
     */
    public static File saveFileUsingMediaStore(AppManager.BaseMainActivity activity, String data,
                                               String filename, String mimeType,
                                               String relativePath, Uri contentUri) {
        // Below Q this returns null, the same value as a failed save, so null alone does not show
        // which case happened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }

        try {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // A relative path such as "Documents/Go" places the item in that folder of the shared
            // storage collection.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

            // A null URI skips writing and falls through to return null.
            Uri uri = resolver.insert(contentUri, values);
            if (uri != null) {
                try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                    if (outputStream != null) {
                        // Text is written as UTF-8 bytes.
                        byte[] dataBytes = data.getBytes(UTF_8);
                        outputStream.write(dataBytes);
                        outputStream.flush();
                        CUtils.LOGD(TAG, "MediaStore 파일 저장 완료");

                        // 상대 경로로부터 실제 공용 경로 구성
                        String publicDirName = relativePath.split("/")[0];
                        File publicDir = Environment.getExternalStoragePublicDirectory(publicDirName);
                        String[] pathParts = relativePath.split("/");
                        for (int i = 1; i < pathParts.length; i++) {
                            publicDir = new File(publicDir, pathParts[i]);
                        }

                        // 같은 이름의 파일이 있으면 MediaStore가 이름을 바꿔 저장하므로 저장된 이름을 읽는다.
                        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                filename = cursor.getString(0);
                            }
                        }
                        // The File is rebuilt from the path rather than read from the URI, and its
                        // existence is not checked.
                        return new File(publicDir, filename);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and turned into null. A null output stream also ends in
            // null, with no log.
            CUtils.LOGE(TAG ,"MediaStore 파일 저장 실패: " + e.getMessage());
        }

        return null;
    }

    /**
     * MediaStore API를 통한 비트맵 저장 (Android 10 이상)
     */
    public static File saveBitmapUsingMediaStore(AppManager.BaseMainActivity activity, Bitmap bitmap, String filename, String relativePath) {
        // Same flow as saveFileUsingMediaStore, but the row goes into the Images collection and
        // the content is a PNG bitmap rather than text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }

        try {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE_IMAGE);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                    if (outputStream != null) {
                        // PNG is lossless, so the quality value 100 does not change the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.flush();
                        CUtils.LOGD(TAG, "MediaStore 비트맵 저장 완료");

                        // 상대 경로로부터 실제 공용 경로 구성
                        String publicDirName = relativePath.split("/")[0];
                        File publicDir = Environment.getExternalStoragePublicDirectory(publicDirName);
                        String[] pathParts = relativePath.split("/");
                        for (int i = 1; i < pathParts.length; i++) {
                            publicDir = new File(publicDir, pathParts[i]);
                        }

                        // 같은 이름의 파일이 있으면 MediaStore가 이름을 바꿔 저장하므로 저장된 이름을 읽는다.
                        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                filename = cursor.getString(0);
                            }
                        }
                        return new File(publicDir, filename);
                    }
                }
            }
        } catch (Exception e) {
            CUtils.LOGE(TAG ,"MediaStore 비트맵 저장 실패: " + e.getMessage());
        }

        return null;
    }

    /**
     * 여러 공용 위치에 순서대로 저장 시도
     */
    public static File tryMultiplePublicLocations(String data, String filename, String subDirectory) {
        // Candidates are tried in the order Downloads, Documents, Pictures, then the storage root.
        // Null or missing roots are skipped, and the first successful write wins.
        File[] candidates = {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Environment.getExternalStorageDirectory()
        };

        for (File candidate : candidates) {
            if (candidate != null && candidate.exists()) {
                File result = tryCreateAndSaveFile(candidate, data, filename, subDirectory);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * 특정 디렉토리에 파일 생성 시도
     */
    public static File tryCreateAndSaveFile(File baseDirectory, String data, String filename, String subDirectory) {
        try {
            File directory = new File(baseDirectory, subDirectory);

            // A directory that cannot be created or written to returns null, so
            // tryMultiplePublicLocations moves on to its next candidate.
            if (!directory.exists() && !directory.mkdirs()) {
                return null;
            }

            if (!directory.canWrite()) {
                return null;
            }

            File file = new File(directory, filename);
            return tryDirectSaveFile(file, data);

        } catch (Exception e) {
            // Exceptions are swallowed without logging.
            return null;
        }
    }

    /**
     * 직접 파일 저장 시도
     */
    public static File tryDirectSaveFile(File file, String data) {
        try {
            // The existing file is never overwritten: a taken name gets a numeric suffix first.
            File uniqueFile = getUniqueFile(file);

            try (FileOutputStream fos = new FileOutputStream(uniqueFile)) {
                byte[] dataBytes = data.getBytes(UTF_8);
                fos.write(dataBytes);
                fos.flush();
            }

            CUtils.LOGD(TAG, "파일 저장 성공: " + uniqueFile.getAbsolutePath());
            return uniqueFile;
        } catch (Exception e) {
            // Any failure, including a null data string, returns null without logging.
            return null;
        }
    }

    /**
     * 직접 비트맵 저장 시도
     */
    public static File tryDirectSaveBitmap(File file, Bitmap bitmap) {
        try {
            File uniqueFile = getUniqueFile(file);

            try (FileOutputStream fos = new FileOutputStream(uniqueFile)) {
                // The bitmap is written as PNG whatever extension the file name carries.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }

            CUtils.LOGD(TAG, "비트맵 저장 성공: " + uniqueFile.getAbsolutePath());
            return uniqueFile;
        } catch (Exception e) {
            // Failures are swallowed without logging and return null.
            return null;
        }
    }

    /**
     * 미디어 스캔 트리거
     */
    public static void notifyGallery(AppManager.BaseMainActivity activity, File file, String mimeType) {
        try {
            // A null or missing file is skipped silently.
            if (file != null && file.exists()) {
                // The scan runs asynchronously and the callback only logs the path, so this method
                // returns before scanning finishes.
                MediaScannerConnection.scanFile(activity,
                        new String[]{file.getAbsolutePath()},
                        new String[]{mimeType},
                        (path, uri) -> CUtils.LOGD(TAG, "미디어 스캔 완료: " + path));
            }
        } catch (Exception e) {
            CUtils.LOGE(TAG ,"미디어 스캔 실패: " + e.getMessage());
        }
    }

    /**
     * 성공 메시지 생성 - 저장 경로별 분기 처리 (문자열 리소스 활용)
     */
    public static String createSuccessMessage(AppManager.BaseMainActivity activity, String path, String filename, FileType type) {
        try {
            String typeString = activity.getString(type.getStringResId());

            // Checks run in order and the first match wins. An app-specific path like
            // ".../Android/data/<pkg>/files/Pictures/x.png" contains "/Pictures/" and gets the
            // pictures message, not the app-folder one.
            if (path.contains("/Pictures/")) {
                return activity.getString(R.string.msg_save_success_pictures, typeString, filename);
            } else if (path.contains("/Download/")) {
                return activity.getString(R.string.msg_save_success_downloads, typeString, filename);
            } else if (path.contains("/Android/data/")) {
                return activity.getString(R.string.msg_save_success_app_folder, typeString, filename);
            } else {
                return activity.getString(R.string.msg_save_success_general, typeString, filename);
            }
        } catch (Exception e) {
            CUtils.LOGE(TAG ,"메시지 생성 실패: " + e.getMessage());
            // The fallback text is plain English built from the enum constant name, not from a
            // string resource.
            return type.name() + " saved: " + filename;
        }
    }
}
