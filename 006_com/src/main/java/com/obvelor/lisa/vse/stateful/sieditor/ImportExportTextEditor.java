/*
 * Shows response text in a read-only view, with buttons to replace it from a file or write it to a
 * file. prefers selects this editor for content of at least CUTOFF characters. Both file actions
 * ask for a path, mark the panel busy during the I/O and report any failure in an error dialog.
 * setText updates the view and enables Save only for non-empty text.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.components.ReadOnlyTextView;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JScrollPane;

public final class ImportExportTextEditor extends TextEditor implements ActionListener {
  
  /**
   * The default is 15 * 1024 * 1024 = 15,728,640 characters. A system property can override it;
   * Integer.getInteger falls back to the default when the property is missing or not a number.
   */
  private static final int CUTOFF = Integer.getInteger("lisa.response.editor.ie.cutoff", 15*1024*1024).intValue();

  private ReadOnlyTextView editor = new ReadOnlyTextView();
  private JButton load = new JButton(Strings.get("vse.sieditor.response.i.e.text.load"));
  private JButton save = new JButton(Strings.get("vse.sieditor.response.i.e.text.save"));
  
  public ImportExportTextEditor() {
    super(new ExpressionLayout());
    add(new JScrollPane(editor), "name = 'content'; place: rx = parent.rx; by = load.y - 4");
    add(load, "name = 'load'; size: y = content.by + 4; place: x = (parent.w - w - save.w - 4) / 2; y = parent.by - h");
    add(save, "name = 'save'; x = load.rx + 4; y = load.y");
    save.setEnabled(false);
    load.addActionListener(this);
    save.addActionListener(this);
  }

  public boolean prefers(String content) {
    // For example, a 20,000,000-character body is preferred and a 1,000-character one is not.
    // content must not be null.
    return content.length() >= CUTOFF;
  }

  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();
    if (source == load) loadFile();
    else if (source == save) saveFile();
  }
  
  private void loadFile() {
    String name = BrowseForStreamButton.browseFilesystem(true, Strings.get("vse.sieditor.response.i.e.text.load"), 
        SimpleFileFilter.allFilesFilter, LisaFrame.getInstance());
    if (!StrUtil.isEmpty(name)) {
      SwingMisc.setBusy(this, true);
      BufferedReader in = null;
      try {
        File f = new File(name);
        // The byte length of the file is the upper bound on characters. With multi-byte encodings
        // fewer characters arrive, so offset can end below the buffer size.
        int toRead = (int)f.length();
        int offset = 0;
        char[] buffer = new char[toRead];
        in = new BufferedReader(new FileReader(f));
        // read may return fewer characters than requested, so the loop advances offset until the
        // buffer is full or the stream returns -1.
        for ( ; toRead > 0; ) {
          int read = in.read(buffer, offset, toRead);
          if (read < 0) break;
          toRead -= read;
          offset += read;
        }
        // only the characters actually read; the file length is in bytes
        setText(new String(buffer, 0, offset));
      } catch (Throwable t) {
        LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE, 
            Strings.get("vse.sieditor.response.i.e.load.error") + name, t);
      } finally {
        if (in != null) {
          try { in.close(); } catch (IOException ioe) {}
        }
      }
      // Reached after both success and failure, because the catch takes every Throwable; so the
      // busy state is always cleared.
      SwingMisc.setBusy(this, false);
    }
  }

  private void saveFile() {
    String name = BrowseForStreamButton.browseFilesystem(false, Strings.get("vse.sieditor.response.i.e.text.save"), 
        SimpleFileFilter.allFilesFilter, LisaFrame.getInstance());
    // The text is read before the name is checked, but a cancelled dialog writes nothing.
    String text = editor.getText();
    if (!StrUtil.isEmpty(name)) {
      SwingMisc.setBusy(this, true);
      FileWriter out = null;
      try {
        out = new FileWriter(name);
        // With null text the file is still created, and left empty.
        if (text != null) out.write(text, 0, text.length());
        out.close();
      } catch (Throwable t) {
        LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE, 
            Strings.get("vse.sieditor.response.i.e.save.error") + name, t);
      } finally {
        if (out != null) {
          // Covers a write failure that skips the close inside the try.
          try { out.close(); } catch (IOException ioe) {}
        }
      }
      SwingMisc.setBusy(this, false);
    }
  }

  public String getText() {
    return editor.getText();
  }

  public void setText(String text) {
    editor.setText(text);
    // Save stays disabled for null or empty text.
    save.setEnabled(!StrUtil.isEmpty(text));
  }
}
