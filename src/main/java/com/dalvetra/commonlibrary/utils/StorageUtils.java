/*
 * Static helpers for saving text and PNG images to shared or app-specific storage, plus permission
 * checks, filename handling, gallery scanning and result messages. There are two save routes. On
 * API 29+ the MediaStore methods insert a row and write through its URI. Otherwise
 * tryMultiplePublicLocations walks public folders and goes through tryCreateAndSaveFile to
 * tryDirectSaveFile, which uses getUniqueFile so existing files are not overwritten. The save
 * methods catch exceptions, log them and return null, so callers must check the File they get back
 * before passing it to notifyGallery or createSuccessMessage.
 */
package com.dalvetra.commonlibrary.utils;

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

import com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity;
import com.dalvetra.commonlibrary.R;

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
 * 저장소 관련 유틸리티 클래스
 * 모든 파일 저장, MediaStore 처리, 권한 확인 등을 담당
 */
public class StorageUtils {

    private static final String TAG = "StorageUtils";
    
    // 상수 정의
    public static final String MIME_TYPE_SGF = "application/x-sgf";
    public static final String MIME_TYPE_IMAGE = "image/png";
    private static final String UTF_8 = "UTF-8";
    
    // ==================== 파일 타입 정의 ====================
    
    /**
     * 파일 타입 열거형
     */
    public enum FileType {
        /**
         * Each kind carries the string resource for its localized label, which
         * createSuccessMessage reads through getStringResId.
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
    
    // ==================== 권한 관련 유틸리티 ====================
    
    /**
     * 현재 권한 상태 확인
     */
    public static boolean hasStoragePermission(BaseMainActivity activity) {
        // From API 29 the method returns true without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 에서는 MediaStore API 사용으로 권한 불필요
            return true;
        } else {
            // 이전 버전에서는 WRITE_EXTERNAL_STORAGE 권한 필요
            try {
                // Below API 29 a failed check is logged and counted as granted, so this method
                // returns false only when the system reports the permission as not granted.
                return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                       == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                CUtils.LOGW(TAG, "권한 확인 실패: " + e.getMessage());
                return true; // 안전하게 기본값 반환
            }
        }
    }
    
