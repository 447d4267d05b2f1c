package com.obvelor.lisa.kiosk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/***
 * The application log.
 */
public final class Log implements Runnable {
   /***
    * The log console.
    */
   private final static JTextArea logConsole = new JTextArea(10, 10);

   /**
    * Message held until run executes it on the event dispatch thread.
    */
   private String text;

   /***
    * Static initializer.
    */
   static {
      // The static setup needs GUIStrings; a locale set later does not change the initial text
      // already placed here.
      logConsole.setFont(Font.decode("Monospaced").deriveFont(14f));
      logConsole.setForeground(new Color(0, 255, 0));
      logConsole.setBackground(Color.black);
      // The console always starts with this text, so the first logged message is put on a new
      // line.
      logConsole.setText(GUIStrings.getString("Log.USER_LOG_TEXT"));
      logConsole.setEditable(false);
   }

   /***
    * Gets the component that contains the log viewer.
    * @return the <code>Component</code> for the log viewer.
    */
   static JComponent getComponent() {
      JPanel result = new JPanel(new BorderLayout(6,6));
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
      JButton clear = new JButton(GUIStrings.getString("Application.USER_CLEAR_BUTTON"));

      clear.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent aE) {
            // Clearing restores the initial text rather than leaving the console empty.
            logConsole.setText(GUIStrings.getString("Log.USER_LOG_TEXT"));
         }
      });

      buttons.add(clear);
      result.add(new JScrollPane(logConsole), BorderLayout.CENTER);
      result.add(buttons, BorderLayout.SOUTH);
      return result;
   }

   /***
    * Log the given message.
    * @param message the message to log.
    */
   public static void log(String message) {
      // The constructor queues the work, so the call returns at once and may be made from any
      // thread.
      new Log(message);
   }

   /***
    * Log an error with the given detail.
    * @param message the error detail message.
    * @param error   the throwable to print last.
    */
   public static void log(String message, Throwable error) {
      StringWriter buffer = new StringWriter();
      PrintWriter out = new PrintWriter(buffer);
      // Throws if error is null; the stack trace follows the message on a new line.
      error.printStackTrace(out);
      out.close();

      new Log(message + "\n" + buffer.toString());
   }

   /***
    * Creates a new <code>Log</code>.
    * @param message the text to log.
    */
   private Log(String message) {
      this.text = message;
      // Swing components must be changed only on the event dispatch thread; messages appear in the
      // order they were queued.
      SwingUtilities.invokeLater(this);
   }

   /***
    * Executes this <code>Log</code>.
    */
   public void run() {
      // Adds a line break only when there is text before, so an empty console gets no leading
      // blank line.
      if (logConsole.getText().length() > 0) {
         logConsole.append("\n");
      }
      logConsole.append(this.text);
   }
}
