/*
 * Adapts a WebElementNode and its editor controller to IMobileStep, sending each call to whichever
 * of the two holds that data. The constructor pairs them once, and both fields are final, so they
 * always refer to the same step.
 */
package com.obvelor.lisa.mobile.crawler.testgen;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.mobile.appium.Screen;
import com.obvelor.lisa.mobile.appium.WebElementController;
import com.obvelor.lisa.mobile.appium.WebElementNode;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.util.Parameter;

import java.util.List;

public class MobileStepWrapper implements IMobileStep {

    private final WebElementController controller;
    private final WebElementNode step;

    public MobileStepWrapper() {
        step = new WebElementNode(false);
        // The factory result is cast to WebElementController and bound to this node before any
        // other method can use it.
        controller = (WebElementController) TestNodeInfo.factory(WebElementNode.class);
        controller.setStep(step);
    }

    @Override
    public WebElementController getController() {
        return controller;
    }

    @Override
    public WebElementNode getInnerStep() {
        return step;
    }

    @Override
    public void setAsset(Asset<? extends MobileSession> asset) {
        step.setAsset(asset);
    }

    @Override
    public void setName(String uniqueName) {
        // The name is set through the controller, while getName reads it back from the inner step.
        controller.setName(uniqueName);
    }

    @Override
    public void setScreenDescriptor(String pageSource) {
        step.setXmlScreenDescriptor(pageSource);
    }

    @Override
    public void setJsonScreenDescriptor(String pageSource) {
        step.setJsonScreenDescriptor(pageSource);
    }

    @Override
    public void setScreenshotPng(byte[] screenshotBytes) {
        step.setScreenshotPng(screenshotBytes);
    }

    @Override
    public void addScreen(Screen screen) {
        step.addScreen(screen);
    }

    @Override
    public void addParameter(String action, String params) {
        Parameter param = new Parameter(action, params);
        step.getParameters().addParameter(param);
        List<Screen> screens = step.getScreens();
        // The last screen is linked to this parameter by its hash only while screens do not
        // outnumber parameters. One screen and one parameter give 0 < 1, so screen 0 is linked;
        // three screens and one parameter give 2 < 1, so there is no link. With no screens the
        // index is -1 and get throws, so a screen must be added first.
        int index = screens.size() - 1;
        if (index < step.getParameters().size()) {
            screens.get(index).setParamId(param.hashCode());
        }
    }

    @Override
    public void setElseNode(IMobileStep newStep) {
        // The following step's name must already be set, because the else node is stored by name
        // while the controller link is by object.
        controller.setNextNode(newStep.getController());
        step.setElseNode(newStep.getName());
    }

    @Override
    public void setMobileProperty(String name, String value) {
        step.setMobileProperty(name, value);
    }

    @Override
    public String getMobileProperty(String key) {
        return step.getMobileProperty(key);
    }

    @Override
    public String getName() {
        return step.getName();
    }

}
