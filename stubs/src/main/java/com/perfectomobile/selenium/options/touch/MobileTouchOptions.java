/*
 * Stand-in for com.perfectomobile.selenium.options.touch.MobileTouchOptions of the Perfecto Mobile Selenium client (a remote device cloud; no registry serves it).
 * No cloud can be reached from here: MobileDriver refuses to connect, so no device or device driver is ever handed out.
 */
package com.perfectomobile.selenium.options.touch;

public class MobileTouchOptions {

    private MobileTouchOperation operation = MobileTouchOperation.SINGLE;
    private int repeat = 1;
    private int duration;

    public void setOperation(MobileTouchOperation operation) {
        this.operation = operation;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
