// Stands in for the Facebook SDK's start-up call; the stand-ins need no set-up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
