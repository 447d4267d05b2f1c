package com.garvarix.asc.filechooser;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class JAscFileChooserTest {

    /** Removing the only filter that has an icon also takes its icons out of the file view. */
    @Test
    void removingAnIconFilterDropsItsFileView() {
        JAscFileChooser chooser = new JAscFileChooser();
        AscFileFilter filter = new AscFileFilter("txt", "*", "Text",
            new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)));
        chooser.addChoosableFileFilter(filter);
        assertTrue(chooser.getFileView() instanceof FilterFileView);

        assertTrue(chooser.removeChoosableFileFilter(filter));
        assertFalse(chooser.getFileView() instanceof FilterFileView);
    }
}
