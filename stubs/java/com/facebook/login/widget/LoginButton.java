// Stands in for Facebook sign-in's LoginButton: a plain Button. A press reports onSuccess to the
// registered callback when a profile is signed in (Profile.setCurrentProfile), else onCancel.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(List<String> permissions) {
    }

    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        setOnClickListener(v -> {
            if (Profile.getCurrentProfile() != null) {
                callback.onSuccess(new LoginResult());
            } else {
                callback.onCancel();
            }
        });
    }
}
