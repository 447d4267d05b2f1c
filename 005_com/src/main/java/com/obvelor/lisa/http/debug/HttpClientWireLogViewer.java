package com.obvelor.lisa.http.debug;

import com.obvelor.lisa.core.ModuleCore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;

/**
 * Window showing the HTTP traffic logged on the wire while it is open.
 */
public class HttpClientWireLogViewer extends JFrame {

  private static HttpClientWireLogViewer instance;

  private final WireLogEntryModel model = new WireLogEntryModel();
  private final WireLogEntryTable table = new WireLogEntryTable(new WireLogEntryTableModel(model));
  private final LogAppender[] appenders = { new HTTPClientWireLogAppender(model, table) };

  /**
   * Opens the viewer, or brings it to the front when it is open already.
   */
  public static synchronized void open(Component parent) {
    if (instance == null) {
      instance = new HttpClientWireLogViewer();
      instance.setLocationRelativeTo(parent);
    }
    instance.setVisible(true);
    instance.toFront();
  }

  private HttpClientWireLogViewer() {
    super(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.0"));
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    DefaultComboBoxModel<Object> sources = new DefaultComboBoxModel<Object>();
    sources.addElement("*");
    for (LogAppender appender : appenders) {
      sources.addElement(appender);
    }
    JComboBox<Object> sourceCombo = new JComboBox<Object>(sources);
    sourceCombo.addActionListener(e -> {
      Object selected = sourceCombo.getSelectedItem();
      table.setSource(selected instanceof LogAppender ? (LogAppender) selected : null);
    });
    JButton clear = new JButton("Clear");
    clear.addActionListener(e -> {
      model.clear();
      table.resetWidth();
    });

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(sourceCombo);
    buttons.add(clear);

    getContentPane().add(buttons, BorderLayout.NORTH);
    getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
    setSize(800, 600);

    for (LogAppender appender : appenders) {
      appender.enableLogging();
    }
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        for (LogAppender appender : appenders) {
          appender.disableLogging();
        }
        synchronized (HttpClientWireLogViewer.class) {
          instance = null;
        }
      }
    });
  }

  /**
   * Takes the events of one wire logger and turns them into entries of the viewer.
   */
  public abstract static class LogAppender extends AppenderSkeleton {

    private final WireLogEntryModel model;
    private final WireLogEntryTable logEntryTable;

    protected LogAppender(WireLogEntryModel model, WireLogEntryTable logEntryTable) {
      this.model = model;
      this.logEntryTable = logEntryTable;
    }

    /** The name of the source, shown in the viewer. */
    public abstract String getDisplayName();

    /** Starts taking the logger's events. */
    public abstract void enableLogging();

    /** Stops taking the logger's events and restores the logger. */
    public abstract void disableLogging();

    /**
     * @return true when a class whose name starts with the prefix is on the current thread's stack
     */
    protected boolean classPrefixInStacktrace(String prefix) {
      for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
        if (element.getClassName().startsWith(prefix))
          return true;
      }
      return false;
    }

    /**
     * Adds the entry with the message to the viewer, on the event dispatch thread.
     */
    protected void addMessage(final String message, final WireLogEntry logEntry) {
      logEntry.setMessage(message);
      SwingUtilities.invokeLater(() -> {
        model.addEntry(logEntry);
        Component c = logEntryTable.getDefaultRenderer(Object.class)
            .getTableCellRendererComponent(logEntryTable, logEntry, false, false, 0, 0);
        logEntryTable.updateWidth(logEntry, c.getPreferredSize());
      });
    }

    public boolean requiresLayout() {
      return false;
    }

    public void close() {
      disableLogging();
    }

    @Override
    public String toString() {
      return getDisplayName();
    }
  }
}
