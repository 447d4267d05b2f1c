/*
 * Menu action that opens the recording wizard set up to build a service image from a PCAP capture.
 * It installs the PCAP transport protocol and the target file on the wizard's session, then builds
 * the first panels with a PCAP header and shows the wizard.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.menu.action.FileActionable;
import com.obvelor.lisa.vse.stateful.protocol.pcap.VSFromPCAPTransportProtocol;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

public class VSFromPCAPAction extends AbstractAction implements FileActionable
{
  public static final String TITLE = ModuleLegacy.resources.get("vse.recorder.from.pcap.title", new String[0]);

  private String serviceImageFile;

  public VSFromPCAPAction (String serviceImageFile)
  {
    super (ModuleLegacy.resources.get ("vse.trafficeditor.selector.from.pcap", new String[0]));
    this.serviceImageFile = serviceImageFile;
  }

  public void actionPerformed (ActionEvent e)
  {
    RecordingWizard wizard = new RecordingWizard ();
    // The transport protocol and file name are placed on the session before createFirstPanels
    // runs.
    wizard.getRecordingSession().setTransportProtocol(new VSFromPCAPTransportProtocol());
    wizard.getRecordingSession().setServiceImageFileName(serviceImageFile);
    // Only the import, protocol, navigation and export fields are shown on the first panel, under
    // the PCAP header.
    wizard.createFirstPanels (
      ModuleLegacy.resources.get ("vse.from.pcap.init.header", new String[0]),
      InitializePanel.Fields.IMPORT,
      InitializePanel.Fields.PROTOCOL,
      InitializePanel.Fields.NAVIGATION,
      InitializePanel.Fields.EXPORT);
    wizard.showRecordingWizard (TITLE, 0);
  }

  public void setFile (File destFile)
  {
    // The file set here is kept when the action runs.
    serviceImageFile = new File (destFile, "newimage.vsi").getAbsolutePath ();
  }

  public File getFile ()
  {
    return new File (serviceImageFile);
  }
}
