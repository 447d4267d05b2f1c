/*
 * Wraps a JSpinner with a label to its right, and changes the spinner's step size as its value
 * moves across orders of magnitude. For example, 7 steps by 1, 42 by 10, 350 by 100 and 5000 by
 * 1000, while values of 10000 or more keep the last step size set. The model must be a
 * SpinnerNumberModel holding Integer values, because both the listener and getValue cast to those
 * types.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScalingJSpinner extends JPanel {
   private JSpinner m_spinner = new JSpinner();

   public ScalingJSpinner() {
      this("");
   }
   public ScalingJSpinner(String title) {
      setLayout(new BorderLayout());
      add(m_spinner, BorderLayout.WEST);
      add(new JLabel(title), BorderLayout.CENTER);
      m_spinner.setSize(new Dimension(100, 25));
      m_spinner.setPreferredSize(new Dimension(100, 25));
      m_spinner.addChangeListener(new ChangeListener() {
         @Override
		public void stateChanged(ChangeEvent e) {
            SpinnerNumberModel model = (SpinnerNumberModel)m_spinner.getModel();
            int value = (Integer)m_spinner.getValue();
            // Runs on every value change, so the step size for the next click always matches the
            // current magnitude.
            if(value < 10)         model.setStepSize(1);
            else if(value < 100)   model.setStepSize(10);
            else if(value < 1000)  model.setStepSize(100);
            else if(value < 10000) model.setStepSize(1000);
         }
      });
      setMaximumSize(new Dimension(300, 25));
   }

   public void setModel(SpinnerNumberModel model) {
      m_spinner.setModel(model);
   }
   public void setValue(int v) {
      m_spinner.setValue(v);
   }
   public int getValue() {
      return (Integer)m_spinner.getValue();
   }
   
   /**
    * Enables or disables only the inner spinner; the panel itself and its label are left as they
    * are.
    */
   @Override
	public void setEnabled(boolean enabled) {
      m_spinner.setEnabled(enabled);
   }
   
   public void addChangeListener(ChangeListener listener) {
      m_spinner.addChangeListener(listener);
   }
}
