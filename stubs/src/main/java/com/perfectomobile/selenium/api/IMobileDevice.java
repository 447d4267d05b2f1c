/*
 * Stand-in for com.perfectomobile.selenium.api.IMobileDevice of the Perfecto Mobile Selenium client (a remote device cloud; no registry serves it).
 * No cloud can be reached from here: MobileDriver refuses to connect, so no device or device driver is ever handed out.
 */
package com.perfectomobile.selenium.api;

import com.perfectomobile.selenium.options.MobileDeviceOpenOptions;
import com.perfectomobile.selenium.options.MobileDeviceProperty;

import org.openqa.selenium.TakesScreenshot;

public interface IMobileDevice extends TakesScreenshot {

    void open(MobileDeviceOpenOptions options);

    void close();

    void home();

    void resetApplications();

    void installApplication(String repositoryKey, boolean instrument);

    IMobileWebDriver getNativeDriver(String appName);

    IMobileWebDriver getDOMDriver();

    String getProperty(MobileDeviceProperty property);

    IMobileTouchScreen getMobileTouchScreen();

    IMobileKeyboard getMobileKeyboard();
}
