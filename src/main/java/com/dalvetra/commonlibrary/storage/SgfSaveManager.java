/*
 * Saves SGF text taken from a request parameter map to a file, choosing the location through a
 * chain of fallbacks, and reports the outcome by toast, log and an optional callback, plus an
 * analytics event on success. saveSgfFromParams checks and URL-decodes the data and builds a
 * filename. It then saves at once, or, when storage permission is missing, requests
 * WRITE_EXTERNAL_STORAGE and holds the content in the pending fields. The hosting activity must
 * forward its permission result to handlePermissionResult, which resumes or fails the held save. A
 * save tries MediaStore Downloads, then a public Downloads subfolder, then other public locations,
 * then an app directory.
 */
package com.dalvetra.commonlibrary.storage;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.dalvetra.commonlibrary.app.AppManager;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.io.File;
import java.util.Map;

/**
 * SGF 파일 저장 전용 매니저 클래스
 * - 권한 처리
 * - 다양한 저장 전략 시도
 * - MediaStore 활용
 * - 사용자 피드백 제공
 */
public class SgfSaveManager {

    private static final String TAG = "[WebSolterio] " + SgfSaveManager.class.getSimpleName();
    private static final String SGF_DIR_NAME = "solterio";
    private static final String SGF_FILE_EXTENSION = ".sgf";
    private static final String SGF_DATE_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * Tags the permission request so handlePermissionResult can ignore results that belong to
     * other requests.
     */
    public static final int REQUEST_CODE_STORAGE_PERMISSION = 1001;

    private final AppManager.BaseMainActivity baseMainActivity;
    /**
     * Replaced on every saveSgfFromParams call and may be null, so each notification path checks
     * it before use.
     */
    private SgfSaveCallback callback;

    /**
     * Hold the decoded content and final filename between the permission request and its result;
     * set only in requestStoragePermissionAndSave.
     */
    private String pendingSgfContent = null;
    private String pendingSgfFilename = null;

    /**
     * onPermissionRequired fires right after the request is issued, before the user answers;
     * success or failure for that save arrives later through handlePermissionResult.
     */
    public interface SgfSaveCallback {
        void onSaveSuccess(File file, String location);
        void onSaveFailure(String error);
        void onPermissionRequired();
    }

    public SgfSaveManager(AppManager.BaseMainActivity activity) {
        this.baseMainActivity = activity;
    }

    /**
     * SGF 파일 저장 실행
     */
    public void saveSgfFromParams(Map<String, String> params, SgfSaveCallback callback) {
        this.callback = callback;

        // Any exception from parameter reading, decoding or saving becomes a failure notification
        // instead of reaching the caller.
        try {
            String sgfData = StorageUtils.getStringParam(params, "sgf");
            String filename = StorageUtils.getStringParam(params, "filename");

            if (sgfData.isEmpty()) {
                notifyFailure("SGF 데이터가 없습니다.");
                return;
            }

            // An empty result after decoding is reported as a decoding failure, separately from
            // the raw data being empty.
            sgfData = StorageUtils.safeUrlDecode(sgfData);
            if (sgfData.isEmpty()) {
                notifyFailure("SGF 데이터 디코딩에 실패했습니다.");
                return;
            }

            String finalFilename = createSgfFilename(filename);
            saveSgfWithPermissionCheck(sgfData, finalFilename);

        } catch (Exception e) {
            notifyFailure("SGF 저장 중 오류 발생: " + e.getMessage());
        }
    }

    /**
     * 권한 확인 후 저장 실행
     */
    private void saveSgfWithPermissionCheck(String sgfContent, String filename) {
        if (StorageUtils.hasStoragePermission(baseMainActivity)) {
            executeSgfSave(sgfContent, filename);
        } else {
            requestStoragePermissionAndSave(sgfContent, filename);
        }
    }

