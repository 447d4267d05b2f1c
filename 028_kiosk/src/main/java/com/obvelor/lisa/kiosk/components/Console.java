/*
 * Shows sixteen text rows as labels over a cropped CRT background image, with rows addressed from
 * 1 to 16. The component positions the labels itself in doLayout, stacking them one line height
 * apart within fixed margins, and paints only the background; the child labels are drawn over it.
 */
package com.obvelor.lisa.kiosk.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 The console-style 'computer screen' part of the ATM.
 
 */
public final class Console
extends JComponent {
    /**
     * COLUMNS matches the 40-character ruler that the constructor writes into each row.
     */
    static final int COLUMNS= 40;
    static final int ROWS= 16;
    private static final int LEFT_MARGIN= 13;
    private static final int RIGHT_MARGIN= 14;
    private static final int TOP_MARGIN= 10;
    private static final int BOTTOM_MARGIN= 12;
    static final ImageIcon BACKGROUND_IMAGE= new ImageIcon(Console.class.getResource("/resources/crt.jpg"));
    private static final int FONT_SIZE= 16;
    private static final float FONT_SIZE_AS_FLOAT= (float)FONT_SIZE;
    public static final Font CONSOLE_FONT= new Font("Monospaced", Font.PLAIN, FONT_SIZE);
    public static final Color TEXT_COLOR= new Color(160, 224, 255);
    private JLabel[] lines;

    public
    Console() {
        super();
        FontMetrics fm= getFontMetrics(CONSOLE_FONT);
        int width= 667;
        // Height is 10 + 16 line heights + 12; the width is fixed at 667.
        int height= TOP_MARGIN + (fm.getHeight() * ROWS) + BOTTOM_MARGIN;
        Dimension size= new Dimension(width, height);
        this.lines= new JLabel[ROWS];
        for(int loop= 0; loop < this.lines.length; loop++) {
            this.lines[loop]= new JLabel(" ", SwingConstants.LEFT);
            this.lines[loop].setForeground(TEXT_COLOR);
            this.lines[loop].setFont(Font.decode("Monospaced").deriveFont(FONT_SIZE_AS_FLOAT));
            add(this.lines[loop]);
            // Each row shows a 40-column ruler until a screen overwrites it.
            setText("----+----1----+----2----+----3----+----4", loop + 1);
        }
        setPreferredSize(size);
        setSize(size);
    }// Console()

    /**
     * Line numbers start at 1; a value outside 1 to 16 throws ArrayIndexOutOfBoundsException. Null
     * or empty text becomes a single space. The row's alignment stays as it was, whereas
     * setLeftJustifiedText also resets it to left.
     */
    public void
    setText(String text, int line) {
        if(text == null || text.length() == 0) {
            text= " ";
        }
        this.lines[line-1].setText(text);
    }// setText(String, int)
    public void
    setLeftJustifiedText(String text, int line) {
        if(text == null || text.length() == 0) {
            text= " ";
        }
        this.lines[line-1].setText(text);
        this.lines[line-1].setHorizontalAlignment(SwingConstants.LEFT);
    }// setLeftJustifiedText(String, int)
    
    public void
    centerJustify(int line) {
    	this.lines[line - 1].setHorizontalAlignment(SwingConstants.CENTER);
    }
    
    public void
    rightJustify(int line) {
    	this.lines[line - 1].setHorizontalAlignment(SwingConstants.RIGHT);
    }

    /**
     * Each label spans the width less the 13 and 14 pixel side margins and is one console-font
     * line high, starting 10 pixels from the top.
     */
    public void
    doLayout() {
        int y= TOP_MARGIN;
        int w= getWidth() - LEFT_MARGIN - RIGHT_MARGIN;
        int lh= getFontMetrics(CONSOLE_FONT).getHeight();
        for(int loop= 0; loop < this.lines.length; loop++) {
            this.lines[loop].setBounds(LEFT_MARGIN, y, w, lh);
            y+=lh;
        }
    }// doLayout()

    /**
     * Stretches the image to the component, leaving out a border of the source 52 pixels wide at
     * the left, 33 at the top, 51 at the right and 50 at the bottom.
     */
    protected void
    paintComponent(Graphics g) {
        Graphics2D g2= (Graphics2D)g;

        g2.drawImage(BACKGROUND_IMAGE.getImage(), 0, 0, getWidth(), getHeight(), 52, 33, BACKGROUND_IMAGE.getIconWidth() - 51,
                     BACKGROUND_IMAGE.getIconHeight() - 50, null);
    }// paintComponent(Graphics)
}// Console
