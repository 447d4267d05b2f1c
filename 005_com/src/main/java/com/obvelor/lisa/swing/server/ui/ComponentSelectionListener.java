/*
 * Callback for observers that are notified when a component, identified by its ComponentId, is
 * selected.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.swing.common.id.ComponentId;

import java.util.EventListener;

public interface ComponentSelectionListener extends EventListener {
    public void componentSelected(ComponentId componentId);
}
