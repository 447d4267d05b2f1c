/*
 * Stand-in for com.perfectomobile.selenium.api.IMobileTouchScreen of the Perfecto Mobile Selenium client (a remote device cloud; no registry serves it).
 * No cloud can be reached from here: MobileDriver refuses to connect, so no device or device driver is ever handed out.
 */
package com.perfectomobile.selenium.api;

import com.perfectomobile.selenium.MobileCoordinates;
import com.perfectomobile.selenium.options.touch.MobileTouchOptions;

public interface IMobileTouchScreen {

    void touch(MobileCoordinates coordinates, MobileTouchOptions options);

    void swipe(MobileCoordinates start, MobileCoordinates end);
}
