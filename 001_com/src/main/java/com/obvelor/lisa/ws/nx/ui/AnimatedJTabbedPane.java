/*
 * Repaints just the tab whose icon image changed, using the ImageObserver callback that animated
 * or loading images call on this component. Two system properties, read once at class load, decide
 * whether partial data triggers a repaint and set the delay passed to repaint. The callback
 * matches tabs by image identity and reports whether more updates are wanted.
 */
package com.obvelor.lisa.ws.nx.ui;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;

import javax.swing.ImageIcon;
import javax.swing.JTabbedPane;

import sun.security.action.GetPropertyAction;

/**
 * Tabbed pane that repaints a tab whenever its animated icon image updates.
 */
public class AnimatedJTabbedPane extends JTabbedPane {

    public AnimatedJTabbedPane(int tabPlacement) {
        super(tabPlacement);
    }

    /**
     * Shared by all instances; false suppresses repaints for partial (SOMEBITS) updates.
     */
    static boolean isInc2;
    static int incRate2;

    static {
        // An unset property counts as enabled, and an unset redraw rate defaults to 100 ms.
        String str = AccessController.
                doPrivileged(new GetPropertyAction("awt.image.incrementaldraw"));
        isInc2 = (str == null || str.equals("true"));
        str = AccessController.
                doPrivileged(new GetPropertyAction("awt.image.redrawrate"));
        incRate2 = (str != null) ? Integer.parseInt(str) : 100;
    }


    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
        boolean stillbusy = false;
        for (int i = 0; i < getTabCount(); i++) {
            ImageIcon icon = (ImageIcon) getIconAt(i);
            if ((icon != null) && (icon.getImage() == img)) {
                final int j = i;
                int repaintRate = -1;
                // A full frame or finished image gives rate 0; partial data repaints only when
                // incremental drawing is on.
                if ((infoflags & (FRAMEBITS | ALLBITS)) != 0) {
                    repaintRate = 0;
                } else if ((infoflags & SOMEBITS) != 0 && isInc2) {
                    repaintRate = incRate2;
                    if (repaintRate < 0) {
                        repaintRate = 0;
                    }
                }

                if (repaintRate >= 0) {
                    // Off the dispatch thread, invokeAndWait blocks the image-loading caller until
                    // the repaint is requested.
                    if (EventQueue.isDispatchThread()) {
                        Rectangle rect = getUI().getTabBounds(this, j);
                        repaint(incRate2, rect.x, rect.y, rect.width, rect.height);
                    } else {
                        try {
                            EventQueue.invokeAndWait(new Runnable() {
                                public void run() {
                                    Rectangle rect = getUI().getTabBounds(AnimatedJTabbedPane.this, j);
                                    repaint(incRate2, rect.x, rect.y, rect.width, rect.height);
                                }
                            });
                        } catch (InterruptedException e) {
                        } catch (InvocationTargetException e) {
                        }
                    }
                }
                // Stays true while any matching image is neither complete nor aborted; false, also
                // when no tab matches, tells the producer to stop sending updates.
                stillbusy |= (infoflags & (ALLBITS | ABORT)) == 0;
            }
        }
        return stillbusy;
    }
}
