package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.Base64;
import com.obvelor.util.StrUtil;
import com.obvelor.util.text.RegexUtil;

/**
 * An action of the CICS request data protocol: it takes the Input Message,
 * the COMMAREA or a named Channel Container out of the recorded raw request
 * bytes and sets that as the body of the VSE request, optionally only for
 * requests whose operation matches a regular expression.
 */
public final class CICSRDPHAction {

	/**
	 * The part of the recorded request to use as the request body.
	 */
	static enum Type {
		INPUT_MESSAGE("Input Message", false),

		COMMAREA("COMMAREA", false),

		/**
		 * Needs the name of the container to use.
		 */
		CHANNEL_CONTAINER("Channel Container", true);

		private String display;

		private boolean needsName;

		Type(String display, boolean needsName) {
			this.display = display;
			this.needsName = needsName;
		}

		boolean isNameNeeded() {
			return needsName;
		}

		@Override
		public String toString() {
			return display;
		}
	}

	private Type type = Type.COMMAREA;
	private String name = null;
	private String matchOperation = null;

	public CICSRDPHAction() {
	}

	/**
	 * Recreates an action from the form written by {@link #toString()}.
	 *
	 * @param spec type, name and match operation, separated by '|'
	 */
	public CICSRDPHAction(String spec) {
		this();
		// The spec is split on '|'; Type.valueOf needs the enum constant name, not its display
		// text, and throws on an unknown one. An empty name or match operation piece stays null.
		String[] pieces = spec.split("\\|", 3);
		type = Type.valueOf(pieces[0]);
		if (pieces.length > 1 && !StrUtil.isEmpty(pieces[1])) name = pieces[1];
		if (pieces.length > 2 && !StrUtil.isEmpty(pieces[2])) {
			matchOperation = pieces[2];
		}
	}

	Type getType() {
		return type;
	}

	void setType(Type type) {
		// A null type falls back to COMMAREA, and a type that takes no name drops any name already
		// set.
		this.type = type == null ? Type.COMMAREA : type;
		if (!this.type.isNameNeeded()) name = null;
	}

	boolean isNameNeeded() {
		return type.isNameNeeded();
	}

	String getName() {
		return name;
	}

	void setName(String name) {
		// A name is kept only when the type takes one, so setName must run after setType.
		this.name = !StrUtil.isEmpty(name) && type.isNameNeeded() ? name : null;
	}

	String getMatchOperation() {
		return matchOperation;
	}

	void setMatchOperation(String matchOperation) {
		this.matchOperation = StrUtil.isEmpty(matchOperation) ?
			null : matchOperation;
	}

	void applyUpdate(Request request) {
		// With no match operation every request is updated; otherwise the operation must match the
		// regular expression.
		if (!StrUtil.isEmpty(matchOperation) &&
				!RegexUtil.isMatch(matchOperation, request.getOperation())) {
			return;
		}
		String text = request.getAttributes().get("recorded_raw_request_bytes");
		if (StrUtil.isEmpty(text)) return;
		// Raw layout: channel flag, input message, then either the COMMAREA
		// or a channel name followed by container name/data pairs.
		MessageReader reader = new MessageReader(Base64.decode(text));
		// The flag and the input message are always read first, so the reader sits at the COMMAREA
		// or channel part whatever the type.
		boolean usesChannel = reader.readBoolean();
		byte[] inputMessage = reader.readArray();
		switch (type) {
			case INPUT_MESSAGE:
				request.setBodyBytes(inputMessage);
				break;
			case COMMAREA:
				// The COMMAREA is present only when no channel is used; otherwise the body is left
				// as it was.
				if (!usesChannel) request.setBodyBytes(reader.readArray());
				break;
			case CHANNEL_CONTAINER:
				if (usesChannel) {
					// Skips the channel name; containers follow it as name and data pairs until
					// readString gives null.
					reader.readString();
					for (String containerName = reader.readString();
							containerName != null;) {
						byte[] data = reader.readArray();
						if (name.equals(containerName)) {
							request.setBodyBytes(data);
							// Leaves the loop at the first container with a matching name; later
							// ones with the same name are ignored.
							break;
						}
						containerName = reader.readString();
					}
				}
				break;
			default:
				break;
		}
	}

	boolean isNotValid() {
		return isNameNeeded() && StrUtil.isEmpty(name);
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		// Written as "TYPE|name|operation", for example "CHANNEL_CONTAINER|REQ|" or "COMMAREA||";
		// the spec constructor reads this back.
		buffer.append(type.name()).append('|');
		if (type.isNameNeeded()) buffer.append(name);
		buffer.append('|');
		if (matchOperation != null) buffer.append(matchOperation);
		return buffer.toString();
	}
}
