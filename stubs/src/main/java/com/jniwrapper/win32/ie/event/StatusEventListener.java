// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.ie.event;

public interface StatusEventListener {
    enum DataEncryptionLevel {
        UNSECURE, MIXED, SECURE
    }

    void statusTextChanged(String text);

    void titleChanged(String title);

    void backButtonEnabled(boolean enabled);

    void forwardButtonEnabled(boolean enabled);

    void privacyStateChanged(boolean impacted);

    void onFullScreen(boolean fullScreen);

    void dataEncryptionLevelChanged(DataEncryptionLevel level);
}
