package com.obvelor.lisa.swing.common.finder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.id.ComponentIdFactory;

/**
 * Finding a popup menu again by the button that opened it, when that button has no text.
 */
class JPopupMenuMatcherTest {

    @Test
    void aPopupOfAButtonWithoutTextIsFoundByItsButton() {
        JButton button = new JButton();
        button.setText(null);
        JPopupMenu popup = new JPopupMenu();
        popup.setInvoker(button);
        ComponentId recorded = ComponentIdFactory.createComponentId(button);

        assertTrue(new JPopupMenuMatcher(recorded).matches(popup));
        button.setText("Menu");
        assertFalse(new JPopupMenuMatcher(recorded).matches(popup));
    }
}
