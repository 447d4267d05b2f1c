package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class that handles the assembly and persistence of virtual service VSE frames.
 *
 */
public class VSEAssembler {
	/**
	 * Frames are buffered only when this rule is true; otherwise addVSEFrame drops every frame.
	 */
	private static boolean VIRTUALIZE_PERSIST_RECORDING = Rules.getBoolean("VIRTUALIZE_PERSIST_RECORDING", false);
	private static long VIRTUALIZE_BUFFER_EXPIRY = Rules.getLong("VIRTUALIZE_BUFFER_EXPIRY", 10000L);
	private static int VIRTUALIZE_BUFFER_SIZE = Rules.getInt("VIRTUALIZE_BUFFER_SIZE", 10);
	private static int VIRTUALIZE_MAX_BUFFER_SIZE = Rules.getInt("VIRTUALIZE_MAX_BUFFER_SIZE", 100);

	/**
	 * Shared between callers and the flusher thread; compound check-then-copy-then-clear steps
	 * lock on this list itself, which is the same monitor its synchronized wrapper uses.
	 */
	private static final List s_frameBuffer = Collections.synchronizedList(new LinkedList());

	private static long s_lastFlush = 0L;
	private static boolean s_forceFlush = false;
	private static boolean s_showWarn;

	static {
		// Start flushing thread
		Thread t = new Thread("VSE Assembly Flusher") {
			public void run() {
				while (true) {
					try {
						List clone = new LinkedList();
						synchronized (s_frameBuffer) {
							// Flush on any of three triggers: batch size reached, forced, or more
							// than the expiry since the last flush. With s_lastFlush starting at
							// 0, the first pass always flushes, even when empty.
							if ((s_frameBuffer.size() >= VIRTUALIZE_BUFFER_SIZE) || s_forceFlush || (s_lastFlush < (System.currentTimeMillis() - VIRTUALIZE_BUFFER_EXPIRY))) {
								clone.addAll(s_frameBuffer);
								s_frameBuffer.clear();
								s_lastFlush = System.currentTimeMillis();
								s_forceFlush = false;
							}
						}
						if (clone.size() > 0) {
							// Persisting happens outside the lock so producers are not blocked
							// during slow writes.
							PersistManager.persistVSEFrames(clone);
						}
						// Once the buffer reaches the hard cap the loop skips its 100 ms pause and
						// drains again at once.
						if (s_frameBuffer.size() < VIRTUALIZE_MAX_BUFFER_SIZE) {
							// No need to sleep if we have bigger problems, like the buffer is getting bigger than max size
							Thread.sleep(100);
						}
					} catch (Exception e) {
						// Errors are logged and the loop continues, so one failed write never
						// stops the thread.
						Log.getLogger().error("Flushing error", e);
					}
				}
			}
		};
		t.setPriority(Thread.MAX_PRIORITY);
		// Daemon so this thread never keeps the JVM alive on shutdown.
		t.setDaemon(true);
		// Starting the flush thread
		t.start();
	}

	/**
	 * Adds a VSE frame to the buffer.
	 * 
	 * @param frame the VSE frame
	 */
	public synchronized static void addVSEFrame(VSEFrame frame) {
		if (VIRTUALIZE_PERSIST_RECORDING) {
			if (s_frameBuffer.size() >= VIRTUALIZE_MAX_BUFFER_SIZE) {
				// Warns once per overflow episode; a successful add re-arms the warning.
				if (s_showWarn) {
					Log.getLogger().warn("We have exceeded the maximum the number of VSE frames being held in memory. New transactions will be discarded until next flush.");
					s_showWarn = false;
				}
				return;
			}
			s_showWarn = true;
			s_frameBuffer.add(frame);
		}
	}

	/**
	 * Forces the buffer to be persisted on the next flusher pass.
	 * 
	 */
	public static void flushFrameBuffer() {
		// Only sets a flag; frames are written on the next flusher pass, up to about 100 ms later,
		// not before this returns.
		s_forceFlush = true;
	}
}
