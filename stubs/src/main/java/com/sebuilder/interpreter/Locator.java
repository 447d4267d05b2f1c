/*
 * Stand-in for com.sebuilder.interpreter.Locator of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). How a step finds an element: by id, name, link text, CSS selector or XPath.
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter;

import java.util.List;

import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class Locator {
    public enum Type {
        ID("id"), NAME("name"), LINK_TEXT("link text"), CSS_SELECTOR("css selector"), XPATH("xpath");

        private final String jsonName;

        Type(String jsonName) {
            this.jsonName = jsonName;
        }

        By by(String value) {
            switch (this) {
            case ID:
                return By.id(value);
            case NAME:
                return By.name(value);
            case LINK_TEXT:
                return By.linkText(value);
            case CSS_SELECTOR:
                return By.cssSelector(value);
            default:
                return By.xpath(value);
            }
        }

        public static Type ofName(String name) {
            for (Type t : values()) {
                if (t.jsonName.equalsIgnoreCase(name) || t.name().equalsIgnoreCase(name.replace(' ', '_'))) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Unknown locator type: " + name);
        }

        public String toString() {
            return jsonName;
        }
    }

    public Type type;
    public String value;

    public Locator(Type type, String value) {
        this.type = type;
        this.value = value;
    }

    public Locator(String type, String value) {
        this(Type.ofName(type), value);
    }

    public Locator(Locator other) {
        this(other.type, other.value);
    }

    public WebElement find(WebDriver driver) {
        return driver.findElement(type.by(value));
    }

    public List<WebElement> findElements(WebDriver driver) {
        return driver.findElements(type.by(value));
    }

    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        o.put("type", type.toString());
        o.put("value", value);
        return o;
    }

    public String toString() {
        return type + ":" + value;
    }
}
