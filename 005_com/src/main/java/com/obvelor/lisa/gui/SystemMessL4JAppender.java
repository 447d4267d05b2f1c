package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.console.IConsoleWriter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender that writes to the GUI message screen.
 */
public class SystemMessL4JAppender extends AppenderSkeleton {

    /**
     * Writes log events to the message screen of the main panel.
     */
    private class SwingConsoleWriter implements IConsoleWriter {

        /**
         * Style keys are fixed by createStyles; a key missing from this map passes null as the
         * style.
         */
        private Map<String, SimpleAttributeSet> ATTR = new HashMap<>();

        public SwingConsoleWriter() {
            createStyles();
        }


        /**
         * Pass on to the console. We may get events even before the
         * console is fully set up, therefore we keep our init
         * messages around for a while.
         */
        public void write(LoggingEvent event) {
            if (LisaFrame.isLoaded()) {
                LisaMainPanel p = LisaFrame.getLisaMainPanel();
                String format = me.layout.format(event);
                Object message = event.getMessage();
                if (message instanceof String) {
                    String s = (String) message;
                    // A message already ending in one newline gets a second one from a layout
                    // ending in %n; trim one so the screen shows no blank line, but keep it when
                    // the message itself ends in a blank line.
                    if (s.endsWith("\n") && !s.endsWith("\n\n") && format.endsWith("\n\n")) {
                        format = format.substring(0, format.length() - 1);
                    }
                }
                switch (event.getLevel().toInt()) {

                    case Priority.ERROR_INT:
                        p.writeToMessageScreen(format, ATTR.get("error"));
                        break;
                    case Priority.DEBUG_INT:
                        p.writeToMessageScreen(format, ATTR.get("debug"));
                        break;
                    case Priority.WARN_INT:
                        // Warnings from commons-httpclient loggers are dropped from the screen
                        // entirely, though other levels from those loggers still show.
                        if (!event.getLoggerName().startsWith("org.apache.commons.httpclient"))
                            p.writeToMessageScreen(format, ATTR.get("warn"));
                        break;
                    case Priority.FATAL_INT:
                        p.writeToMessageScreen(format, ATTR.get("fatal"));
                        break;
                    // INFO, TRACE and any other level use the screen's default style, not the
                    // "none" style defined below.
                    default:
                        p.writeToMessageScreen(format);
                        break;
                }

                // show exceptions?
                if (isShowwingExceptions() && me.layout.ignoresThrowable()) {
                    /*
                     * if there's an exception thrown then append the stack trace
                     */
                    String[] s = event.getThrowableStrRep();
                    if (s != null) {
                        int len = s.length;
                        for (int i = 0; i < len; i++) {
                            p.writeToMessageScreen(s[i] + Layout.LINE_SEP, ATTR.get("exception"));
                        }
                    }
                }
            } else {
                // Events that arrive before the frame is loaded are queued in a static list; they
                // are only shown once flushInitMessages is called.
                initEvents.add(event);
            }
        }

        private void createStyles() {
            SimpleAttributeSet s;

            // Create the attributes.
            s = new SimpleAttributeSet();
            StyleConstants.setForeground(s, Color.black);
            ATTR.put("none", s);

            s = new SimpleAttributeSet();
            StyleConstants.setForeground(s, new Color(51, 102, 153));
            ATTR.put("debug", s);

            s = new SimpleAttributeSet();
            StyleConstants.setForeground(s, Color.yellow);
            StyleConstants.setBackground(s, Color.black);
            ATTR.put("warn", s);

            s = new SimpleAttributeSet();
            StyleConstants.setForeground(s, Color.red);
            ATTR.put("error", s);

            s = new SimpleAttributeSet();
            StyleConstants.setForeground(s, new Color(184, 7, 61));
            ATTR.put("fatal", s);

            s = new SimpleAttributeSet();
            StyleConstants.setItalic(s, true);
            StyleConstants.setForeground(s, Color.red);
            StyleConstants.setFontSize(s, 12);
            ATTR.put("exception", s);
        }// createStyles
    }// SwingConsoleWriter

