package com.obvelor.lisa.mobile.ui.recorder;

import com.obvelor.lisa.mobile.ui.animation.Animation;
import com.obvelor.lisa.mobile.ui.animation.Sprite;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Glass pane of the recorder dialog. While visible it takes the mouse input away from the
 * contents and shows either a wait spinner (during a background operation) or a record button in
 * its center.
 */
public class RecorderGlassPane extends JComponent implements RecorderConstants
{

  private static final long serialVersionUID = 1L;

  private final RecorderDialog dialog;
  private final JButton recordButton;
  private final Animation animation = new Animation(80);
  private Sprite spinner;

  public RecorderGlassPane(RecorderDialog dialog)
  {
    this.dialog = dialog;
    setOpaque(false);
    setLayout(new GridBagLayout());
    recordButton = new JButton(MSG_BTN_RECORD_START, ICON_RECORD_START_24x24);
    recordButton.setToolTipText(MSG_DESC_RECORD_START);
    recordButton.setVisible(false);
    add(recordButton);
    animation.addComponent(this);
    // A mouse listener makes the pane take the clicks meant for the contents below it.
    addMouseListener(new MouseAdapter() {});
  }

  public RecorderDialog getDialog()
  {
    return dialog;
  }

  /**
   * The listener is told when the record button is pressed.
   */
  public void addRecordActionListener(ActionListener listener)
  {
    recordButton.addActionListener(listener);
  }

  /**
   * Shows the record button (and stops the spinner).
   */
  public void showRecordButton()
  {
    hideWaitSpinner();
    recordButton.setVisible(true);
    revalidate();
    repaint();
  }

  /**
   * Shows the turning wait spinner (and hides the record button).
   */
  public synchronized void showWaitSpinner()
  {
    recordButton.setVisible(false);
    if (spinner == null)
    {
      spinner = Sprite.createWaitSpinner(12, 10, Color.DARK_GRAY, Color.LIGHT_GRAY, Color.WHITE);
      animation.addSprite(spinner);
      animation.start();
    }
    repaint();
  }

  /**
   * Stops and hides the wait spinner.
   */
  public synchronized void hideWaitSpinner()
  {
    if (spinner != null)
    {
      animation.stop();
      spinner = null;
    }
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    synchronized (this)
    {
      if (spinner != null)
        animation.paint(this, g);
    }
  }

}
