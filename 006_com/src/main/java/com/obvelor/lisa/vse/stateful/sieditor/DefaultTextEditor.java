/*
 * Shows response text in one of two editor panels, an XML one and a plain one. Both panels are
 * built up front, but only the active one is added to this 1x1 grid. A system property picks the
 * default type. setText falls back to the plain panel when the text exceeds a size limit, swapping
 * the active panel in place. Each panel's popup menu gets a shared unformat item, which trims
 * every line and joins the lines together.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.StringReader;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DefaultTextEditor extends TextEditor implements ActionListener {

  private static final Log log = LogFactory.getLog(DefaultTextEditor.class.getName());
  
  /**
   * The value is lower-cased before the comparison, so "XML" also picks the XML panel; any other
   * value picks the plain one.
   */
  private static final String defaultEditorType = System.getProperty("lisa.response.editor.type", "xml").toLowerCase();
  private static final String defaultMaxXML = System.getProperty("lisa.response.editor.max.xml.length");
  private static final EditorType DEFAULT_EDITOR_TYPE = "xml".equals(defaultEditorType) ? EditorType.XML : EditorType.PLAIN;
  private static final long MAX_XML_LENGTH;
  static {
    // The default limit is 5 * 1024 * 1024 = 5,242,880 characters. It stays in force when the
    // property is unset, empty or not a valid long.
    long tmp = 5 * 1024 * 1024;
    if (!StrUtil.isEmpty(defaultMaxXML)) {
      try {
        tmp = Long.parseLong(defaultMaxXML);
      } catch (Throwable t) {
        log.error("Unable to convert the lisa.responseeditor.max.xml.length property to a number, using the default of " + tmp);
      }
    }
    MAX_XML_LENGTH = tmp;
  }

  /**
   * Each panel keeps its own document, so setText only has to change which panel is added.
   */
  private NetBeansEditorPanel xmlEditor = createEditor(EditorType.XML);
  private NetBeansEditorPanel plainEditor = createEditor(EditorType.PLAIN);
  /**
   * The active panel, and the only one that is a child of this component; getText, setText and
   * unformat all act on it.
   */
  private NetBeansEditorPanel editor = DEFAULT_EDITOR_TYPE == EditorType.XML ? xmlEditor : plainEditor;
  private JMenuItem unformat = new JMenuItem(Strings.get("vse.sieditor.response.unformat"));
    
  public DefaultTextEditor() {
    super(new GridLayout(1, 1));
    unformat.setIcon(ResourceLoader.loadIcon(Strings.get("vse.sieditor.response.unformat.icon")));
    unformat.addActionListener(this);
    add(editor);
  }
  
  private NetBeansEditorPanel createEditor(EditorType type) {
    final NetBeansEditorPanel editor = new NetBeansEditorPanel(type) {
      
      protected void customizePopupMenu(JPopupMenu popupMenu) {
        super.customizePopupMenu(popupMenu);
        
        // Reads the active panel's text. The item is enabled only when that text holds a '\r' or
        // '\n', since otherwise unformat has no lines to join.
        String text = DefaultTextEditor.this.editor.getText();
        int p1 = text.indexOf('\r');
        int p2 = text.indexOf('\n');
        DefaultTextEditor.this.unformat.setEnabled(p1 >= 0 || p2 >= 0);
        // The single shared item is reinserted at index 2 each time a popup menu is customized.
        popupMenu.add(DefaultTextEditor.this.unformat, 2);
      }
    };
    
    Dimension size = editor.getPreferredSize();
    // Keeps the default width and sets the height to twelve lines of the panel's font.
    size.height = editor.getFontMetrics(editor.getFont()).getHeight() * 12;
    editor.setPreferredSize(size);
    editor.setEditable(true);
    return editor;
  }
  
  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();
    if (source == unformat) removeWhitespace();
  }
  
  private void removeWhitespace() {
    String line = null;
    // The output can never be longer than the input. For example, "<a>\n  <b/>\n</a>" becomes
    // "<a><b/></a>".
    StringBuilder buffer = new StringBuilder(editor.getText().length());
    StringReader in0 = new StringReader(editor.getText());
    try {
      BufferedReader in = new BufferedReader(in0);
      while ((line = in.readLine()) != null) buffer.append(line.trim());
      in.close();
    } catch (Throwable t) {
      // shouldn't happen against a string
    }
    editor.setText(buffer.toString());
    editor.setCaretPosition(0);
  }

  public boolean prefers(String content) {
    return true;
  }

  public String getText() {
    return editor.getText();
  }

  public void setText(String text) {
    EditorType type = DEFAULT_EDITOR_TYPE;
    
    // text longer than MAX_XML_LENGTH is shown in the plain editor
    // rather than being parsed through the XML editor
    editor.setText(null); // clear the current content
    // For example, with the XML default and the 5,242,880 limit, a 6,000,000-character text goes
    // to the plain panel. Null or shorter text keeps the default type.
    if (type == EditorType.XML && text != null && text.length() > MAX_XML_LENGTH) type = EditorType.PLAIN;
    
    if (type != editor.getEditorType()) {
      // Removing before adding keeps exactly one child in the grid. The old panel was already
      // cleared above, so it holds no stale text.
      remove(editor);
      editor = type == EditorType.XML ? xmlEditor : plainEditor;
      add(editor);
    }

    editor.setText(text);
    editor.setCaretPosition(0);
  }
}
