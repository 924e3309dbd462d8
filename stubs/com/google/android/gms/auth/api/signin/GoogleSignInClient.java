// Stand-in for Google Sign-In's client (Play services auth): the intent of the sign-in screen, and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The sign-in screen, asked for what the options request. */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .setPackage("com.google.android.gms").putExtras(options.request);
    }

    /** Nothing is kept signed in here, so signing out completes at once. */
    public Task<Void> signOut() {
        return new Task<>(null, null);
    }
}
