package com.dalvetra.libbilling3.purchase;

import static com.dalvetra.libbilling3.purchase.PurchaseConstants.KEY_ERROR_MSG;
import static com.dalvetra.libbilling3.purchase.PurchaseConstants.KEY_ERROR_TITLE;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.Billing3;
import com.dalvetra.libbilling3.R;

/**
 * 결제 워커 추상 기반 클래스.
 *
 * <p>결제 워커의 성공/실패/재시도 Result 생성과
 * PurchaseEventListener 메인 스레드 전달 패턴을 단일화합니다.
 *
 * <h3>사용법</h3>
 * <pre>
 *   // 실패 (재시도 불가)
 *   return failWith(TITLE, "[에러] 세부정보");
 *
 *   // 재시도 (maxRetries 도달 시 실패로 전환)
 *   return retryOrFailWith(TITLE, "[에러] 세부정보", MAX_RETRY);
 *
 *   // 리스너 호출
 *   notifyListener(listener -> listener.showConsumeSuccess(gem));
 * </pre>
 *
 * <p>리스너가 없으면 호출을 건너뜁니다.
 *
 * <p>에러 제목·메시지 구성 로직은 각 워커에 두고, 이 클래스는 Result 생성과
 * 리스너 호출 패턴만 표준화합니다.
 */
public abstract class BasePurchaseWorker extends Worker {

    /**
     * Tag for this base class's own log lines. retryOrFailWith logs under the subclass's simple
     * name instead.
     */
    private static final String TAG = "[WebSolterio] BasePurchaseWorker";

    protected BasePurchaseWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * 단일 리스너 콜백을 위한 간단한 함수형 인터페이스.
     */
    public interface Callback {
        void execute(PurchaseEventListener listener);
    }

    /**
     * 에러 제목/메시지를 포함한 영구 실패 Result를 생성합니다.
     * KEY_ERROR_TITLE/KEY_ERROR_MSG 키를 사용합니다.
     */
    @NonNull
    protected Result failWith(@NonNull String errorTitle, @NonNull String errorMsg) {
        // Both keys are always written, so code reading the failed work's output Data can look up
        // the title and message with the same constants.
        return Result.failure(new Data.Builder()
                .putString(KEY_ERROR_TITLE, errorTitle)
                .putString(KEY_ERROR_MSG, errorMsg)
                .build());
    }

    /**
     * 일시적 실패 시 실행 시도 횟수가 maxRetries 미만이면 Result.retry()를,
     * 그 이상이면 에러 제목/메시지 포함 failure Result를 반환합니다.
     */
    @NonNull
    protected Result retryOrFailWith(@NonNull String errorTitle,
                                     @NonNull String errorMsg,
                                     int maxRetries) {
        // The run attempt count starts at 0 on the first run. With maxRetries 2, runs 0 and 1
        // retry and run 2 fails, so the work runs at most three times. With 0, the first call
        // fails at once.
        int runAttemptCount = getRunAttemptCount();
        if (runAttemptCount < maxRetries) {
            CUtils.LOGD(getClass().getSimpleName(), "retry attempt=" + (runAttemptCount + 1));
            return Result.retry();
        }
        // The retry-limit text is appended directly after errorMsg, with no separator.
        return failWith(errorTitle,
                errorMsg + getApplicationContext().getString(
                        R.string.error_retry_fail_count, maxRetries));
    }

    /**
     * 현재 등록된 PurchaseEventListener(있다면)에 콜백을 전달합니다.
     * 메인 스레드에서 전달되므로 UI 업데이트를 콜백 내부에서 직접 수행 가능합니다.
     *
     * <p>리스너 미등록 시 아무것도 하지 않습니다.
     */
    protected void notifyListener(@NonNull Callback callback) {
        // A failure while looking up the listener is logged and swallowed, and the call then does
        // nothing.
        try {
            PurchaseEventListener listener = null;
            // The listener is read on the worker thread at call time. The main-thread callback
            // uses that instance even if a different one is registered by then.
            Billing3 billing3 = Billing3.getInstance();
            if (billing3.getBillingFacade() != null) {
                listener = billing3.getBillingFacade().getPurchaseEventListener();
            }
            if (listener != null) {
                // The lambda needs an effectively final variable, and listener is reassigned
                // above.
                final PurchaseEventListener finalListener = listener;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Callback exceptions are only logged, so a failing UI update never changes
                    // the worker's Result.
                    try {
                        callback.execute(finalListener);
                    } catch (Exception e) {
                        CUtils.LOGE(TAG, "notifyListener: " + e.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            CUtils.LOGE(TAG, "notifyListener error: " + e.getMessage());
        }
    }

}
