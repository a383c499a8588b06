package com.dalvetra.commonlibrary.imgdata;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.storage.StorageUtils;

import java.io.File;
import java.util.Map;

/**
 * 스크린샷 저장 관리 클래스
 *
 * 주요 기능:
 * - Base64 이미지 데이터를 비트맵으로 변환하여 스크린샷 파일로 저장
 * - 권한 확인 및 요청 처리
 * - Android 버전별 최적화된 저장 방식 제공
 */
public class ImgDataSaveManager
{
	/** 로그 태그 */
	private static final String TAG = "ImgDataSaveManager";

	/** 스크린샷 저장 권한 요청 코드 */
	public static final int REQUEST_CODE_SCREENSHOT_PERMISSION = 1002;

	/** 스크린샷 파일 확장자 */
	private static final String IMAGE_EXTENSION = ".png";

	/** 스크린샷 디렉토리 이름 */
	private static final String SCREENSHOT_DIR_NAME = "solterio_screenshots";

	/** 날짜 포맷 패턴 */
	private static final String SCREENSHOT_DATE_FORMAT = "yyyyMMdd_HHmmss";

	/** 콜백 인터페이스 */
	public interface ScreenshotSaveCallback
	{
		/**
		 * Called after the system permission dialog has been requested; the actual save or failure
		 * follows through handlePermissionResult.
		 */
		void onPermissionRequired();
		void onSaveSuccess(File savedFile, String filePath);
		void onSaveFailure(String errorMessage);
	}

	/** 메인 액티비티 참조 */
	private final BaseMainActivity baseMainActivity;

	/** 콜백 */
	private ScreenshotSaveCallback callback;

	/** 대기 중인 스크린샷 비트맵 */
	private Bitmap pendingScreenshot = null;

	/** 대기 중인 파일명 */
	private String pendingFilename = null;

	/**
	 * 생성자
	 */
	public ImgDataSaveManager(BaseMainActivity baseMainActivity)
	{
		this.baseMainActivity = baseMainActivity;
	}

