/*
 * Animates the expanding or collapsing of one tab by compositing two full-panel snapshots,
 * startImage and endImage, into the panel's back buffer frame by frame on its own thread. Each
 * frame copies the header area from the end image, then a strip that grows or shrinks by step
 * pixels per frame, then slides the remainder of one snapshot below that strip. It reads and
 * writes the panel's buffer, running, state, step and delay fields directly, and the panel's
 * repaint shows the buffer. The loop runs only while the panel keeps state 2 and running true;
 * afterwards it sets state 1, resizes the panel and reports the tab's new selection.
 */
package com.garvarix.asc.animatepanel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;

import unnamed.StringLookup;

class TabAnimator implements Runnable {

    private JAnimatePanel panel;
    private int tabIndex;
    private Image startImage;
    private Image endImage;
    private int width;
    private int height;
    private Dimension tabSize;
    private boolean opening;
    private ImageRect headerRect;
    private ImageRect contentRect;
    private ImageRect clipRect;
    private ImageRect topRect;
    private ImageRect bottomRect;

    public TabAnimator(JAnimatePanel panel, Image startImage, Image endImage, int tabIndex, boolean opening) {
        this.panel = panel;
        this.startImage = startImage;
        this.endImage = endImage;
        this.tabIndex = tabIndex;
        this.opening = opening;
        this.width = panel.getWidth();
        this.height = panel.getHeight();
        // The panel gets a fresh buffer seeded with the start snapshot, so a paint arriving before
        // run starts still shows the start frame.
        panel.buffer = panel.createBuffer();
        panel.buffer.getGraphics().drawImage(startImage, 0, 0, panel);
        // The tab's full content size bounds the loop: animation stops once step times the frame
        // count passes this height.
        tabSize = panel.getTab(tabIndex).getTabSize();
    }

    /**
     * Rectangles hold corner coordinates, not a width and height: right and bottom are the far
     * edges, as drawImage's corner form expects, and height is derived as bottom minus y. The
     * compute methods below reuse one instance per field instead of allocating each frame.
     */
    private class ImageRect {
        public int x = 0;
        public int y = 0;
        public int right = 0;
        public int bottom = 0;
        public int height = 0;

        public ImageRect(int x, int y, int right, int bottom) {
            this.x = x;
            this.y = y;
            this.right = right;
            this.bottom = bottom;
            this.height = bottom - y;
        }

        public int getHeight() {
            return height;
        }

        public void setBounds(int x, int y, int right, int bottom) {
            this.x = x;
            this.y = y;
            this.right = right;
            this.bottom = bottom;
            this.height = bottom - y;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(StringLookup.lookup(""));
            buffer.append(panel.getClass());
            buffer.append(StringLookup.lookup(""));
            buffer.append(StringLookup.lookup(""));
            buffer.append(x);
            buffer.append(StringLookup.lookup(""));
            buffer.append(y);
            buffer.append(StringLookup.lookup(""));
            buffer.append(right);
            buffer.append(StringLookup.lookup(""));
            buffer.append(bottom);
            buffer.append(StringLookup.lookup(""));
            return buffer.toString();
        }
    }


    /**
     * Copies srcRect of source onto destRect of destination; every call in run passes rectangles
     * of equal size, so nothing is scaled.
     */
    private void drawRect(Image destination, ImageRect destRect, Image source, ImageRect srcRect) {
        destination.getGraphics().drawImage(source,
                destRect.x,
                destRect.y,
                destRect.right,
                destRect.bottom,
                srcRect.x,
                srcRect.y,
                srcRect.right,
                srcRect.bottom,
                panel);
    }

    /**
     * The bottom edge is the end of this tab's own header: insets and top indent, the headers of
     * tabs 0 through tabIndex, the spacing between them, and the content of every earlier tab that
     * is selected. Example: top inset 2, indent 3, tabIndex 1, tab height 20, spacing 4, tab 0
     * selected with height 50 gives 5 + 40 + 4 + 50 = 99.
     */
    private ImageRect computeHeaderRect() {
        int y = 0;
        Insets insets = panel.getInsets();
        y += insets.top + panel.getIndentTop();
        y += (tabIndex + 1) * panel.getTabHeight() + (tabIndex) * panel.getTabSpacing();
        for (int i = 0; i < tabIndex; i++) {
            if (panel.getTab(i).isSelected()) {
                y += panel.getTab(i).getTabSize().height;
            }
        }
        if (headerRect == null) {
            headerRect = new ImageRect(0, 0, width, y);
        }
        else {
            headerRect.setBounds(0, 0, width, y);
        }
        return headerRect;
    }

    /**
     * A strip starting at the header's bottom whose height shrinks from the full tab height by
     * step times the frame count.
     */
    private ImageRect computeContentRect(int step, int iterator, int y) {
        if (contentRect == null) {
            contentRect = new ImageRect(0, y, 0 + width, y + tabSize.height - step * iterator);
        }
        else {
            contentRect.setBounds(0, y, 0 + width, y + tabSize.height - step * iterator);
        }
        return contentRect;
    }

