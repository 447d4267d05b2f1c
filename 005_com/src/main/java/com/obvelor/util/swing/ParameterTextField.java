/*
 * Edits a single-line parameter in an ITKOTextField created lazily by setParameter or setText.
 * validate checks the text for emptiness and, for Integer, Double and Long types, checks that it
 * parses; save copies the text back.
 */
package com.obvelor.util.swing;

import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class ParameterTextField implements ParameterCustomEditor {
  Parameter p = null;
  JTextField tf = null;

  public Parameter getParameter() { return this.p; }

  public void setParameter(Parameter p) {
    this.p = p;
    if (this.tf == null) {
      this.tf = new ITKOTextField(20);
    }
  };

  /**
   * Returns an empty string when no field has been created yet.
   */
  public String getText() {
    if (this.tf != null) {
      return this.tf.getText();
    } else {
      return "";
    }
  }

  public void setText(String text) {
    if (this.tf == null) {
      this.tf = new ITKOTextField(20);
    }
    this.tf.setText(text);
  }

  public Component getLeftComponent(Style s) {
    JLabel l = new JLabel(this.p.getName());
    return l;
  }

  public Component getCenterComponent(Style s) { return this.tf; }

  public Component getRightComponent(Style s) { return null; }

  public void display() {
    if (p.getValue() == null) {
      this.tf.setText("");
    } else {
      this.tf.setText(this.p.getValue());
    }
  }

  /**
   * Validate.
   *
   * @return String if message, null if valid
   */
  public String validate() {
    // With no field or no parameter yet, validation passes.
    if ((this.tf != null) && (this.p != null)) {
      String s = this.tf.getText();
      if (this.p.isEnableValidation() && StrUtil.isEmpty(this.tf.getText())) {
        return "'" + this.p.getName() + "' should not be empty.";
      } else {
        // The text is parsed by type only when the empty check did not fire. For example, with
        // validation off, an empty Integer field fails parseInt and yields the numbers message,
        // and "3000000000" passes as Long but fails as Integer.
        if (this.p.getType() != null &&
            (this.p.getType().equals(Integer.class) ||
             this.p.getType().equals(Double.class) ||
             this.p.getType().equals(Long.class))) {
          try {
            if (this.p.getType().equals(Double.class)) {
              Double.parseDouble(s);
            } else if (this.p.getType().equals(Long.class)) {
              Long.parseLong(s);
            } else {
              Integer.parseInt(s);
            }
          } catch (NumberFormatException nfe) {
            return "Only numbers allowed in the Field : " + this.p.getName();
          }
        }
      }
    }
    return null;
  }

  /**
   * saves data from dialog (does no validation)
   */
  public void save() { this.p.setValue(this.tf.getText()); }
}