	/**
	 * 스크린샷 저장 요청을 처리합니다
	 */
	public void saveScreenshotFromParams(Map<String, String> params, ScreenshotSaveCallback callback)
	{
		// Only the most recent callback is kept; a permission result that arrives later is
		// reported to whichever callback was stored last.
		this.callback = callback;

		try {
			String imageDataEncoded = StorageUtils.getStringParam(params, "imageData");
			String fileName = StorageUtils.getStringParam(params, "timestamp");

			CUtils.LOGD(TAG, "스크린샷 저장 요청 - imageData: " + imageDataEncoded);
			CUtils.LOGD(TAG, "스크린샷 저장 요청 - timestamp: " + fileName);

			try {
				// Base64 이미지 데이터를 비트맵으로 변환
				if (imageDataEncoded == null || imageDataEncoded.isEmpty()) {
					notifyFailure("이미지 데이터가 없습니다.");
					return;
				}

				String imageDataDecoded = StorageUtils.safeUrlDecode(imageDataEncoded);
				String base64Data = StorageUtils.removeBase64Prefix(imageDataDecoded, "data:image/png;base64,");

				// Base64 디코딩
				byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);

				// 비트맵 생성
				Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
				// decodeByteArray returns null when the bytes are not a decodable image; this is
				// reported as a failure rather than thrown.
				if (bitmap == null || bitmap.isRecycled()) {
					CUtils.LOGD(TAG, "비트맵 생성 실패");
					notifyFailure("이미지 변환에 실패했습니다");
					return;
				}

				// 스크린샷 파일명 생성
				String filename = createScreenshotFilename("");
				CUtils.LOGD(TAG, "스크린샷 파일명: " + filename);

				// 권한 확인 및 저장 처리
				saveScreenshotWithPermissionCheck(bitmap, filename);

				CUtils.LOGD(TAG, "비트맵 생성 성공 - 크기: " + bitmap.getWidth() + "x" + bitmap.getHeight());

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
	 * 권한 확인 후 스크린샷 저장
	 */
	private void saveScreenshotWithPermissionCheck(Bitmap screenshot, String filename)
	{
		if (StorageUtils.hasStoragePermission(baseMainActivity)) {
			// With permission already held, the save runs right away and the result is reported
			// before this method returns.
			executeScreenshotSave(screenshot, filename);
		} else {
			requestStoragePermissionAndSave(screenshot, filename);
		}
	}

	/**
	 * 저장소 권한을 요청하고 스크린샷을 저장합니다
	 */
	private void requestStoragePermissionAndSave(Bitmap screenshot, String filename)
	{
		CUtils.LOGD(TAG, "저장소 권한 요청 시작");

		// 권한 요청을 위해 대기 중인 데이터 저장
		pendingScreenshot = screenshot;
		pendingFilename = filename;

		try {
			// 저장소 권한 요청
			baseMainActivity.requestPermissions(
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_CODE_SCREENSHOT_PERMISSION
			);

			if (callback != null) {
				callback.onPermissionRequired();
			}

		} catch (Exception e) {
			CUtils.LOGE(TAG, "권한 요청 실패: " + e.getMessage());
			// 폴백: 앱 전용 디렉토리에 직접 저장
			File appFile = saveScreenshotToAppDirectory(screenshot, filename);
			handleSaveResult(appFile, filename);
			// The pending fields were filled above, so this also recycles the bitmap that was just
			// written.
			clearPendingData();
		}
	}

	/**
	 * 권한 요청 결과 처리
	 */
	public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == REQUEST_CODE_SCREENSHOT_PERMISSION) {
			// An empty grantResults array, as happens when the request is interrupted, counts as a
			// denial.
			boolean permissionGranted = grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED;

			CUtils.LOGD(TAG, "저장소 권한 요청 결과: " + (permissionGranted ? "허용됨" : "거부됨"));

			if (permissionGranted) {
				// Pending data is set only when a permission request was issued, so a stray or
				// repeated result with nothing pending saves nothing but still reports a grant.
				if (pendingScreenshot != null && pendingFilename != null) {
					// 권한이 허용되면 대기 중인 스크린샷 저장
					executeScreenshotSave(pendingScreenshot, pendingFilename);
				}
			} else {
				// 권한이 거부되면 에러 메시지 표시
				notifyFailure("저장소 권한이 거부되어 스크린샷을 저장할 수 없습니다.\n설정에서 저장소 권한을 허용한 후 다시 시도해주세요.");
			}

			// Runs on both grant and denial, and recycles the pending bitmap, so it must stay
			// after executeScreenshotSave has finished writing it.
			clearPendingData();
		}
	}

	/**
	 * 실제 스크린샷 저장 실행
	 */
	private void executeScreenshotSave(Bitmap screenshot, String filename) {
		// 권한 상태 로그
		StorageUtils.logPermissionStatus(baseMainActivity);

		// 복수 방법으로 스크린샷 저장 시도
		File savedFile = saveScreenshotWithMultipleStrategies(screenshot, filename);
		handleSaveResult(savedFile, filename);
	}

	/**
	 * 복수 전략을 통한 스크린샷 저장
	 */
	private File saveScreenshotWithMultipleStrategies(Bitmap screenshot, String filename) {
		// 1차: 최적화된 방법 시도
		File savedFile = saveScreenshotToOptimalLocation(screenshot, filename);
		if (savedFile != null) {
			return savedFile;
		}

		// 2차: 강제로 공용 영역 저장 (모든 SDK 버전)
		CUtils.LOGD(TAG, "표준 방법 실패, 강제 공용 영역 저장 시도");
		// Tried on every SDK level once the version-specific path has failed.
		savedFile = saveScreenshotToPublicAreaForced(screenshot, filename);
		if (savedFile != null) {
			return savedFile;
		}

		// 3차: 앱 전용 디렉토리 저장
		CUtils.LOGD(TAG, "모든 공용 저장 실패, 앱 전용 디렉토리 사용");
		return saveScreenshotToAppDirectory(screenshot, filename);
	}

