package com.obvelor.lisa.gui.menu.action;

import java.awt.event.ActionListener;

/**
 * <p>
 * Associates a command string with an ActionListener. This is a simple
 * holder class.
 * </p>
 * 
 */
public class CommandAction
{
  /** Action command */
  private String command;

  /** Action listener */
  private ActionListener actionListener;
  /**
   * <p>
   * Construct with a command string and ActionListener.
   * </p>
   * 
   * @param cmd command
   * @param lis ActionListener
   */
  public CommandAction(String cmd, ActionListener lis)
  {
    // Neither argument is checked, so a null command or listener is stored as given and later
    // returned unchanged.
    command = cmd;
    // The listener is held by reference, so the same instance can be shared by several
    // CommandAction objects.
    actionListener = lis;
  }
  /** Return the command */
  public String getCommand()
  {
    return command;
  }
  /**
   * <p>
   * Assign a new command to this action.
   * </p>
   * 
   * @param newCommand New command string.
   */
  public void setCommand(String newCommand)
  {
    // The listener is left as it was, so the same listener now answers to the new command.
    command = newCommand;
  }
  /** Retrieve the associated ActionListener */
  public ActionListener getActionListener()
  {
    return actionListener;
  }
  /** Assign a new ActionListener to this object */
  public void setActionListener(ActionListener newListener)
  {
    actionListener = newListener;
  }
}
// CommandAction
