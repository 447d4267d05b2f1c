/*
 * Declares only String constants, with no behaviour: element tag names first, then attribute
 * names, as the grouping comments mark. Because interface fields are implicitly public, static and
 * final, a class that implements this interface can use the names unqualified. Changing a value
 * changes the literal text that code comparing against these constants will match.
 */
package com.obvelor.lisa.remote.instrument.rules;

public interface RulesXMLConstants {

	// element tags

	public static final String RULES = "rules";

	public static final String GROUP = "group";

	public static final String AGENT = "agent";

	public static final String TRACK = "track";

	public static final String PAUSE = "pause";

	public static final String VIRTUALIZE = "virtualize";

	public static final String TRANSFORM = "transform";

	public static final String PROPERTY = "property";

	public static final String INTERCEPT = "intercept";

	public static final String EXCLUDE = "exclude";

	public static final String INCLUDE = "include";

	/**
	 * The identifier and the value differ: SINK holds "database", so that is the text any
	 * comparison against it will match.
	 */
	public static final String SINK = "database";

	public static final String CATEGORY = "category";

	public static final String WHITELIST = "whitelist";

	public static final String LOADBALANCER = "loadbalancer";

	public static final String EXCEPTION = "exception";

	public static final String BROKER = "broker";

	public static final String CONSOLE = "console";

	public static final String FEATURE = "feature";

	public static final String RESPOND = "respond";

	// element attributes

	public static final String NAME_ATTRIBUTE = "name";

	public static final String GUID_ATTRIBUTE = "guid";

	/**
	 * These three attributes name the same parts (class, method and signature) that RulesInternal
	 * passes to Rules.hasExclude and Rules.hasInclude.
	 */
	public static final String CLASS = "class";

	public static final String METHOD = "method";

	public static final String SIGNATURE = "signature";

	public static final String TYPE = "type";

	public static final String KEY = "key";

	public static final String VALUE = "value";

	public static final String CODE = "code";

	public static final String PUSH = "push";

	public static final String DELAY = "delay";

	public static final String BYTECODES = "bytecodes";

	public static final String VARS = "vars";

	public static final String DRIVER = "driver";

	public static final String URL = "url";

	public static final String USER = "user";

	public static final String PASSWORD = "password";

	public static final String PASSWORD_ENC = "password_enc";

	public static final String PACKAGE = "package";

	public static final String IP = "ip";

	public static final String WEIGHT = "weight";

	public static final String COMMENT = "comment";

	public static final String UNDOCUMENTED = "undocumented";

	public static final String ARGS = "args";

	public static final String SOURCE = "source";

	public static final String RETURN = "return";

	public static final String AUTO = "auto";

}
