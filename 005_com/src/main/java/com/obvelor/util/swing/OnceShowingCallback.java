package com.obvelor.util.swing;

import com.obvelor.util.GenericEventSink;
import com.obvelor.util.PulseCallback;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Calls a listener once a component is showing on the screen. Components are polled by a Swing timer.
 * 
 */
public class OnceShowingCallback {

	private final static Log cat = LogFactory.getLog("com.obvelor.util.swing.OnceShowingCallback");

	// Map: WeakReference(Component)-> SoftReference(Listener)
	private static Map waitingToShow = new HashMap();

	private static Map waitingToNOShow = new HashMap();

	private static boolean init = false;

	/**
	 * Timer callback: calls the listeners of components that are now showing, and moves components
	 * that are no longer showing over to wait for showing.
	 */
	private static PulseCallback cb = new PulseCallback() {
		public void pulse() {

			// Iterates a copy because entries are removed from the live map during the loop.
			Map dupe = new HashMap(waitingToShow);
			for (Iterator i = dupe.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				Reference cr = (Reference) e.getKey();
				Reference wl = (Reference) e.getValue();

				Component c = (Component) cr.get();
				GenericEventSink.Listener l = (GenericEventSink.Listener) wl.get();
				if (c == null || l == null) {
					// A collected component or listener drops the entry without a call.
					waitingToShow.remove(e.getKey());
					continue;
				}

				boolean isShowing = isCompShowing(c);

				if (isShowing) {
					try {
						l.eventReceipt(c);
					} catch (Exception ex) {
						cat.error("Exception during callback, we just ignore.", ex);
					} finally {
						// even if the callback failed, we remove it
						waitingToShow.remove(e.getKey());
					}
				}
			}

			// Entries whose component is no longer showing move over to wait for showing.
			dupe = new HashMap(waitingToNOShow);
			for (Iterator i = dupe.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				Reference cr = (Reference) e.getKey();
				Component c = (Component) cr.get();

				Reference wl = (Reference) e.getValue();

				GenericEventSink.Listener l = (GenericEventSink.Listener) wl.get();
				if (c == null || l == null) {
					waitingToNOShow.remove(e.getKey());
					continue;
				}

				if (!c.isShowing()) {
					// Moving the entry means a later pulse fires the listener once the component
					// shows again; the earliest call is one pulse after it stops showing.
					waitingToShow.put(e.getKey(), e.getValue());
					waitingToNOShow.remove(e.getKey());
				}
			}
		}
	};

	private static boolean isCompShowing(Component c) {
		return c.isShowing();
	}

	private static synchronized void init() {
		init = true;

		// Polls every second after a half-second initial delay; coalescing drops queued ticks when
		// the event thread lags.
		Timer timer = new Timer(1000, new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				cb.pulse();
			}

		});

		timer.setCoalesce(true);
		timer.setRepeats(true);
		timer.setInitialDelay(500);
		timer.start();
	}

	/**
	 * Calls the listener one time, once the component is found showing.
	 */
	public static void addOnceShowingCallback(Component comp, GenericEventSink.Listener l) {
		// The init check is not synchronized, so two first callers racing can each start a timer.
		if (!init) {
			init();
		}

		// Weak key lets the component be collected; the soft listener reference can also be
		// cleared under memory pressure, silently dropping the callback.
		Reference cw = new WeakReference(comp);
		Reference wl = new SoftReference(l);
		// Map keys are new reference objects, so registering the same component twice adds two
		// independent entries.
		waitingToShow.put(cw, wl);
	}

	/**
	 * Waits for the component NOT to be showing, then calls the listener one time once it
	 * is showing again.
	 */
	public static void addOnceShowingCallbackOnceNotShowing(Component comp, GenericEventSink.Listener l) {
		if (!init) {
			init();
		}

		Reference cw = new WeakReference(comp);
		Reference wl = new SoftReference(l);
		waitingToNOShow.put(cw, wl);
	}
}