    /* internal storage of events before we have a writer */
    private static List<LoggingEvent> initEvents = new ArrayList<>();

    /* the actual writer */
    private IConsoleWriter consoleWriter;

    /* singleton */
    private static SystemMessL4JAppender me;

    /* exception display flag */
    private static boolean showEx = true;

    /**
     * The pattern can be overridden by a system property, read once when the class loads.
     */
    private static final String PATTERN = System.getProperty("lisa.gui.log4jfmt", "%-5p - %m%n");

    /**
     * This class is used implicitly because of how log4j processes its
     * properties.
     */
    public SystemMessL4JAppender() {
        // Each new instance replaces the static singleton, so the static helpers always use the
        // appender built last.
        me = this;
        Layout l = new PatternLayout(PATTERN);
        setLayout(l);
        consoleWriter = new SwingConsoleWriter();
    }// SystemMessL4JAppender

    /**
     * Gets the consoleWriter attribute of the SystemMessL4JAppender class
     *
     * @return The consoleWriter value
     */
    public IConsoleWriter getConsoleWriter() {
        return consoleWriter;
    }// getConsoleWriter

    /**
     * Sets the consoleWriter attribute of the SystemMessL4JAppender class
     *
     * @param consoleWriter The new consoleWriter value
     */
    public void setConsoleWriter(IConsoleWriter consoleWriter) {
        this.consoleWriter = consoleWriter;
    }// setConsoleWriter

    /* override */
    protected void append(LoggingEvent event) {
        // Any failure while writing, including the static singleton not yet being set, is caught
        // so logging never throws into the caller; only a console line is printed.
        try {
            write(event);
        } catch (Throwable tw) {
            System.out.println(ModuleLegacy.resources.get("gui.sysmgl4j.badwrite"));
        }
    }// append

    @Override
    public void close() {
        // nothing to do
    }// close

    /**
     * Returning true makes log4j accept a layout from configuration; the constructor also sets a
     * default one.
     */
    public boolean requiresLayout() {
        return true;
    }// requiresLayout

    /* = Static Utilities ======================================================= */

    /**
     * Gets the instance attribute of the SystemMessL4JAppender class
     *
     * @return The instance value
     */
    public static SystemMessL4JAppender getInstance() {
        return me;
    }// getInstance

    /**
     * Formats the event with the layout of the singleton instance.
     *
     * @param event the event to format
     * @return the formatted event
     */
    public static String format(LoggingEvent event) {
        // Depends on the singleton existing; call only after log4j has created the appender.
        return me.layout.format(event);
    }// format

    /**
     * Passes the event to the console writer of the singleton instance.
     *
     * @param event the event to write
     */
    public static void write(LoggingEvent event) {
        // Fails with NullPointerException if no appender has been constructed yet.
        me.consoleWriter.write(event);
    }// write

    /**
     * Whether exceptions should be shown
     *
     * @param b shows exceptions in message pane if true
     */
    public static void setShowExceptions(boolean b) {
        showEx = b;
    }// setShowExceptions

    /**
     * Are exceptions to be shown in the message pane
     *
     * @return The showwingExceptions value
     */
    public static boolean isShowwingExceptions() {
        return showEx;
    }// isShowwingExceptions

    /**
     * Write saved init messages, and clear the store.
     */
    public static void flushInitMessages() {
        // Events are written through the current writer, so if the frame is still not loaded they
        // are queued again into the store for a later flush.
        if (initEvents != null && initEvents.size() > 0) {
            List<LoggingEvent> pending = new ArrayList<>(initEvents);
            initEvents.clear();
            Iterator<LoggingEvent> i = pending.iterator();
            LoggingEvent e = null;
            while (i.hasNext()) {
                e = i.next();
                write(e);
            }
        }
    }// flushInitMessages
///////////////////////////////////////////////////////////////////////////
}// SystemMessL4JAppender
