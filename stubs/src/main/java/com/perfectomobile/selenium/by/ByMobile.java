/*
 * Stand-in for com.perfectomobile.selenium.by.ByMobile of the Perfecto Mobile Selenium client (a remote device cloud; no registry serves it).
 * No cloud can be reached from here: MobileDriver refuses to connect, so no device or device driver is ever handed out.
 */
package com.perfectomobile.selenium.by;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

public class ByMobile extends By {

    private final By by;

    private ByMobile(By by) {
        this.by = by;
    }

    public static ByMobile id(String id) {
        return new ByMobile(By.id(id));
    }

    public static ByMobile name(String name) {
        return new ByMobile(By.name(name));
    }

    public static ByMobile xpath(String xpath) {
        return new ByMobile(By.xpath(xpath));
    }

    @Override
    public List<WebElement> findElements(SearchContext context) {
        return by.findElements(context);
    }

    @Override
    public String toString() {
        return "ByMobile." + by;
    }
}
