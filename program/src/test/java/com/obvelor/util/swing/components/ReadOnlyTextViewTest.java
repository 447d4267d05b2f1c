package com.obvelor.util.swing.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Pasting into the view with the keyboard. */
class ReadOnlyTextViewTest {

    @Test
    void pasteOfAnImageLeavesTheTextAsItIs() {
        final Image image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.imageFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return image;
            }
        }, null);
        ReadOnlyTextView view = new ReadOnlyTextView();
        view.setText("line one\nline two");

        view.processComponentKeyEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, 'v'));

        assertEquals("line one\nline two", view.getText());
    }
}
