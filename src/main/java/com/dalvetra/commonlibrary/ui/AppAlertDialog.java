package com.dalvetra.commonlibrary.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalvetra.commonlibrary.R;

import java.lang.ref.WeakReference;

/**
 * 앱 전체 공통 커스텀 AlertDialog 유틸리티.
 * <p>
 * 시스템 {@link android.app.AlertDialog}를 직접 사용하지 않고,
 * 앱 브랜드 디자인에 맞춘 커스텀 다이얼로그를 제공한다.
 * 내부적으로 {@link Dialog}에 {@code dialog_app_alert} 레이아웃을 인플레이션하며,
 * 메시지 본문은 {@link R.layout#dialog_app_alert} 참고.
 * </p>
 *
 * <h3>사용 예시</h3>
 * <pre>{@code
 * // 알림 (확인만)
 * AppAlertDialog.alert(activity, "타이틀", "메시지", null).show();
 *
 * // 알림 + 콜백
 * AppAlertDialog.alert(activity, "완료", "저장되었습니다.", () -> {
 *     // 확인 클릭 시 동작
 * }).show();
 *
 * // 에러 알림 (붉은색 헤더)
 * AppAlertDialog.alertError(activity, "오류", "저장 실패", null).show();
 *
 * // 확인/취소
 * AppAlertDialog.confirm(activity, "로그아웃", "로그아웃 하시겠습니까?",
 *     () -> { // 확인 },
 *     () -> { // 취소 }
 * ).show();
 * }</pre>
 */
public class AppAlertDialog {

    /**
     * The Dialog is built once in the constructor and reused for every show() call on this
     * instance.
     */
    private final Dialog dialog;
    /**
     * A weak reference lets the Activity be collected while the instance is held; show() checks it
     * before displaying.
     */
    private final WeakReference<Activity> activityRef;

    /**
     * Builds the dialog without buttons wired; the factory methods set button text, visibility and
     * listeners afterwards.
     */
    private AppAlertDialog(Activity activity, String title, String message) {
        this.activityRef = new WeakReference<>(activity);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_app_alert, null);
        dialog.setContentView(view);

        // 다이얼로그 배경 투명 처리 (카드 모서리 둥근 효과)
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own card shape show instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvTitle = view.findViewById(R.id.dialog_title);
        TextView tvMessage = view.findViewById(R.id.dialog_message);
        tvTitle.setText(title);
        tvMessage.setText(message);
    }

    // ==== 정적 팩토리 메서드 ====

    /**
     * 확인 버튼만 있는 알림 다이얼로그 생성
     *
     * @param activity  Activity 컨텍스트
     * @param title     제목
     * @param message   메시지
     * @param onOk      확인 버튼 클릭 시 콜백 (nullable)
     * @return AppAlertDialog 인스턴스 (show() 호출 필요)
     */
    public static AppAlertDialog alert(Activity activity, String title, String message, Runnable onOk) {
        return buildAlert(activity, title, message, onOk, false);
    }

    /**
     * 에러 알림 다이얼로그 생성 (붉은 강조색 헤더, 에러 메시지용)
     *
     * @param activity  Activity 컨텍스트
     * @param title     제목
     * @param message   메시지
     * @param onOk      확인 버튼 클릭 시 콜백 (nullable)
     * @return AppAlertDialog 인스턴스 (show() 호출 필요)
     */
    public static AppAlertDialog alertError(Activity activity, String title, String message, Runnable onOk) {
        return buildAlert(activity, title, message, onOk, true);
    }

    /**
     * Shared builder for alert and alertError; isError only changes the title background and the
     * positive button color.
     */
    private static AppAlertDialog buildAlert(Activity activity, String title, String message, Runnable onOk, boolean isError) {
        AppAlertDialog dialog = new AppAlertDialog(activity, title, message);

        // 에러 모드: 타이틀 배경 + 확인 버튼 텍스트를 붉은색으로 변경
        if (isError) {
            // The title background is set on the dialog_title view itself, so the error drawable
            // replaces whatever the layout gave it.
            View titleLayout = dialog.dialog.findViewById(R.id.dialog_title);
            titleLayout.setBackgroundResource(R.drawable.bg_app_dialog_title_error);

            TextView btnPositive = dialog.dialog.findViewById(R.id.dialog_btn_positive);
            btnPositive.setTextColor(ContextCompat.getColor(activity, R.color.dialog_color_error));
        }

        TextView btnPositive = dialog.dialog.findViewById(R.id.dialog_btn_positive);
        btnPositive.setText(activity.getString(R.string.BTN_OK));
        // Dismisses before running the callback, so the callback may open another dialog without
        // this one staying on top.
        btnPositive.setOnClickListener(v -> {
            dialog.dialog.dismiss();
            if (onOk != null) onOk.run();
        });

        return dialog;
    }

    /**
     * 확인/취소 버튼이 있는 확인 다이얼로그 생성
     *
     * @param activity Activity 컨텍스트
     * @param title    제목
     * @param message  메시지
     * @param onOk     확인 버튼 클릭 시 콜백 (nullable)
     * @param onCancel 취소 버튼 클릭 시 콜백 (nullable)
     * @return AppAlertDialog 인스턴스 (show() 호출 필요)
     */
    public static AppAlertDialog confirm(Activity activity, String title, String message,
                                         Runnable onOk, Runnable onCancel) {
        // The negative button and divider are assumed hidden by default in the layout and only
        // made visible here.
        AppAlertDialog dialog = new AppAlertDialog(activity, title, message);

        TextView btnPositive = dialog.dialog.findViewById(R.id.dialog_btn_positive);
        TextView btnNegative = dialog.dialog.findViewById(R.id.dialog_btn_negative);
        View divider = dialog.dialog.findViewById(R.id.dialog_btn_divider);

        // 취소 버튼 + 구분선 표시
        btnNegative.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);

        btnPositive.setText(activity.getString(R.string.BTN_OK));
        btnNegative.setText(activity.getString(R.string.BTN_CANCEL));

        btnPositive.setOnClickListener(v -> {
            dialog.dialog.dismiss();
            if (onOk != null) onOk.run();
        });

        btnNegative.setOnClickListener(v -> {
            dialog.dialog.dismiss();
            if (onCancel != null) onCancel.run();
        });

        return dialog;
    }

    // ==== 표시 ====

    /**
     * 다이얼로그를 화면에 표시한다.
     * 다이얼로그 너비를 화면 너비의 85% (최대 280dp)로 제한한다.
     */
    public void show() {
        Activity activity = activityRef.get();
        // Skips showing once the Activity is gone or finishing, since showing a dialog on a dead
        // window fails.
        if (activity == null || activity.isFinishing()) return;
        // The window size is set after show(), because the window's layout is applied when the
        // dialog is shown.
        dialog.show();

        // 다이얼로그 크기 조정: 최대 280dp 또는 화면의 85% 중 작은 값
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Example: at density 3.0 the cap is 840 px; a 1080 px wide screen gives 918 px at
            // 85%, so 840 px is used.
            int maxWidth = (int) (280 * metrics.density); // 280dp
            int screenWidth = (int) (metrics.widthPixels * 0.85f);
            int width = Math.min(screenWidth, maxWidth);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
