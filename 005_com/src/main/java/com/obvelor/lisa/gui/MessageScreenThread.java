package com.obvelor.lisa.gui;

import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;

/**
 * Writes the messages of the workstation's message screen: messages are queued by any thread
 * ({@link #push}) and written, in order, on the Swing thread.
 */
class MessageScreenThread implements Runnable {

	private static final class Message {
		final String text;
		final SimpleAttributeSet style;

		Message(String text, SimpleAttributeSet style) {
			this.text = text;
			this.style = style;
		}
	}

	private final LisaMainPanelSwing panel;
	private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();

	MessageScreenThread(LisaMainPanelSwing panel) {
		this.panel = panel;
	}

	/** Queues a message (with its style, or null). */
	void push(String msg, SimpleAttributeSet style) {
		queue.offer(new Message(msg, style));
	}

	public void run() {
		while (true) {
			final Message m;
			try {
				m = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				SwingUtilities.invokeAndWait(() -> panel.writeMessagesFromThread(m.text, m.style));
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				// a message that cannot be written is dropped
			}
		}
	}
}
