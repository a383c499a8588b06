package com.dalvetra.commonlibrary.sgf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.storage.StorageUtils;

import java.io.File;
import java.util.Map;

/**
 * SGF(Smart Game Format) 파일 저장 전용 매니저 클래스
 * 
 * SGF 파일 저장 로직을 전담합니다.
 * 1. SGF 데이터 디코딩 및 검증
 * 2. 저장 권한 관리 (Android 10+ 대응)
 * 3. MediaStore API 및 fallback 방식으로 파일 저장
 * 4. 사용자에게 저장 결과 알림
 * 
 * 주요 기능:
 * - SGF 게임 데이터 저장 및 권한 관리
 * - Android 10+ MediaStore 저장 방식 지원
 * - 다중 저장 경로 전략 (MediaStore → 공용 폴더 → 앱전용)
 * - 사용자 친화적 파일명 생성
 */
public class SgfSaveManager {
    
    private static final String TAG = "SgfSaveManager";
    public static final int REQUEST_CODE_STORAGE_PERMISSION = 1001;
    
    // SGF 저장 설정 상수
    private static final String SGF_DIR_NAME = "solterio";
    private static final String SGF_FILE_EXTENSION = ".sgf";
    private static final String SGF_DATE_FORMAT = "yyyyMMdd_HHmmss";
    
    // 의존성
    private final BaseMainActivity baseMainActivity;
    private SgfSaveCallback callback;
    
    // 임시 데이터 저장용
    private String pendingSgfContent = null;
    private String pendingSgfFilename = null;
    
    /**
     * SGF 저장 결과 콜백 인터페이스
     */
    public interface SgfSaveCallback {
        void onSaveSuccess(File savedFile, String path);
        void onSaveFailure(String errorMessage);
        void onPermissionRequired();
    }
    
    /**
     * SGF 저장 매니저 생성자
     * 
     * @param baseMainActivity Activity 컨텍스트
     */
    public SgfSaveManager(BaseMainActivity baseMainActivity) {
        this.baseMainActivity = baseMainActivity;
    }
    
    /**
     * SGF 파일 저장 요청 처리 - 메인 메서드
     * 
     * @param params 요청 파라미터 (sgf: URL 인코딩된 SGF 데이터, filename: 파일명)
     * @param callback 저장 결과 콜백
     */
    public void saveSgfFromParams(Map<String, String> params, SgfSaveCallback callback) {
        // The callback is kept in a field and replaced on every call, so a pending permission
        // result reports to the most recent caller.
        this.callback = callback;
        
        try {
            String rawSgfData = StorageUtils.getStringParam(params,"sgf");
            String rawFilename = StorageUtils.getStringParam(params,"filename");
            
            // SGF 데이터 빈 값 확인
            if (rawSgfData.isEmpty()) {
                notifyFailure("SGF 데이터가 없습니다.");
                return;
            }
            
            // SGF 데이터 URL 디코딩
            String sgfData = StorageUtils.safeUrlDecode(rawSgfData);
            
            // 디코딩 결과 빈 문자열 처리
            if (sgfData.isEmpty()) {
                notifyFailure("SGF 데이터 디코딩에 실패했습니다.");
                return;
            }
            
            // 파일명 처리 (기본값 포함)
            String filename = createSgfFilename(rawFilename);
            
            // 저장 권한 확인 및 저장 실행
            saveSgfWithPermissionCheck(sgfData, filename);
            
        } catch (Exception e) {
            // Exceptions thrown along the direct save path end up here and are reported through
            // notifyFailure.
            notifyFailure("SGF 저장 중 오류 발생: " + e.getMessage());
        }
    }
    
    /**
     * 저장 권한 확인 후 SGF 파일 저장 실행
     * 
     * @param sgfData SGF 게임 데이터
     * @param filename 파일명
     */
    private void saveSgfWithPermissionCheck(String sgfData, String filename) {
        if (StorageUtils.hasStoragePermission(baseMainActivity)) {
            // 이미 권한이 있으면 바로 저장
            executeSgfSave(sgfData, filename);
        } else {
            // 권한이 없으면 권한 요청
            requestStoragePermissionAndSave(sgfData, filename);
        }
    }
    
    /**
     * 저장소 권한 요청 및 저장 처리
     * 
     * @param sgfData SGF 게임 데이터
     * @param filename 파일명
     */
    private void requestStoragePermissionAndSave(String sgfData, String filename) {
        CUtils.LOGD(TAG, "저장소 권한 요청 시작");
        
        // 저장할 데이터 임시 보관
        pendingSgfContent = sgfData;
        pendingSgfFilename = filename;
        
        try {
            // 간단한 권한 요청만 수행
            String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            baseMainActivity.requestPermissions(new String[]{storagePermission}, REQUEST_CODE_STORAGE_PERMISSION);
            
            // onPermissionRequired fires right after the request is issued, before the user
            // answers, so the caller learns of the outcome later through onSaveSuccess or
            // onSaveFailure.
            if (callback != null) {
                callback.onPermissionRequired();
            }
            
        } catch (Exception e) {
            // If the request itself throws, the save goes straight to the app directory, which
            // does not depend on the storage permission.
            CUtils.LOGE(TAG, "권한 요청 실패: " + e.getMessage());
            // 권한 요청 실패 시에도 앱 디렉토리 저장 시도
            File savedFile = saveSgfToAppDirectory(sgfData, filename);
            handleSaveResult(savedFile, filename);
            clearPendingData();
        }
    }
    
