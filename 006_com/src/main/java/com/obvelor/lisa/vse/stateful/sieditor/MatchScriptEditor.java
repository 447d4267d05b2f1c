/*
 * A source editor for match scripts that adds a popup menu item for inserting a sample script,
 * read from a classpath resource. The sample text is held in a static field shared by every
 * editor. It is loaded on first construction, and loading is tried again by later constructors
 * while it is still missing. The menu item notifies actionPerformed, which places the sample after
 * the line holding the caret, or replaces the text when the editor is empty.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An editor panel for match scripts that can insert a sample script.
 */
public class MatchScriptEditor extends NetBeansEditorPanel implements ActionListener {

  private static final Log log = LogFactory.getLog(MatchScriptEditor.class.getName());
      
  private JMenuItem sampleScript = new JMenuItem(ModuleLegacy.resources.get("vse.trafficeditor.transaction.insert.sample.script"));

  /**
   * Shared by all instances, so the resource is read only once after it loads successfully.
   */
  private static String theScript = null;

  /**
   * Default constructor.
   *
   * @param lang    The language for the editor.
   */
  public MatchScriptEditor(EditorType lang) {
    super(lang);
    
    sampleScript.addActionListener(this);
    
    loadTheScript();
  }

  private void loadTheScript() {
    if (theScript == null) {
      StringBuilder sb = new StringBuilder();
      String filename = ModuleLegacy.resources.get("vse.trafficeditor.transaction.sample.script");
      // A missing resource gives a null stream, so nothing is read and theScript stays null.
      try (InputStream stream = ClassLoader.getSystemResourceAsStream(filename)) {
        if (stream == null) {
          return;
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
          String line;
          while ((line = br.readLine()) != null) {
            // Every line ends with "\n" whatever line separators the resource file uses.
            sb.append(line).append("\n");
          }
          theScript = sb.toString();
        }
      } catch (IOException e) {
        log.error(e);
      }
    }
  }
  
  @Override
  protected void customizePopupMenu(JPopupMenu popupMenu) {
    super.customizePopupMenu(popupMenu);
    
    // Inserted at index 3, so the item appears among the inherited menu entries rather than at the
    // end.
    popupMenu.add(sampleScript, 3);
  }
  
  @Override
  public void setText(String text)
  {
    // A null or empty text is replaced by placeholder text from the VSE resources before it
    // reaches the editor.
    if(StrUtil.isEmpty(text))
    {
      text = ModuleVSE.resources.get("autogen.vse.stateful.sieditor.MatchScriptEditor.str.1");
    }
    super.setText(text);
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    Object source = evt.getSource();
    if (source == sampleScript) {
      insertSampleScript();
    }
  }

  private void insertSampleScript() {
    try {
      String theText = getText();
      if (StrUtil.isEmpty(theText)) {
        setText(theScript);
        setCaretPosition(theScript.length());
      }
      else {
        // eol is the index of the last character of the line break, so eol + 1 is where the next
        // line begins.
        int eol = findEndOfThisLine();
        StringBuilder sb = new StringBuilder();
        // The caret's line has no line break, so the sample is appended after a newline that is
        // added here.
        if (eol == -1) {
          sb.append(theText);
          sb.append("\n");
          sb.append(theScript);
          setText(sb.toString());
          
          setCaretPosition(sb.length());
        }
        else {
          setCaretPosition(eol);
          
          sb.append(theText.substring(0, eol + 1));
          sb.append(theScript);
          if (eol < theText.length()) {
            sb.append(theText.substring(eol + 1));
          }
          setText(sb.toString());
          // Leaves the caret just after the inserted sample.
          setCaretPosition(eol + 1 + theScript.length());
        }
      }
    }
    catch (Exception e) {
      log.error(e);
    }
  }
  
  /**
   * @return  the index of the line break ending the caret's line, or -1 if there is none
   */
  private int findEndOfThisLine() {
    String theText = getText();
    int caret = getCaretPosition();
    int textEnd = theText.length();
    
    for (int i = caret; i < textEnd; i++) {
      char c = theText.charAt(i);
      if (c == '\n') {
        // A "\n\r" pair counts as one break, and the index of its second character is returned;
        // the same applies to "\r\n" below, so for "ab\r\ncd" with the caret at 0 the result is 3.
        if (i < textEnd - 1 && theText.charAt(i + 1) == '\r') {
          i++;
        }
        return i;
      }
      if (c == '\r') {
        if (i < textEnd - 1 && theText.charAt(i + 1) == '\n') {
          i++;
        }
        return i;
      }
    }
    
    return -1;
  }
}
