/*
 * Reports an uncaught exception by logging it at debug level with its message, then printing its
 * stack trace.
 */
package com.obvelor.lisa.gui;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GuiAWTExceptionHandler 
{
protected Log log = LogFactory.getLog("com.obvelor.lisa.gui.GuiAWTExceptionHandler");
public GuiAWTExceptionHandler()
    {
    }

  public void handle(Throwable thrown)
  {
     log.debug("Uncaught External Exception: <msg> "+thrown.getMessage()+ " </msg>  Enable Exception viewing to see more data...",thrown);
     thrown.printStackTrace();
  }
  
}
