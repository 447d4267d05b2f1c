package com.obvelor.lisa.swing.server.ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;

import com.obvelor.lisa.swing.common.ComponentInfo;
import com.obvelor.lisa.swing.common.id.ComponentId;

/**
 * Helpers for the tests of the Swing test dialogs.
 */
public final class SwingUiTests {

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

    /** A component info that gives only the component ID. */
    public static ComponentInfo info(ComponentId id) {
        return new ComponentInfo(null, false) {
            public ComponentId getComponentId() {
                return id;
            }
        };
    }

    public static <T extends ComponentId> T id(T id, String className, ComponentId parent) {
        id.setClassName(className);
        id.setParentId(parent);
        return id;
    }

    public static ComponentId id(String className, ComponentId parent) {
        return id(new ComponentId(), className, parent);
    }
}
