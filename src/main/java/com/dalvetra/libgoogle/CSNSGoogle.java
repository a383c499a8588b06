/*
 * Signs a user in with Google through Credential Manager and reports the ID token, or a localized
 * failure message, to the ISnsResponse dispatcher given to Init. Init stores the activity,
 * dispatcher and server client ID and creates the CredentialManager. SignIn first makes a silent
 * request limited to already authorized accounts, and on any error of that request falls back to
 * an interactive request over all accounts. A parsed token is kept in mAccessToken, which IsLogin
 * reads and SignOut clears. Callbacks run on the main thread through mMainThreadExecutor, except
 * for the clear that runs after a sign-in error.
 */
package com.dalvetra.libgoogle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.login.ISnsResponse;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class CSNSGoogle {
    private static final String TAG = "[WebSolterio] CSNSGoogle";
    /**
     * Created eagerly; each Init call overwrites the shared state for the whole process.
     */
    private static final CSNSGoogle instance = new CSNSGoogle();
    /**
     * Weak, so get() can return null once the activity is collected, and every method checks for
     * that before using it.
     */
    private WeakReference<Activity> mAct;
    /**
     * Stays null if the activity was already gone during InitGoogle; SignIn and SignOut then stop
     * early.
     */
    private CredentialManager mCredentialManager;
    /**
     * When null, success and failure notifications are dropped without a log.
     */
    private ISnsResponse mDispatcher = null;
    private String mDefaultWebClientID;
    /**
     * Starts empty so IsLogin is false until a sign-in succeeds.
     */
    private String mAccessToken = "";

    /**
     * Posts each callback to the main looper, so dispatcher calls and writes to mAccessToken
     * happen on the main thread.
     */
    private final Executor mMainThreadExecutor =
            new Executor() {
                private final Handler handler = new Handler(Looper.getMainLooper());

                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            };

    private CSNSGoogle() {
    }

    public static CSNSGoogle shared() {
        return instance;
    }

    /**
     * The fields are set before InitGoogle because it reads mAct.
     */
    public void Init(Activity act, ISnsResponse disp, String webClientID) {
        mAct = new WeakReference<>(act);
        mDispatcher = disp;
        mDefaultWebClientID = webClientID;
        InitGoogle();
    }

    private void InitGoogle() {
        Activity activity = mAct.get();
        if (activity == null) {
            CUtils.LOGE(TAG, "InitGoogle: Activity is null");
            return;
        }

        mCredentialManager = CredentialManager.create(activity);
    }

    public boolean IsLogin() {
        return !mAccessToken.isEmpty();
    }

    /**
     * Init must have run first, since mAct is read here directly.
     */
    public void SignIn() {
        // Checks the activity before the manager. getContext() falls back to the application
        // context here, so the failure message lookup still works.
        if (mAct.get() == null) {
            CUtils.LOGE(TAG, "SignIn: Activity is null");
            notifyLoginFailure(getContext().getString(R.string.google_login_init_failed));
            return;
        }

        if (mCredentialManager == null) {
            CUtils.LOGE(TAG, "SignIn: CredentialManager is null");
            notifyLoginFailure(getContext().getString(R.string.google_login_init_failed));
            return;
        }

        // This catch only sees exceptions thrown while the request is built and sent; errors that
        // arrive later go to the onError callbacks instead.
        try {
            trySignInWithAuthorizedAccounts();
        } catch (Exception e) {
            CUtils.LOGW(TAG, "Failed to try authorized accounts, proceeding with all accounts");
            proceedSignInWithAllAccounts();
        }
    }

    private void trySignInWithAuthorizedAccounts() {
        Activity activity = mAct.get();
        if (activity == null) {
            proceedSignInWithAllAccounts();
            return;
        }

        // Silent pass: only accounts that have already authorized this app, with auto-select on,
        // so a returning user can be signed in without a picker. The server client ID sets which
        // backend the ID token is issued for.
        CUtils.LOGD(TAG, "Trying sign-in with authorized accounts only");

        // 첫 번째 시도: Authorized accounts only
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(true)
                .setServerClientId(mDefaultWebClientID)
                .setAutoSelectEnabled(true)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        // This signal is never cancelled, so the request runs until one of its callbacks fires.
        CancellationSignal cancellationSignal = new CancellationSignal();

        mCredentialManager.getCredentialAsync(
                activity,
                request,
                cancellationSignal,
                mMainThreadExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleSignInResult(result);
                    }

                    // Every GetCredentialException, not only the case where no account matches,
                    // leads on to the interactive pass.
                    @Override
                    public void onError(GetCredentialException e) {
                        CUtils.LOGD(TAG, "No authorized accounts, trying with all accounts");
                        proceedSignInWithAllAccounts();
                    }
                }
        );
    }

    /**
     * Interactive pass: all accounts on the device, with auto-select off so the user picks one.
     * Its errors go to handleSignInError, so the fallback chain ends here.
     */
    private void proceedSignInWithAllAccounts() {
        Activity activity = mAct.get();
        if (activity == null) {
            notifyLoginFailure(getContext().getString(R.string.google_login_init_failed));
            return;
        }

        CUtils.LOGD(TAG, "Proceeding with all accounts");

        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(mDefaultWebClientID)
                .setAutoSelectEnabled(false)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        CancellationSignal cancellationSignal = new CancellationSignal();

        mCredentialManager.getCredentialAsync(
                activity,
                request,
                cancellationSignal,
                mMainThreadExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleSignInResult(result);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        handleSignInError(e);
                    }
                }
        );
    }

    /**
     * If the activity or manager is missing it returns without notifying the dispatcher, and
     * mAccessToken is left as it was.
     */
    public void SignOut() {
        if (mAct.get() == null) {
            CUtils.LOGE(TAG, "SignOut: Activity is null");
            return;
        }

        if (mCredentialManager == null) {
            CUtils.LOGE(TAG, "SignOut: CredentialManager is null");
            return;
        }

        ClearCredentialStateRequest request = new ClearCredentialStateRequest();
        CancellationSignal cancellationSignal = new CancellationSignal();

        mCredentialManager.clearCredentialStateAsync(
                request,
                cancellationSignal,
                mMainThreadExecutor,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result) {
                        mAccessToken = "";
                        CUtils.LOGD(TAG, "SignOut: Success");
                    }

                    @Override
                    public void onError(ClearCredentialException e) {
                        // The error path also empties mAccessToken, so after SignOut IsLogin is
                        // false whether or not the platform clear worked.
                        CUtils.LOGE(TAG, "SignOut: Failed - " + e.getMessage());
                        // 실패해도 로컬 토큰은 클리어
                        mAccessToken = "";
                    }
                }
        );
    }

    // Credential Manager 사용 시엔 OnActivityResult가 필요 없음
    @Deprecated
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Kept only for existing callers; it does nothing but log.
        CUtils.LOGD(TAG, "OnActivityResult is deprecated and no longer needed with Credential Manager");
    }

    /**
     * createFrom parses the credential's data bundle; if that fails, the generic failure message
     * is reported from the catch.
     */
    private void handleSignInResult(GetCredentialResponse result) {
        try {
            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential
                    .createFrom(result.getCredential().getData());

            String idToken = googleIdTokenCredential.getIdToken();
            // The token is stored before it is checked, and success is reported only when it is
            // non-empty.
            mAccessToken = idToken;

            if (mAccessToken != null && !mAccessToken.isEmpty()) {
                CUtils.LOGD(TAG, "SignIn: Success - Got ID Token");
                notifyLoginSuccess(mAccessToken);
            } else {
                CUtils.LOGE(TAG, "SignIn: ID Token is null or empty");
                notifyLoginFailure(getContext().getString(R.string.google_login_failed));
            }
        } catch (Exception e) {
            CUtils.LOGE(TAG, "SignIn: Failed to parse GoogleIdToken - " + e.getMessage());
            e.printStackTrace();
            notifyLoginFailure(getContext().getString(R.string.google_login_failed));
        }
    }

    /**
     * It logs, starts an asynchronous clear and then reports failure at once, without waiting for
     * the clear to finish.
     */
    private void handleSignInError(GetCredentialException e) {
        CUtils.LOGE(TAG, "SignIn: Failed - " + e.getClass().getSimpleName() + ": " + e.getMessage());
        e.printStackTrace();

        // 실패 시 credential state 클리어 시도
        clearCredentialStateOnError();

        // Default message. The exception text is then matched case-sensitively: text containing
        // "canceled" gives the cancelled message, text containing "ProtoDataStoreConfig" gives the
        // clear-data message, and the first match wins.
        String errorMessage = getContext().getString(R.string.google_login_failed_try_again);

        if (e.getMessage() != null) {
            if (e.getMessage().contains("canceled")) {
                errorMessage = getContext().getString(R.string.google_login_cancelled);
            } else if (e.getMessage().contains("ProtoDataStoreConfig")) {
                errorMessage = getContext().getString(R.string.google_login_clear_data);
            }
        }

        notifyLoginFailure(errorMessage);
    }

    /**
     * Returns quietly without an activity or manager; the activity is only checked here and is not
     * passed to the clear call.
     */
    private void clearCredentialStateOnError() {
        Activity activity = mAct.get();
        if (activity == null || mCredentialManager == null) {
            return;
        }

        CUtils.LOGD(TAG, "Clearing credential state due to sign-in error");

        ClearCredentialStateRequest request = new ClearCredentialStateRequest();
        CancellationSignal cancellationSignal = new CancellationSignal();

        // Not on the main looper: on API 34+ credentials 1.2.0 throws a NullPointerException on the
        // platform's null clear result, which there would crash the app; where it arrives it is logged.
        mCredentialManager.clearCredentialStateAsync(
                request,
                cancellationSignal,
                Runnable::run,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result) {
                        // Only a successful clear empties the token; onError leaves it as it was.
                        mAccessToken = "";
                        CUtils.LOGD(TAG, "Credential state cleared successfully after error");
                    }

                    @Override
                    public void onError(ClearCredentialException e) {
                        CUtils.LOGE(TAG, "Failed to clear credential state: " + e.getMessage());
                    }
                }
        );
    }

    /**
     * Both notifications pass 1 as the first argument and differ in the flag: the token is sent on
     * success and the message on failure.
     */
    private void notifyLoginSuccess(String accessToken) {
        if (mDispatcher != null) {
            CUtils.LOGD(TAG, "notifyLoginSuccess");
            mDispatcher.OnSNSResponse(1, true, accessToken);
        }
    }

    private void notifyLoginFailure(String message) {
        if (mDispatcher != null) {
            CUtils.LOGD(TAG, "notifyLoginFailure: " + message);
            mDispatcher.OnSNSResponse(1, false, message);
        }
    }

    /**
     * The activity, or the application context once the activity is collected, so callers can call
     * getString on it directly.
     */
    private Context getContext() {
        Activity activity = mAct.get();
        return activity != null ? activity : BaseGlobalApplication.getGlobalApplicationContext();
    }
}