    /**
     * Activity의 onRequestPermissionsResult에서 호출되어야 하는 메서드
     * 
     * @param requestCode 권한 요청 코드
     * @param permissions 요청한 권한들
     * @param grantResults 권한 허용 결과
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored and leave the pending data in place.
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            // An empty grantResults array counts as denied; only the first entry is checked,
            // matching the single permission requested in requestStoragePermissionAndSave.
            boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            
            CUtils.LOGD(TAG, "저장소 권한 요청 결과: " + (permissionGranted ? "허용됨" : "거부됨"));
            
            if (permissionGranted) {
                // 권한 허용 시 보관된 데이터가 있으면 저장 진행
                if (pendingSgfContent != null && pendingSgfFilename != null) {
                    executeSgfSave(pendingSgfContent, pendingSgfFilename);
                }
            } else {
                // 권한 거부 시 사용자 안내
                String message = "저장소 권한이 거부되어 SGF 파일을 저장할 수 없습니다.\n설정에서 저장소 권한을 허용한 후 다시 시도해주세요.";
                notifyFailure(message);
            }
            
            // Pending data is cleared for every result with this request code, granted or denied,
            // so a later grant cannot replay an old save.
            clearPendingData();
        }
    }
    
    /**
     * SGF 파일 실제 저장 실행
     * 
     * @param sgfData SGF 게임 데이터
     * @param filename 파일명
     */
    private void executeSgfSave(String sgfData, String filename) {
        // 저장 시작 전 권한 상태 로깅
        StorageUtils.logPermissionStatus(baseMainActivity);
        
        // Android 버전별 다중 저장 전략 시도
        File savedFile = saveSgfWithMultipleStrategies(sgfData, filename);
        
        // 결과 처리 및 사용자 알림
        handleSaveResult(savedFile, filename);
    }
    
    /**
     * 다중 저장 전략을 이용한 SGF 파일저장
     * Android 버전과 저장소 권한 상태에 따라 다른 접근법 시도
     * 
     * @param sgfData SGF 게임 데이터 (저장할 내용)
     * @param filename 파일명
     * @return 저장 성공시 File 객체, 실패시 null
     */
    private File saveSgfWithMultipleStrategies(String sgfData, String filename) {
        // Strategies run in order and the first non-null File wins: MediaStore or public Download
        // folder, then other public locations, then the app directory.
        File savedFile = null;
        
        // 1단계: MediaStore, 공용 Downloads 폴더
        savedFile = saveSgfToOptimalLocation(sgfData, filename);
        if (savedFile != null) {
            return savedFile;
        }
        
        // 2단계: 강제 공용 영역 저장 시도
        CUtils.LOGD(TAG, "표준 방법 실패, 강제 공용 영역 저장 시도");
        savedFile = StorageUtils.tryMultiplePublicLocations(sgfData, filename, SGF_DIR_NAME);
        if (savedFile != null) {
            return savedFile;
        }
        
        // 3단계: 앱 전용 디렉토리 시도 (최후 수단)
        CUtils.LOGD(TAG, "모든 공용 저장 실패, 앱 전용 디렉토리 사용");
        // The last strategy's result is returned as-is, so null here means every strategy failed.
        savedFile = saveSgfToAppDirectory(sgfData, filename);
        
        return savedFile;
    }
    
    /**
     * 최적의 위치에 SGF 파일 저장
     * Android 버전에 따라 다른 저장 방식 사용
     * 
     * @param sgfData SGF 게임 데이터 (저장할 내용)
     * @param filename 파일명
     * @return 저장 성공시 File 객체, 실패시 null
     */
    private File saveSgfToOptimalLocation(String sgfData, String filename) {
        CUtils.LOGD(TAG, "=== SGF 저장 위치 선택 시작 ===");
        
        // 1단계: API 레벨 29+에서 MediaStore 사용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CUtils.LOGD(TAG, "1단계: MediaStore 방식 시도");
            File savedFile = StorageUtils.saveFileUsingMediaStore(
                baseMainActivity, sgfData, filename, "application/x-sgf", 
                Environment.DIRECTORY_DOWNLOADS + "/" + SGF_DIR_NAME, 
                MediaStore.Downloads.EXTERNAL_CONTENT_URI
            );
            if (savedFile != null) {
                return savedFile;
            }
        }
        
