/*
 * Login operation returning LightboxCredentials; its request is built once from the given strategy
 * while the operation is being constructed.
 */
package com.velvevex.android.photos.login;

import com.velvevex.android.photos.login.strategy.LoginStrategy;
import com.velvevex.android.photos.model.LightboxCredentials;
import com.velvevex.android.photos.operations.lightbox.AbstractAuthOperation;

class LoginOperation extends AbstractAuthOperation {
    private static final String TAG = "LoginOperation";

    public LoginOperation(LoginStrategy loginStrategy) {
        super(LightboxCredentials.class, loginStrategy.buildLoginApiRequest());
    }
}
