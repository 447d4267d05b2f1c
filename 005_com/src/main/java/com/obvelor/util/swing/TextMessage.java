/*
 * Shows a message string in a read-only, borderless JTextArea sized from the message length,
 * optionally inside a scroll pane whose minimum height is a fixed number of rows. Every
 * constructor ends in setMsg, which builds the text area and decides whether a scroll pane is
 * needed. applyColors, setBorder and setText then act on those components. Callers must place
 * getComponent() in their layout, since it returns the scroll pane when one exists and the bare
 * text area otherwise.
 */
package com.obvelor.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Displays a message in a smooth textpanel.  Useful in JOptionPanes.
 */
public class TextMessage {

    /**
     * Caps for columns and rows; the full constructor swaps values below 1 for the class defaults,
     * so -1 means use the default.
     */
    private int maxCols, maxRows;
    private boolean wordWrap, scrollable=true;
    private JTextArea ta;
    /**
     * Null when no scroll pane was built; every method that touches it checks for null first.
     */
    private JScrollPane jsp;

    public static int COLUMNS_PER_LINE = 60, MAX_DISPLAY_ROWS = 5;
    /**
     * Built once at class load with the COLUMNS_PER_LINE value of that moment; only its preferred
     * size is used, as the size of one text row.
     */
    private static JTextArea taforSize = new JTextArea(1,COLUMNS_PER_LINE);
    
    /**
     * For example, a one-row preferred height of 16 pixels and rows of 5 give a minimum height of
     * 80 pixels, keeping the width of the sizing area.
     */
    private static void makeRightSize(JScrollPane c, int rows, int cols) {
        // minimum height is the height of one row times the number of rows
        Dimension dim = taforSize.getPreferredSize();
        dim.setSize(dim.getWidth(), dim.getHeight()*rows);
        c.setMinimumSize(dim);
    }
 
    public TextMessage(String msg) {
        this(msg,true);
    }
    
    public TextMessage(String msg, boolean wordWrap) {
        this.wordWrap =  wordWrap;
        this.maxCols = COLUMNS_PER_LINE;
        this.maxRows = MAX_DISPLAY_ROWS;
        setMsg(msg);
    }
    
    public TextMessage(String msg, int maxCols, int maxRows, boolean wordWrap) {
        this(msg,maxCols,maxRows,wordWrap,true);
    }
    
    /**
     *@param scrollable true to always wrap the text in a scroll pane; otherwise a scroll pane is only used when the message needs the maximum number of rows.
     */
    public TextMessage(String msg, int maxCols, int maxRows, boolean wordWrap, boolean scrollable) {
        this.wordWrap =  wordWrap;
        this.maxCols = maxCols < 1 ? COLUMNS_PER_LINE:maxCols;
        this.maxRows = maxRows < 1 ? MAX_DISPLAY_ROWS:maxRows;
        this.scrollable = scrollable;
        setMsg(msg);
    }
    
    /**
     * Replaces the scroll pane border with size pixels of empty padding on each side; nothing
     * happens when there is no scroll pane.
     */
    public void setThickerBorder(int size) {
        if (jsp != null) {
            jsp.setBorder(BorderFactory.createEmptyBorder(size,size,size,size));
        }
    }
    
    public void setBorder(Border bor) {
        if (jsp != null) {
            jsp.setBorder(bor);
        }
    }
    
    /**
     * Swaps the text without recomputing the text area's rows or columns, resets the scroll pane's
     * minimum size and lays out the parent again; the parent is null until the component has been
     * added to a container.
     */
    public void setText(String msg) {
        ta.setText(msg);
        Container c = null;
        if (jsp != null) {
            makeRightSize(jsp, maxRows, maxCols);
            c = jsp.getParent();
        } else {
            c = ta.getParent();
        }
        if (c != null) {
            c.doLayout();
        }
    }
    
    public String getText() {
        return ta.getText();
    }
    
    /**
     * Rows are one plus the whole lines of maxCols characters, capped at maxRows: 130 characters
     * with maxCols 60 give 130/60+1 = 3 rows and 60 columns, while an empty message gives 1 row
     * and 0 columns. Line breaks in the text are not counted.
     */
    private void setMsg(String msg) {
        int rows = (msg.length() / maxCols) + 1;
        rows = Math.min(rows,maxRows);
        // Reaching the row cap forces a scroll pane even when scrollable is false, since the text
        // may not fit.
        boolean needScroll = rows >= maxRows;        
        ta = new JTextArea(msg, rows, Math.min(msg.length(),maxCols));
        ta.setOpaque(true);
        ta.setEditable(false);
        ta.setFont(UIManager.getFont("TextField.font"));
        if (wordWrap) {
            ta.setWrapStyleWord(true);
            ta.setLineWrap(true);
        }
        ta.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        // Putting the caret at the start keeps a scroll pane showing the top of long text.
        ta.setCaretPosition(0);
        if (needScroll || scrollable) {
            jsp = new JScrollPane(ta,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            makeRightSize(jsp, maxRows, maxCols);
            jsp.setOpaque(true);
            // The scroll pane starts with no border; setBorder and setThickerBorder can add one.
            jsp.setBorder(null);
        }
    }
    
    /**
     * A null argument leaves that color unchanged; the scroll pane gets the same colors as the
     * text area.
     */
    public void applyColors(Color fg, Color bg) {
        if (fg != null) {
            ta.setForeground(fg);
        }
        if (bg != null) {
            ta.setBackground(bg);
        }
        if (jsp != null) {
            if (fg != null) {
                jsp.setForeground(fg);
            }        
            if (bg != null) {
                jsp.setBackground(bg);
            }
        }
    }
    
    public Component getComponent() { return (jsp != null) ? jsp:ta; }
    
    /**
     * Demo: shows each sample message in a non-modal, resizable dialog, then shows an empty
     * non-scrollable message whose text is replaced through setText after its dialog is up.
     */
    public static void main(String args[]) {
        String title="Title";
        String msgs[] = {
            "This is a small message",
            "This is a large message. This is a large message. This is a large message. This is a large message. This is a large message.",
            "012345678901234567890012345678901234567890012345678901234567890012345678901234567890012345678901234567890012345678901234567890012345678901234567890012345678901234567890012345678901234567890012345678901234567890This is a large message. This is a large message. \n\rThis is a large message.  This particular row goes on and on and on and on and on and on and on.  This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\rThis is a large message. This is a large message. \n\r"
        };
        for (int i = 0; i < msgs.length; i++) {
            String msg = msgs[i];
            TextMessage tm = new TextMessage(msg);
            tm.applyColors(Color.cyan, Color.black);
            JOptionPane op = new JOptionPane(tm.getComponent(),JOptionPane.INFORMATION_MESSAGE);
            JDialog dlg = op.createDialog(null, title);
            dlg.setModal(false);
            dlg.setResizable(true);
            dlg.pack();
            dlg.show();
        }
        // Caps of -1 become 60 and 5, and the empty string gives one row, so no scroll pane is
        // made and getComponent returns the bare text area.
        TextMessage last = new TextMessage("",-1,-1,true,false);
        JOptionPane op = new JOptionPane(last.getComponent(),JOptionPane.INFORMATION_MESSAGE);
        JDialog dlg = op.createDialog(null, title);
        dlg.setModal(false);
        dlg.setResizable(true);
        dlg.pack();
        dlg.show();
        last.setText(msgs[1]);
    }
}
