/*
 * Static helpers over trees of TransactionFrame: a packed complexity value computed bottom-up, a
 * match score between two frames, readable labels and debug strings, pruning and merging of a
 * cloned tree, swapping of data between parent and child frames, flattening of pure JDBC subtrees,
 * the thread changes on the path to the root, and an "and"-joined filter query over the whole
 * tree. The only mutable shared state is the static service-boundary filter, which is used only to
 * spot SQL statements during the complexity walk. The method-name sets read by the pruning pass
 * are fixed at class load. Most methods change the frames passed in; collapse works on a clone
 * instead.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.client.utils.ServiceBoundaryTransactionFrameFilter;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.transactions.ITransactionTraversal;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.IAccumulator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrameUtils {
	/**
	 * Shared by every call, with no locking; traverse uses it only through hasSQLStatement, to
	 * count frames that carry SQL.
	 */
	private static ServiceBoundaryTransactionFrameFilter s_transactionFrameFilter = new ServiceBoundaryTransactionFrameFilter();

	/**
	 * The result is not returned. Each frame in the subtree gets its own packed value through
	 * setComplexity, and the seed accumulator is thrown away afterwards.
	 */
	public static void computeComplexity(TransactionFrame frame) {
		Complexity c = new Complexity();

		traverse(frame, c);
	}

	/**
	 * Post-order walk: each child fills a fresh Complexity, and the parent folds it in by taking
	 * the maximum depth and summing totals, categories and SQL counts. Only after that does the
	 * parent add itself and store c.toLong(). Example: a root with two leaf children gets depth
	 * max(1,1)+1=2 and total 1+1+1=3.
	 */
	private static void traverse(TransactionFrame frame, Complexity c) {
		// The frame's existing complexity2 is read before anything is stored, so errors it already
		// records carry into the new value.
		Complexity ec = frame.getComplexity2();

		if (!frame.hasChildren()) {
			c.setDepth(1);
			c.setTotal(1);
			// A leaf counts as a new category only when it has no parent or its category differs
			// from its parent's. A JDBC leaf under a JDBC parent adds 0; under an EJB parent it
			// adds 1.
			c.setCategories((frame.getParent() != null) && (frame.getParent().getCategory() == frame.getCategory()) ? 0 : 1);
			c.setErrors(ec.getErrors() || (frame.getCategory() == TransactionFrame.CATEGORY_THROWABLE));
			c.setSqlTotal(s_transactionFrameFilter.hasSQLStatement(frame) ? 1 : 0);

			frame.setComplexity(c.toLong());

			return;
		}

		for (Iterator i = frame.getChildren().iterator(); i.hasNext();) {
			TransactionFrame child = (TransactionFrame) i.next();
			Complexity cc = new Complexity();
			// The child's complexity2 is read before the recursion stores the child's new value,
			// so its earlier error flag still reaches the parent.
			Complexity ecc = child.getComplexity2();

			traverse(child, cc);

			c.setDepth(Math.max(c.getDepth(), cc.getDepth()));
			c.setTotal(c.getTotal() + cc.getTotal());
			c.setCategories(c.getCategories() + cc.getCategories());
			c.setErrors(c.getErrors() || ecc.getErrors() || cc.getErrors());
			c.setSqlTotal(c.getSqlTotal() + cc.getSqlTotal());
		}

		// Adds this frame's own SQL, if any, on top of the sum from its children.
		int sqlTotal = c.getSqlTotal() + (s_transactionFrameFilter.hasSQLStatement(frame) ? 1 : 0);

		// An inner frame adds a category of its own only when it is the root. Example: a root
		// whose two leaves share its category gets 0+0+1=1.
		c.setCategories(c.getCategories() + ((frame.getParent() == null) ? 1 : 0));
		c.setTotal(c.getTotal() + 1);
		c.setDepth(c.getDepth() + 1);
		c.setSqlTotal(sqlTotal);
		c.setErrors(c.getErrors() || ec.getErrors() || (frame.getCategory() == TransactionFrame.CATEGORY_THROWABLE));

		frame.setComplexity(c.toLong());
	}

	/**
	 * Returns Integer.MAX_VALUE for no match, 0 for a full match, and 1 when two WM frames agree
	 * on everything except their argument strings. Category, method and signature must always be
	 * equal. The class-name check is skipped when the source class starts with "$Proxy".
	 */
	public static int matches(TransactionFrame source, TransactionFrame target) {
		if (source.getCategory() != target.getCategory()) {
			return Integer.MAX_VALUE;
		}

		if (!source.getClassName().startsWith("$Proxy") && !source.getClassName().equals(target.getClassName())) {
			return Integer.MAX_VALUE;
		}

		if (!source.getMethod().equals(target.getMethod()) || !source.getSignature().equals(target.getSignature())) {
			return Integer.MAX_VALUE;
		}

		// Only the plain HTTP web, web-service and REST categories compare request data here; the
		// HTTPS categories skip this block.
		if (source.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP || source.getCategory() == TransactionFrame.CATEGORY_WS_HTTP || source.getCategory() == TransactionFrame.CATEGORY_REST_HTTP) {
			// Each value is taken from the frame's "state" through grep with a capture pattern. A
			// null value on the source side rejects the match even when the target's value is null
			// too.
			String sourceMethod = source.grep("state", "<Method>(.*)</Method>");
			String targetMethod = target.grep("state", "<Method>(.*)</Method>");
			String sourceUrl = source.grep("state", "<Url>(.*)</Url>");
			String targetUrl = target.grep("state", "<Url>(.*)</Url>");

			if ((sourceMethod == null) || !sourceMethod.equals(targetMethod)) {
				return Integer.MAX_VALUE;
			}

			if ((sourceUrl == null) || !sourceUrl.equals(targetUrl)) {
				return Integer.MAX_VALUE;
			}
		}

		if (source.getCategory() == TransactionFrame.CATEGORY_WM) {
			String fullSrcName = source.getArgumentsString();
			String fullTargetName = target.getArgumentsString();

			// Here a null or different argument string lowers the score to 1 instead of rejecting
			// the match, so WM frames with the same method still rank as near matches.
			if ((fullSrcName == null) || !fullSrcName.equals(fullTargetName)) {
				return 1;
			} else {
				return 0;
			}
		}

		return 0;
	}

	public static String getComplexityDebug(TransactionFrame frame) {
		// Unpacks the long stored by traverse back into a Complexity so that its fields can be
		// printed.
		return new Complexity(frame.getComplexity()).toString();
	}

	public static String getCategoryDebug(TransactionFrame frame) {
		return getCategoryDebug(frame.getCategory());
	}

	public static String getCategoryDebug(int category) {
		// Several categories share one label, such as the three RMI variants, or HTTP and HTTPS.
		// Any value not listed falls to "UNKNOWN".
		switch (category) {
		case TransactionFrame.CATEGORY_THREAD:
			return "THREAD";
		case TransactionFrame.CATEGORY_GUI:
			return "GUI";
		case TransactionFrame.CATEGORY_RMI:
			return "RMI";
		case TransactionFrame.CATEGORY_RMI_HTTP:
			return "RMI";
		case TransactionFrame.CATEGORY_RMI_SSL:
			return "RMI";
		case TransactionFrame.CATEGORY_EJB:
			return "EJB";
		case TransactionFrame.CATEGORY_THROWABLE:
			return "THROWABLE";
		case TransactionFrame.CATEGORY_LOGGING:
			return "LOGGING";
		case TransactionFrame.CATEGORY_JMS:
			return "JMS";
		case TransactionFrame.CATEGORY_FRAMEWORK:
			return "FRAMEWORK";
		case TransactionFrame.CATEGORY_JDBC:
			return "JDBC";
		case TransactionFrame.CATEGORY_JCA:
			return "JCA";
		case TransactionFrame.CATEGORY_WM:
			return "WM";
		case TransactionFrame.CATEGORY_MQ:
			return "MQ";
		case TransactionFrame.CATEGORY_TIBCO:
			return "TIBCO BW";
		case TransactionFrame.CATEGORY_WEB_HTTP:
			return "HTTP WEB";
		case TransactionFrame.CATEGORY_WEB_HTTPS:
			return "HTTP WEB";
		case TransactionFrame.CATEGORY_WS_HTTP:
			return "HTTP WEB SERVICE";
		case TransactionFrame.CATEGORY_WS_HTTPS:
			return "HTTP WEB SERVICE";
		case TransactionFrame.CATEGORY_REST_HTTP:
			return "HTTP WEB REST";
		case TransactionFrame.CATEGORY_CICS:
			return "CICS";
		case TransactionFrame.CATEGORY_WPS:
			return "WPS";
		case TransactionFrame.CATEGORY_SAP:
			return "SAP";
		case TransactionFrame.CATEGORY_CLIENT:
			return "CLIENT";
		case TransactionFrame.CATEGORY_DN_DEFAULT:
			return "DOT NET";
		case TransactionFrame.CATEGORY_DN_REMOTING:
			return "DOT NET REMOTING";

		case TransactionFrame.CATEGORY_DEFAULT:
			return "DEFAULT";

		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Finds the name of the TransactionFrame constant for a category by reflection over its static
	 * fields whose names start with "CATEGORY". The first field holding the value wins, and
	 * getDeclaredFields gives no fixed order, so duplicate values may resolve to either name. It
	 * returns null when nothing matches or when any field access or cast throws.
	 */
	public static String getCategoryFieldName(int category) {
		Field[] tffs = TransactionFrame.class.getDeclaredFields();

		try {
			for (int i = 0; i < tffs.length; i++) {
				if (Modifier.isStatic(tffs[i].getModifiers()) && tffs[i].getName().startsWith("CATEGORY")) {
					if (((Integer) tffs[i].get(null)).intValue() == category) {
						return tffs[i].getName();
					}
				}
			}

			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Orients the pair by direction: outgoing frames show local then remote, incoming frames show
	 * remote then local. A frame with both flags gets both pairs, and one with neither gives an
	 * empty string.
	 */
	public static String getTcpDebug(TransactionFrame frame) {
		StringBuffer debug = new StringBuffer();

		if (frame.isOutgoing()) {
			debug.append("[SRC: ").append(frame.getLocalAddress()).append("]").append("[TARGET: ").append(frame.getRemoteAddress()).append("]");
		}

		if (frame.isIncoming()) {
			debug.append("[SRC: ").append(frame.getRemoteAddress()).append("]").append("[TARGET: ").append(frame.getLocalAddress()).append("]");
		}

		return debug.toString();
	}

	public static String getFlagsDebug(TransactionFrame frame) {
		// Each set flag adds its name and a trailing space, in a fixed order, so the result ends
		// in a space unless it is empty; isAlwaysWait appears as "WAIT".
		StringBuffer sb = new StringBuffer();

		if (frame.isLightWeight()) {
			sb.append("LIGHTWEIGHT ");
		}

		if (frame.isHeavyWeight()) {
			sb.append("HEAVYWEIGHT ");
		}

		if (frame.isLocalRoot()) {
			sb.append("LOCALROOT ");
		}

		if (frame.isGlobalRoot()) {
			sb.append("GLOBALROOT ");
		}

		if (frame.isPinned()) {
			sb.append("PINNED ");
		}

		if (frame.isArchived()) {
			sb.append("ARCHIVED ");
		}

		if (frame.isIncoming()) {
			sb.append("INCOMING ");
		}

		if (frame.isOutgoing()) {
			sb.append("OUTGOING ");
		}

		if (frame.isExitPoint()) {
			sb.append("EXITPOINT ");
		}

		if (frame.isInstrumented()) {
			sb.append("INSTRUMENTED ");
		}

		if (frame.isAsynchronous()) {
			sb.append("ASYNCHRONOUS ");
		}

		if (frame.isVSERecord()) {
			sb.append("VSERECORD ");
		}

		if (frame.isVSEPlayback()) {
			sb.append("VSEPLAYBACK ");
		}

		if (frame.isIncomplete()) {
			sb.append("INCOMPLETE ");
		}

		if (frame.isForwarded()) {
			sb.append("FORWARDED ");
		}

		if (frame.isAlwaysWait()) {
			sb.append("WAIT ");
		}

		if (frame.isTruncated()) {
			sb.append("TRUNCATED ");
		}

		if (frame.isSynthetic()) {
			sb.append("SYNTHETIC ");
		}

		if (frame.isDuplicate()) {
			sb.append("DUPLICATE ");
		}

		return sb.toString();
	}

	/**
	 * Recover easy to read String representation of the Operation used by the
	 * method represented by the given frame.
	 * 
	 * @param frame
	 *            Method Frame to use as source of information
	 * 
	 * @return Easy to read description of the method
	 */
	public static String getOperation(TransactionFrame frame) {
		String display = getDisplay(frame);

		if ((frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP) || (frame.getCategory() == TransactionFrame.CATEGORY_WS_HTTP) || (frame.getCategory() == TransactionFrame.CATEGORY_REST_HTTP)) {
			// Masks query-string values so that requests that differ only in parameter values read
			// the same. Example: "GET /a?x=1&y=2" gives qs "?x=1&y=2", split into
			// ["?x","1","y","2"]. Even indexes are keys, which yields "GET /a?x={{x}}&y={{x}}&",
			// with the "?" kept on the first key and a trailing "&".
			int qmIndex = display.lastIndexOf("?");

			if (qmIndex != -1) {
				String qs = display.substring(qmIndex);
				String[] kvp = qs.split("&|=");
				StringBuffer sb = new StringBuffer();

				for (int i = 0; i < kvp.length; i += 2) {
					sb.append(kvp[i]).append("=").append("{{x}}&");
				}

				display = display.substring(0, qmIndex) + sb.toString();
			}
		}

		return display;
	}

	/**
	 * Recover easy to read String representation of the method represented by
	 * the given frame. This representation is better suited to showing to an
	 * end-user. In many cases extra information is added.
	 * 
	 * @param frame
	 *            Method Frame to use as source of information
	 * 
	 * @return Easy to read description of the method
	 */
	public static String getDisplay(TransactionFrame frame) {
		// Picks a label by category. When a branch finds nothing usable, control falls to the
		// common tail: the simple class name plus the method, with "$Proxy" names resolved from
		// the source. When the class name has no dot, the label is frame.toString().
		String className = frame.getClassName();
		String method = frame.getMethod();
		String source = frame.getSource();
		String arguments = frame.getArgumentsString();
		String state = frame.getState();

		if ((frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP) || (frame.getCategory() == TransactionFrame.CATEGORY_WS_HTTP) || (frame.getCategory() == TransactionFrame.CATEGORY_REST_HTTP) || (frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTPS) || (frame.getCategory() == TransactionFrame.CATEGORY_WS_HTTPS)) {
			if ((arguments != null) && (arguments.startsWith("GET ") || arguments.startsWith("POST ") || arguments.startsWith("PUT "))) {
				// The search for a space starts at index 5, past the verb's own space, so it finds
				// the end of the path. Example: "POST /orders HTTP/1.1" has that space at 12 and
				// gives "POST /orders". With no further space, the whole argument string is kept.
				int idx = arguments.indexOf(" ", 5);

				if (idx == -1) {
					idx = arguments.length();
				}

				String ret = arguments.substring(0, idx);

				if (frame.getMethod().equals("include")) {
					ret = "INCLUDE " + ret;
				}

				if (frame.getMethod().equals("forward")) {
					ret = "FORWARD " + ret;
				}

				// The prefixes stack in this order, so a REST forward reads "REST FORWARD GET /x".
				if (frame.getCategory() == TransactionFrame.CATEGORY_REST_HTTP) {
					ret = "REST " + ret;
				}

				if ((frame.getCategory() == TransactionFrame.CATEGORY_WS_HTTP) || (frame.getCategory() == TransactionFrame.CATEGORY_WS_HTTPS)) {
					// For web services, everything after "OPERATION " is appended in braces, up to
					// the end of the arguments.
					idx = arguments.indexOf("OPERATION ");

					if (idx != -1) {
						ret = ret + " {" + arguments.substring(idx + "OPERATION ".length()) + "}";
					}
				}

				// A title between "{ title=" and the next " }" is appended in braces; without a
				// closing " }" it is ignored.
				int titleIdx = arguments.indexOf("{ title=");

				if (titleIdx != -1) {
					int endTitleIdx = arguments.indexOf(" }", titleIdx + 1);

					if (endTitleIdx != -1) {
						String title = arguments.substring(titleIdx + "{ title=".length(), endTitleIdx);
						ret = ret + " {" + title + "}";
					}
				}

				return ret;
			}
		} else if (frame.getCategory() == TransactionFrame.CATEGORY_THROWABLE) {
			// Returns the text between a leading "[" and the first "]" in the source. Otherwise
			// the frame falls through to the common tail.
			if ((source != null) && source.startsWith("[")) {
				int idx = source.indexOf("]");

				if (idx > -1) {
					return source.substring(1, idx);
				}
			}
		} else if (frame.getCategory() == TransactionFrame.CATEGORY_JDBC) {
			if (arguments != null) {
				// The keyword test is a lowercase substring search anywhere in the arguments. When
				// no keyword is present, the query between <Query> tags in the request is used
				// instead.
				String args = arguments.toLowerCase();

				if ((args.indexOf("select") != -1) || (args.indexOf("insert") != -1) || (args.indexOf("update") != -1) || (args.indexOf("delete") != -1) || (args.indexOf("call") != -1)) {
					return arguments;
				}
			}

			String request = frame.getRequest();

			if (request != null) {
				int idx1 = request.indexOf("<Query>");
				int idx2 = request.indexOf("</Query>", idx1);

				// Requires at least one character between the tags, so an empty <Query></Query>
				// falls through to the common tail.
				if ((idx1 != -1) && (idx2 != -1) && (idx2 > (idx1 + "<Query>".length()))) {
					return request.substring(idx1 + "<Query>".length(), idx2);
				}
			}
		} else if (frame.getCategory() == TransactionFrame.CATEGORY_LOGGING) {
			// String concatenation turns null arguments into the text "null" here rather than
			// throwing.
			return "[" + method.toUpperCase() + "] " + arguments;
		} else if (frame.getCategory() == TransactionFrame.CATEGORY_THREAD) {
			// Thread frames show only the simple class name, with no method.
			int idx = className.lastIndexOf(".");

			if (idx > -1) {
				return className.substring(idx + 1);
			}
		} else if (frame.getCategory() == TransactionFrame.CATEGORY_WM) {
			// WM frames show the argument text before the first comma. With no comma they fall
			// through.
			if ((arguments != null) && (arguments.indexOf(",") != -1)) {
				return arguments.substring(0, arguments.indexOf(","));
			}
		} else if (frame.getCategory() == TransactionFrame.CATEGORY_SAP) {
			if ((arguments != null)) {
				return arguments;
			}
		} else if (frame.getCategory() == TransactionFrame.CATEGORY_JCA) {
			// The value after each key starts three characters past the key's end. The
			// FunctionSetName value runs to the next comma and is cut to the part after its last
			// dot, keeping its trailing space. The FunctionName value runs to the next space or to
			// the end.
			if ((arguments != null) && (arguments.indexOf("FunctionName") != -1)) {
				String ret = "";

				int idx = arguments.indexOf("FunctionSetName");

				if (idx != -1) {
					int idx2 = arguments.indexOf(",", idx + 1);

					ret = arguments.substring(idx + "FunctionSetName".length() + 3, idx2) + " ";

					int idx3 = ret.lastIndexOf(".");

					if (idx3 > -1) {
						ret = ret.substring(idx3 + 1);
					}
				}

				int idx2 = arguments.indexOf("FunctionName");
				int idx3 = arguments.indexOf(" ", idx2 + "FunctionName".length() + 3);
				if (idx3 == -1) {
					idx3 = arguments.length();
				}

				ret += arguments.substring(idx2 + "FunctionName".length() + 3, idx3);

				return ret;
			}
		} else if (frame.getCategory() == TransactionFrame.CATEGORY_JMS) {
			// Produces "Simple.method {name}", taking the destination name first from "{name=...}"
			// in the arguments, else from name="..." in the state. If the class name has no dot,
			// nothing is returned here and the common tail applies.
			if ((arguments != null) && (arguments.indexOf("{name=") != -1)) {
				int idx1 = arguments.indexOf("{name=") + "{name=".length();
				int idx2 = arguments.indexOf("}", idx1 + 1);

				if (idx2 != -1) {
					int idx3 = className.lastIndexOf(".");

					if (idx3 > -1) {
						return className.substring(idx3 + 1) + "." + method + " {" + arguments.substring(idx1, idx2) + "}";
					}
				}
			} else if (state != null) {
				int idx1 = state.indexOf("name=\"");

				if (idx1 != -1) {
					idx1 += "name=\"".length();
					int idx2 = state.indexOf("\"", idx1 + 1);

					if (idx2 != -1) {
						int idx3 = className.lastIndexOf(".");

						if (idx3 > -1) {
							return className.substring(idx3 + 1) + "." + method + " {" + state.substring(idx1, idx2) + "}";
						}
					}
				}
			}
		} else if (frame.getCategory() == TransactionFrame.CATEGORY_MQ) {
			if ((arguments != null) && (arguments.indexOf("{name=") != -1)) {
				int idx1 = arguments.indexOf("{name=") + "{name=".length();
				int idx2 = arguments.indexOf("}", idx1 + 1);

				if (idx2 != -1) {
					int idx3 = className.lastIndexOf(".");

					if (idx3 > -1) {
						return className.substring(idx3 + 1) + "." + method + " {" + arguments.substring(idx1, idx2) + "}";
					}
				}
			} else if (state != null) {
				// Unlike the JMS branch, MQ reads the queue from the state by grep on <Queue>
				// tags.
				String queue = frame.grep("state", "<Queue>(.*)</Queue>");

				if (queue != null) {
					int idx3 = className.lastIndexOf(".");

					if (idx3 > -1) {
						return className.substring(idx3 + 1) + "." + method + " {" + queue + "}";
					}
				}
			}
		} else if (frame.getCategory() == TransactionFrame.CATEGORY_GUI) {
			// Expects arguments as bracketed groups: [type][command][source] and an optional
			// [text]. Mouse release and click events read as "click", and an empty or "null"
			// command falls back to the type. Example: "[MOUSE_CLICKED][][OkButton][]" on class
			// "MainFrame" gives "click on MainFrame's OkButton", with no braces because the text
			// is empty.
			int idx1 = arguments.indexOf("]");
			String type = arguments.substring(1, idx1);

			if ("MOUSE_RELEASED".equals(type) || "MOUSE_CLICKED".equals(type)) {
				type = "click";
			}

			int idx2 = arguments.indexOf("[", idx1 + 1);

			idx1 = arguments.indexOf("]", idx2);

			String cmd = arguments.substring(idx2 + 1, idx1);

			if ((cmd.length() == 0) || "null".equals(cmd)) {
				cmd = type;
			}

			idx2 = arguments.indexOf("[", idx1 + 1);
			idx1 = arguments.indexOf("]", idx2);

			String src = arguments.substring(idx2 + 1, idx1);

			idx2 = arguments.indexOf("[", idx1 + 1);
			idx1 = arguments.indexOf("]", idx2);

			// The fourth group is optional: if either bracket is missing, the text stays empty and
			// no brace suffix is added.
			String text = ((idx2 == -1) || (idx1 == -1)) ? "" : arguments.substring(idx2 + 1, idx1);

			String main = frame.getClassName();

			if (main.indexOf(46) != -1) {
				main = main.substring(main.lastIndexOf(46) + 1);
			}

			if (src.indexOf(46) != -1) {
				src = src.substring(src.lastIndexOf(46) + 1);
			}

			return cmd + " on " + main + "'s " + src + ((text.length() > 0) && !"null".equals(text) ? " {" + text + "}" : "");
		} else if (frame.getCategory() == TransactionFrame.CATEGORY_TIBCO) {
			// createJob reads the job name up to the next " }". eval takes everything after "{
			// name=" except the last two characters, prefixed by the simple class name, or by
			// "Activity" when the class name has no dot.
			if (method.equals("createJob")) {
				int idx = arguments.indexOf("name=");

				if (idx != -1) {
					String name = arguments.substring(idx + "name=".length(), arguments.indexOf(" }", idx));

					return "Job: " + name;
				}
			}

			if (method.equals("eval")) {
				int idx = arguments.indexOf("{ name=");

				if (idx != -1) {
					String prefix = "Activity";

					int idx2 = className.lastIndexOf(".");

					if (idx2 > -1) {
						prefix = className.substring(idx2 + 1);
					}

					String name = arguments.substring(idx + "{ name=".length(), arguments.length() - 2);

					return prefix + ": " + name;
				}
			}
		}

		if (className.startsWith("$Proxy")) {
			// Proxy classes are replaced by the first source token that is non-empty, does not
			// start with "$Proxy" and has no "@". Tokens are split on brackets, commas and
			// whitespace; if none qualifies, the proxy name is kept.
			String[] tokens = source.split("\\[|\\]|,|\\s");

			for (int i = 0; i < tokens.length; i++) {
				if ((tokens[i].trim().length() > 0) && !tokens[i].startsWith("$Proxy") && (tokens[i].indexOf("@") == -1)) {
					className = tokens[i];

					break;
				}
			}
		}

		int idx = className.lastIndexOf(".");

		if (idx > -1) {
			return className.substring(idx + 1) + "." + method;
		}

		return frame.toString();
	}

	/**
	 * Method names whose frames collapseInternal drops: RMI frames named in the first set, EJB
	 * frames named in the second.
	 */
	private static final Set s_ignoreRMIMethods = new HashSet(Arrays.asList(new String[] { "create" }));
	private static final Set s_ignoreEJBMethods = new HashSet(Arrays.asList(new String[] { "create", "getEJBHome",
			"getEJBLocalHome", "getEJBObject", "getEJBLocalObject", "getHandle", "getPrimaryKey", "isIdentical", "remove",
			"setEntityContext", "unsetEntityContext", "setSessionContext", "setMessageDrivenContext" }));

	/**
	 * Collapses a clone, leaving the caller's tree untouched; the frame itself when it cannot be
	 * cloned.
	 */
	public static TransactionFrame collapse(TransactionFrame frame) {
		try {
			TransactionFrame clone = (TransactionFrame) frame.clone();
			// The original is handed to the clone before collapsing, so the clone keeps a link to
			// the frame it came from.
			clone.setTransientState(frame);
			collapseInternal(clone);
			return clone;
		} catch (CloneNotSupportedException e) {
			// On failure the caller gets its own frame back, uncollapsed.
			e.printStackTrace();
		}
		return frame;
	}

	/**
	 * Post-order pass: children are collapsed first, so a parent sees its final set of children
	 * before it decides on its own merge or removal. Each child without a thread name inherits its
	 * parent's before recursing, which passes the name down the whole subtree.
	 */
	private static void collapseInternal(TransactionFrame frame) {
		// Iterates over a copy because a child's recursion may remove that child from this frame's
		// list, which would break a live iterator with ConcurrentModificationException.
		Iterator i = new ArrayList(frame.getChildren()).iterator();
		while (i.hasNext()) {
			TransactionFrame child = (TransactionFrame) i.next();
			if (child.getThreadName() == null) {
				child.setThreadName(frame.getThreadName());
			}
			collapseInternal(child);
		}

		TransactionFrame parent = frame.getParent();

		// merge into the parent when all its children share its category
		if (parent != null && parent.getCategory() == frame.getCategory() && parent.getAgentGuid() == frame.getAgentGuid() && !frame.isLocalRoot()) {
			// Besides matching category, the merge also needs the same agent GUID and a frame that
			// is not a local root. The flag then checks every sibling, so one sibling of another
			// category blocks the merge.
			boolean collapse = true;
			Iterator i1 = parent.getChildren().iterator();
			while (i1.hasNext()) {
				collapse &= parent.getCategory() == ((TransactionFrame) i1.next()).getCategory();
			}
			if (collapse) {
				// The frame's data goes into the parent, the frame leaves the list, and its
				// children are adopted. The sort then restores order by time, with ties broken by
				// ordinal.
				merge(parent, frame);
				parent.getChildren().remove(frame);
				Iterator i2 = new ArrayList(frame.getChildren()).iterator();
				while (i2.hasNext()) {
					TransactionFrame child = (TransactionFrame) i2.next();
					parent.getChildren().add(child);
					child.setParent(parent);
				}
				Collections.sort(parent.getChildren(), new Comparator() {
					public int compare(Object o1, Object o2) {
						TransactionFrame f1 = (TransactionFrame) o1;
						TransactionFrame f2 = (TransactionFrame) o2;
						int timeDiff = (int) (f1.getTime() - f2.getTime());
						return timeDiff != 0 ? timeDiff : (int) (f1.getOrdinal() - f2.getOrdinal());
					}
				});
			}
		}

		if (parent != null) {
			// remove short-lived frames from DEFAULT (0) and FRAMEWORK (80) categories
			if ((frame.getCategory() == TransactionFrame.CATEGORY_DEFAULT || frame.getCategory() == TransactionFrame.CATEGORY_FRAMEWORK) && frame.getClockDuration() < 1000000l) {
				// Removal takes the whole subtree with it. The rules below may call remove again
				// on a frame that is already gone, which List.remove ignores.
				parent.getChildren().remove(frame);
			}
			// remove non-public, ejb* and ignored methods from EJB (40) and RMI (30) categories
			if (frame.getCategory() == TransactionFrame.CATEGORY_EJB || frame.getCategory() == TransactionFrame.CATEGORY_RMI) {
				// EJB and RMI frames that are not public go first. For EJB, any method starting
				// with "ejb" also goes.
				if (!frame.isPublic()) {
					parent.getChildren().remove(frame);
				}
				if (frame.getCategory() == TransactionFrame.CATEGORY_EJB && (frame.getMethod().startsWith("ejb") || s_ignoreEJBMethods.contains(frame.getMethod()))) {
					parent.getChildren().remove(frame);
				}
				if (frame.getCategory() == TransactionFrame.CATEGORY_RMI && s_ignoreRMIMethods.contains(frame.getMethod())) {
					parent.getChildren().remove(frame);
				}
			}
		}
	}

	private static void merge(TransactionFrame dest, TransactionFrame src) {
		// Source, arguments and result are always overwritten from src. State, request and
		// response are filled only where dest has none, except that a super-stack src replaces
		// dest's state when dest is not a super stack.
		dest.setSource(src.getSource());
		dest.setArguments(src.getArguments());
		dest.setResult(src.getResult());

		if (dest.getState() == null) {
			dest.setState(src.getState());
		}

		if (dest.getRequest() == null) {
			dest.setRequest(src.getRequest());
		}

		if (dest.getResponse() == null) {
			dest.setResponse(src.getResponse());
		}

		if (src.isSuperStack() && !dest.isSuperStack()) {
			dest.setState(src.getState());
		}
	}

	/**
	 * For a JDBC child of a JDBC parent: if the parent has state, the child is dropped. If the
	 * parent has none and this is its only child, the child takes the parent's place under the
	 * grandparent; it is appended at the end, not in the parent's old position. Other pairs swap
	 * data both ways.
	 */
	public static void fillBack(TransactionFrame parent, TransactionFrame frame) {
		if ((frame.getCategory() == TransactionFrame.CATEGORY_JDBC) && (parent.getCategory() == TransactionFrame.CATEGORY_JDBC)) {
			// Both tests read the parent's state, so exactly one branch runs.
			if (parent.getState() != null) {
				parent.getChildren().remove(frame);
			}

			if (parent.getState() == null) {
				TransactionFrame grandParent = parent.getParent();

				if ((grandParent != null) && (parent.getChildren().size() == 1)) {
					grandParent.getChildren().remove(parent);
					grandParent.getChildren().add(frame);

					frame.setParent(grandParent);
				}
			}
		} else {
			// The child is filled from the parent first, then the parent from the child. An empty
			// field is thus filled from whichever side has it, and stays empty only if both sides
			// lack it.
			if (StringUtils.isEmpty(frame.getArgumentsString())) {
				frame.setArgumentsString(parent.getArgumentsString());
			}

			if (StringUtils.isEmpty(frame.getResult())) {
				frame.setResult(parent.getResult());
			}

			if (StringUtils.isEmpty(frame.getState())) {
				frame.setState(parent.getState());
			}

			if (StringUtils.isEmpty(frame.getRequest())) {
				frame.setRequest(parent.getRequest());
			}

			if (StringUtils.isEmpty(frame.getResponse())) {
				frame.setResponse(parent.getResponse());
			}

			if (StringUtils.isEmpty(parent.getArgumentsString())) {
				parent.setArgumentsString(frame.getArgumentsString());
			}

			if (StringUtils.isEmpty(parent.getResult())) {
				parent.setResult(frame.getResult());
			}

			if (StringUtils.isEmpty(parent.getState())) {
				parent.setState(frame.getState());
			}

			if (StringUtils.isEmpty(parent.getRequest())) {
				parent.setRequest(frame.getRequest());
			}

			if (StringUtils.isEmpty(parent.getResponse())) {
				parent.setResponse(frame.getResponse());
			}
		}
	}

	public static TransactionFrame flattenJDBC(TransactionFrame root) {
		// Commits and rollbacks are never flattened; null tells the caller to leave the tree
		// alone.
		if ("commit".equals(root.getMethod()) || "rollback".equals(root.getMethod())) {
			return null;
		}

		// A one-element array lets the anonymous class set a flag, because it can only capture
		// final locals.
		final boolean[] ex = new boolean[1];

		List all = root.selectAll(new ITransactionTraversal() {
			// Returns true for every frame it visits and flags any non-JDBC one, so a single
			// foreign frame makes the method return null.
			public boolean traverse(TransactionFrame frame) {
				if (frame.getCategory() != TransactionFrame.CATEGORY_JDBC) {
					ex[0] = true;
				}

				return true;
			}
		});

		if (ex[0]) {
			return null;
		}

		TransactionFrame best = root;

		for (Iterator i = all.iterator(); i.hasNext();) {
			TransactionFrame f = (TransactionFrame) i.next();

			// The root is kept if it has state; otherwise best becomes the first frame in the list
			// that has state.
			if ((best.getState() == null) && (f.getState() != null)) {
				best = f;
			}
		}

		for (Iterator i = all.iterator(); i.hasNext();) {
			// Read at the top of each pass, so a request or response set in an earlier pass is
			// seen here.
			String request = best.getRequest();
			String response = best.getResponse();
			TransactionFrame f = (TransactionFrame) i.next();

			// The null test comes first so that trim is never called on a null request; a blank
			// request is also replaced.
			if ((best.getRequest() == null) || (request.trim().length() == 0)) {
				best.setOperation(f.getOperation());
				best.setDisplay(f.getDisplay());
				best.setRequest(f.getRequest());
			}

			IAccumulator accumulator = f.getAccumulator();

			if (accumulator != null) {
				// The first accumulator commit sets the response. A later, non-empty one replaces
				// it only when at least as long, so ties go to the later frame.
				if (response == null) {
					best.setResponse(response = accumulator.commit());
				} else {
					if (!accumulator.isEmpty()) {
						String rc = accumulator.commit();

						if ((rc != null) && (rc.length() >= response.length())) {
							best.setResponse(rc);
						}
					}
				}
			}
		}

		return best;
	}

	public static Map getThreadJumps(TransactionFrame frame) {
		// Walks up to the root, excluding the root itself, and records each frame whose thread
		// name differs from its parent's, plus any local root. Keys count up from 0 in walk order,
		// so the TreeMap yields the nearest jump first. Example: frame in thread B under a parent
		// in thread A gives {0=frame}.
		Map s = new TreeMap();
		int i = 0;

		while (frame.getParent() != null) {
			if (!StringUtils.safeEquals(frame.getThreadName(), frame.getParent().getThreadName()) || frame.isLocalRoot()) {
				s.put(new Integer(i++), frame);
			}

			frame = frame.getParent();
		}

		return s;
	}

	/**
	 * The same walk over a sampling tree: the frames whose thread differs from their parent's.
	 */
	public static Map getThreadJumps(SamplingFrame frame) {
		Map s = new TreeMap();
		int i = 0;

		while (frame.getParent() != null) {
			// Unlike the TransactionFrame walk, local roots are not recorded; only real thread
			// changes count.
			if (!StringUtils.safeEquals(frame.getThreadName(), frame.getParent().getThreadName())) {
				s.put(new Integer(i++), frame);
			}

			frame = frame.getParent();
		}

		return s;
	}

	public static TransactionFrame query(TransactionFrame frame, String fql) {
		// Terms are joined by a lowercase "and" with whitespace on both sides; other spellings
		// stay inside one term. An empty query still yields one filter, built from "".
		String[] szFilters = fql.split("\\s+and\\s+");
		final OQLUtils.OQLFilter[] filters = new OQLUtils.OQLFilter[szFilters.length];

		for (int i = 0; i < filters.length; i++) {
			filters[i] = new OQLUtils.OQLFilter(szFilters[i]);
		}

		// The search always starts at the root, whatever frame is passed. The traversal accepts a
		// frame only when every filter evaluates true, and it stops checking at the first filter
		// that fails.
		return frame.getRoot().selectOne(new ITransactionTraversal() {
			public boolean traverse(TransactionFrame f) {
				for (int i = 0; i < filters.length; i++) {
					if (!filters[i].evaluate(f)) {
						return false;
					}
				}

				return true;
			}
		});
	}
	
	public static void main(String[] args) {
		// Prints "bob": [^\s]* stops at the first space, and the pattern then needs that space, so
		// "marley" is not captured.
		Pattern p = Pattern.compile("name=([^\\s]*) ");
		Matcher m = p.matcher("hey { name=bob marley }");		
		
		System.out.println(m.find() ? m.group(1) : null);
	}
}
