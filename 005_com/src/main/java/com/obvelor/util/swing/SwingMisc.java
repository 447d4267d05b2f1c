package com.obvelor.util.swing;

import com.obvelor.lisa.gui.CheckBoxRenderer;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Swing misc routines
 */
public class SwingMisc {
    protected static Log cat =
        LogFactory.getLog("com.obvelor.util.swing.SwingMisc");

    static JFrame registeredJFrame = null;

    /*----- static methods -----*/
    /**
     * Set a JFrame to be used always when pop dialogs
     */
    public static void registerParentJFrame(JFrame jf) {
        registeredJFrame = jf;
    }

    /**
     * Clear the jframe
     */
    public static void unRegisterParentJFrame() {
        registeredJFrame = null;
    }

    /**
     * @return Container[0]=frame, [1]=dialog
      */
    public static Container[] findParentFrameOrDlg(Component comp) {
        // Returns a two-slot array where at most one slot is set: frame in slot 0, dialog in slot
        // 1.
        if (comp == null) {
            return null;
        }

        Container cont = comp.getParent();
        Container[] ret = new Container[2];

        ret[0] = ret[1] = null;

        if (comp instanceof Frame) {
            ret[0] = (Frame) comp;

            return ret;
        }

        if (comp instanceof Dialog) {
            ret[1] = (Dialog) comp;

            return ret;
        }

        while (cont != null) {
            if (cont instanceof Frame) {
                ret[0] = cont;

                return ret;
            }

            if (cont instanceof Dialog) {
                ret[1] = cont;

                return ret;
            }

            cont = cont.getParent();
        }

        // With no frame or dialog among the ancestors, the first application frame is used; both
        // slots stay null if no frame exists.
        Frame[] frames = Frame.getFrames();
        if (frames.length > 0) {
            ret[0] = frames[0];
        }
        cat.debug("Didn't find a parent JFrame or JDialog, using first Frame " +
            ret[0]);

        return ret;
    }

    /**
     * Try to get a parent jdialog
     */
    public static JDialog findParentDlg(Component comp) {
        Container cont = comp.getParent();

        while (cont != null) {
            if (cont instanceof JDialog) {
                return (JDialog) cont;
            }

            cont = cont.getParent();
        }

        cat.debug("Didn't find a parent JDialog...");

        return null;
    }

    /**
     * Try to get a parent jframe
     */
    public static JFrame findParentFrame(Component comp) {
        // A frame with a parent is not returned itself; the search continues up its ancestors.
        if ((comp instanceof JFrame) && (comp.getParent() == null)) {
            return (JFrame) comp;
        }

        Container cont = comp.getParent();

        while (cont != null) {
            if (cont instanceof JFrame) {
                return (JFrame) cont;
            }

            cont = cont.getParent();
        }

        cat.debug("Didn't find a parent JFrame...");

        return null;
    }

    /**
     * Find the topmost modal dialog
     */
    public static Window getTopMostModalWindow(Window comp) {
        // Follows visible modal dialogs owned by the window, recursing into the first one found at
        // each level.
        if ((comp == null) || !comp.isVisible()) {
            return null;
        }

        Window[] wins = comp.getOwnedWindows();

        for (int i = 0; i < wins.length; i++) {
            Window w = wins[i];

            if (w instanceof Dialog) {
                Dialog d = (Dialog) w;

                if (d.isModal() && d.isVisible()) {
                    return getTopMostModalWindow(d);
                }
            }
        }

        return comp;
    }

    /**
     * Show a dialog from a component
     */
    public static void showDialogBox(Component from, Dialog dlg,
        boolean modal) {
        showDialogBox(from, dlg, modal, null);
    }

    /**
     * Show a dialog from a component
     */
    public static void showDialogBox(Component from, Dialog dlg, boolean modal,
        Dimension size) {
        Container cont = findParentContainer(from);
        showDialogBox(cont, dlg, size, modal);
    }

    /* center the dialog over the given frame, the registered frame or the
     * screen, then show it
     */
    private static void showDialogBox(final Container frame,
        final Dialog dlg, final Dimension size, boolean modal) {
        // Centres over the given container only when it is on screen, then over the registered
        // frame, else on the screen.
        if ((frame != null) && frame.isShowing()) {
            centerIn(frame, dlg, size);
        } else if (registeredJFrame != null) {
            centerIn(registeredJFrame, dlg, size);
        } else {
            centerWindow(dlg);
        }

        dlg.setModal(modal);
        // Packing comes after centring, so centring uses the preferred or given size; a given size
        // is applied again after packing.
        dlg.pack();

        if (size != null) {
            dlg.setSize(size);
        }

        dlg.show();

        if (!modal) {
            // A non-modal dialog returns from show immediately, so it is painted at once.
            dlg.paintAll(dlg.getGraphics());
        }
    }

