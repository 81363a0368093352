// Stands in for Facebook sign-in's CallbackManager. The LoginButton stand-in reports to its callback
// itself, so no activity result ever carries a sign-in here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
