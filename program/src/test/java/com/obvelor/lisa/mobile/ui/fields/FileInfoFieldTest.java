package com.obvelor.lisa.mobile.ui.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.mobile.utils.FileException;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The application details table of a mobile session asset shows the chosen app; after an app
 * that cannot be read it shows nothing, not the rows of the app chosen before.
 */
class FileInfoFieldTest {

    @Test
    void unreadableAppAfterAGoodOneLeavesNoRows(@TempDir File dir) throws Exception {
        File app = new File(dir, "Demo.app");
        app.mkdir();
        Files.write(new File(app, "Info.plist").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<plist version=\"1.0\"><dict><key>CFBundleIdentifier</key><string>com.demo</string></dict></plist>")
                .getBytes("UTF-8"));
        File broken = new File(dir, "Broken.app");
        broken.createNewFile();
        FileInfoField field = new FileInfoField();
        JTable table = (JTable) ((JScrollPane) field.getComponent(0)).getViewport().getView();

        field.setFile(app);
        assertTrue(table.getRowCount() > 0);
        assertThrows(FileException.class, () -> field.setFile(broken));

        assertEquals(0, table.getRowCount());
    }
}
