/*
 * Shows a control XML and a test XML side by side above a third editor that receives a readable
 * diff report. Text reaches the two upper views through setControlText, setTestText or the
 * file-open buttons. The compare button reads both views' current text and, when a TestExec is
 * available, runs it through that TestExec. It then diffs the text with AssertXMLDiff and writes
 * the report to the lower editor. Diff options and the TestExec come from the optional advanced
 * editor; without one, the diff runs with every option off and no ignore list.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ViewXMLResults;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.OnceShowingCallback;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * view of two xmls with diff in a 'text-like' format
 */
public class XMLDiffViewerPanel extends JPanel {

    /**
     * Static, so one logger serves every panel instance.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.xml.AssertXMLDiffEditor");

    private ViewXMLResults controlXMLPanel = new ViewXMLResults();

    private ViewXMLResults testXMLPanel = new ViewXMLResults();

    private NetBeansEditorPanel changesXMLPanel;

    private JButton fillControlButton = null;

    private JButton fillTestButton = null;

    private JButton compare = null;

    /**
     * The vertical split puts the control/test pair on top and the diff report below; the
     * horizontal split puts control on the left and test on the right.
     */
    private JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    private JSplitPane content = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

    /**
     * Substituted whenever empty text is set, so each view always receives a small well-formed XML
     * document.
     */
    @NonNls
    private String noResXML = "<?xml version=\"1.0\" ?><NODATA/>";

    /**
     * Optional supplier of diff options and of the TestExec; while null, runDiff uses its
     * hard-coded defaults.
     */
    private IXMLDiffAdvancedEditorFeatures advancedEditor;

    public XMLDiffViewerPanel() {
      super();
      // The report editor uses the XML editor type, so the diff output is shown in an XML editor.
      this.changesXMLPanel = new NetBeansEditorPanel(EditorType.XML);
      setLayout(new BorderLayout(0, 0));
      add(getControlTestPanel(), BorderLayout.CENTER);
    }

