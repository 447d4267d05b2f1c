/*
 * Sends typed text from a test step to the device, either raw through the driver's keyboard or as
 * a parsed send-keys gesture aimed at the owning node.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.gestures.SendKeys;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;

import java.io.Serializable;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

public class Keyboard implements Serializable, Cloneable {

    private final WebElementNode webElementNode;

    public Keyboard(WebElementNode webElementNode) {
        this.webElementNode = webElementNode;
    }

    void typeKeyboard(MobileSession driver, Parameter parameter) {

        String keys = parameter.getValue();

        // If the driver yields no keyboard, nothing is typed and no error is raised.
        org.openqa.selenium.interactions.Keyboard keyboard = ((RemoteWebDriver) driver.getInnerWebDriver()).getKeyboard();
        if (keyboard != null)
            keyboard.sendKeys(keys);
    	}

    WebElement sendKeys(TestExec ts, MobileSession driver, WebElement target, Parameter parameter) {

        // The parameter is parsed as an action string and run in the node's gesture context; a
        // null result fails the step with a missing-element error unless driver.isPerfecto() is
        // true, and null is then returned.
        SendKeys sendKeys = SendKeys.fromActionString(parameter.getValue());
        Object result = sendKeys.execute(driver, webElementNode.getGestureContext());

        if (result == null && !driver.isPerfecto()) 
            webElementNode.failWithMissingElement(ts, parameter.getValue());

        return (WebElement) result;
    }
}
