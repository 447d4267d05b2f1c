package com.obvelor.util.swing;

import javax.swing.JPanel;

/***
 * A Panel that holds an editable, auto complete text field and it automatically requests focus for its text field whenever requestFocus
 * is invoked
 */
public class PrefillComboPanel extends JPanel
{
  private PrefillCombo pfc;
  
  public PrefillComboPanel(PrefillCombo pfc)
  {
    this.pfc = pfc;
  }
  
  public PrefillCombo getPrefillCombo()
  {
  	return this.pfc;
  }

  /**
   * We override this so PFC can request focus when someone else calls this method
   */
  @Override
  public void requestFocus()
  {
    // Focus is handed to the wrapped combo so callers focusing the panel land in the text field.
    // The panel itself never takes focus this way.
    this.pfc.requestFocus();
  }
}
