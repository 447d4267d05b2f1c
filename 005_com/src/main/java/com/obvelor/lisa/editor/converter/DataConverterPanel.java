/*
 * Builds the dialog that converts one data set of the showing test case into a CSV-backed data
 * set, leaving the file work to a ConversionService. A subclass passes its service to the
 * constructor, which builds the message and body, and then calls showDialog. showDialog fills the
 * file-name field from the service's default path, with .lds swapped for .csv, and shows a modal
 * dialog. OK runs save, which validates the path, asks the service to convert, then rebuilds the
 * editor graph and selects the service's new controller; the dialog closes only when save returns
 * true.
 */
package com.obvelor.lisa.editor.converter;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.exception.ConversionException;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public abstract class DataConverterPanel extends JPanel {
  
  /**
   * Shared title for the browse dialog and for the error and confirmation prompts raised by this
   * panel.
   */
  private static final String title = ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.2");
  private Component titleLB;
  private JLabel message;
  private JComboBox dataSheetsCB;
  private JTextField fileNameTF;
  /**
   * Editor that was showing when the panel was built; rebuild later works on this same editor.
   */
  private TestCaseEditor tce;
  private ConversionService conversionService;
  
  /**
   * Initialize the {@link DataConverterPanel} and set up the layout and behaviors.
   * 
   * @param conversionService
   */
  protected DataConverterPanel(ConversionService conversionService) {
    this.conversionService = conversionService;
    tce = TestCaseEditor.getShowingInstance();
    titleLB = ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("editor.wiz.ds.title"));
    String msg = null;
    // The message depends on whether the service was created from an existing controller.
    if (!this.conversionService.containsInitialController()) {
      msg = ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.3");
    } else {
      msg = ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.4");
    }
    message = new JLabel(msg);
    // setup runs last because it places message and calls the overridable getBodyPanel; an
    // override runs before any subclass constructor body, so it cannot rely on subclass fields.
    setup();
  }
  
  protected void setDefaultOutputDirectory(String text) {
    // fileNameTF exists only when the service lists at least one sheet; with none, getBodyPanel
    // shows a DocoPanel instead and the default path is dropped.
    if(fileNameTF!=null) {
      fileNameTF.setText(text);
    }
  }
  /**
   * @return The current {@link TestCaseInfo}
   */
  protected TestCaseInfo getTestCaseInfo() {
    return tce.getTestCaseInfo();
  }

  /**
   * Sets up the modal dialog box for the {@link DataConverterPanel}.
   * 
   * @param parent
   * @param dataConverterPanel
   */
  protected static void showDialog(final Component parent, final DataConverterPanel dataConverterPanel) {
    // Nothing is shown if the model editor's tray does not close.
    if (!TestCaseEditor.getShowingInstance().getModelEditor().closeTray()) {
      return;
    }
    String ldsFileName = dataConverterPanel.conversionService.getDefaultOutputDirectory();
    // For the LDS service the default is the data set's fileName, so data/people.lds becomes
    // data/people.csv; the CSV service's directory default has no .lds extension and passes
    // through unchanged.
    dataConverterPanel.setDefaultOutputDirectory(stripAndReplaceOldFileExtension(ldsFileName));
    final JDialog dlg = ITKODialog.makeDialog(parent);
    dlg.setTitle(ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.0"));
    Container contentPane = dlg.getContentPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(dataConverterPanel, BorderLayout.CENTER);

    ActionListener okAction = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // save returns false on invalid input, a declined overwrite or an unexpected error, so the
        // dialog stays open for another attempt.
        if(dataConverterPanel.save()) {
          dlg.dispose();
        }
      }
    };
    OkCancelPanel okcp = new OkCancelPanel();
    okcp.getOk().setText(ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.1"));
    okcp.getOk().addActionListener(okAction);
    String[] allSheets = dataConverterPanel.conversionService.getAllDataSheets();
    // With no sheets the body has no file-name field, so OK is disabled to keep save from running.
    if (allSheets == null || allSheets.length == 0) {
      okcp.getOk().setEnabled(false);
    }
    okcp.getCancel().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dlg.dispose();
      }
    });
    contentPane.add(okcp, BorderLayout.SOUTH);
    ITKODialog.assignEnterEscButtons(contentPane, okcp.getOk(), okcp.getCancel());
    // Modal, so showDialog blocks until OK succeeds or Cancel disposes the dialog; pack comes
    // before positioning so the centering uses the final size.
    dlg.setModal(true);
    dlg.pack();
    dlg.setLocationRelativeTo(parent);
    dlg.setResizable(false);
    dlg.setVisible(true);
  }

  /**
   * Change the file name extension to .csv
   * @param fullFilePath
   */
  private static String stripAndReplaceOldFileExtension(String fullFilePath) {
    // Yields lds, the form FilenameUtils.isExtension expects without the period; the check is
    // case-sensitive, so people.LDS is returned unchanged.
    final String ldsExtensionMinusPeriod = ".lds".replaceFirst("\\.","");
    if(FilenameUtils.isExtension(fullFilePath, ldsExtensionMinusPeriod)) {
      String cleanedString = StringUtils.removeEnd(fullFilePath, ".lds");
      return cleanedString + ".csv";
    }
    return fullFilePath;
  }

  /**
   * Sets up the Swing components for this panel.
   */
  protected void setup() {
    setLayout(new BorderLayout());
    JPanel holder = new JPanel(new BorderLayout(0, 0));
    holder.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    holder.add(message, BorderLayout.CENTER);
    add(holder, BorderLayout.NORTH);

    // An override may return null, and then only the message is shown.
    Component center = getBodyPanel();
    if (center != null) {
      add(center, BorderLayout.CENTER);
    }
    revalidate();
    repaint();
  }

  /**
   * Build the panel.
   */
  protected Component getBodyPanel() {
    String[] allSheets = conversionService.getAllDataSheets();
    if (allSheets == null || allSheets.length == 0) {
      DocoPanel dp = new DocoPanel(null, ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.5"));
      return dp;
    } else {
      dataSheetsCB = new JComboBox(allSheets);
      fileNameTF = new JTextField(40);
      final JButton dotdotdot = new JButton("...");

      dotdotdot.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          // The browser starts at the default output location after it passes through
          // getParsedInStateString; a cancelled browse returns null and leaves the field as it
          // was.
          String suggestedOutputDir = conversionService.getDefaultOutputDirectory();
          String s = BrowseForStreamButton.doBrowserDialog(1, false, title, conversionService.getParsedInStateString(suggestedOutputDir),
              SimpleFileFilter.allFilesFilter, dotdotdot);
          if (s != null) {
            fileNameTF.setText(s);
          }
        }
      });
      GridPanel gp = new GridPanel();
      gp.add(ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.6"), dataSheetsCB);
      gp.add(ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.7"), fileNameTF, dotdotdot);
      return gp.getPanel();
    }
  }

  /**
   * Do the conversion
   * 
   * @return true if the conversion was successful.
   */
  protected boolean save() {
    if (!isEditorValid()) {
      return false;
    }
    try {
      try {
        // The raw field text is passed on, and doConversion parses the name itself, just as
        // isEditorValid parsed it for its checks.
        conversionService.doConversion(fileNameTF.getText());
      } catch (ConversionException e) {
        LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.editor.LDSToCSVConverter.str.4"), e.getMessage());
        if (e.getCause() != null) {
          e.printStackTrace();
        }
      }
      rebuild(conversionService.getNewDataSetController());
      return true;
    } catch (Exception ex) {
      LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.8", new String[] {ex.getMessage()}), ex);
      return false;
    }
  }

  /**
   * Validate the output file path and file name.
   * 
   * @return true if the file is valid and it is ok to overwrite.
   */
  private boolean isEditorValid() {
    // Checks use the parsed path; if it is an existing directory, as the CSV default is when its
    // Data folder exists, the user must append a file name first.
    String fn = conversionService.getParsedInStateString(fileNameTF.getText());
    File f = new File(fn);
    if (StrUtil.isEmpty(fn) || f.isDirectory()) {
      LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.10"));
      return false;
    }
    // An existing file is replaced only after the user agrees, because doConversion opens the
    // output without append.
    if (f.exists()) {
      boolean yep = LisaGuiPanel.askYesNo(this, title, ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.11"));
      if (!yep) {
        return false;
      }
    }
    return true;
  }

  /**
   * Rebuild the graph and make our controller be the selected one.
   * @param dfc 
   */
  private void rebuild(DataSetController dfc) {
    // The new controller is selected only after the graph is rebuilt and the model change is
    // announced.
    tce.getModelEditor().rebuildGraph();
    tce.getModelEditor().dataModelChanged();
    tce.getModelEditor().selectController(dfc);
  }
}