    /**
     * The control header holds only its load button, while the test header holds the test load
     * button and the compare button.
     */
    private JPanel getControlTestPanel() {

      JPanel p = new JPanel(new BorderLayout(0, 0));

      // The boolean handed to fillFromFile selects the target view: true loads into control, false
      // into test.
      fillControlButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.xmldiff.read.file.control"), ModuleLegacy.resources.getIcon("icon.small-open"), new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          fillFromFile(true);
        }
      });

      fillTestButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.xmldiff.read.file.test"), ModuleLegacy.resources.getIcon("icon.small-open"), new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          fillFromFile(false);
        }
      });

      compare = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.xmldiff.rundiff.buttonL"), ModuleLegacy.resources.getIcon("icon.small-compare"), new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          runDiff();
        }
      });


      // Right-aligned row with 8 px horizontal and 2 px vertical gaps, transparent so the title
      // panel's background shows through.
      JPanel sButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 2));
      sButtons.setOpaque(false);
      sButtons.add(fillTestButton);
      sButtons.add(compare);


      JPanel controlP = new JPanel(new BorderLayout(0, 0));
      controlP.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.xmldiff.controlTxtT"), fillControlButton), BorderLayout.NORTH);
      controlP.add(controlXMLPanel, BorderLayout.CENTER);

      JPanel testP = new JPanel(new BorderLayout(0, 0));
      testP.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.xmldiff.testTxtT"), sButtons), BorderLayout.NORTH);
      testP.add(testXMLPanel, BorderLayout.CENTER);


      content.add(controlP);
      content.add(testP);
      main.add(content);
      main.add(changesXMLPanel);
      p.add(main, BorderLayout.CENTER);

      // Divider positions are applied once, on the first showing of the split. They put the
      // control/test divider 405 px from the left and the report divider 250 px from the top.
      OnceShowingCallback.addOnceShowingCallback(main, new GenericEventSink.Listener() {
        public void eventReceipt(Object event) {
           content.setDividerLocation(405);
          main.setDividerLocation(250);

        }
      });
      return p;
    }

    private void runDiff() {
      try {
         // Both views are synced in editable form before their text is read, so the diff runs on
         // what getCurrentText returns after that sync.
         controlXMLPanel.syncAsEditable();
         testXMLPanel.syncAsEditable();

        String ctrl = controlXMLPanel.getCurrentText();
        String test = testXMLPanel.getCurrentText();

        // A TestExec is consulted only through the advanced editor; both texts pass through its
        // parseInState before comparison.
        if (advancedEditor != null) {
          TestExec ts = advancedEditor.getTestExec();

          if (ts != null) {
            ctrl = ts.parseInState(ctrl);
            test = ts.parseInState(test);
          }
        }

        // Defaults used when no advanced editor is set: whitespace significant, no ignore list,
        // ignored diffs shown, order significant, no XPath or regex matching.
        boolean ignoreWS = false;
        ArrayList list = null;
        boolean hideIgnored = false;
        boolean ignoreElemAttrOrder = false; // when true, ignore differences in element order as well
        boolean compareByXPath = false;      // when true, involve xpath into compare
        boolean useRegEx = false;

        if (advancedEditor != null) {
          list = advancedEditor.getElementsToIgnoreList();
          hideIgnored = advancedEditor.hideIgnoredDiffs();
          ignoreElemAttrOrder = advancedEditor.ignoreElementAttributeOrder();
          compareByXPath = advancedEditor.ignoreElementByXPath();
          useRegEx = advancedEditor.useRegEx();
          // Only the Similar diff mode turns on whitespace ignoring; any other mode leaves
          // ignoreWS false.
          if (AssertXMLDiff.AssertType.Similar == advancedEditor.getDiffMode()) {
            ignoreWS = true;
          }
        }
        // The report editor is switched to editable before its text is replaced and is left
        // editable afterwards.
        changesXMLPanel.setEditable(true);
        // The same ignore list goes both to compareXML and to the report builder, which uses it
        // with hideIgnored to decide how ignored differences appear.
        changesXMLPanel.setText(AssertXMLDiff.buildNiceStringFromDiff(AssertXMLDiff.compareXML(ctrl, test, ignoreWS, list, useRegEx, ignoreElemAttrOrder, compareByXPath), list, hideIgnored));
        changesXMLPanel.setCaretPosition(0);
      } catch (Exception e) {
        LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("editor.xmldiff.rundiff.buttonL"), e.getMessage(), e);
      }
    }

    public void display() {
      testXMLPanel.makeEditable();
      controlXMLPanel.makeEditable();
    }

    /**
     * A null path from the browse dialog means no file was chosen, and the view is left as it was.
     * A read error is only logged at debug level, with nothing shown to the user.
     */
    private void fillFromFile(boolean control) {
      try {
        String f = BrowseForStreamButton.browseFilesystem(true, ModuleLegacy.resources.get("editor.xmldiff.loadL"), null, this);
        if (f == null) {
          return;
        }

        String file = StreamHelp.readFileIntoString(f);

        if (control) {
          setControlText(file);
        } else {
          setTestText(file);
        }
      } catch (IOException e) {
        cat.debug("Error getting file: " + e.getMessage(), e);
      }
    }

    /**
     * Text that StrUtil.isEmpty reports as empty is replaced by the NODATA placeholder before
     * being handed to the view.
     */
    public void setControlText(String text) {
      if (StrUtil.isEmpty(text)) {
        text = noResXML;
      }
      controlXMLPanel.setResult(text);
      controlXMLPanel.display();
    }

    public void setTestText(String text) {
      if (StrUtil.isEmpty(text)) {
        text = noResXML;
      }
      testXMLPanel.setResult(text);
      testXMLPanel.display();
    }

    /**
     * Returns the view's current text; the empty string is returned only if the view field is
     * null.
     */
    public String getControlText() {
      if (controlXMLPanel != null) {
        return controlXMLPanel.getCurrentText();
      }
      return "";
    }

    public String getTestText() {
      if (testXMLPanel != null) {
        return testXMLPanel.getCurrentText();
      }
      return "";
    }

    public void setAdvancedEditorControl(IXMLDiffAdvancedEditorFeatures aef) {
      advancedEditor = aef;
    }
  }
