/*
 * Signup operation returning LightboxCredentials; the strategy builds its signup request once,
 * during construction, and the operation is handed that request.
 */
package com.velvevex.android.photos.login;

import com.velvevex.android.photos.login.strategy.SignupStrategy;
import com.velvevex.android.photos.model.LightboxCredentials;
import com.velvevex.android.photos.operations.lightbox.AbstractAuthOperation;

public class SignupOperation extends AbstractAuthOperation {
    private static final String TAG = "SignupOperation";

    public SignupOperation(SignupStrategy signupStrategy) {
        super(LightboxCredentials.class, signupStrategy.buildSignupApiRequest());
    }

}
