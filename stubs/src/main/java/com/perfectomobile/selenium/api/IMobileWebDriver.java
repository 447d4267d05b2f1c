/*
 * Stand-in for com.perfectomobile.selenium.api.IMobileWebDriver of the Perfecto Mobile Selenium client (a remote device cloud; no registry serves it).
 * No cloud can be reached from here: MobileDriver refuses to connect, so no device or device driver is ever handed out.
 */
package com.perfectomobile.selenium.api;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

public interface IMobileWebDriver extends WebDriver, JavascriptExecutor {

    void open();
}
