package com.obvelor.lisa.gui.menu.action;

import java.awt.event.ActionListener;
import java.io.File;

/**
 * <p>
 * Interface for ActionListeners that also require a File to work with.
 * </p>
 * 
 */
public interface FileActionable extends ActionListener
{

  /**
   * The file is supplied separately from any ActionEvent, so it should be set before the action
   * fires.
   */
  public void setFile(File f);
 
  public File getFile();

}
// FileActionable