    /**
     * 권한 상태 로깅 (디버깅용)
     */
    public static void logPermissionStatus(BaseMainActivity activity) {
        try {
            CUtils.LOGD(TAG, "=== 권한 상태 확인 ===");
            CUtils.LOGD(TAG, "SDK 버전: " + Build.VERSION.SDK_INT);
            CUtils.LOGD(TAG, "외부 스토리지 상태: " + Environment.getExternalStorageState());
            
            String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            };
            
            // Each permission is checked in its own try, so a failure on the first one still lets
            // the second be logged.
            for (String permission : permissions) {
                try {
                    int granted = activity.checkSelfPermission(permission);
                    CUtils.LOGD(TAG, permission + ": " + 
                               (granted == PackageManager.PERMISSION_GRANTED ? "허용됨" : "거부됨"));
                } catch (Exception e) {
                    CUtils.LOGD(TAG, permission + ": 확인 불가 (" + e.getMessage() + ")");
                }
            }
        } catch (Exception e) {
            CUtils.LOGE(TAG, "권한 상태 로그 실패: " + e.getMessage());
        }
    }
    
    // ==================== 파일명 및 경로 유틸리티 ====================
    
    /**
     * 안전한 파일명 생성 (금지 문자 제거)
     */
    public static String sanitizeFilename(String filename) {
        // Each of the characters backslash, slash, colon, star, question mark, quote, angle
        // brackets and pipe becomes "_"; for example "a:b/c.sgf" becomes "a_b_c.sgf". A null name
        // throws.
        return filename.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
    
    /**
     * 중복되지 않는 파일명 생성
     */
    public static File getUniqueFile(File file) {
        if (!file.exists()) {
            return file;
        }
        
        String filename = file.getName();
        String nameWithoutExt = filename;
        String extension = "";
        
        int lastDotIndex = filename.lastIndexOf('.');
        // Requiring an index above 0 means a leading-dot name such as ".nomedia" has no extension,
        // so it becomes ".nomedia_1".
        if (lastDotIndex > 0) {
            nameWithoutExt = filename.substring(0, lastDotIndex);
            extension = filename.substring(lastDotIndex);
        }
        
        File parent = file.getParentFile();
        int counter = 1;
        
        // Counts up from 1 until a free name turns up: if "game.sgf" and "game_1.sgf" both exist,
        // the result is "game_2.sgf" in the same parent folder.
        while (true) {
            String newFilename = nameWithoutExt + "_" + counter + extension;
            File newFile = new File(parent, newFilename);
            if (!newFile.exists()) {
                return newFile;
            }
            counter++;
        }
    }
    
    /**
     * 타임스탬프가 포함된 파일명 생성
     */
    public static String createTimestampFilename(String prefix, String extension, String dateFormat) {
        // dateFormat is a SimpleDateFormat pattern, and the extension is appended directly, so it
        // must include its dot; for example "shot", ".png" and "HHmmss" at 09:05:07 give
        // "shot_090507.png".
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return prefix + "_" + sdf.format(new Date()) + extension;
    }
    
    // ==================== 파일 처리 유틸리티 ====================
    
    /**
     * URL 디코딩 안전 처리
     */
    public static String safeUrlDecode(String encodedString) {
        // Null, empty and undecodable input all give "", so callers cannot tell them apart.
        // Successful decoding also turns "+" into a space.
        if (encodedString == null || encodedString.isEmpty()) {
            return "";
        }
        
        try {
            // Malformed escapes throw IllegalArgumentException, which returns "" like a failed
            // decoding.
            return URLDecoder.decode(encodedString, UTF_8);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            CUtils.LOGE(TAG, "URL decode failed: " + e.getMessage());
            return "";
        }
    }
    
    /**
     * Base64 헤더 제거
     */
    public static String removeBase64Prefix(String base64String, String prefix) {
        // The prefix must not be null, because startsWith throws on a null prefix. Input without
        // the prefix, including null input, is returned unchanged.
        if (base64String != null && base64String.startsWith(prefix)) {
            return base64String.substring(prefix.length());
        }
        return base64String;
    }
    
    // ==================== 저장소 경로 유틸리티 ====================
    
    /**
     * 외부 저장소 사용 가능 여부 확인
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * 앱 전용 폴더 경로 반환 (디렉토리는 만들지 않음)
     */
    public static File createAppDirectory(
            BaseMainActivity activity,
            String directoryType,
            String subPath) {
        
        // Falls back from the typed external folder to the general external folder and then to
        // internal storage. It only builds the path and creates no folder, so the caller must make
        // the folder before writing.
        File baseDir = activity.getExternalFilesDir(directoryType);
        if (baseDir != null) {
            return new File(baseDir, subPath);
        }
        
        File generalDir = activity.getExternalFilesDir(null);
        if (generalDir != null) {
            return new File(generalDir, subPath);
        }
        
        File internalDir = activity.getFilesDir();
        return new File(internalDir, subPath);
    }
    
    /**
     * 공용 디렉토리 생성 및 접근 가능 여부 확인
     */
    public static File createPublicDirectory(String baseDirectory, String subPath) {
        // Returns null when storage is not mounted or the folder cannot be made. An existing
        // folder is returned without checking whether it can be written.
        if (!isExternalStorageAvailable()) {
            CUtils.LOGE(TAG, "외부 스토리지를 사용할 수 없습니다");
            return null;
        }
        
        File baseDir = Environment.getExternalStoragePublicDirectory(baseDirectory);
        File targetDir = new File(baseDir, subPath);
        
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                CUtils.LOGE(TAG, "공용 디렉토리 생성 실패: " + targetDir.getAbsolutePath());
                return null;
            }
        }
        
        return targetDir;
    }
    
    // ==================== 파일 저장 유틸리티 ====================
    
    /**
     * MediaStore를 통한 파일 저장 (Android 10+ 또는 API 29+)
     */
    public static File saveFileUsingMediaStore(
            BaseMainActivity activity,
            String content,
            String filename,
            String mimeType,
            String relativePath,
            Uri collection) {
        
        // Returns null below API 29, the same value as a failed save, so the caller has to choose
        // the route by API level first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null; // 이 메서드는 API 29+에서만 사용
        }
        
        try {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            
            // A null URI from insert falls through to the final null return.
            Uri fileUri = resolver.insert(collection, values);
            if (fileUri != null) {
                try (OutputStream os = resolver.openOutputStream(fileUri)) {
                    if (os != null) {
                        os.write(content.getBytes(UTF_8));
                        os.flush();
                        CUtils.LOGD(TAG, "MediaStore 파일 저장 완료");
                        
                        // 실제 파일 경로 반환 (MediaStore는 직접 경로를 제공하지 않음)
                        // 호환성을 위해 상대 경로를 기반으로 파일 객체 생성
                        String[] pathParts = relativePath.split("/");
                        File baseDir = Environment.getExternalStoragePublicDirectory(pathParts[0]);
                        for (int i = 1; i < pathParts.length; i++) {
                            baseDir = new File(baseDir, pathParts[i]);
                        }
                        // 같은 이름의 파일이 있으면 MediaStore가 이름을 바꿔 저장하므로 저장된 이름을 읽는다.
                        try (Cursor cursor = resolver.query(fileUri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                filename = cursor.getString(0);
                            }
                        }
                        return new File(baseDir, filename);
                    }
                }
            }
        } catch (Exception e) {
            CUtils.LOGE(TAG, "MediaStore 파일 저장 실패: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * MediaStore를 통한 비트맵 저장 (이미지 전용)
     */
    public static File saveBitmapUsingMediaStore(
            BaseMainActivity activity,
            Bitmap bitmap,
            String filename,
            String relativePath) {
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null; // 이 메서드는 API 29+에서만 사용
        }
        
        try {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE_IMAGE);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            
            // Always goes into the Images collection as image/png, whatever extension the filename
            // has. The quality value 100 has no effect on PNG output.
            Uri fileUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (fileUri != null) {
                try (OutputStream os = resolver.openOutputStream(fileUri)) {
                    if (os != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        os.flush();
                        CUtils.LOGD(TAG, "MediaStore 비트맵 저장 완료");
                        
                        // 실제 파일 경로 반환
                        String[] pathParts = relativePath.split("/");
                        File baseDir = Environment.getExternalStoragePublicDirectory(pathParts[0]);
                        for (int i = 1; i < pathParts.length; i++) {
                            baseDir = new File(baseDir, pathParts[i]);
                        }
                        // 같은 이름의 파일이 있으면 MediaStore가 이름을 바꿔 저장하므로 저장된 이름을 읽는다.
                        try (Cursor cursor = resolver.query(fileUri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                filename = cursor.getString(0);
                            }
                        }
                        return new File(baseDir, filename);
                    }
                }
            }
        } catch (Exception e) {
            CUtils.LOGE(TAG, "MediaStore 비트맵 저장 실패: " + e.getMessage());
        }
        
        return null;
    }
    
    // ==================== 다중 위치 저장 시도 ====================
    
    /**
     * 여러 공용 위치에 파일 저장 시도
     */
    public static File tryMultiplePublicLocations(
            String content,
            String filename,
            String appFolderName) {
        
        // 시도할 위치들 (우선순위 순)
        File[] locations = {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            Environment.getExternalStorageDirectory()
        };
        
        // Tries Downloads, Documents, Pictures and then the storage root, in that order. It skips
        // null or missing folders, returns the first file that saves, and returns null if every
        // location fails.
        for (File baseLocation : locations) {
            if (baseLocation != null && baseLocation.exists()) {
                File file = tryCreateAndSaveFile(baseLocation, content, filename, appFolderName);
                if (file != null) {
                    return file;
                }
            }
        }
        
        return null;
    }
    
    /**
     * 지정된 위치에 파일 생성 및 저장 시도
     */
    public static File tryCreateAndSaveFile(
            File baseLocation,
            String content,
            String filename,
            String appFolderName) {
        
        try {
            File targetDir = new File(baseLocation, appFolderName);
            // Makes the app subfolder when it is missing. A folder that cannot be made or written
            // to returns null so the caller moves on to the next location.
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                return null;
            }
            
            if (!targetDir.canWrite()) {
                return null;
            }
            
            File file = new File(targetDir, filename);
            return tryDirectSaveFile(file, content);
            
        } catch (Exception e) {
            // 조용히 실패 - 다른 위치 시도
            return null;
        }
    }
    
    /**
     * 직접 파일 저장 시도
     */
    public static File tryDirectSaveFile(File file, String content) {
        try {
            // The file actually written may have a suffixed name such as "_1", so callers should
            // use the returned File rather than the one they passed in. Any write error gives
            // null.
            File uniqueFile = getUniqueFile(file);
            try (FileOutputStream fos = new FileOutputStream(uniqueFile)) {
                fos.write(content.getBytes(UTF_8));
                fos.flush();
            }
            CUtils.LOGD(TAG, "파일 저장 성공: " + uniqueFile.getAbsolutePath());
            return uniqueFile;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 직접 비트맵 저장 시도
     */
    public static File tryDirectSaveBitmap(File file, Bitmap bitmap) {
        try {
            // Writes a lossless PNG under a free name, with the same null-on-failure rule as
            // tryDirectSaveFile.
            File uniqueFile = getUniqueFile(file);
            try (FileOutputStream fos = new FileOutputStream(uniqueFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
            CUtils.LOGD(TAG, "비트맵 저장 성공: " + uniqueFile.getAbsolutePath());
            return uniqueFile;
        } catch (Exception e) {
            return null;
        }
    }
    
    // ==================== 미디어 스캔 ====================
    
    /**
     * 미디어 스캔을 통한 갤러리 반영
     */
    public static void notifyGallery(BaseMainActivity activity, File file, String mimeType) {
        try {
            // Null or missing files are ignored.
            if (file != null && file.exists()) {
                // The scan runs asynchronously and its callback only logs, so the call returns
                // before the gallery is updated.
                MediaScannerConnection.scanFile(
                    activity,
                    new String[]{file.getAbsolutePath()},
                    new String[]{mimeType},
                    (path, uri) -> CUtils.LOGD(TAG, "미디어 스캔 완료: " + path)
                );
            }
        } catch (Exception e) {
            CUtils.LOGE(TAG, "미디어 스캔 실패: " + e.getMessage());
        }
    }
    
    // ==================== 안전한 맵 처리 ====================
    
    /**
     * 안전한 맵에서 문자열 추출
     */
    public static String getStringParam(Map<String, String> params, String key) {
        // A null map, a missing key and a null value all give "".
        if (params == null) {
            return "";
        }
        String value = params.get(key);
        return value != null ? value : "";
    }
    
    // ==================== 로컬라이징 관련 ====================
    
    /**
     * 성공 메시지 생성 (로컬라이징 지원)
     */
    public static String createSuccessMessage(
            BaseMainActivity activity,
            String filePath,
            String fileName,
            FileType fileType) {
        
        try {
            // 1. 먼저 파일 타입별 문자열을 가져옴
            String fileTypeStr = activity.getString(fileType.getStringResId());
            
            // 2. 저장 위치별 메시지 결정
            if (filePath.contains("/Pictures/")) {
                return activity.getString(R.string.msg_save_success_pictures, fileTypeStr, fileName);
            } else if (filePath.contains("/Download/")) {
                return activity.getString(R.string.msg_save_success_downloads, fileTypeStr, fileName);
            } else if (filePath.contains("/Android/data/")) {
                return activity.getString(R.string.msg_save_success_app_folder, fileTypeStr, fileName);
            } else {
                return activity.getString(R.string.msg_save_success_general, fileTypeStr, fileName);
            }
        } catch (Exception e) {
            // A null filePath or a missing resource also ends up here. The fallback uses the enum
            // constant's name, for example "SGF_FILE saved: game.sgf".
            CUtils.LOGE(TAG, "메시지 생성 실패: " + e.getMessage());
            // 기본 메시지 반환
            return fileType.name() + " saved: " + fileName;
        }
    }
}
