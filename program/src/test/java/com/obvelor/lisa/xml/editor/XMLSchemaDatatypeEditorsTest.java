package com.obvelor.lisa.xml.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Unsafe;

/**
 * The binary cell editors' load-from-file button as the user drives it: a file is highlighted in
 * the chooser and the chooser is cancelled.
 */
class XMLSchemaDatatypeEditorsTest {

    @TempDir
    Path dir;

    @Test
    void cancellingTheChooserKeepsTheCellValue() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        Path file = dir.resolve("data.bin");
        Files.write(file, "payload".getBytes(StandardCharsets.UTF_8));

        // The editor's table alone, without the editor's windows around it.
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        XMLEditor xmlEditor = (XMLEditor) ((Unsafe) f.get(null)).allocateInstance(XMLEditor.class);

        String[] values = new String[2];
        EventQueue.invokeAndWait(() -> {
            XMLEditor.XMLTreeTable table = xmlEditor.new XMLTreeTable(xmlEditor.new XMLTreeTableModel());
            XMLSchemaDatatypeEditors.BinaryEditor[] editors = {
                    new XMLSchemaDatatypeEditors.Base64TableCellEditor(null),
                    new XMLSchemaDatatypeEditors.HexBinaryTableCellEditor(null) };
            // When the chooser shows, the user highlights the file and presses Cancel.
            Timer user = new Timer(100, e -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        JFileChooser chooser = chooserIn((JDialog) w);
                        if (chooser != null) {
                            chooser.setSelectedFile(file.toFile());
                            chooser.cancelSelection();
                        }
                    }
                }
            });
            user.start();
            try {
                for (int i = 0; i < editors.length; i++) {
                    // The cell of the value column is being edited and holds "kept".
                    editors[i].xmlTreeTable = table;
                    editors[i].editedRowIndex = 0;
                    editors[i].editedColumnIndex = 5;
                    editors[i].textEditorComponent = new JTextField("kept");
                    editors[i].actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                            XMLSchemaDatatypeEditors.BinaryEditor.LOAD_CONTENTS_FROM_FILE_ACTION_COMMAND));
                    values[i] = editors[i].getCellEditorValue();
                }
            } finally {
                user.stop();
            }
        });

        assertEquals("kept", values[0]);
        assertEquals("kept", values[1]);
    }

    /** The file chooser shown in the container, or null. */
    private static JFileChooser chooserIn(Container c) {
        for (Component child : c.getComponents()) {
            JFileChooser found = child instanceof JFileChooser ? (JFileChooser) child
                    : child instanceof Container ? chooserIn((Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
