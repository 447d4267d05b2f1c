package com.obvelor.lisa.jms;

import com.obvelor.lisa.core.ModuleLegacy;

/**
 * Names for the four generic JMS session transaction modes
 */
public enum JmsSessionMode {

	/**
	 * Auto create is 1 and independent of the transacted context
	 */
	AUTO(1, false,
			ModuleLegacy.resources.get("jms.editor.session.mode.auto", new String[]{})),

	/**
	 * Client create is 2 and independent of the transacted context
	 */
	CLIENT(2, false,
			ModuleLegacy.resources
					.get("jms.editor.session.mode.client", new String[]{})),

	/**
	 * <p>Transacted session.<br/>
	 * When a Session is transacted, one of these two methods
	 * (not both) must be called per transaction:
	 * <ul>
	 * <li>commit</li>
	 * <li>rollback</li>
	 * </ul>
	 * </p>
	 * <p>
	 * Committing or rolling back a transaction occurs after
	 * all the produced and consumed messages are processed.
	 * A transacted session contains:<br>
	 * A series of produced messages or a series of consumed
	 * messages (but not both)
	 * </p>
	 */
	TRANS(0, true,
			ModuleLegacy.resources.get("jms.editor.session.mode.trans",
					new String[]{})),

	/**
	 * Lazy create is 3 and independent of the transacted context
	 */
	DUPESOK(3, false,
			ModuleLegacy.resources.get("jms.editor.session.mode.dupesok",
					new String[]{}));

	/**
	 * get a mode object proper to resolve itself from an int constant value
	 *
	 * @param constant the constant value of a session acknowledgement mode
	 * @return the matching mode; <code>AUTO</code> is the default
	 */
	public static JmsSessionMode getJmsSessionMode(int constant) {
		// Maps acknowledge-mode constants back to modes; an unknown value falls back to AUTO.
		switch (constant) {
			case 0:
				return TRANS;
			case 1:
				return AUTO;
			case 2:
				return CLIENT;
			case 3:
				return DUPESOK;
			default:
				return AUTO;
		}
	}

	/**
	 * The acknowledge mode used in the
	 * {@link javax.jms.TopicSession javax.jms.TopicSession} and
	 * and {@link javax.jms.Session javax.jms.Session} <code>createSession</code> methods.
	 */
	private final int acknowledgeMode;

	/**
	 * is transacted
	 */
	private final boolean transacted;

	/**
	 * A readable value for UI tools and logging
	 */
	private final String description;

	/**
	 * Internal Constructor
	 */
	JmsSessionMode(int acknowledgeMode, boolean transacted, String description) {
		// The acknowledge mode and transacted flag are passed straight to
		// createSession/createTopicSession.
		this.acknowledgeMode = acknowledgeMode;
		this.transacted = transacted;
		this.description = description;
	}

	/**
	 * Access the <code>acknowledgeMode</code> instance.
	 *
	 * @return the <code>int</code> value
	 */
	public int getAcknowledgeMode() {
		return acknowledgeMode;
	}

	/**
	 * Access the <code>transacted</code> instance.
	 *
	 * @return the <code>boolean</code> value
	 */
	public boolean isTransacted() {
		return transacted;
	}

	/**
	 * @return the description of the mode
	 */
	@Override
	public String toString() {
		return description;
	}

}
