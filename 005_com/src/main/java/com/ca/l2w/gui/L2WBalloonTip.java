package com.ca.l2w.gui;

import com.ca.l2w.LAFUtil;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.EdgedBalloonStyle;

/**
 * The balloons of the light workstation, in the colours of the current theme. Two kinds:
 * <ul>
 * <li>a text balloon (used as a tool tip through {@link ToolTipUtils}); with
 * {@link #setLoadTipDynamically(boolean)} its text is read again, each time it shows, from the
 * attached component's "ToolTipText" client property;</li>
 * <li>an edit balloon around a panel of fields: a click outside the balloon accepts it (it hides when
 * the accept callback returns true), its close button or Escape cancels it (the cancel callback runs)
 * and hides it.</li>
 * </ul>
 */
public class L2WBalloonTip extends BalloonTip {

    private static final long serialVersionUID = 1L;

    /** the client property of the attached component that holds the text of a dynamic tip */
    public static final String TOOL_TIP_TEXT_PROPERTY = "ToolTipText";

    private static final int OFFSET = 15;

    private boolean loadTipDynamically = false;

    private BooleanSupplier accept;
    private Runnable cancel;
    private AWTEventListener outsideClickListener;

    /**
     * A text balloon.
     */
    public L2WBalloonTip(JComponent attachedComponent, String text, Orientation orientation, AttachLocation attachLocation) {
        super(attachedComponent, new javax.swing.JLabel(text), makeStyle(), orientation, attachLocation, OFFSET, OFFSET, false);
        setTextContents(text);
        setVisible(false);
    }

    /**
     * An edit balloon whose accept callback always succeeds.
     */
    public L2WBalloonTip(JComponent attachedComponent, JComponent contents, Runnable accept, Runnable cancel, Orientation orientation) {
        this(attachedComponent, contents, () -> {
            accept.run();
            return true;
        }, cancel, orientation);
    }

    /**
     * An edit balloon: accept returns whether the balloon may hide.
     */
    public L2WBalloonTip(JComponent attachedComponent, JComponent contents, BooleanSupplier accept, Runnable cancel, Orientation orientation) {
        this(attachedComponent, contents, accept, cancel, orientation, AttachLocation.ALIGNED);
    }

    /**
     * An edit balloon attached at the given place of its component: accept returns whether the
     * balloon may hide.
     */
    public L2WBalloonTip(JComponent attachedComponent, JComponent contents, BooleanSupplier accept, Runnable cancel, Orientation orientation,
            AttachLocation attachLocation) {
        super(attachedComponent, contents, makeStyle(), orientation, attachLocation, OFFSET, OFFSET, true);
        this.accept = accept;
        this.cancel = cancel;

        JButton close = getCloseButton();
        if (close != null) {
            // the close button cancels
            for (java.awt.event.ActionListener al : close.getActionListeners()) {
                close.removeActionListener(al);
            }
            close.addActionListener(e -> doCancel());
        }
        contents.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "l2wBalloonCancel");
        contents.getActionMap().put("l2wBalloonCancel", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
        setVisible(false);
    }

    private static EdgedBalloonStyle makeStyle() {
        return new EdgedBalloonStyle(LAFUtil.getColor("PANEL_BACKGROUND"), LAFUtil.getSeparatorColor());
    }

    /**
     * Whether the text of a text balloon is read from the attached component's "ToolTipText" client
     * property each time it shows.
     */
    public void setLoadTipDynamically(boolean loadTipDynamically) {
        this.loadTipDynamically = loadTipDynamically;
    }

    public boolean isLoadTipDynamically() {
        return loadTipDynamically;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && loadTipDynamically && attachedComponent != null) {
            Object text = attachedComponent.getClientProperty(TOOL_TIP_TEXT_PROPERTY);
            if (text != null) {
                setTextContents(text.toString());
            }
        }
        super.setVisible(visible);
        if (accept != null) {
            watchOutsideClicks(visible);
        }
    }

    private void doCancel() {
        if (cancel != null) {
            cancel.run();
        }
        setVisible(false);
    }

    private void doAccept() {
        if (accept == null || accept.getAsBoolean()) {
            setVisible(false);
        }
    }

    /**
     * While an edit balloon shows, a mouse press outside it (and outside the component it is attached
     * to) accepts it.
     */
    private void watchOutsideClicks(boolean on) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        if (on && outsideClickListener == null) {
            outsideClickListener = event -> {
                if (event.getID() != MouseEvent.MOUSE_PRESSED || !(event.getSource() instanceof Component)) {
                    return;
                }
                Component src = (Component) event.getSource();
                if (SwingUtilities.isDescendingFrom(src, this) || (attachedComponent != null && SwingUtilities.isDescendingFrom(src, attachedComponent))) {
                    return;
                }
                SwingUtilities.invokeLater(this::doAccept);
            };
            tk.addAWTEventListener(outsideClickListener, AWTEvent.MOUSE_EVENT_MASK);
        } else if (!on && outsideClickListener != null) {
            tk.removeAWTEventListener(outsideClickListener);
            outsideClickListener = null;
        }
    }
}
