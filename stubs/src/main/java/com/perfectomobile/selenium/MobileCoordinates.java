/*
 * Stand-in for com.perfectomobile.selenium.MobileCoordinates of the Perfecto Mobile Selenium client (a remote device cloud; no registry serves it).
 * No cloud can be reached from here: MobileDriver refuses to connect, so no device or device driver is ever handed out.
 */
package com.perfectomobile.selenium;

import org.openqa.selenium.Point;

public class MobileCoordinates {

    private final Point point;

    public MobileCoordinates(Point point) {
        this.point = point;
    }
}
