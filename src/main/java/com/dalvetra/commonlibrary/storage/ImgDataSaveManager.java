package com.dalvetra.commonlibrary.storage;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.dalvetra.commonlibrary.app.AppManager;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.io.File;
import java.util.Map;

/**
 * 이미지 데이터 저장 요청 관리 클래스
 * <p>
 * 주요 기능:
 * - 스크린샷 저장 요청 처리
 * - 저장소 권한 요청 및 관리
 * - 다중 저장 전략을 통한 파일 저장
 * - MediaStore를 활용한 Android 10+ 호환성 지원
 * - 파일 저장 결과에 따른 사용자 피드백 처리
 */
public class ImgDataSaveManager {
    private static final String TAG = "[WebSolterio] " + ImgDataSaveManager.class.getSimpleName();
    /**
     * 스크린샷 권한 요청 코드
     */
    public static final int REQUEST_CODE_SCREENSHOT_PERMISSION = 1002;
    /**
     * 스크린샷 디렉토리명
     */
    private static final String SCREENSHOT_DIR_NAME = "solterio_screenshots";
    /**
     * 스크린샷 날짜 포맷
     */
    private static final String SCREENSHOT_DATE_FORMAT = "yyyyMMdd_HHmmss";
    /**
     * 이미지 확장자
     */
    private static final String IMAGE_EXTENSION = ".png";
    private final AppManager.BaseMainActivity baseMainActivity;
    /**
     * 권한 대기 중인 데이터 임시 저장
     */
    private Bitmap pendingScreenshot = null;
    /**
     * Holds the pending bitmap and filename only while a permission request is outstanding; both
     * are cleared in clearPendingData.
     */
    private String pendingFilename = null;
    /**
     * 콜백 인터페이스
     */
    private ScreenshotSaveCallback callback;
    public ImgDataSaveManager(AppManager.BaseMainActivity baseMainActivity) {
        this.baseMainActivity = baseMainActivity;
    }

    /**
     * 스크린샷 저장 요청 (매개변수 기반)
     *
     * @param params   이미지 데이터 및 타임스탬프 매개변수 Map
     * @param callback 저장 결과 콜백
     */
    public void saveScreenshotFromParams(Map<String, String> params,
                                         ScreenshotSaveCallback callback) {
        // Replaces any earlier callback, so results from a still-pending permission request go to
        // the newest caller.
        this.callback = callback;
        try {
            // 1. 매개변수에서 imageData 추출
            String imageData = StorageUtils.getStringParam(params, "imageData");
            String timestamp = StorageUtils.getStringParam(params, "timestamp");
            CUtils.LOGD(TAG, "스크린샷 저장 요청 - imageData: " + imageData);
            CUtils.LOGD(TAG, "스크린샷 저장 요청 - timestamp: " + timestamp);
            // 2. Base64를 비트맵으로 변환
            try {
                if (imageData == null || imageData.isEmpty()) {
                    notifyFailure("이미지 데이터가 없습니다.");
                    return;
                }
                // URL 디코딩된 데이터에서 "data:image/png;base64," 접두어 제거
                String base64Only = StorageUtils.safeUrlDecode(imageData);
                String PREFIX_PNG_BASE64 = "data:image/png;base64,";
                // The prefix is removed after URL decoding, because the encoded form would not
                // match the literal "data:image/png;base64," text.
                base64Only = StorageUtils.removeBase64Prefix(base64Only, PREFIX_PNG_BASE64);
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // inner catch turns into the format error message.
                byte[] imageBytes = Base64.decode(base64Only, Base64.DEFAULT);
                Bitmap screenshot = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                if (screenshot == null || screenshot.isRecycled()) {
                    CUtils.LOGD(TAG, "비트맵 생성 실패");
                    notifyFailure("이미지 변환에 실패했습니다");
                    return;
                }

                // 3. 파일명 생성
                String filename = createScreenshotFilename("");
                CUtils.LOGD(TAG, "스크린샷 파일명: " + filename);
                // 4. 저장 권한 확인 및 저장 실행
                saveScreenshotWithPermissionCheck(screenshot, filename);
                // This runs after the save call, which may already have recycled the bitmap when
                // the save failed and fell back.
                CUtils.LOGD(TAG, "비트맵 생성 성공 - 크기: " +
                        screenshot.getWidth() + "x" + screenshot.getHeight());

            } catch (IllegalArgumentException e) {
                CUtils.LOGE(TAG, "잘못된 Base64 형식: " + e.getMessage());
                notifyFailure("이미지 데이터 형식이 잘못되었습니다");
            } catch (Exception e) {
                CUtils.LOGE(TAG, "비트맵 변환 실패: " + e.getMessage());
                notifyFailure("이미지 변환 중 오류가 발생했습니다");
            }

        } catch (Exception e) {
            notifyFailure("스크린샷 저장 중 오류 발생: " + e.getMessage());
        }
    }

