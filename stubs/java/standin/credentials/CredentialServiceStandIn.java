/*
 * Stand-in for the platform credential service (the "credential" system service behind
 * android.credentials.CredentialManager, which androidx.credentials 1.2.0 calls on SDK 34 and above) with the
 * Google account provider behind it. Robolectric, the host here, has only an empty binder for it (a request is never
 * answered); the host installs this one in its place (AppDriver.launch). Google sign-in is a service that is not rebuilt: this answers a Google ID token
 * request (googleid's GetGoogleIdOption) for the local Google account of this machine, the e-mail address in the
 * system property `solterio.google.account`, with a GoogleIdTokenCredential built by the served googleid classes.
 * Its ID token is an unsigned JWT (iss, aud = the server client id, sub, email, name, nonce, iat, exp), which the
 * server stand-in reads. With the property unset there is no account and the request ends with TYPE_NO_CREDENTIAL.
 * A request filtered by authorized accounts finds the account only after it signed in to that client id once
 * (kept while the process runs). Answers go back as a binder call would: on another thread, an exception thrown
 * by the app's callback is logged there. Only the members the platform CredentialManager calls for get/clear work.
 */
package standin.credentials;

import android.credentials.ClearCredentialStateRequest;
import android.credentials.CreateCredentialRequest;
import android.credentials.Credential;
import android.credentials.CredentialOption;
import android.credentials.CredentialProviderInfo;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.credentials.IClearCredentialStateCallback;
import android.credentials.ICreateCredentialCallback;
import android.credentials.ICredentialManager;
import android.credentials.IGetCandidateCredentialsCallback;
import android.credentials.IGetCredentialCallback;
import android.credentials.IPrepareGetCredentialCallback;
import android.credentials.ISetEnabledProvidersCallback;
import android.credentials.RegisterCredentialDescriptionRequest;
import android.credentials.UnregisterCredentialDescriptionRequest;
import android.content.ComponentName;
import android.os.ICancellationSignal;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CredentialServiceStandIn extends ICredentialManager.Stub {
    /** System property holding the e-mail address of the local Google account. */
    public static final String ACCOUNT_PROPERTY = "solterio.google.account";

    private static final String TAG = "CredentialStandIn";
    /** "account|client id" pairs that signed in once. */
    private static final Set<String> AUTHORIZED = ConcurrentHashMap.newKeySet();
    /** The thread the answers arrive on, as the app's binder thread. */
    private static final ExecutorService BINDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "credential-binder");
        t.setDaemon(true);
        return t;
    });

    @Override
    public ICancellationSignal executeGetCredential(GetCredentialRequest request, IGetCredentialCallback callback,
            String callingPackage) {
        String account = System.getProperty(ACCOUNT_PROPERTY);
        // Only Google ID token options are read and every other type is skipped, unlike the
        // platform service, which hands each option to the enabled providers.
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) {
                continue;
            }
            GetGoogleIdOption google = GetGoogleIdOption.createFrom(option.getCredentialRetrievalData());
            String clientId = google.getServerClientId();
            if (account == null || account.isEmpty()
                    || (google.getFilterByAuthorizedAccounts() && !AUTHORIZED.contains(account + "|" + clientId))) {
                // The first Google option that can't be served ends the loop, so later options in
                // the same request are never tried.
                break;
            }
            AUTHORIZED.add(account + "|" + clientId);
            String name = account.substring(0, account.indexOf('@') < 0 ? account.length() : account.indexOf('@'));
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId(account)
                    .setIdToken(idToken(account, name, clientId, google.getNonce()))
                    .setDisplayName(name)
                    .build();
            Log.i(TAG, "Google ID token for " + account + " (client " + clientId + ")");
            answer(() -> callback.onResponse(new GetCredentialResponse(
                    new Credential(credential.getType(), credential.getData()))));
            return null;
        }
        Log.i(TAG, "no credential for " + callingPackage);
        answer(() -> callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available"));
        return null;
    }

    @Override
    public ICancellationSignal clearCredentialState(ClearCredentialStateRequest request,
            IClearCredentialStateCallback callback, String callingPackage) {
        answer(callback::onSuccess);
        return null;
    }

    private interface Answer {
        void run() throws RemoteException;
    }

    private static void answer(Answer a) {
        BINDER.execute(() -> {
            try {
                a.run();
            } catch (RemoteException | RuntimeException e) {
                Log.w(TAG, "the callback threw (a binder call logs it and goes on)", e);
            }
        });
    }

    /** An unsigned JWT: base64url header and claims, empty signature. */
    private static String idToken(String account, String name, String clientId, String nonce) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", clientId)
                    .put("sub", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                            .digest(account.getBytes(StandardCharsets.UTF_8))).toString().substring(0, 21))
                    .put("email", account)
                    .put("email_verified", true)
                    .put("name", name)
                    .put("iat", now)
                    .put("exp", now + 3600);
            if (nonce != null) {
                claims.put("nonce", nonce);
            }
            return b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(claims.toString()) + ".";
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    // The rest of the service is not used by the app.
    @Override
    public ICancellationSignal executePrepareGetCredential(GetCredentialRequest request,
            IPrepareGetCredentialCallback prepareCallback, IGetCredentialCallback callback, String callingPackage) {
        // Neither callback is ever called, so a prepared get never completes in this stub; the
        // platform service answers it.
        return null;
    }

    @Override
    public ICancellationSignal executeCreateCredential(CreateCredentialRequest request,
            ICreateCredentialCallback callback, String callingPackage) {
        return null;
    }

    @Override
    public ICancellationSignal getCandidateCredentials(GetCredentialRequest request,
            IGetCandidateCredentialsCallback callback, IBinder clientCallback, String callingPackage) {
        return null;
    }

    @Override
    public void setEnabledProviders(List<String> primaryProviders, List<String> providers, int userId,
            ISetEnabledProvidersCallback callback) {
    }

    @Override
    public void registerCredentialDescription(RegisterCredentialDescriptionRequest request, String callingPackage) {
    }

    @Override
    public void unregisterCredentialDescription(UnregisterCredentialDescriptionRequest request,
            String callingPackage) {
    }

    @Override
    public boolean isEnabledCredentialProviderService(ComponentName componentName, String callingPackage) {
        return false;
    }

    @Override
    public List<CredentialProviderInfo> getCredentialProviderServices(int userId, int providerFilter) {
        return Collections.emptyList();
    }

    @Override
    public List<CredentialProviderInfo> getCredentialProviderServicesForTesting(int providerFilter) {
        return Collections.emptyList();
    }

    @Override
    public boolean isServiceEnabled() {
        return true;
    }
}