        // 2단계: 전통적인 공용 폴더 저장 방식
        CUtils.LOGD(TAG, "2단계: 전통적인 공용 폴더 방식 시도");
        return saveSgfToPublicDownloadFolder(sgfData, filename);
    }
    
    /**
     * 전통적인 방식으로 공용 다운로드 폴더에 SGF 파일 저장
     * 
     * @param sgfData SGF 게임 데이터 (저장할 내용)
     * @param filename 파일명
     * @return 저장 성공시 File 객체, 실패시 null
     */
    private File saveSgfToPublicDownloadFolder(String sgfData, String filename) {
        try {
            // 공용 다운로드 디렉토리 생성
            File directory = StorageUtils.createPublicDirectory(Environment.DIRECTORY_DOWNLOADS, SGF_DIR_NAME);
            
            // A null directory means it could not be created, so the caller moves on to the next
            // strategy.
            if (directory == null) {
                return null;
            }
            
            // 직접 파일 저장 시도
            File targetFile = new File(directory, filename);
            File savedFile = StorageUtils.tryDirectSaveFile(targetFile, sgfData);
            
            if (savedFile != null) {
                CUtils.LOGD(TAG, "SGF 파일 공용 다운로드 폴더 저장 완료: " + savedFile.getAbsolutePath());
            }
            
            return savedFile;
            
        } catch (Exception e) {
            CUtils.LOGE(TAG, "공용 다운로드 폴더 SGF 저장 실패: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 앱 전용 디렉토리에 SGF 파일 저장 (fallback 방식)
     * 
     * @param sgfData SGF 게임 데이터 (저장할 내용)
     * @param filename 파일명
     * @return 저장 성공시 File 객체, 실패시 null
     */
    private File saveSgfToAppDirectory(String sgfData, String filename) {
        try {
            // 앱 전용 문서 디렉토리 사용
            File directory = StorageUtils.createAppDirectory(baseMainActivity, SGF_DIR_NAME, Environment.DIRECTORY_DOCUMENTS);
            
            // A directory that already exists is used without checking whether it is writable.
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    // 최종 fallback: 상위 디렉토리 사용
                    File parentDir = directory.getParentFile();
                    if (parentDir != null && parentDir.canWrite()) {
                        File fallbackFile = new File(parentDir, "solterio_" + filename);
                        return StorageUtils.tryDirectSaveFile(fallbackFile, sgfData);
                    }
                    return null;
                }
            }
            
            // 직접 파일 저장
            File targetFile = new File(directory, filename);
            return StorageUtils.tryDirectSaveFile(targetFile, sgfData);
            
        } catch (Exception e) {
            CUtils.LOGE(TAG, "앱 전용 디렉토리 SGF 저장 실패: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 사용자 친화적인 SGF 파일명 생성
     * 
     * @param filename 요청된 파일명
     * @return 정리된 파일명 (확장자 포함)
     */
    private String createSgfFilename(String filename) {
        // 사용자가 지정한 파일명이 있으면 사용
        if (filename != null && !filename.trim().isEmpty()) {
            String cleanFilename = filename.trim();
            
            // 확장자가 없으면 .sgf 추가
            if (!cleanFilename.toLowerCase().endsWith(SGF_FILE_EXTENSION)) {
                cleanFilename += SGF_FILE_EXTENSION;
            }
            
            // 파일명 정리
            return StorageUtils.sanitizeFilename(cleanFilename);
        }
        
        // 기본 파일명 생성: 타임스탬프 기반
        return StorageUtils.createTimestampFilename(SGF_DIR_NAME, SGF_FILE_EXTENSION, SGF_DATE_FORMAT);
    }
    
    /**
     * SGF 파일 저장 결과를 사용자에게 알리고 경로정보 제공
     * 
     * @param savedFile 저장된 파일 (null이 아니면 성공)
     * @param filename 파일명
     */
    private void handleSaveResult(File savedFile, String filename) {
        if (savedFile != null) {
            String actualSavedPath = savedFile.getAbsolutePath();
            String successMessage = StorageUtils.createSuccessMessage(
                baseMainActivity, actualSavedPath, savedFile.getName(), StorageUtils.FileType.SGF_FILE
            );
            
            // 사용자 알림
            CUtils.ShowToast(successMessage);
            
            CUtils.LOGD(TAG, "SGF 저장 성공: " + actualSavedPath);
            
            // 콜백으로 결과 전달
            if (callback != null) {
                // The callback runs after the toast and before the analytics event.
                callback.onSaveSuccess(savedFile, actualSavedPath);
            }
            
            // 분석을 위한 저장 위치 정보 결정
            String locationInfo = actualSavedPath.contains("/Download/") ? "공용다운로드" : "앱전용";
            baseMainActivity.OnAnalytics("SGF저장," + locationInfo + "," + savedFile.getName());
            
        } else {
            String errorMessage = "SGF 파일 저장에 실패했습니다.";
            notifyFailure(errorMessage);
        }
    }
    
    /**
     * 저장 실패 알림 처리
     * 
     * @param errorMessage 오류 메시지
     */
    private void notifyFailure(String errorMessage) {
        // Every failure shows a toast even when a callback is set, so callers should not display
        // the same message again.
        CUtils.ShowToast(errorMessage);
        CUtils.LOGE(TAG, errorMessage);
        
        if (callback != null) {
            callback.onSaveFailure(errorMessage);
        }
    }
    
    /**
     * 임시 데이터 정리
     */
    private void clearPendingData() {
        pendingSgfContent = null;
        pendingSgfFilename = null;
    }

}
