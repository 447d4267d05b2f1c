/*
 * Lays out the editor for a multi-receive step. A tab pane holding a receive-operations tab and a
 * second tab added with addProTab spans the full width of the main grid. A listener on the main
 * panel adds or removes that second tab when the "lisa.pro" property changes. The returned grid
 * manager splits the main grid into a top and a bottom sub-grid and routes each spec parameter to
 * a grid by its tag.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.operation.AbstractOperationStepEditor;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.ui.AbstractMutableGridManager;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.components.AnimatedJTabbedPane;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class AbstractMultiReceiveStepEditor<MR extends AbstractMultiReceiveOperation<?, ?, ?>> extends AbstractOperationStepEditor<MR> {
    /**
     * The same icon marks both tabs.
     */
    private static final ImageIcon receiveIcon = ModuleAsset.resources.getIcon("asset.ui.step.request.received.icon");

    public AbstractMultiReceiveStepEditor() {
        // These are the same two panel flags that the send editor passes on: no request panel,
        // response panel shown.
        super(false, true);
    }

    protected MutableGridManager buildOperationMutableGridManager(DefaultMutableGridManager mainGridMan, DefaultMutableGridManager requestPayloadGrid) {
        final MutableGrid<Component> mainGrid = mainGridMan.getGrid();
        final DefaultMutableGridManager receiveGridMan = new DefaultMutableGridManager();
        final DefaultMutableGridManager replyToMapGridMan = new DefaultMutableGridManager();
        // give the user tabs for the receive operations and replyToMap panels
        final AnimatedJTabbedPane tabPane = new AnimatedJTabbedPane(JTabbedPane.TOP);
        tabPane.add(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughStepEditor.str.3"), receiveGridMan.getPanel());
        // Index 0 is the receive tab because it is the first tab added to the new pane.
        tabPane.setIconAt(0, receiveIcon);
        tabPane.addProTab(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughStepEditor.str.2"), replyToMapGridMan.getPanel()).getLabel().setIcon(receiveIcon);
        mainGrid.addFullWidthComponent(tabPane);
        mainGridMan.getPanel().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("lisa.pro".equals(evt.getPropertyName())) {
                    // Both values are unboxed, so the event must carry non-null Booleans.
                    boolean before = (Boolean)evt.getOldValue();
                    boolean after = (Boolean) evt.getNewValue();
                    // The tab is changed only on a real change, so repeated events with the same
                    // value neither add the tab twice nor remove it twice.
                    if (before != after) {
                        if (after) {
                            //add proTab
                            tabPane.addProTab(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughStepEditor.str.2"), replyToMapGridMan.getPanel()).getLabel().setIcon(receiveIcon);
                        } else {
                            //remove proTab
                            tabPane.remove(replyToMapGridMan.getPanel());
                        }
                    }
                }
            }
        });
        // The top sub-grid is what the no-argument getGrid returns, and clear and setEnabled act
        // on it.
        final MutableGrid<Component> topGrid = mainGrid.subGrid(0 ,0);
        final MutableGrid<Component> bottomGrid = mainGrid.subGrid();

        return new AbstractMutableGridManager(mainGridMan) {

            public MutableGrid<Component> getGrid() {
                return topGrid;
            }

            @Override
            public MutableGrid<Component> getGrid(SpecParameter parameter) {
                // A null parameter is sent to the bottom grid.
                if (null == parameter) return bottomGrid;
                // Each tab's own grid receives the receive-operations or reply-to-map parameter.
                if ("ReceiveOps".equals(parameter.getTag())) return receiveGridMan.getGrid();
                else if ("ReplyToMap".equals(parameter.getTag())) return replyToMapGridMan.getGrid();
                // scope, timeout and async parameters go to the bottom grid
                if (RuntimeScope.SPEC.getTag().equals(parameter.getTag())) {
                    return bottomGrid;
                } else if ("Timeout".equals(parameter.getTag())) {
                    return bottomGrid;
                } else if ("UseAsync".equals(parameter.getTag())) {
                    return bottomGrid;
                }
                // Any other tag yields null.
                return null;
            }

            public JPanel getPanel() {
                return mainGridMan.getPanel();
            }

            // Only the top grid is cleared. The tab grids and the bottom grid keep their contents.
            public void clear() {
                topGrid.clear();
            }

            public void setEnabled(boolean enabled) {
                // Likewise, enabling affects only the top grid.
                topGrid.setEnabled(enabled);
            }
        };
    }
}
