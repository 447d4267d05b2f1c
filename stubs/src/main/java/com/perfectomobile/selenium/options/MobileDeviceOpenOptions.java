/*
 * Stand-in for com.perfectomobile.selenium.options.MobileDeviceOpenOptions of the Perfecto Mobile Selenium client (a remote device cloud; no registry serves it).
 * No cloud can be reached from here: MobileDriver refuses to connect, so no device or device driver is ever handed out.
 */
package com.perfectomobile.selenium.options;

public class MobileDeviceOpenOptions {

    private boolean wait = true;

    public void setWait(boolean wait) {
        this.wait = wait;
    }
}