    /**
     * 저장소 권한 요청
     */
    private void requestStoragePermissionAndSave(String sgfContent, String filename) {
        CUtils.LOGD(TAG, "저장소 권한 요청 시작");

        pendingSgfContent = sgfContent;
        pendingSgfFilename = filename;

        try {
            // The request is asynchronous, so the save does not continue here; it resumes only
            // when the activity passes the result to handlePermissionResult.
            baseMainActivity.requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_CODE_STORAGE_PERMISSION
            );

            if (callback != null) {
                callback.onPermissionRequired();
            }

        } catch (Exception e) {
            // If the request itself throws, no result will ever arrive, so the save goes straight
            // to the app directory, skipping every public strategy, and the held data is dropped.
            CUtils.LOGE(TAG, "권한 요청 실패: " + e.getMessage());
            File savedFile = saveSgfToAppDirectory(sgfContent, filename);
            handleSaveResult(savedFile, filename);
            clearPendingData();
        }
    }

    /**
     * 권한 요청 결과 처리
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            // Only the first entry is checked because only one permission is requested; an empty
            // grantResults counts as denied.
            boolean permissionGranted = grantResults.length > 0 &&
                                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
            CUtils.LOGD(TAG, "저장소 권한 요청 결과: " + (permissionGranted ? "허용됨" : "거부됨"));

            if (permissionGranted) {
                // With nothing held, for example after the data was already cleared, a grant saves
                // nothing.
                if (pendingSgfContent != null && pendingSgfFilename != null) {
                    executeSgfSave(pendingSgfContent, pendingSgfFilename);
                }
            } else {
                notifyFailure("저장소 권한이 거부되어 SGF 파일을 저장할 수 없습니다.\n설정에서 저장소 권한을 허용한 후 다시 시도해주세요.");
            }

            // Cleared on both outcomes so a later result with the same request code cannot save
            // stale content.
            clearPendingData();
        }
    }

    /**
     * 실제 SGF 저장 실행
     */
    private void executeSgfSave(String sgfContent, String filename) {
        StorageUtils.logPermissionStatus(baseMainActivity);
        File savedFile = saveSgfWithMultipleStrategies(sgfContent, filename);
        handleSaveResult(savedFile, filename);
    }

    /**
     * 다양한 전략으로 SGF 저장 시도
     */
    private File saveSgfWithMultipleStrategies(String sgfContent, String filename) {
        // Each strategy returns null on failure, which lets the next one run; only the last result
        // can reach handleSaveResult as null.
        File result = saveSgfToOptimalLocation(sgfContent, filename);
        if (result != null) return result;

        CUtils.LOGD(TAG, "표준 방법 실패, 강제 공용 영역 저장 시도");
        result = StorageUtils.tryMultiplePublicLocations(sgfContent, filename, SGF_DIR_NAME);
        if (result != null) return result;

        CUtils.LOGD(TAG, "모든 공용 저장 실패, 앱 전용 디렉토리 사용");
        return saveSgfToAppDirectory(sgfContent, filename);
    }

    /**
     * SGF 저장 최적 위치 선택
     */
    private File saveSgfToOptimalLocation(String sgfContent, String filename) {
        CUtils.LOGD(TAG, "=== SGF 저장 위치 선택 시작 ===");

        // MediaStore is tried only on Android 10 and above; on older versions, or when it returns
        // null, the direct public folder path is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CUtils.LOGD(TAG, "1단계: MediaStore 방식 시도");
            File result = StorageUtils.saveFileUsingMediaStore(
                baseMainActivity, sgfContent, filename, StorageUtils.MIME_TYPE_SGF,
                Environment.DIRECTORY_DOWNLOADS + "/" + SGF_DIR_NAME,
                MediaStore.Downloads.EXTERNAL_CONTENT_URI
            );
            if (result != null) return result;
        }

        CUtils.LOGD(TAG, "2단계: 전통적인 공용 폴더 방식 시도");
        return saveSgfToPublicDownloadFolder(sgfContent, filename);
    }

    private File saveSgfToPublicDownloadFolder(String sgfContent, String filename) {
        try {
            File publicDownloadDir = StorageUtils.createPublicDirectory(Environment.DIRECTORY_DOWNLOADS, SGF_DIR_NAME);
            // A null directory means the public folder could not be prepared, which sends the
            // caller on to the next strategy.
            if (publicDownloadDir == null) return null;

            File sgfFile = new File(publicDownloadDir, filename);
            File result = StorageUtils.tryDirectSaveFile(sgfFile, sgfContent);
            if (result != null) {
                CUtils.LOGD(TAG, "SGF 파일 공용 다운로드 폴더 저장 완료: " + result.getAbsolutePath());
            }
            return result;

        } catch (Exception e) {
            CUtils.LOGE(TAG, "공용 다운로드 폴더 SGF 저장 실패: " + e.getMessage());
            return null;
        }
    }

    private File saveSgfToAppDirectory(String sgfContent, String filename) {
        try {
            // Documents is the subdirectory type passed for the app-specific location.
            File appDir = StorageUtils.createAppDirectory(baseMainActivity, SGF_DIR_NAME, Environment.DIRECTORY_DOCUMENTS);
            if (!appDir.exists()) {
                if (!appDir.mkdirs()) {
                    File parentDir = appDir.getParentFile();
                    if (parentDir != null && parentDir.canWrite()) {
                        // If the app directory cannot be created, the file goes into its parent
                        // instead, with the directory name as a prefix, so for example "game.sgf"
                        // becomes "solterio_game.sgf".
                        File sgfFile = new File(parentDir, SGF_DIR_NAME + "_" + filename);
                        return StorageUtils.tryDirectSaveFile(sgfFile, sgfContent);
                    }
                    // Null when neither the app directory nor a writable parent is available.
                    return null;
                }
            }

            File sgfFile = new File(appDir, filename);
            return StorageUtils.tryDirectSaveFile(sgfFile, sgfContent);

        } catch (Exception e) {
            CUtils.LOGE(TAG, "앱 디렉토리 SGF 저장 실패: " + e.getMessage());
            return null;
        }
    }

    /**
     * A requested name is trimmed, given ".sgf" unless it already ends with it in any case, then
     * sanitized, so " game " becomes "game.sgf" and "Game.SGF" is kept. A null or blank name gets
     * a timestamp name built from "solterio" and the date pattern.
     */
    private String createSgfFilename(String requestedFilename) {
        if (requestedFilename != null && !requestedFilename.trim().isEmpty()) {
            String filename = requestedFilename.trim();
            if (!filename.toLowerCase().endsWith(SGF_FILE_EXTENSION)) {
                filename += SGF_FILE_EXTENSION;
            }
            return StorageUtils.sanitizeFilename(filename);
        }
        return StorageUtils.createTimestampFilename(SGF_DIR_NAME, SGF_FILE_EXTENSION, SGF_DATE_FORMAT);
    }

    private void handleSaveResult(File savedFile, String filename) {
        if (savedFile != null) {
            String location = savedFile.getAbsolutePath();
            String displayMessage = StorageUtils.createSuccessMessage(baseMainActivity, location, savedFile.getName(), StorageUtils.FileType.SGF_FILE);

            CUtils.ShowToast(displayMessage);
            CUtils.LOGD(TAG, "SGF 저장 성공: " + location);

            if (callback != null) {
                callback.onSaveSuccess(savedFile, location);
            }

            // The label depends only on the path containing "/Download/", so any other path,
            // including other public locations, is recorded as app-only.
            String storageType = location.contains("/Download/") ? "공용다운로드" : "앱전용";
            baseMainActivity.OnAnalytics("SGF저장," + storageType + "," + savedFile.getName());

        } else {
            notifyFailure("SGF 파일 저장에 실패했습니다.");
        }
    }

    /**
     * Shows the message to the user, logs it, and passes the same text to the callback when one is
     * set.
     */
    private void notifyFailure(String error) {
        CUtils.ShowToast(error);
        CUtils.LOGE(TAG, error);

        if (callback != null) {
            callback.onSaveFailure(error);
        }
    }

    private void clearPendingData() {
        pendingSgfContent = null;
        pendingSgfFilename = null;
    }
}
