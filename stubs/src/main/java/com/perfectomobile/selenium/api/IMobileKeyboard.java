/*
 * Stand-in for com.perfectomobile.selenium.api.IMobileKeyboard of the Perfecto Mobile Selenium client (a remote device cloud; no registry serves it).
 * No cloud can be reached from here: MobileDriver refuses to connect, so no device or device driver is ever handed out.
 */
package com.perfectomobile.selenium.api;

import com.perfectomobile.selenium.options.MobileKeyboardDisplayMode;

public interface IMobileKeyboard {

    void pressKey(String key);

    void sendKeys(String keys);

    void updateDisplayMode(MobileKeyboardDisplayMode mode);
}
