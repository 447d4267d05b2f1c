/*
 * Stand-in for com.sebuilder.interpreter.factory.StepTypeFactory of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). Finds a step type by its Selenium Builder name: the actions (get, clickElement,
 * setElementText, ...) and, for every getter (Title, CurrentUrl, Text, TextPresent, BodyText, PageSource,
 * ElementPresent, ElementValue, ElementAttribute, ElementSelected, CookiePresent, CookieByName, AlertText,
 * AlertPresent, Eval), its assert..., verify..., store... and waitFor... forms.
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter.factory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.Select;

import com.sebuilder.interpreter.Assert;
import com.sebuilder.interpreter.Getter;
import com.sebuilder.interpreter.StepType;
import com.sebuilder.interpreter.Store;
import com.sebuilder.interpreter.TestRun;
import com.sebuilder.interpreter.Verify;
import com.sebuilder.interpreter.WaitFor;
import com.sebuilder.interpreter.steptype.Get;
import com.sebuilder.interpreter.steptype.Print;
import com.sebuilder.interpreter.steptype.SaveScreenshot;

public class StepTypeFactory {
    private static final Map<String, StepType> ACTIONS = new LinkedHashMap<String, StepType>();
    private static final Map<String, Getter> GETTERS = new LinkedHashMap<String, Getter>();

    private static Getter getter(final String cmp, final java.util.function.Function<TestRun, String> f) {
        return new Getter() {
            public String get(TestRun ctx) {
                return f.apply(ctx);
            }

            public String cmpParamName() {
                return cmp;
            }
        };
    }

    private static StepType action(final java.util.function.Consumer<TestRun> f) {
        return ctx -> {
            f.accept(ctx);
            return true;
        };
    }

    static {
        GETTERS.put("Title", getter("title", ctx -> ctx.driver().getTitle()));
        GETTERS.put("CurrentUrl", getter("url", ctx -> ctx.driver().getCurrentUrl()));
        GETTERS.put("Text", getter("text", ctx -> ctx.locator("locator").find(ctx.driver()).getText()));
        GETTERS.put("BodyText", getter("text", ctx -> ctx.driver().findElement(By.tagName("body")).getText()));
        GETTERS.put("PageSource", getter("source", ctx -> ctx.driver().getPageSource()));
        GETTERS.put("TextPresent", getter(null,
                ctx -> String.valueOf(ctx.driver().findElement(By.tagName("body")).getText().contains(ctx.string("text")))));
        GETTERS.put("ElementPresent", getter(null,
                ctx -> String.valueOf(!ctx.locator("locator").findElements(ctx.driver()).isEmpty())));
        GETTERS.put("ElementValue", getter("value", ctx -> ctx.locator("locator").find(ctx.driver()).getAttribute("value")));
        GETTERS.put("ElementAttribute", getter("value",
                ctx -> ctx.locator("locator").find(ctx.driver()).getAttribute(ctx.string("attributeName"))));
        GETTERS.put("ElementSelected", getter(null,
                ctx -> String.valueOf(ctx.locator("locator").find(ctx.driver()).isSelected())));
        GETTERS.put("CookiePresent", getter(null,
                ctx -> String.valueOf(ctx.driver().manage().getCookieNamed(ctx.string("name")) != null)));
        GETTERS.put("CookieByName", getter("value", ctx -> {
            Cookie c = ctx.driver().manage().getCookieNamed(ctx.string("name"));
            return c == null ? null : c.getValue();
        }));
        GETTERS.put("AlertText", getter("text", ctx -> ctx.driver().switchTo().alert().getText()));
        GETTERS.put("AlertPresent", getter(null, ctx -> {
            try {
                ctx.driver().switchTo().alert();
                return "true";
            } catch (NoAlertPresentException e) {
                return "false";
            }
        }));
        GETTERS.put("Eval", getter("value", ctx -> {
            Object v = ((JavascriptExecutor) ctx.driver()).executeScript(ctx.string("script"));
            return v == null ? null : v.toString();
        }));

        ACTIONS.put("get", new Get());
        ACTIONS.put("print", new Print());
        ACTIONS.put("saveScreenshot", new SaveScreenshot());
        ACTIONS.put("goBack", action(ctx -> ctx.driver().navigate().back()));
        ACTIONS.put("goForward", action(ctx -> ctx.driver().navigate().forward()));
        ACTIONS.put("refresh", action(ctx -> ctx.driver().navigate().refresh()));
        ACTIONS.put("close", action(ctx -> ctx.driver().close()));
        ACTIONS.put("clickElement", action(ctx -> ctx.locator("locator").find(ctx.driver()).click()));
        ACTIONS.put("doubleClickElement", action(ctx -> new Actions(ctx.driver())
                .doubleClick(ctx.locator("locator").find(ctx.driver())).perform()));
        ACTIONS.put("mouseOverElement", action(ctx -> new Actions(ctx.driver())
                .moveToElement(ctx.locator("locator").find(ctx.driver())).perform()));
        ACTIONS.put("clickAndHoldElement", action(ctx -> new Actions(ctx.driver())
                .clickAndHold(ctx.locator("locator").find(ctx.driver())).perform()));
        ACTIONS.put("releaseElement", action(ctx -> new Actions(ctx.driver())
                .release(ctx.locator("locator").find(ctx.driver())).perform()));
        ACTIONS.put("dragToAndDropElement", action(ctx -> new Actions(ctx.driver()).dragAndDrop(
                ctx.locator("locator").find(ctx.driver()), ctx.locator("targetLocator").find(ctx.driver())).perform()));
        ACTIONS.put("setElementText", action(ctx -> {
            WebElement e = ctx.locator("locator").find(ctx.driver());
            e.clear();
            e.sendKeys(ctx.string("text"));
        }));
        ACTIONS.put("sendKeysToElement", action(ctx -> ctx.locator("locator").find(ctx.driver()).sendKeys(ctx.string("text"))));
        ACTIONS.put("submitElement", action(ctx -> ctx.locator("locator").find(ctx.driver()).submit()));
        ACTIONS.put("setElementSelected", action(ctx -> {
            WebElement e = ctx.locator("locator").find(ctx.driver());
            if (!e.isSelected()) {
                e.click();
            }
        }));
        ACTIONS.put("setElementNotSelected", action(ctx -> {
            WebElement e = ctx.locator("locator").find(ctx.driver());
            if (e.isSelected()) {
                e.click();
            }
        }));
        ACTIONS.put("clearSelections", action(ctx -> new Select(ctx.locator("locator").find(ctx.driver())).deselectAll()));
        ACTIONS.put("pause", action(ctx -> {
            try {
                Thread.sleep(Long.parseLong(ctx.string("waitTime")));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        ACTIONS.put("store", action(ctx -> ctx.vars().put(ctx.string("variable"), ctx.string("text"))));
        ACTIONS.put("switchToFrame", action(ctx -> ctx.driver().switchTo().frame(ctx.string("identifier"))));
        ACTIONS.put("switchToFrameByIndex",
                action(ctx -> ctx.driver().switchTo().frame(Integer.parseInt(ctx.string("index")))));
        ACTIONS.put("switchToWindow", action(ctx -> ctx.driver().switchTo().window(ctx.string("name"))));
        ACTIONS.put("switchToDefaultContent", action(ctx -> ctx.driver().switchTo().defaultContent()));
        ACTIONS.put("answerAlert", action(ctx -> {
            Alert a = ctx.driver().switchTo().alert();
            a.sendKeys(ctx.string("text"));
            a.accept();
        }));
        ACTIONS.put("acceptAlert", action(ctx -> ctx.driver().switchTo().alert().accept()));
        ACTIONS.put("dismissAlert", action(ctx -> ctx.driver().switchTo().alert().dismiss()));
        ACTIONS.put("setWindowSize", action(ctx -> ctx.driver().manage().window()
                .setSize(new Dimension(Integer.parseInt(ctx.string("width")), Integer.parseInt(ctx.string("height"))))));
        ACTIONS.put("addCookie", action(ctx -> ctx.driver().manage().addCookie(new Cookie(ctx.string("name"), ctx.string("value")))));
        ACTIONS.put("deleteCookie", action(ctx -> {
            Cookie c = ctx.driver().manage().getCookieNamed(ctx.string("name"));
            if (c != null) {
                ctx.driver().manage().deleteCookie(c);
            }
        }));
    }

    public StepType getStepTypeOfName(String name) {
        StepType a = ACTIONS.get(name);
        if (a != null) {
            return a;
        }
        for (String prefix : new String[] { "assert", "verify", "store", "waitFor" }) {
            if (name.startsWith(prefix)) {
                Getter g = GETTERS.get(name.substring(prefix.length()));
                if (g != null) {
                    switch (prefix) {
                    case "assert":
                        return new Assert(g);
                    case "verify":
                        return new Verify(g);
                    case "store":
                        return new Store(g);
                    default:
                        return new WaitFor(g);
                    }
                }
            }
        }
        throw new IllegalArgumentException("Unknown step type: " + name);
    }

    /** The Selenium Builder name of a step type made here. */
    public static String nameOf(StepType type) {
        for (Map.Entry<String, StepType> e : ACTIONS.entrySet()) {
            if (e.getValue() == type || e.getValue().getClass() == type.getClass() && !type.getClass().isSynthetic()
                    && !type.getClass().getName().contains("$$Lambda")) {
                return e.getKey();
            }
        }
        Getter g = type instanceof Assert ? ((Assert) type).getter : type instanceof Verify ? ((Verify) type).getter
                : type instanceof Store ? ((Store) type).getter : type instanceof WaitFor ? ((WaitFor) type).getter : null;
        String prefix = type instanceof Assert ? "assert" : type instanceof Verify ? "verify"
                : type instanceof Store ? "store" : "waitFor";
        if (g != null) {
            for (Map.Entry<String, Getter> e : GETTERS.entrySet()) {
                if (e.getValue() == g) {
                    return prefix + e.getKey();
                }
            }
        }
        return type.getClass().getSimpleName();
    }

    public static Set<String> actionNames() {
        return ACTIONS.keySet();
    }
}