    /**
     * A strip starting at the header's bottom whose height grows by step pixels each frame.
     */
    private ImageRect computeTopRect(int step, int iterator, int y) {
        if (topRect == null) {
            topRect = new ImageRect(0, y, 0 + width, y + step * iterator);
        }
        else {
            topRect.setBounds(0, y, 0 + width, y + step * iterator);
        }
        return topRect;
    }

    /**
     * Spans from y down to the coordinate height minus contentHeight, leaving exactly enough rows
     * to be shifted down by contentHeight without passing the panel's bottom.
     */
    private ImageRect computeClosingRect(int height, int y, int contentHeight) {
        if (clipRect == null) {
            clipRect = new ImageRect(0, y, 0 + width, height - contentHeight);
        }
        else {
            clipRect.setBounds(0,
                    y,
                    0 + width,
                    height - contentHeight);
        }
        return clipRect;
    }

    private ImageRect computeBottomRect(int iheight, int y, int contentHeight) {
        int ty = y + contentHeight;
        if (bottomRect == null) {
            bottomRect = new ImageRect(0, ty, 0 + width, ty + (iheight));
        }
        else {
            bottomRect.setBounds(0,
                    ty,
                    0 + width,
                    ty + (iheight));
        }
        return bottomRect;
    }

    /**
     * Shares clipRect with computeClosingRect; opening is assigned only in the constructor, so
     * each instance calls just one of the two.
     */
    private ImageRect computeOpeningRect(int height, int y, int topHeight) {
        if (clipRect == null) {
            clipRect = new ImageRect(0, y, 0 + width, height - topHeight);
        }
        else {
            clipRect.setBounds(0,
                    y,
                    0 + width,
                    height - topHeight);
        }
        return clipRect;
    }

    private ImageRect computeOpeningBottomRect(int iheight, int y, int topHeight) {
        int ty = y + topHeight;
        if (bottomRect == null) {
            bottomRect = new ImageRect(0, ty, 0 + width, ty + (iheight));
        }
        else {
            bottomRect.setBounds(0,
                    ty,
                    0 + width,
                    ty + (iheight));
        }
        return bottomRect;
    }

    /**
     * The start is delayed by 119 ms, and an interrupt during that pause is ignored.
     */
    public void run() {
        try {
            Thread.sleep(119);
        }
        catch (InterruptedException e2) {
        }

        try {
            Thread thApp = Thread.currentThread();
            thApp.setPriority(Thread.MIN_PRIORITY);
            int iterator = 0;
            // Step and delay are read once, so changes on the panel during the animation take
            // effect only on the next one.
            int step = panel.step;
            int delay = panel.delay;
            ImageRect imageRect;
            panel.running = true;
            panel.repaint();
            panel.buffer.getGraphics().drawImage(startImage, 0, 0, panel);
            // The header rectangle is computed once and reused for every frame.
            imageRect = computeHeaderRect();
            panel.startTab(tabIndex);
            boolean cont = panel.running;
            // Example: tab height 100 and step 10 give frames 0 through 10, eleven in all, the
            // last with a step product of exactly 100; with step 0 only running or state can end
            // the loop.
            while (cont && panel.state == 2 && step * iterator <= tabSize.height) {

                // The end snapshot is revealed in a strip growing from the header, while the start
                // snapshot's rows below the header slide down by the strip's height.
                if (!opening) {
                    drawRect(panel.buffer, imageRect, endImage, imageRect);

                    ImageRect topRect = computeTopRect(step, iterator, imageRect.getHeight());
                    drawRect(panel.buffer, topRect, endImage, topRect);

                    ImageRect srcRect = computeOpeningRect(height, imageRect.getHeight(), topRect.getHeight());
                    ImageRect dstRect = computeOpeningBottomRect(srcRect.getHeight(), imageRect.getHeight(), topRect.getHeight());
                    drawRect(panel.buffer, dstRect, startImage, srcRect);
                }

                // The start snapshot's content strip shrinks from the bottom, and the end
                // snapshot's rows below the header are drawn just under it, so they move up as it
                // shrinks.
                if (opening) {
                    drawRect(panel.buffer, imageRect, endImage, imageRect);

                    ImageRect topRect = computeContentRect(iterator, step, imageRect.getHeight());
                    drawRect(panel.buffer, topRect, startImage, topRect);

                    ImageRect dstRect = computeClosingRect(height, imageRect.getHeight(), topRect.getHeight());
                    ImageRect bottomRect = computeBottomRect(dstRect.getHeight(), imageRect.getHeight(), topRect.getHeight());
                    drawRect(panel.buffer, bottomRect, endImage, dstRect);
                }

                iterator++;
                //paint control
                panel.repaint();

                Thread.sleep(delay);
                cont = panel.running;
            }
            //end of animating
            panel.running = false;
            // State 1 releases the panel from the animating state that the loop condition tests.
            panel.state = 1;
            panel.updatePanelDimenstion();
            panel.repaint();
            panel.endTab(tabIndex);
            // The first argument is the opposite of the tab's current selection and the second is
            // the current selection itself.
            panel.notifyTab(tabIndex, !panel.getTab(tabIndex).isSelected(), panel.getTab(tabIndex).isSelected());
        }
        catch (InterruptedException e) {
            // An interrupt during a frame delay lands here and skips the end steps above, so
            // running and state keep their loop values.
            e.printStackTrace();
        }
    }
}