	/**
	 * 최적화된 위치에 스크린샷 저장 (Android 버전별 자동 분기)
	 */
	private File saveScreenshotToOptimalLocation(Bitmap screenshot, String filename)
	{
		CUtils.LOGD(TAG, "=== 스크린샷 저장 위치 선택 시작 ===");

		// On Android 10 and above MediaStore is tried first; if it returns null, the legacy
		// public-folder path is still attempted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Android 10+: MediaStore 사용
			CUtils.LOGD(TAG, "1단계: MediaStore 방식 시도");
			File savedFile = StorageUtils.saveBitmapUsingMediaStore(baseMainActivity, screenshot, filename, Environment.DIRECTORY_PICTURES + "/" + SCREENSHOT_DIR_NAME);
			if (savedFile != null) {
				return savedFile;
			}
		}

		// 기존 방식 (Android 9 이하 또는 MediaStore 실패시에 사용)
		CUtils.LOGD(TAG, "2단계: 전통적인 공용 폴더 방식 시도");
		return saveScreenshotToPublicPicturesFolder(screenshot, filename);
	}

	/**
	 * 기존 방식: 공용 Pictures 폴더에 스크린샷 저장
	 */
	@SuppressWarnings("deprecation")
	private File saveScreenshotToPublicPicturesFolder(Bitmap screenshot, String filename) {
		try {
			// 공용 Pictures 디렉토리 생성
			File publicPicturesDir = StorageUtils.createPublicDirectory(
					Environment.DIRECTORY_PICTURES, SCREENSHOT_DIR_NAME);

			if (publicPicturesDir == null) {
				return null;
			}

			// 공용 Pictures 디렉토리에 직접 저장
			File file = new File(publicPicturesDir, filename);
			File savedFile = StorageUtils.tryDirectSaveBitmap(file, screenshot);

			if (savedFile != null) {
				CUtils.LOGD(TAG, "스크린샷 공용 Pictures 폴더 저장 완료: " + savedFile.getAbsolutePath());
			}

			return savedFile;
		} catch (Exception e) {
			CUtils.LOGE(TAG, "공용 Pictures 폴더 스크린샷 저장 실패: " + e.getMessage());
			return null;
		}
	}

	/**
	 * 강제로 공용 영역에 스크린샷 저장 (여러 위치 시도)
	 */
	private File saveScreenshotToPublicAreaForced(Bitmap screenshot, String filename) {
		try {
			// 여러 공용 위치를 시도
			File[] publicLocations = new File[]{
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
					Environment.getExternalStorageDirectory()
			};

			for (File baseLocation : publicLocations) {
				// Skips locations that are null or do not exist, moving on to the next candidate
				// in order: Pictures, Downloads, Documents, storage root.
				if (baseLocation == null || !baseLocation.exists()) {
					continue;
				}

				File savedFile = tryCreateAndSaveScreenshot(baseLocation, screenshot, filename);
				if (savedFile != null) {
					return savedFile;
				}
			}

			return null;
		} catch (Exception e) {
			CUtils.LOGE(TAG, "강제 공용 영역 저장 실패: " + e.getMessage());
			return null;
		}
	}

	/**
	 * 앱 전용 디렉토리에 스크린샷 저장
	 */
	private File saveScreenshotToAppDirectory(Bitmap screenshot, String filename) {
		try {
			File appDir = StorageUtils.createAppDirectory(baseMainActivity, SCREENSHOT_DIR_NAME, Environment.DIRECTORY_PICTURES);

			// If the subdirectory is missing and cannot be created, the file goes into the parent
			// directory with the directory name as a prefix, e.g. "solterio_screenshots_" + filename.
			if (!appDir.exists() && !appDir.mkdirs()) {
				// 최후의 수단: 루트 앱 디렉토리
				File rootAppDir = appDir.getParentFile();
				if (rootAppDir != null && rootAppDir.canWrite()) {
					File file = new File(rootAppDir, SCREENSHOT_DIR_NAME + "_" + filename);
					return StorageUtils.tryDirectSaveBitmap(file, screenshot);
				}
				return null;
			}

			File file = new File(appDir, filename);
			return StorageUtils.tryDirectSaveBitmap(file, screenshot);
		} catch (Exception e) {
			CUtils.LOGE(TAG, "앱 디렉토리 스크린샷 저장 실패: " + e.getMessage());
			return null;
		}
	}

	/**
	 * 공용 디렉토리에 스크린샷 디렉토리 생성 및 파일 저장
	 */
	private File tryCreateAndSaveScreenshot(File baseLocation, Bitmap screenshot, String filename) {
		try {
			File targetDir = new File(baseLocation, SCREENSHOT_DIR_NAME);

			// Accepts an existing directory or one created now, but writes only if it is writable;
			// otherwise null lets the caller try the next location.
			if (targetDir.exists() || targetDir.mkdirs()) {
				if (targetDir.canWrite()) {
					File targetFile = new File(targetDir, filename);
					return StorageUtils.tryDirectSaveBitmap(targetFile, screenshot);
				}
			}
		} catch (Exception e) {
			// 다음 위치 시도
		}
		return null;
	}

	/**
	 * 스크린샷 파일명 생성
	 */
	private String createScreenshotFilename(String customFilename) {
		if (customFilename != null && !customFilename.trim().isEmpty()) {
			String filename = customFilename.trim();
			// 확장자가 없으면 자동 추가
			if (!filename.toLowerCase().endsWith(IMAGE_EXTENSION)) {
				filename += IMAGE_EXTENSION;
			}
			return StorageUtils.sanitizeFilename(filename);
		}

		// The default name combines the "solterio_screenshot" prefix, a time stamp in yyyyMMdd_HHmmss
		// form and the ".png" extension.
		return StorageUtils.createTimestampFilename("solterio_screenshot", IMAGE_EXTENSION, SCREENSHOT_DATE_FORMAT);
	}

	/**
	 * 저장 결과 처리
	 */
	private void handleSaveResult(File savedFile, String filename) {
		if (savedFile != null) {
			String savedPath = savedFile.getAbsolutePath();
			String message = StorageUtils.createSuccessMessage(baseMainActivity, savedPath, savedFile.getName(), StorageUtils.FileType.SCREENSHOT);

			// 갤러리에 즉시 반영
			StorageUtils.notifyGallery(baseMainActivity, savedFile, "image/png");

			// 성공 알림
			CUtils.ShowToast(message);
			CUtils.LOGD(TAG, "스크린샷 저장 성공: " + savedPath);

			if (callback != null) {
				callback.onSaveSuccess(savedFile, savedPath);
			}
		} else {
			notifyFailure("스크린샷 저장에 실패했습니다.");
		}
	}

	/**
	 * 실패 알림
	 */
	private void notifyFailure(String errorMessage) {
		CUtils.ShowToast(errorMessage);
		CUtils.LOGE(TAG, errorMessage);

		// The toast and error log are shown even when no callback is set.
		if (callback != null) {
			callback.onSaveFailure(errorMessage);
		}
	}

	/**
	 * 대기 중인 데이터 정리
	 */
	private void clearPendingData() {
		// Guarded so that a bitmap which is already recycled is not recycled a second time.
		if (pendingScreenshot != null && !pendingScreenshot.isRecycled()) {
			pendingScreenshot.recycle();
		}
		pendingScreenshot = null;
		pendingFilename = null;
	}

}
