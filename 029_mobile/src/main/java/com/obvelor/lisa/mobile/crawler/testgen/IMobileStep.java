/*
 * Contract for one generated mobile test step: an inner WebElementNode with its controller, plus
 * setters for asset, name, screen data, action parameters, properties and the link to the
 * following step.
 */
package com.obvelor.lisa.mobile.crawler.testgen;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.mobile.appium.Screen;
import com.obvelor.lisa.mobile.appium.WebElementController;
import com.obvelor.lisa.mobile.appium.WebElementNode;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;

public interface IMobileStep {

    WebElementController getController();

    WebElementNode getInnerStep();

    void setAsset(Asset<? extends MobileSession> mobileAsset);

    void setName(String uniqueName);

    String getName();

    void setScreenDescriptor(String pageSource);

    void setJsonScreenDescriptor(String pageSource);

    void setScreenshotPng(byte[] screenshotBytes);

    void addScreen(Screen screen);

    /**
     * In MobileStepWrapper the new parameter is tied to the most recently added screen, so
     * addScreen must come first.
     */
    void addParameter(String action, String params);
    
    void setMobileProperty(String name, String value);

    /**
     * Connect this mobile step with a mobile step following it.
     *
     * @param newStep the following step
     */
    void setElseNode(IMobileStep newStep);

    String getMobileProperty(String key);
}
