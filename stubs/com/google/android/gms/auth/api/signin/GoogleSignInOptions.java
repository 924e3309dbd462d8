// Stand-in for Google Sign-In's options (Play services auth): what the sign-in screen is asked for.
package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new Bundle());

    /** The request, handed to the sign-in screen as the extras of its intent. */
    final Bundle request;

    private GoogleSignInOptions(Bundle request) {
        this.request = request;
    }

    public static class Builder {
        private final Bundle request;

        public Builder(GoogleSignInOptions options) {
            request = new Bundle(options.request);
        }

        public Builder requestId() {
            request.putBoolean("requestId", true);
            return this;
        }

        /** The screen returns an id token for this client id. */
        public Builder requestIdToken(String clientId) {
            request.putString("idTokenClientId", clientId);
            return this;
        }

        public Builder requestEmail() {
            request.putBoolean("requestEmail", true);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(request);
        }
    }
}
