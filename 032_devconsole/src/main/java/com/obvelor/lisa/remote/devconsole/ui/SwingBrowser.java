/*
 * Embeds a JavaFX WebView in a Swing panel and lets Swing callers navigate to a URL, load raw
 * content and switch the context menu. The JavaFX objects are created on the JavaFX thread by a
 * task the constructor queues. Every later call is queued to that thread with Platform.runLater,
 * which runs tasks in the order they were posted, so each call reaches the engine after it exists.
 * Load progress and load failures travel the other way, back to the Swing event thread.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import java.awt.BorderLayout;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class SwingBrowser extends JPanel implements ISwingBrowser {
    /**
     * Typed as Object and cast at each use; assigned only on the JavaFX thread.
     */
    private Object m_view;
    private Object m_engine;
    private final JProgressBar m_progressBar = new JProgressBar();

    /**
     * Swing browser component using underlying JavaFX browser
     */
    public SwingBrowser() {
        setLayout(new BorderLayout());
        // Creating the JFXPanel starts the JavaFX runtime, which the Platform calls below need.
        final JFXPanel jfxPanel = new JFXPanel();
        add(jfxPanel, BorderLayout.CENTER);
        // Keeps the JavaFX runtime alive when no JavaFX window remains, since this view lives
        // inside Swing.
        Platform.setImplicitExit(false);
        Platform.runLater(new Runnable() {
            public void run() {
                m_view = new WebView();
                m_engine = ((WebView) m_view).getEngine();
                ((WebEngine)m_engine).getLoadWorker().workDoneProperty().addListener(new ChangeListener<Number>() {
                    // Mirrors the load worker's work done into the progress bar, moving the update
                    // to the Swing thread, where Swing components must be changed.
                    public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, final Number newValue) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                m_progressBar.setValue(newValue.intValue());
                            }
                        });
                    }
                });
                
                ((WebEngine)m_engine).getLoadWorker().exceptionProperty().addListener(new ChangeListener<Throwable>(){
                    public void changed(ObservableValue<? extends Throwable> o, Throwable old, final Throwable value) {
                        // The exception property can change without a failure, so the dialog
                        // appears only when the worker is in the FAILED state. The location is
                        // read here, on the JavaFX thread, before the switch to Swing.
                        if (((WebEngine)m_engine).getLoadWorker().getState() == Worker.State.FAILED) {
                            final String location = ((WebEngine)m_engine).getLocation();
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // Falls back to "Unexpected error." when no exception is
                                    // attached.
                                    JOptionPane.showMessageDialog(jfxPanel, (value != null) ? location + "\n" + value.getMessage() : location + "\nUnexpected error.", "Loading error...", JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        }
                    }
                });
                
                jfxPanel.setScene(new Scene((WebView) m_view));
            }
        });
    }

    /**
     * Loads url asynchronously; the call returns before loading starts.
     */
    public void navigate(final String url) {
        Platform.runLater(new Runnable() {
            public void run() {
                ((WebEngine)m_engine).load(url);
            }
        });
    }
    
    /**
     * Shows contents as the page itself instead of fetching a URL.
     */
    public void load(final String contents) {
        Platform.runLater(new Runnable() {
            public void run() {
                ((WebEngine)m_engine).loadContent(contents);
            }
        });
    }
    
    /**
     * Turns the WebView's context menu on or off.
     */
    public void setInteractive(final boolean on) {
        Platform.runLater(new Runnable() {
            public void run() {
                ((WebView)m_view).setContextMenuEnabled(on);
            }
        });
    }
}
