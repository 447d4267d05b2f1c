/*
 * Menu action that opens the recording wizard for building a service image from a request/response
 * pairs folder. The session gets the rrpairs transport protocol and a file name, falling back to
 * the default service image name when none was given, then the first panels are built and the
 * wizard is shown.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.gui.LisaFrameSwing;
import com.obvelor.lisa.gui.menu.action.FileActionable;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.VSFromRRPairsTransportProtocol;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

/**
 * Creates a VSImage directly from a rrpairs folder rather than from a set of
 * recorded back end traffic.
 */
public final class VSFromRRPairsAction extends AbstractAction implements FileActionable
{
  public static final String TITLE = ModuleVSE.resources.get("rrpairs.VSFromRRPairsAction.LABEL.title", new String[0]);

  private String siFileName;

  public VSFromRRPairsAction (String siFileName)
  {
    super (ModuleVSE.resources.get ("rrpairs.VSFromRRPairsAction.LABEL.from.rr", new String[0]));
    this.siFileName = siFileName;
  }

  public void actionPerformed (ActionEvent e)
  {
    RecordingWizard wizard = new RecordingWizard ();
    // Protocol and file name must be on the session before the first panels are created.
    wizard.getRecordingSession().setTransportProtocol(new VSFromRRPairsTransportProtocol());
    wizard.getRecordingSession().setServiceImageFileName(siFileName == null ? LisaFrameSwing.getDefaultSIFileName() : siFileName);
    // The first panel is limited to the import, protocol, navigation and export fields, under the
    // rrpairs header.
    wizard.createFirstPanels(
            ModuleVSE.resources.get("rrpairs.VSFromRRPairsAction.LABEL.init.header", new String[0]),
            InitializePanel.Fields.IMPORT,
            InitializePanel.Fields.PROTOCOL,
            InitializePanel.Fields.NAVIGATION,
            InitializePanel.Fields.EXPORT);
    wizard.showRecordingWizard (TITLE, 0);
  }

  public void setFile (File destFile)
  {
    // destFile is treated as a folder: a folder X yields the absolute path X/newimage.vsi.
    siFileName = new File (destFile, "newimage.vsi").getAbsolutePath ();
  }

  public File getFile ()
  {
    // Unlike actionPerformed, no default applies here, so a null name makes File throw.
    return new File (siFileName);
  }
}
