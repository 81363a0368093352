package com.evsanex.activities;

/**
 * What a screen's header needs of its activity: the back button closes the screen, the menu
 * button opens the app's menu.
 */
public interface ToolbarActivityInterface {
    void closeCurrentScreen();

    void openMenu();
}
