package com.obvelor.lisa.web.jfxbrowser;

import com.obvelor.lisa.annotations.NonNls;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Swing panel hosting a JavaFX web view.
 */
@SuppressWarnings("serial")
public class JFxWebEngine extends JFXPanel {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 CA, Inc. All rights reserved";

	public static Logger log = LoggerFactory.getLogger(JFxWebEngine.class);

	private WebEngine engine;
	private JFxWebEngine me = this;

	private volatile String outerHTML = null;
	private volatile Worker.State currentState = null;

	public JFxWebEngine() {
		super();
		createScene();
	}

	/**
	 * The scene is built later on the JavaFX application thread, so engine stays null until that
	 * task has run; every method that uses engine before then will fail.
	 */
	private void createScene() {
		// WebView may only be created on the JavaFX application thread, and the constructor may
		// run on the Swing thread.
		Platform.runLater(new Runnable() {
			public void run() {
				WebView view = new WebView();
				view.setContextMenuEnabled(false);
				engine = view.getEngine();
				// This listener is registered before any other, so it updates currentState and
				// outerHTML before listeners added through addLoadWorkerStateListener see the same
				// change.
				engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
					public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
						// Written on the JavaFX thread and read from any thread without
						// synchronization.
						currentState = newState;
						if (newState == Worker.State.SUCCEEDED) {
							// cache the page markup once loading has finished
							outerHTML = (String) engine.executeScript("document.documentElement.outerHTML");
						}
					}			
				});
				setScene(new Scene(view));
			}
		});
	}

	/**
	 * Gets the web engine.
	 * 
	 * @return the web engine
	 */
	public WebEngine getWebEngine() {
		// Null until the task queued by createScene has run.
		return engine;
	}

	/**
	 * @return the current state, Worker.State.SCHEDULED, RUNNING, SUCCEEDED, CANCELLED, FAILED, ...
	 */
	public Worker.State getCurrentState() {
		// Null until the first load starts; the value is kept by the state listener in
		// createScene.
		return currentState;
	}

	/**
	 * Adds the popup handler.
	 * 
	 * @param handler
	 *            the handler
	 */
	public void addPopupHandler(final Callback<PopupFeatures, WebEngine> handler) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.setCreatePopupHandler(handler);
			}
		});
	}

	/**
	 * Adds the title listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addTitleListener(final ChangeListener<String> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.titleProperty().addListener(listener);
			}
		});
	}

	/**
	 * Removes the title listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeTitleListener(final ChangeListener<String> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.titleProperty().removeListener(listener);
			}
		});
	}

	/**
	 * Adds the location listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addLocationListener(final ChangeListener<String> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.locationProperty().addListener(listener);
			}
		});
	}

	/**
	 * Removes the location listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeLocationListener(final ChangeListener<String> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.locationProperty().removeListener(listener);
			}
		});
	}

	/**
	 * Adds the load state listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addLoadWorkerStateListener(final ChangeListener<Worker.State> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.getLoadWorker().stateProperty().addListener(listener);
			}
		});
	}

	/**
	 * Removes the load state listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeLoadWorkerStateListener(final ChangeListener<Worker.State> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.getLoadWorker().stateProperty().removeListener(listener);
			}
		});
	}

	/**
	 * Adds the status listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addStatusListener(final EventHandler<WebEvent<String>> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				// The engine holds a single status handler, so this replaces any handler set
				// before.
				engine.setOnStatusChanged(listener);
			}
		});
	}

	/**
	 * Removes the status listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeStatusListener(final EventHandler<WebEvent<String>> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				// Clears the handler whatever listener is passed, even one that was never set.
				engine.setOnStatusChanged(null);
			}
		});
	}

	/**
	 * Adds the progress work done listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addProgressWorkDoneListener(final ChangeListener<Number> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.getLoadWorker().workDoneProperty().addListener(listener);
			}
		});
	}

	/**
	 * Removes the progress work done listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeProgressWorkDoneListener(final ChangeListener<Number> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.getLoadWorker().workDoneProperty().removeListener(listener);
			}
		});
	}

	/**
	 * Adds the progress total work done listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addProgressTotalWorkListener(final ChangeListener<Number> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.getLoadWorker().totalWorkProperty().addListener(listener);
			}
		});
	}

	/**
	 * Removes the progress total work listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeProgressTotalWorkListener(final ChangeListener<Number> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.getLoadWorker().totalWorkProperty().removeListener(listener);
			}
		});
	}

	/**
	 * Adds the history change listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addHistoryChangeListener(final ChangeListener<Number> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.getHistory().currentIndexProperty().addListener(listener);
			}
		});
	}

	/**
	 * Removes the history change listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeHistoryChangeListener(final ChangeListener<Number> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.getHistory().currentIndexProperty().removeListener(listener);
			}
		});
	}

	/**
	 * Adds the history entry change listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addHistoryEntryChangeListener(final ListChangeListener<WebHistory.Entry> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.getHistory().getEntries().addListener(listener);
			}
		});
	}

	/**
	 * Removes the history entry change listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeHistoryEntryChangeListener(final ListChangeListener<WebHistory.Entry> listener) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.getHistory().getEntries().removeListener(listener);
			}
		});
	}

	/**
	 * Navigate.
	 * 
	 * @param location
	 *            the location
	 */
	public void navigate(final String location) {
		Platform.runLater(new Runnable() {
			public void run() {
				// JavaScript is turned on before every load, so a page can run scripts even after
				// the setting was turned off.
				engine.setJavaScriptEnabled(true);
				engine.load(location);
			}
		});
	}

	/**
	 * Sets the content.
	 * 
	 * @param content
	 *            the content
	 */
	public void setContent(final String content) {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.setJavaScriptEnabled(true);
				engine.loadContent(content);
			}
		});
	}

	/**
	 * Refresh.
	 */
	public void refresh() {
		Platform.runLater(new Runnable() {
			public void run() {
				engine.reload();
			}
		});
	}

	/**
	 * Reads the history from the calling thread; it returns 0 while the engine does not yet exist.
	 */
	public int getHistoryCount() {
		if (engine != null) {
		    WebHistory history = engine.getHistory();
		    ObservableList<WebHistory.Entry> entryList = history.getEntries();
		    return entryList.size();
		} else {
			return 0;
		}	
	}

	public Document getDocument() {
		// Throws NullPointerException if called before the scene has been created.
		return engine.getDocument();  
	}

	/**
	 * Returns the content.
	 * 
	 * @return the content
	 */
	public String getContent() {
        // The markup of the last page that finished loading; null until a load succeeds, and it
        // keeps the old page while a new one loads.
        return outerHTML;
	}


	
	/**
	 * Stop all communications to the current brower immediately
	 */
	public void stop() {
	  engine.getLoadWorker().cancel();
	}

      /**
       * Release any resources held by the engine
       */
      public void dispose() {
        // Loads a null location to release the current page; the engine itself is kept.
        navigate(null);
      }
	
	/**
	 * Returns the URL expected after the move, worked out from the history before the queued go
	 * runs, so the browser may not be showing it yet.
	 */
	private String go(final int offset) {
		WebHistory history = engine.getHistory();
		ObservableList<WebHistory.Entry> entryList = history.getEntries();
		int currentIndex = history.getCurrentIndex();
		Platform.runLater(new Runnable() {
			public void run() {
				int target = history.getCurrentIndex() + offset;
				if (target >= 0 && target < history.getEntries().size()) {
					history.go(offset);
				}
			}
		});
		if (entryList.isEmpty()) {
			return null;
		}
		// Moving forward is clamped: with 3 entries, index 2 and offset 1 gives 2 < 2 false, so
		// the current URL is returned.
		if (offset > 0) {
			return entryList.get((currentIndex < (entryList.size() - offset))? (currentIndex + offset):currentIndex).getUrl();
		} else {
			// Only a step of -1 is bounded here; at index 0 the current entry is returned.
			return entryList.get((currentIndex > 0)? (currentIndex + offset):currentIndex).getUrl();
		}
	}
	
	public String goBack() {
		return go(-1);
	}
	public String goForward() {
		return go(1);
	}
}
