package com.evsanex.hlscreens.main;

/**
 * The parent of a screen shown as its popup: the popup's back button asks it to close the popup.
 */
public interface PopupFragmentsCallback {
    void closePopup();
}
