/*
 * Stand-in for com.perfectomobile.selenium.MobileDriver of the Perfecto Mobile Selenium client (a remote device cloud; no registry serves it).
 * No cloud can be reached from here: MobileDriver refuses to connect, so no device or device driver is ever handed out.
 */
package com.perfectomobile.selenium;

import com.perfectomobile.selenium.api.IMobileDevice;

import org.openqa.selenium.WebDriverException;

public class MobileDriver {

    static final String NOT_PRESENT = "The Perfecto Mobile cloud cannot be reached: this is a stand-in for its client";

    public MobileDriver(String host, String user, String password) {
        throw new WebDriverException(NOT_PRESENT + " (host " + host + ")");
    }

    public String uploadMedia(String filePath) {
        throw new WebDriverException(NOT_PRESENT);
    }

    public void uploadMedia(String repositoryKey, byte[] content) {
        throw new WebDriverException(NOT_PRESENT);
    }

    public IMobileDevice getDevice(String deviceId) {
        throw new WebDriverException(NOT_PRESENT);
    }

    public void quit() {
    }
}
