/*
 * Searches an activity's view tree, depth first from the decor view, for a text view showing
 * exactly the given text. The first match in child order is returned, and null when there is none,
 * so callers can poll with it until a screen has loaded.
 */
package com.evsanex.download;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds a shown view of the activity's screen by its text. */
public final class Views {
    private Views() {
    }

    /**
     * The search starts at the window's decor view, so dialogs in other windows are not searched.
     */
    public static View withText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // contentEquals compares by characters, so styled or spanned text still matches a plain
        // string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The loop condition also checks the type, so a leaf view runs no iterations, and a match
        // in an earlier child ends the search before later siblings are visited.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
