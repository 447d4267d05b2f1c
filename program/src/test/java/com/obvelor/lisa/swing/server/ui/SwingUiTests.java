package com.obvelor.lisa.swing.server.ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;

/**
 * Helpers for the tests of the Swing test dialogs.
 */
final class SwingUiTests {

    private SwingUiTests() {
    }

    /** The first component of the type under the container, with the text if text is not null. */
    static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)
                    && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
