/*
 * Drives Google Sign-In for the CIS dispatcher: a StartGoogleSingin message launches the sign-in
 * screen from the stored activity, and the activity result becomes an OnSigninResult message.
 * onCreate registers the receiver, keeps the instance in a static field and reads from config the
 * client id used to request an ID token. onActivityCreated stores the activity that later builds
 * the client and launches the intent. Both callbacks must therefore have run before any sign-in or
 * sign-out message arrives. The sign-in client is built once and reused for sign-out.
 */
package com.gallaria.google;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.ICISCustomSDKExtend_OnActivityResult;
import com.gallaria.cisframework.ICIScustomSDK;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class CISGoogleSignIn extends CISGoogleSignInSDKProtocol
        implements ICISCustomSDKExtend_OnActivityResult,ICIScustomSDK {
    /**
     * Request code that marks this flow's result in onActivityResult; results with other codes are
     * ignored.
     */
    private static final int RC_SIGN_IN = 9001;
    private static String Tag = "CISGoogle";
    /**
     * Read once in onCreate and fixed into the client the first time getClient builds it.
     */
    private static String clientID;
    private GoogleSignInClient m_client;
    private static CISGoogleSignIn s_instance;
    private Activity m_mainactivity;
    @Override
    public void onCreate(Application application) {
        s_instance=this;
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
        clientID=CISApplication.GetConfigData("com.gallaria.google.CISGoogleSignIn", "Client_ID");
        Log.d(Tag,"clientid: "+clientID);
    }

    /**
     * Builds the client lazily on first use, asking for the account id, an ID token for clientID
     * and the email, then caches it. Requires onActivityCreated to have set the activity before
     * the first call.
     */
    private GoogleSignInClient getClient() {
        if (m_client == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestId()
                    .requestIdToken(clientID)
                    .requestEmail()
                    .build();
            m_client = GoogleSignIn.getClient(s_instance.m_mainactivity, gso);
        }
        return m_client;
    }

    private void startSignInIntent() {
        Activity activity = s_instance.m_mainactivity;
        Log.d(Tag,"Signin : ");
        activity.startActivityForResult(getClient().getSignInIntent(), RC_SIGN_IN);
    }

    @Override
    public void onActivityCreated(final Activity activity) {
        m_mainactivity = activity;
        Log.d(Tag,"on create");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // A missing intent counts as a failure before the task result is read.
                if (task == null || data == null) {
                    sendSignInFailed("internal error");
                    return;
                }
                // getResult throws ApiException when sign-in did not succeed, for example when the
                // user cancels. The catch below reports that as a failure with the exception
                // message.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                sendSignInSuccess(account);
            } catch (Exception e) {
                sendSignInFailed("signin result:code:= "+ e.getMessage());
            }
        }
    }


    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    void Receive_StartGoogleSingin() {
        Log.d(Tag,"start signin intent");
        s_instance.startSignInIntent();
    }

    @Override
    void Receive_GoogleSignOut() {
        this.getClient().signOut()
            .addOnCompleteListener(this.m_mainactivity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Log.d(Tag,"signout complete");
                }
            });
    }

    private void sendSignInSuccess( final GoogleSignInAccount account) {
        final String id = account.getId();
        final String token = account.getIdToken();
        final String email = account.getEmail();
        Log.d(Tag,"signin account id: "+id);
        // The token itself never reaches the log; only whether one was returned.
        CISApplication.LogD(Tag,"signin account token: "+(token != null ? "<redacted>" : "null"));
        Log.d(Tag,"signin account mail: "+email);
        Send_OnSigninResult(true,id,token,email);
    }
    private void sendSignInFailed(String reason) {
        Log.d(Tag, "signin failed: "+reason);
        // A failure sends only success=false; the reason stays in the log.
        Send_OnSigninResult(false,null,null,null);
    }
}
