/*
 * Defines the calls every recording panel supports: start, stop, a new-transaction notice and the
 * switch out of counting mode.
 */
package com.obvelor.lisa.web.recorder;

import javax.swing.JPanel;

abstract class RecordingPanel extends JPanel
{

  public abstract void go() throws Exception;

  public abstract void stop();

  public abstract void gotNewTrans();

  public abstract void stopCounting();

}
