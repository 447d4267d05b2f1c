package com.obvelor.lisa.mobile.query;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebElement;

/**
 * An attribute predicate on an element that lacks the attribute does not match.
 */
class MobileTargetPredicateTest {

    @Test
    void absentAttributeDoesNotMatch() {
        WebElement element = (WebElement) Proxy.newProxyInstance(WebElement.class.getClassLoader(),
                new Class<?>[] { WebElement.class }, (proxy, method, args) -> null);
        assertFalse(MobileTargetPredicate.matchAttribute("name", "ok", true, false).evaluate(element));
    }
}