    /**
     * Return a Dimension that is slightly smaller than this component.
     */
    public static Dimension getAlmostAsBigAs(Component c) {
        Dimension d = c.getSize();
        // Scales both sides to 90 percent, e.g. 800x600 gives 720x540.
        d.setSize(d.getWidth() * .9, d.getHeight() * .9);

        return d;
    }

    /**
     * The window a dialog for this component should belong to: the component's own window, else the
     * window with the focus, else the first shown frame.
     */
    public static Window getOwnerWindow(Component forComp) {
        if (forComp instanceof Window) {
            return (Window) forComp;
        }
        if (forComp != null) {
            Window w = SwingUtilities.getWindowAncestor(forComp);
            if (w != null) {
                return w;
            }
        }
        return getOwnerWindow();
    }

    /**
     * The window a dialog with no owning component should belong to: the window with the focus, else
     * the first shown frame (null when there is none).
     */
    public static Window getOwnerWindow() {
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (w != null) {
            return w;
        }
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Find w/a parent frame as best you can
     */
    public static Container findParentContainer(Component forComp) {
        Container[] cont;

        if (forComp == null) {
            if ((Frame.getFrames() != null) &&
                    (Frame.getFrames().length > 0)) {
                return Frame.getFrames()[0];
            }

            cat.debug("We were sent a null component to find a parent for...");

            return null;
        }

        cont = findParentFrameOrDlg(forComp);

        if (cont[0] != null) {
            return cont[0];
        } else if (cont[1] != null) {
            return cont[1];
        } else if ((Frame.getFrames() != null) &&
                (Frame.getFrames().length > 0)) {
            return Frame.getFrames()[0];
        }

        return null;
    }

    /**
     * Repaint a container, if is visible
     */
    public static void repaintContainer(final Container container) {
        if (container.isShowing()) {
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Checked again inside the queued task because the container may be hidden
                        // before the task runs.
                        if (container.isShowing() && container.isVisible()) {
                            (container).paintAll(container.getGraphics());
                        }
                    }
                });
        }
    }

    /**
     * Method to load an image.
     *
     * @param callingClass Class to use for classLoader
     * @param imgName Name of the image
     * @return Image that loaded
     */
    public static Image loadImage(Class callingClass, String imgName) {
        Image img = null;

        try {
            URL imgURL = callingClass.getResource(imgName);
            // Exceptions are swallowed here, so a missing resource yields null or an image with no
            // data, never an exception.
            img = Toolkit.getDefaultToolkit().getImage(imgURL);
        } catch (Exception e) {
        }

        return img;
    }

    /**
     * Method to load an imageicon.
     *
     * @param callingClass Class to use for classLoader
     * @param imgName Name of the image
     * @return ImageIcon that loaded
     */
    public static ImageIcon loadImageIcon(Class callingClass, String imgName) {
        ImageIcon img = null;

        try {
            img = new ImageIcon();
            img.setImage(loadImage(callingClass, imgName));
        } catch (Throwable e) {
            // Only failures thrown while building the icon are logged; a missing image was already
            // swallowed by loadImage.
            String mess = "Failed to load image icon [" + imgName +
                "] :: should be in a dir \"/resources\" relative to package [" +
                callingClass.getName() + "] ";
            cat.fatal(mess, e);
        }

        return img;
    }

    public static boolean isPopupTrigger(java.awt.event.MouseEvent e) {
        // Control-click and any event with the right button held also count as popup triggers,
        // besides the platform trigger.
        if (e.isPopupTrigger() || e.isControlDown() ||
            ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)) {
            return true;
        }

        return false;
    }

    /** True when the event is the first click of a click series (any button). */
    public static boolean isSingleClick(MouseEvent e) {
        return e.getClickCount() == 1;
    }

    /** True when the event is the second click of a click series (any button). */
    public static boolean isDoubleClick(MouseEvent e) {
        return e.getClickCount() == 2;
    }

    public static void endTableCellEditing(JTable table) {
        TableCellEditor cellEdit = table.getCellEditor();

        if (cellEdit != null) {
            try {
                cellEdit.stopCellEditing();
            } catch (Exception e) {
                cat.debug("Couldn't stop editor: " + e.getMessage(), e);
            }
        }
    }

    public static void insertComboAsColumn(JTable table, int col,
        JComboBox box) {
        TableColumn column = table.getColumnModel().getColumn(col);
        column.setCellEditor(new DefaultCellEditor(box));

        // Row height is raised to fit the editor plus the row margin but never lowered below the
        // current height.
        int rowHeight = table.getRowMargin();
        rowHeight += (int) box.getPreferredSize().getHeight();
        table.setRowHeight(Math.max(rowHeight, table.getRowHeight()));
    }

    public static void insertCheckBoxAsColumn(JTable table, int col,
        JCheckBox checkBox) {
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);

        TableColumn column = table.getColumnModel().getColumn(col);
        column.setCellEditor(new DefaultCellEditor(checkBox));

        column.setCellRenderer(new CheckBoxRenderer());
        // Checkbox columns are capped at 75 pixels wide.
        column.setMaxWidth(75);
        column.setPreferredWidth(75);

        int rowHeight = table.getRowMargin();
        rowHeight += (int) checkBox.getPreferredSize().getHeight();
        table.setRowHeight(Math.max(rowHeight, table.getRowHeight()));
    }

    /**
     * Resets table to be resizable column by column.
     *
     * @param table table which will be modified
     */
    public static void setAsResizable(JTable table) {
        TableColumnModel cm = table.getColumnModel();
        int columnCount = cm.getColumnCount();

        if (columnCount == 0) {
            return;
        }

        for (int i = 0; i < columnCount; i++) {
            TableColumn tc = cm.getColumn(i);
            tc.setResizable(true);
        }
    }

    public static void autoResize(JTable table) {
        autoResize(table, false);
    }

    /**
     * Auto resize the table, now or later
     */
    public static void autoResize(JTable table, boolean now) {
        TableColumnModel cm = table.getColumnModel();
        int columnCount = cm.getColumnCount();

        if (columnCount == 0) {
            return;
        }

        for (int i = 0; i < columnCount; i++) {
            resizeTableColumnWidth(table, table.convertColumnIndexToModel(i),
                true, now);
        }
    }

    public static void resizeTableColumnWidth(final JTable table, int col,
        boolean max) {
        resizeTableColumnWidth(table, col, max, false);
    }

    public static void resizeTableColumnWidth(final JTable table,
        final int col, final boolean max, boolean now) {
        // The column is a model index, checked against the model column count, then converted to a
        // view index for the column model.
        if ((col < 0) || (col >= table.getModel().getColumnCount())) {
            return;
        }

        if (now) {
            ITKOJTable.resizeColumnWidth(table,
                table.getColumnModel().getColumn(table.convertColumnIndexToView(
                        col)),
                max ? ITKOJTable.TableColumnWidthType.MAX
                    : ITKOJTable.TableColumnWidthType.AVE);
        } else {
            // The deferred form measures after pending events have run, e.g. after the model was
            // filled on the same event.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ITKOJTable.resizeColumnWidth(table,
                            table.getColumnModel()
                                               .getColumn(table.convertColumnIndexToView(
                                    col)),
                            max ? ITKOJTable.TableColumnWidthType.MAX
                                : ITKOJTable.TableColumnWidthType.AVE);
                    }
                });
        }
    }

    public static void resizeTableColumnToFit(JTable table, int col,
        String colString) {
        JLabel l = new JLabel(colString);
        TableColumnModel colModel = table.getColumnModel();
        TableColumn column = colModel.getColumn(col);
        // Width comes from a label's preferred width for the text, so it leaves no room for cell
        // insets or header decoration.
        int w = (int) l.getPreferredSize().getWidth();
        column.setPreferredWidth(w);
        column.setWidth(w);
    }

    /**
     * Set the focus on a component when it comes into being
     */
    public static void setFocusWhenPossible(final Component comp) {
        // The focus request is queued again after showing, since it has no effect until the
        // component is displayable.
        com.obvelor.util.swing.OnceShowingCallback.addOnceShowingCallback(comp,
            new GenericEventSink.Listener() {
                public void eventReceipt(Object src) {
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                comp.requestFocus();
                            }
                        });
                }
            }
        );
    }

    /**
     * Show a dialog
     */
    public static void showDialogBox(Dialog dlg, boolean modal) {
        Window parent = dlg.getOwner();

        if (parent != null) {
            showDialogBox(parent, dlg, null, modal);
        } else {
            // just trying to pick a frame to hang it off of
            Frame[] frms = Frame.getFrames();

            if (frms.length > 0) {
                showDialogBox(frms[0], dlg, null, modal);
            } else {
                // Reached only when no frames exist, so the container is null and the dialog is
                // centred on the screen.
                showDialogBox(findParentContainer(null), dlg, null, modal);
            }
        }
    }

    /**
     * Show a dialog
     */
    public static void showDialogBox(Dialog dlg) {
        showDialogBox(findParentContainer(null), dlg, true);
    }

    /**
     * Show a dialog
     */
    public static void showDialogBox(Frame frm, Dialog dlg) {
        showDialogBox(frm, dlg, true);
    }

    /**
     * Show a dialog
     */
    public static void showDialogBox(Frame frm, Dialog dlg, boolean modal) {
        showDialogBox(frm, dlg, modal, null);
    }

    /**
     * Centers a component on the screen.
     *
     * @param component The component to be centered
     */
    public static void centerWindow(Component component) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension windowSize = component.getSize();

        // An unsized component is centred by its preferred size; sizes larger than the screen are
        // clamped so the location is not negative.
        if ((windowSize == null) ||
                ((windowSize.width == 0) && (windowSize.height == 0))) {
            // I need a size or I can't center this thing
            windowSize = component.getPreferredSize();
        }

        if (windowSize.height > screenSize.height) {
            windowSize.height = screenSize.height;
        }

        if (windowSize.width > screenSize.width) {
            windowSize.width = screenSize.width;
        }

        component.setLocation((screenSize.width - windowSize.width) / 2,
            (screenSize.height - windowSize.height) / 2);
    }

    /**
     * Centers a component on the specified component.
     *
     * @param frame The frame in which to center the component
     * @param dlg The component to be centered
     */
    public static void centerIn(Container frame, Dialog dlg, Dimension optSize) {
        Dimension dlgSize = optSize == null ? dlg.getPreferredSize() : optSize;

        // On newer JVMs the size is clamped to the usable screen area and positioning is left to
        // the window system.
        if (Utilities.isJVMVersion14Plus()) {
            // clamp the dialog size to the usable screen area
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
                                                  .getMaximumWindowBounds();
            dlgSize.setSize(Math.min(dlgSize.width, screen.width),
                Math.min(dlgSize.height, screen.height));
            dlg.setSize(dlgSize);
            dlg.setLocationRelativeTo(frame);
        } else {
            Dimension frameSize = frame.getSize();
            Point loc = frame.getLocation();
            // Places the dialog centre on the frame centre, e.g. frame 800 wide at x 100 with
            // dialog 400 gives x 300.
            dlg.setLocation((frameSize.width - dlgSize.width) / 2 + loc.x,
                (frameSize.height - dlgSize.height) / 2 + loc.y);
        }
    }

    public static final void setBusy(final Component comp, boolean on) {
        if (on) {
            Cursor curs = comp.getCursor();

            if (comp instanceof JComponent) {
                ((JComponent) comp).putClientProperty("lisa.busy", Boolean.TRUE);
            }

            // If the wait cursor is already set, the saved cursor is kept, so nested busy calls do
            // not save the wait cursor itself.
            if (!Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR).equals(curs)) {
                if (comp instanceof JComponent) {
                    ((JComponent) comp).putClientProperty("lisa.old.cursor",
                        comp.getCursor());
                }

                comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }

            return;
        }

        // off
        if (comp instanceof JComponent) {
            ((JComponent) comp).putClientProperty("lisa.busy", null);
        }

        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Cursor curs = null;

                    if (comp instanceof JComponent) {
                        if (((JComponent) comp).getClientProperty("lisa.busy") != null) {
                            return;
                        }

                        curs = (Cursor) ((JComponent) comp).getClientProperty(
                                "lisa.old.cursor");
                        ((JComponent) comp).putClientProperty(
                            "lisa.old.cursor", null);
                    }

                    if (curs == null) {
                        curs = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                    }

                    comp.setCursor(curs);
                }
            });
    }

    /**
     * Centers a component on the specified component.
     *
     * @param frame The frame in which to center the component
     * @param dlg The component to be centered
     */
    public static void centerIn(Container frame, Dialog dlg) {
        centerIn(frame, dlg, null);
    }

    public static void forceSwingGC(final Container newFocusHolder) {
        cat.debug(
            "Flushing Swing refs to things that no longer exist as far as we are concerned");

        // Resetting the focus cycle root and clearing the focus owner drops the focus manager's
        // references to old components.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                            .setGlobalCurrentFocusCycleRoot(newFocusHolder);
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                            .clearGlobalFocusOwner();

        if (newFocusHolder != null) {
            newFocusHolder.requestFocusInWindow();
        }
    }

    /**
     * @return the zero-based index of this component in its parent, or -1
     */
    public static int getComponentIndex(Component c) {
        if ((c == null) || (c.getParent() == null)) {
            return -1;
        }

        Container p = c.getParent();

        for (int i = 0; i < p.getComponentCount(); i++) {
            if (p.getComponent(i) == c) {
                return i;
            }
        }

        return -1;
    }

    /**
     * @return the frame to be used for all the dialogues we pop
     */
    public static Frame getSharedOwnerFrame() {
        // This cast throws if the container found is not a frame; with no frames it returns null.
        Frame f = (Frame) findParentContainer(null);

        if (f != null) {
            f.setIconImage(ResourceLoader.loadImage(Strings.get("lisaframe.icon")));
        }

        return f;
    }
}
