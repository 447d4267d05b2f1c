package com.obvelor.lisa.swing.server.ui.componentinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static com.obvelor.lisa.swing.server.ui.SwingUiTests.id;
import static com.obvelor.lisa.swing.server.ui.SwingUiTests.info;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.swing.common.ComponentInfo;
import com.obvelor.lisa.swing.common.id.WindowId;

/**
 * Components added and removed from a non-UI thread before the posted insertion
 * notifications run must not make the notifications fail on stale child indexes.
 */
class ComponentInfoTreeModelTest {

    @Test
    void addingTwoChildrenAndRemovingTheFirstBeforeTheNotificationsRunThrowsNothing() throws Exception {
        ComponentInfoTreeModel model = new ComponentInfoTreeModel();
        WindowId window = id(new WindowId(), "javax.swing.JFrame", null);
        ComponentInfo first = info(id("javax.swing.JButton", window));
        ComponentInfo second = info(id("javax.swing.JLabel", window));

        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        CountDownLatch hold = new CountDownLatch(1);
        try {
            // The event thread waits until all changes are made, as when the test program is quicker.
            EventQueue.invokeLater(() -> {
                try {
                    hold.await();
                } catch (InterruptedException ignore) {
                }
            });
            model.addComponent(info(window));
            model.addComponent(first);
            model.addComponent(second);
            model.removeComponent(first);
            hold.countDown();
            EventQueue.invokeAndWait(() -> { });
        } finally {
            hold.countDown();
            Thread.setDefaultUncaughtExceptionHandler(oldHandler);
        }

        assertEquals(List.of(), errors);
        ComponentInfoTreeNode windowNode = model.findTreeNode(window);
        assertEquals(1, model.getChildCount(windowNode));
    }
}
