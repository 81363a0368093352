package com.evsanex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.facebook.Profile;

/**
 * A fragment without a view that reads the signed-in Facebook profile after a successful sign-in,
 * reports it to its callback and removes itself.
 */
public class FacebookRequestFragment extends Fragment {

    public interface Callback {
        void onCompleted(String facebookId, String email, String displayName, String picture);
    }

    private Callback callback;
    private boolean processing = true;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isProcessing() {
        return processing;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler(Looper.getMainLooper()).post(() -> {
            // A recreated screen has a new instance of this fragment, which reads for it.
            if (!isAdded()) {
                return;
            }
            Profile profile = Profile.getCurrentProfile();
            processing = false;
            callback.onCompleted(profile.getId(), profile.getEmail(), profile.getName(),
                    profile.getPictureUrl());
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        });
    }
}