    /**
     * 저장 권한 확인 후 스크린샷 저장
     */
    private void saveScreenshotWithPermissionCheck(Bitmap screenshot, String filename) {
        if (StorageUtils.hasStoragePermission(baseMainActivity)) {
            // 권한이 있으면 바로 저장
            executeScreenshotSave(screenshot, filename);
        } else {
            // 권한이 없으면 요청
            requestStoragePermissionAndSave(screenshot, filename);
        }
    }

    /**
     * 저장소 권한 요청 및 저장 처리
     */
    private void requestStoragePermissionAndSave(Bitmap screenshot, String filename) {
        CUtils.LOGD(TAG, "저장소 권한 요청 시작");
        // 권한 대기 중인 데이터 저장
        this.pendingScreenshot = screenshot;
        this.pendingFilename = filename;
        try {
            // 권한 요청
            baseMainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_SCREENSHOT_PERMISSION);
            // 콜백으로 권한 요청 상태 알림
            if (callback != null) {
                callback.onPermissionRequired();
            }

        } catch (Exception e) {
            CUtils.LOGE(TAG, "권한 요청 실패: " + e.getMessage());
            // 권한 요청 실패 시 앱 전용 디렉토리에 저장 시도
            File savedFile = saveScreenshotToAppDirectory(screenshot, filename);
            handleSaveResult(savedFile, filename);
            clearPendingData();
        }
    }

    /**
     * 권한 결과 처리
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_SCREENSHOT_PERMISSION) {
            // An empty grantResults array, as when the request is cancelled, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            CUtils.LOGD(TAG, "저장소 권한 요청 결과: " + (granted ? "허용됨" : "거부됨"));
            if (granted) {
                // Nothing is saved if the pending data was already cleared, for example by an
                // earlier result for the same request code.
                if (pendingScreenshot != null && pendingFilename != null) {
                    // 권한 허용됨 - 대기 중인 스크린샷 저장
                    executeScreenshotSave(pendingScreenshot, pendingFilename);
                }
            } else {
                // 권한 거부됨
                notifyFailure("저장소 권한이 거부되어 스크린샷을 저장할 수 없습니다.\n설정에서 저장소 권한을 허용한 후 다시 시도해주세요.");
            }
            // 대기 중인 데이터 정리
            clearPendingData();
        }
    }

    /**
     * 실제 스크린샷 저장 실행
     */
    private void executeScreenshotSave(Bitmap screenshot, String filename) {
        StorageUtils.logPermissionStatus(baseMainActivity);
        // 다단계 저장 전략
        // 1. Android 10+ : MediaStore 방식
        // 2. 전통적인 공용 폴더 방식
        File savedFile = saveScreenshotWithMultipleStrategies(screenshot, filename);
        handleSaveResult(savedFile, filename);
    }

    /**
     * 다양한 전략으로 스크린샷 저장 시도
     */
    private File saveScreenshotWithMultipleStrategies(Bitmap screenshot, String filename) {
        // 1. 표준 방식 시도 (Android 10+ 대응)
        File savedFile = saveScreenshotToOptimalLocation(screenshot, filename);
        if (savedFile != null) {
            return savedFile;
        }
        // 2. 공용 영역 직접 접근 시도
        CUtils.LOGD(TAG, "표준 방법 실패, 강제 공용 영역 저장 시도");
        savedFile = saveScreenshotToPublicAreaForced(screenshot, filename);
        if (savedFile != null) {
            return savedFile;
        }
        // 3. 앱 전용 디렉토리 사용
        CUtils.LOGD(TAG, "모든 공용 저장 실패, 앱 전용 디렉토리 사용");
        return saveScreenshotToAppDirectory(screenshot, filename);
    }

    /**
     * 스크린샷을 최적 위치에 저장 (API 레벨별 대응)
     */
    private File saveScreenshotToOptimalLocation(Bitmap screenshot, String filename) {
        CUtils.LOGD(TAG, "=== 스크린샷 저장 위치 선택 시작 ===");
        // Android 10+ : MediaStore 방식 시도
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CUtils.LOGD(TAG, "1단계: MediaStore 방식 시도");
            File mediaStoreFile = StorageUtils.saveBitmapUsingMediaStore(baseMainActivity, screenshot, filename, Environment.DIRECTORY_PICTURES + "/" + SCREENSHOT_DIR_NAME);
            if (mediaStoreFile != null) {
                return mediaStoreFile;
            }
        }
        // 전통적인 방식 시도
        CUtils.LOGD(TAG, "2단계: 전통적인 공용 폴더 방식 시도");
        return saveScreenshotToPublicPicturesFolder(screenshot, filename);
    }

    /**
     * 공용 Pictures 폴더에 저장 시도
     */
    private File saveScreenshotToPublicPicturesFolder(Bitmap screenshot, String filename) {
        try {
            File picturesDir = StorageUtils.createPublicDirectory(Environment.DIRECTORY_PICTURES, SCREENSHOT_DIR_NAME);
            if (picturesDir == null) {
                return null;
            }
            // 바로 파일로 저장 시도
            File screenshotFile = new File(picturesDir, filename);
            File result = StorageUtils.tryDirectSaveBitmap(screenshotFile, screenshot);
            if (result != null) {
                CUtils.LOGD(TAG, "스크린샷 공용 Pictures 폴더 저장 완료: " + result.getAbsolutePath());
            }
            return result;
        } catch (Exception e) {
            CUtils.LOGE(TAG, "공용 Pictures 폴더 스크린샷 저장 실패: " + e.getMessage());
            return null;
        }
    }

    /**
     * 공용 영역에 강제 저장 시도
     */
    private File saveScreenshotToPublicAreaForced(Bitmap screenshot, String filename) {
        try {
            // 공용 디렉토리들 강제 접근 시도
            File[] publicDirs = {Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), Environment.getExternalStorageDirectory() // 루트 디렉토리
            };
            for (File baseDir : publicDirs) {
                if (baseDir != null && baseDir.exists()) {
                    File result = tryCreateAndSaveScreenshot(baseDir, screenshot, filename);
                    if (result != null) {
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            CUtils.LOGE(TAG, "강제 공용 영역 저장 실패: " + e.getMessage());
        }
        return null;
    }

    /**
     * 앱 전용 디렉토리에 저장 (최후의 수단)
     */
    private File saveScreenshotToAppDirectory(Bitmap screenshot, String filename) {
        try {
            File appDir = StorageUtils.createAppDirectory(baseMainActivity, SCREENSHOT_DIR_NAME, Environment.DIRECTORY_PICTURES);
            // When the subdirectory cannot be created, the file goes into the parent directory
            // with a prefixed name, e.g. "solterio_screenshots_" + filename.
            if (!appDir.exists() && !appDir.mkdirs()) {
                // 그래도 실패하면 Files 루트 사용
                appDir = appDir.getParentFile();
                if (appDir != null && appDir.canWrite()) {
                    File screenshotFile = new File(appDir, SCREENSHOT_DIR_NAME + "_" + filename);
                    return StorageUtils.tryDirectSaveBitmap(screenshotFile, screenshot);
                }
                return null;
            }
            File screenshotFile = new File(appDir, filename);
            return StorageUtils.tryDirectSaveBitmap(screenshotFile, screenshot);
        } catch (Exception e) {
            CUtils.LOGE(TAG, "앱 디렉토리 스크린샷 저장 실패: " + e.getMessage());
            return null;
        }
    }

    /**
     * 디렉토리 생성 후 스크린샷 저장 시도
     */
    private File tryCreateAndSaveScreenshot(File baseDir, Bitmap screenshot, String filename) {
        try {
            File screenshotDir = new File(baseDir, SCREENSHOT_DIR_NAME);
            // Returns null when the directory is missing and cannot be created, so the caller
            // moves on to the next base directory.
            if (!screenshotDir.exists() && !screenshotDir.mkdirs()) {
                return null;
            }
            if (!screenshotDir.canWrite()) {
                return null;
            }
            File screenshotFile = new File(screenshotDir, filename);
            return StorageUtils.tryDirectSaveBitmap(screenshotFile, screenshot);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 스크린샷 파일명 생성
     */
    private String createScreenshotFilename(String requestedFilename) {
        if (requestedFilename == null || requestedFilename.trim().isEmpty()) {
            // 타임스탬프 기반 자동 파일명 생성
            return StorageUtils.createTimestampFilename("solterio_screenshot", IMAGE_EXTENSION, SCREENSHOT_DATE_FORMAT);
        }
        String filename = requestedFilename.trim();
        // The check ignores case, so "shot.PNG" keeps its name while "shot" becomes "shot.png"
        // before sanitizing.
        if (!filename.toLowerCase().endsWith(IMAGE_EXTENSION)) {
            filename += IMAGE_EXTENSION;
        }
        return StorageUtils.sanitizeFilename(filename);
    }

    /**
     * 저장 결과 처리
     */
    private void handleSaveResult(File savedFile, String filename) {
        if (savedFile != null) {
            String actualPath = savedFile.getAbsolutePath();
            String successMessage = StorageUtils.createSuccessMessage(baseMainActivity, actualPath, savedFile.getName(), StorageUtils.FileType.SCREENSHOT);
            // 갤러리 스캔
            StorageUtils.notifyGallery(baseMainActivity, savedFile, StorageUtils.MIME_TYPE_IMAGE);
            // 성공 알림
            CUtils.ShowToast(successMessage);
            CUtils.LOGD(TAG, "스크린샷 저장 성공: " + actualPath);
            // 콜백으로 성공 상태 알림
            if (callback != null) {
                callback.onSaveSuccess(savedFile, actualPath);
            }
        } else {
            notifyFailure("스크린샷 저장에 실패했습니다.");
        }
    }

    /**
     * 실패 알림
     */
    private void notifyFailure(String message) {
        // Every failure shows a toast, even when a callback is registered and also receives the
        // same message.
        CUtils.ShowToast(message);
        CUtils.LOGE(TAG, message);
        // 콜백으로 실패 상태 알림
        if (callback != null) {
            callback.onSaveFailure(message);
        }
    }

    /**
     * 대기 중인 데이터 정리
     */
    private void clearPendingData() {
        // Recycling frees the pixel memory, so the bitmap must not be used after this point.
        if (pendingScreenshot != null && !pendingScreenshot.isRecycled()) {
            pendingScreenshot.recycle();
        }
        pendingScreenshot = null;
        pendingFilename = null;
    }

    /**
     * 스크린샷 저장 콜백 인터페이스
     */
    public interface ScreenshotSaveCallback {
        /**
         * 스크린샷 저장 성공
         *
         * @param savedFile    저장된 파일
         * @param absolutePath 저장된 파일의 절대 경로
         */
        void onSaveSuccess(File savedFile, String absolutePath);

        /**
         * 스크린샷 저장 실패
         *
         * @param errorMessage 에러 메시지
         */
        void onSaveFailure(String errorMessage);

        /**
         * 저장소 권한 요청 필요
         */
        void onPermissionRequired();
    }
}
