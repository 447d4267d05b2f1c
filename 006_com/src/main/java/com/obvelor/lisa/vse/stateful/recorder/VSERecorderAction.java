/*
 * Menu action that starts a recording for a service image file: holding ALT opens the recorder
 * selector centred on screen, otherwise the recording wizard runs with this action's file name.
 * setFile and getFile let the menu point the action at a folder first.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrameSwing;
import com.obvelor.lisa.gui.menu.action.FileActionable;
import com.obvelor.util.swing.SwingMisc;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

/**
 * Recorder Action.  Launches the recording wizard, or the recorder selector
 * when the ALT modifier is held.
 */
public final class VSERecorderAction extends AbstractAction implements FileActionable
{
  public static final String TITLE = ModuleLegacy.resources.get("vse.recorder.title", new String[0]);

  private String siFileName;

  public VSERecorderAction (String siFileName)
  {
    super (ModuleLegacy.resources.get ("vse.trafficeditor.selector.recordlabel", new String[0]));
    this.siFileName = siFileName;
  }

  @Override
  public void actionPerformed (ActionEvent event)
  {
    if (shouldDoNewWizard(event)) {
      doNewWizard();
    }
    else {
      doOldWizard();
    }
  }

  public static boolean shouldDoNewWizard(ActionEvent event) {
    // A null event counts as no ALT, so the wizard runs.
    return event != null && (event.getModifiers() & ActionEvent.ALT_MASK) != 0;
  }

  public static ActionEvent createDoOldRecorderActionEvent(ActionEvent e) {
    // remove the alt mask, so that we can call the doOldWizard() method
    return new ActionEvent(e.getSource(), e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers() & ~ActionEvent.ALT_MASK);
  }

  private void doNewWizard() {
    RecorderSelector recorderSelector = new RecorderSelector();
    SwingMisc.centerWindow(recorderSelector);
    recorderSelector.setVisible(true);
  }

  private void doOldWizard() {
    RecordingWizard wizard = new RecordingWizard ();
    // The file name is set on the session before the first panels are built, falling back to the
    // default name when none was given.
    wizard.getRecordingSession ().setServiceImageFileName (siFileName == null ? LisaFrameSwing.getDefaultSIFileName () : siFileName);
    wizard.createFirstPanels ();
    wizard.showRecordingWizard (TITLE, 0);
  }

  public void setFile (File destFile)
  {
    // destFile is treated as a folder: a folder X yields the absolute path X/newimage.vsi.
    siFileName = new File (destFile, "newimage.vsi").getAbsolutePath ();
  }

  public File getFile ()
  {
    // Fails while no name is set, since File rejects a null path.
    return new File (siFileName);
  }

}
