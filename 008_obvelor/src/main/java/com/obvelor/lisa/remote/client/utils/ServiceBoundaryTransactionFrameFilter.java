/*
 * Simplifies a captured transaction frame tree in place so that mainly service-boundary calls
 * remain. filterInPlace first copies missing network and thread values down the tree. It then
 * walks the children depth-first through an ordered chain of rules. Each rule either removes a
 * frame and splices its children into the parent (adoptUp), drops the frame with its subtree
 * (pruneOut), or keeps it and recurses into it. Before any removal, mergeToParent fills the
 * parent's empty fields from the frame and adds the CPU time of the frame's whole subtree. Log,
 * exception and JDBC frames are set aside in maps keyed by frame ID and attached to the owning
 * frame under bag keys, and JDBC frames under one parent are gathered behind a single synthetic
 * container.
 */
package com.obvelor.lisa.remote.client.utils;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.utils.HttpUtils;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/**
 * Results build up in instance maps that are never cleared, so repeated filterInPlace calls on one
 * instance add to the same collections.
 */
public final class ServiceBoundaryTransactionFrameFilter extends TransactionFrameFilter {

	/**
	 * Captures the "send" or "recv" prefix of the name attribute (group 1) and the
	 * identityHashCode value (group 2) of a JMS or JmsMessage element; name must appear before
	 * identityHashCode.
	 */
	private static final Pattern TYPE_HASH_PATTERN = Pattern
			.compile("<(?:JMS|JmsMessage)[^>]* name=\"(send|recv)[^\"]*\"[^>]* identityHashCode=\"([^\"]*)\"");
	private static final Pattern ID_PATTERN = Pattern.compile("<JMSMessageID>([^<]*)</JMSMessageID>");
	/**
	 * Reluctant match without DOTALL, so a Status element is found only when it sits on one line.
	 */
	private static final Pattern HTTP_BASELINE_PATTERN = Pattern.compile("<Status>.*?</Status>");

	/**
	 * Appended to a parent frame ID to name its synthetic SQL container; isDBCallStack skips IDs
	 * ending with it, so a container is never collapsed again.
	 */
	public static final String SQL_ID_SUFFIX = "-SQL";
	public static final String SQL_BAG_KEY = "SQL-Children";
	public static final String LOG_FRAMES_BAG_KEY = "LogFrames";
	public static final String EXCEPTION_FRAMES_BAG_KEY = "ExceptionFrames";
	/**
	 * Standard EJB container lifecycle and context callbacks; EJB frames for these methods are
	 * removed with their children lifted up.
	 */
	private static List<String> IGNORABLE_EJB_METHODS = Arrays.asList("ejbCreate", "setSessionContext",
			"ejbRemove", "ejbActivate", "ejbPassivate", "getEJBLocalObject", "getEJBObject", "unsetEntityContext",
			"ejbLoad", "ejbStore", "setMessageDrivenContext");

	/**
	 * Null until filterInPlace runs; then the frame chosen as the top of the simplified tree.
	 */
	private TransactionFrame root = null;
	/**
	 * Log frames keyed by the frame ID of the parent they were removed from.
	 */
	private Map<String, List<TransactionFrame>> logFrames = new LinkedHashMap<String, List<TransactionFrame>>();
	/**
	 * Synthetic SQL containers keyed by their synthetic ID, which is the parent ID plus
	 * SQL_ID_SUFFIX.
	 */
	private Map<String, TransactionFrame> sqlContainers = new LinkedHashMap<String, TransactionFrame>();
	/**
	 * JDBC frames keyed by synthetic container ID; the same list objects are stored in the
	 * containers' SQL_BAG_KEY bag.
	 */
	private Map<String, List<TransactionFrame>> sqlFrames = new LinkedHashMap<String, List<TransactionFrame>>();
	/**
	 * Exception frames keyed by parent frame ID, or by their own ID when the parent has none.
	 */
	private Map<String, List<TransactionFrame>> exceptionFrames = new LinkedHashMap<String, List<TransactionFrame>>();

	public ServiceBoundaryTransactionFrameFilter() {
		super();
	}

	@Override
	public void filterInPlace(TransactionFrame frame) {

		// An uncategorized frame takes the category of its first child
		if (frame.getCategory() == TransactionFrame.CATEGORY_DEFAULT && frame.getChildren().size() > 0) {
			frame.setCategory(TransactionFrameUtils.getChildren(frame).get(0).getCategory());
		}

		// Values are pushed down before any compression, so frames lifted to new parents keep the
		// IP, port and thread name inherited from their original ancestors.
		List<TransactionFrame> children = TransactionFrameUtils.getChildren(frame);
		for (TransactionFrame child : children)
			pushDownValues(child);
		if (frame.getParent() == null) {
			// Unparent the service boundary frame
			TransactionFrame dummy = new TransactionFrame(true);
			dummy.setCategory(-1);
			TransactionFrameUtils.getChildren(dummy).add(frame);
			frame.setParent(dummy);
			compressUnneededChildLayers(dummy);
			// Take the first child of the dummy frame other than the original frame, if any
			for (TransactionFrame child : TransactionFrameUtils.getChildren(dummy)) {
				if (child != null && child != frame) {
					frame = child;
					break;
				}
			}
			// Detaches the chosen root from the dummy so it reads as a real root.
			frame.setParent(null);
		} else
			compressUnneededChildLayers(frame);
		root = frame;
	}

	/**
	 * Fills IP, port and thread name only where the frame's own value is empty, and ports only
	 * travel together with their IP. Recursion runs after the frame is filled, so a value passes
	 * down any number of levels.
	 */
	private void pushDownValues(TransactionFrame frame) {
		TransactionFrame parent = frame.getParent();

		if (StringUtils.isEmpty(frame.getLocalIP())) {
			frame.setLocalIP(parent.getLocalIP());
			frame.setLocalPort(parent.getLocalPort());
		}
		if (StringUtils.isEmpty(frame.getRemoteIP())) {
			frame.setRemoteIP(parent.getRemoteIP());
			frame.setRemotePort(parent.getRemotePort());
		}
		if (StringUtils.isEmpty(frame.getThreadName())) {
			frame.setThreadName(parent.getThreadName());
		}

		for (TransactionFrame child : TransactionFrameUtils.getChildren(frame))
			pushDownValues(child);
	}

	private void compressUnneededChildLayers(TransactionFrame frame) {

		// The index only advances when the child was kept in place
		for (int i = 0; i < frame.getChildren().size();) {

			TransactionFrame child = TransactionFrameUtils.getChildren(frame).get(i);
			if (compressUnneededLayers(child))
				i++;
		}
	}

	/**
	 * Evaluates the same rules as compressUnneededLayers without moving frames. isEJBProxy may
	 * still rename a web-service frame, and the category 0 test here ignores the grandparent
	 * condition.
	 */
	public boolean canCompress(TransactionFrame frame) {

		return (isSameCategory(frame, 0) || isLogFrame(frame)
				|| isSingleCategoryChildren(frame) || collapseDuplicateJMSFrames(frame, true)
				|| isRMISingleFrame(frame) || isEJBMachineryFrame(frame) || isRMIToEJB(frame) || isDBCallStack(frame)
				|| isExceptionFrame(frame) || isSameCategory(frame, 80)
				|| isHTTPOfREST(frame) || isWebsphereProcessServer(frame) || isEJBProxy(frame) != null
				|| isChildJavaOfWSWrapper(frame) != null);
	}

	/**
	 * Rules are tried in order and the first that fires wins. A false result tells the caller a
	 * rule acted and the index must not advance. A true result means the frame stayed and its own
	 * children were compressed recursively.
	 */
	private boolean compressUnneededLayers(TransactionFrame frame) {

		if (frame.getParent().getParent() != null) {
			// Category 0 frames are removed only when they are at least two levels below the top,
			// so a direct child of the top is never dropped this way.
			if (eliminateByCategory(frame, 0))
				return false;
		}
		if (setAsideLogFrame(frame))
			return false;
		if (collapseSingleCategoryChildren(frame))
			return false;
		if (collapseDuplicateJMSFrames(frame, false))
			return false;
		if (eliminateRMISingleFrame(frame))
			return false;
		if (eliminateEJBMachineryFrame(frame))
			return false;
		if (eliminateRMIToEJB(frame))
			return false;
		if (collapseDBCallStack(frame))
			return false;
		// An exception frame whose parent has no frame ID is recorded but returns false here, so
		// the later rules still run on it.
		if (setAsideExceptionFrame(frame))
			return false;
		if (eliminateByCategory(frame, 80))
			return false;
		if (collapseHTTPOfREST(frame))
			return false;
		if (collapseWebsphereProcessServer(frame))
			return false;
		if (eliminateEJBProxy(frame))
			return false;
		if (eliminateChildJavaOfWSWrapper(frame))
			return false;

		compressUnneededChildLayers(frame);
		return true;
	}

	public boolean isSameCategory(TransactionFrame frame, int targetCategory) {

		return frame.getCategory() == targetCategory;
	}

	/**
	 * Removes the frame but keeps its children in its place, in their original order.
	 */
	private boolean eliminateByCategory(TransactionFrame frame, int targetCategory) {

		if (isSameCategory(frame, targetCategory)) {
			adoptUp(frame);
			return true;
		} else
			return false;
	}

	public boolean isLogFrame(TransactionFrame frame) {

		return (frame.getCategory() == TransactionFrame.CATEGORY_LOGGING);
	}

	private boolean setAsideLogFrame(TransactionFrame frame) {

		if (isLogFrame(frame)) {
			// Captured before removal; the detached frame is then stored with its class name
			// replaced by "Class.method" of the logging call.
			String logger = frame.getClassName() + "." + frame.getMethod();
			setAside(frame, logFrames, LOG_FRAMES_BAG_KEY);
			adoptUp(frame);
			frame.setClassName(logger);
			return true;
		} else
			return false;
	}

	public boolean isSingleCategoryChildren(TransactionFrame frame) {

		if (frame.getParent() == null)
			return false;
		// Only a frame repeating its parent's category is a candidate, e.g. an EJB frame inside
		// another EJB frame.
		if (frame.getCategory() != frame.getParent().getCategory())
			return false;
		// Remote or implementor frames are kept unless they are web HTML frames
		if (!isWebHTML(frame) && (frame.isAnnotatedRemote() || frame.isImplementor()))
			return false;
		// Counting on duplicate JMS frames elimination to handle this safely
		if (isWebMethods(frame) || isJMS(frame) || isIbmMQ(frame) || isCICS(frame) || isIbmWPS(frame))
			return false;
		else
			return true;
	}

	private boolean collapseSingleCategoryChildren(TransactionFrame frame) {

		if (isSingleCategoryChildren(frame)) {
			adoptUp(frame);
			return true;
		} else
			return false;
	}

	// Collapses a JMS frame that duplicates its JMS parent or children, depending on which of them
	// carry producer or consumer session data.
	private boolean collapseDuplicateJMSFrames(TransactionFrame frame, boolean checkOnly) {

		// Returns true when the frame is, or in checkOnly mode would be, removed as a duplicate of
		// matching JMS frames above or below it.
		if (!isJMS(frame))
			return false;
		JMSFrameDescription frameDesc = describeJMSFrame(frame);
		if (frameDesc == null)
			return false;
		// TYPE_HASH_PATTERN only captures "send" or "recv", so the final branch is a guard.
		boolean sending;
		if (frameDesc.type.equals("send"))
			sending = true;
		else if (frameDesc.type.equals("recv"))
			sending = false;
		else
			return false;
		TransactionFrame parent = frame.getParent();
		List<TransactionFrame> parentwardFrames = new LinkedList<TransactionFrame>();
		List<TransactionFrame> childwardFrames = new LinkedList<TransactionFrame>();
		// A parent counts as a duplicate only when its description equals this frame's: same type
		// and identity hash, or same message ID.
		if (parent != null && isJMS(parent) && frameDesc.equals(describeJMSFrame(parent)))
			parentwardFrames.add(frame.getParent());
		for (int i = 0; i < frame.getChildren().size(); i++) {
			TransactionFrame child = TransactionFrameUtils.getChildren(frame).get(i);
			if (!isJMS(child) || !frameDesc.equals(describeJMSFrame(child)))
				continue;
			// Matching children are collapsed first, bottom-up. When one is removed for real, its
			// children now occupy index i, so stepping back rechecks that slot. Children that stay
			// are collected as duplicates on the child side.
			if (collapseDuplicateJMSFrames(child, checkOnly)) {
				// Step back only when the child was actually removed
				if (!checkOnly)
					i--;
			} else
				childwardFrames.add(child);
		}
		if (parentwardFrames.isEmpty() && childwardFrames.isEmpty())
			return false;
		// For a send, the parent side is "appward" and the children are "platward"; for a receive,
		// the sides swap.
		List<TransactionFrame> appwardFrames, platwardFrames;
		if (sending) {
			appwardFrames = parentwardFrames;
			platwardFrames = childwardFrames;
		} else {
			appwardFrames = childwardFrames;
			platwardFrames = parentwardFrames;
		}
		boolean frameHasData = hasJMSSessionData(frame, sending);
		// Keeps the frame when it alone holds the session data. Example: a send frame with
		// "<Producer " in its state whose matching parent lacks it is kept. If the parent had it
		// too, the frame would be collapsed.
		if (!appwardFrames.isEmpty()) {
			boolean anyAppwardHasData = false;
			for (TransactionFrame appwardFrame : appwardFrames)
				if (hasJMSSessionData(appwardFrame, sending)) {
					anyAppwardHasData = true;
					break;
				}
			if (frameHasData && !anyAppwardHasData)
				return false;
		}
		// With duplicates only on the platform side, the frame is removed only when it has no
		// session data and every platform-side duplicate does.
		if (appwardFrames.isEmpty() && !platwardFrames.isEmpty()) {
			if (frameHasData)
				return false;
			boolean allPlatwardHaveData = true;
			for (TransactionFrame platwardFrame : platwardFrames)
				if (!hasJMSSessionData(platwardFrame, sending)) {
					allPlatwardHaveData = false;
					break;
				}
			if (!allPlatwardHaveData)
				return false;
		}
		if (!checkOnly)
			adoptUp(frame);
		return true;
	}

	public boolean isRMISingleFrame(TransactionFrame frame) {

		// An RMI frame with no children is dropped together with its empty subtree.
		return (isRMI(frame) && frame.getChildren().size() == 0);
	}

	private boolean eliminateRMISingleFrame(TransactionFrame frame) {

		if (isRMISingleFrame(frame)) {
			adoptUp(frame);
			return true;
		} else
			return false;
	}

	public boolean isEJBMachineryFrame(TransactionFrame frame) {

		return (isEJB(frame) && IGNORABLE_EJB_METHODS.contains(frame.getMethod()));
	}

	private boolean eliminateEJBMachineryFrame(TransactionFrame frame) {

		if (isEJBMachineryFrame(frame)) {
			adoptUp(frame);
			return true;
		} else
			return false;
	}

	public boolean isRMIToEJB(TransactionFrame frame) {

		return (isRMI(frame) && findEJBChild(frame) != null);
	}

	private boolean eliminateRMIToEJB(TransactionFrame frame) {

		if (isRMIToEJB(frame)) {
			adoptUp(frame);
			return true;
		} else
			return false;
	}

	/**
	 * Scans children in order, skipping RMI frames, and stops at the first frame of any other
	 * category; it returns the first EJB seen before that point, or null.
	 */
	private TransactionFrame findEJBChild(TransactionFrame frame) {

		TransactionFrame ejb = null;
		for (TransactionFrame candidate : TransactionFrameUtils.getChildren(frame)) {
			if (isEJB(candidate)) {
				ejb = candidate;
				break;
			} else if (!isRMI(candidate))
				break;
		}
		return ejb;
	}

	public boolean isDBCallStack(TransactionFrame frame) {

		return frame.getCategory() == TransactionFrame.CATEGORY_JDBC
				&& !frame.getFrameId().endsWith(SQL_ID_SUFFIX);
	}

	private boolean collapseDBCallStack(TransactionFrame frame) {

	    if (isDBCallStack(frame)) {
	    	// Commit and rollback calls are dropped outright; pruneOut still merges their fields
	    	// and CPU into the parent.
	    	if ("commit".equals(frame.getMethod()) || "rollback".equals(frame.getMethod())) {
	    		pruneOut(frame);
	    		return true;
	    	}
	        // One container per parent: every JDBC frame under parent P shares the ID "P-SQL". The
	        // first such frame creates it at its own position, so the container takes that frame's
	        // place among its siblings.
	        String syntheticId = frame.getParent().getFrameId() + SQL_ID_SUFFIX;
	        if (!sqlContainers.containsKey(syntheticId))
	        	createSyntheticSQLFrame(frame, syntheticId);
			reparent(syntheticId, frame);
	        // After reparenting, the frame's parent is the container, so setAside keys the list by
	        // syntheticId, which is the key clearFieldsForJDBC reads.
	        setAside(frame, sqlFrames, null);
	        // Removes the frame from the container's children, merging its fields and CPU time
	        // into the container. The JDBC frames end up only in the set-aside list, not in the
	        // tree.
	        pruneOut(frame);
	        // Runs after each JDBC frame, so the container's summary text always reflects the
	        // frames gathered so far.
	        clearFieldsForJDBC(syntheticId);
	        return true;
	    }
	    else
	        return false;
	}

	/**
	 * Clones the first JDBC frame so the container starts with its fields, then zeroes both
	 * durations; they are rebuilt from reparent (clock) and mergeToParent (CPU).
	 */
	private void createSyntheticSQLFrame(TransactionFrame frame, String syntheticId) {
		TransactionFrame parent = frame.getParent(); // Don't alter this! (Or clone parent too!)
		List<TransactionFrame> children = TransactionFrameUtils.getChildren(parent); // Don't alter this!
		int index = children.indexOf(frame);
		try {
			TransactionFrame synthetic = (TransactionFrame) frame.shallowClone();
			synthetic.setFrameId(syntheticId);
			synthetic.setCpuDuration(0);
			synthetic.setClockDuration(0);
			children.add(index, synthetic);
			sqlContainers.put(syntheticId, synthetic);
		} catch (CloneNotSupportedException e) { /* Ignored */}
	}

	/**
	 * Adds the frame's clock time to the container: two queries of 4 and 6 give the container 10.
	 * It then moves the frame from its old sibling list into the container's list and updates both
	 * parent links.
	 */
	private void reparent(String syntheticId, TransactionFrame frame) {
		TransactionFrame newParent = sqlContainers.get(syntheticId);
		List<TransactionFrame> oldSiblings = TransactionFrameUtils.getChildren(frame.getParent());
		List<TransactionFrame> newSiblings = TransactionFrameUtils.getChildren(newParent);
		newParent.setClockDuration(newParent.getClockDuration() + frame.getClockDuration());
		oldSiblings.remove(frame);
		newSiblings.add(frame);
		frame.setParent(newParent);
		frame.setParentId(syntheticId);
	}

	public boolean hasSQLStatement(TransactionFrame frame) {

		return getStatementInfo(frame) != null;
	}

	/**
	 * Parses the request as statement XML; an empty request or any parsing exception yields null.
	 */
	private StatementInfo getStatementInfo(TransactionFrame frame) {

		String request = frame.getRequest();
		if (!StringUtils.isEmpty(request))
			try {
				return new StatementInfo().fromXML(request);
			} catch (Exception consumed) { /* Ignored */}
		return null;
	}

	/**
	 * Example: three gathered frames give the state "[synthetic frame for 3 SQL frames]", and one
	 * gives "[synthetic frame for 1 SQL frame]". The container's call-specific fields are cleared
	 * or replaced with fixed values, and the list of gathered frames is attached under
	 * SQL_BAG_KEY.
	 */
	private void clearFieldsForJDBC(String syntheticId) {
		TransactionFrame synthetic = sqlContainers.get(syntheticId);
	    List<TransactionFrame> sqlChildren = sqlFrames.get(syntheticId);
	    int count = sqlChildren.size();
	    StringBuilder buffer = new StringBuilder();
	    buffer.append("[synthetic frame for ");
	    if (count == 0)
	        buffer.append("an unknown number of");
	    else
	        buffer.append(count);
	    buffer.append(" SQL frame");
	    if (count != 1)
	        buffer.append('s');
	    buffer.append("]");
	    synthetic.setState(buffer.toString());
	    synthetic.setClassName("java.sql.*");
	    synthetic.setMethod("sqlStatementsExecution");
		synthetic.setSignature("()Lcom/obvelor/lisa/pf/agent/MultiDataSet;");
	    synthetic.setClientSource(null);
	    synthetic.setArgumentsString(null);
	    synthetic.setRequest(null);
	    synthetic.setResponse(null);
	    synthetic.setResult(null);
	    synthetic.set(SQL_BAG_KEY, (Serializable) sqlChildren);
	}

	/**
	 * True for web-service or REST frames whose state holds a Status element, i.e. a frame that
	 * carries an HTTP status.
	 */
	private boolean canBaselineHTTP(TransactionFrame frame) {

		return ((isWebService(frame) || isREST(frame)) && !StringUtils.isEmpty(frame.getState()) 
				&& HTTP_BASELINE_PATTERN.matcher(frame.getState()).find());
	}

	public boolean isExceptionFrame(TransactionFrame frame) {

		return frame.getCategory() == TransactionFrame.CATEGORY_THROWABLE;
	}

	private boolean setAsideExceptionFrame(TransactionFrame frame) {

		if (isExceptionFrame(frame)) {
			setAside(frame, exceptionFrames, EXCEPTION_FRAMES_BAG_KEY);
			// A parent without a frame ID cannot key the frame in the tree, so the frame is kept
			// in place under its own ID.
			if (frame.getParent().getFrameId() != null) {
				pruneOut(frame);
				return true;
			}
		}
		return false;
	}

	public boolean isHTTPOfREST(TransactionFrame frame) {

		TransactionFrame parent = frame.getParent();
		return (frame.getCategory() == TransactionFrame.CATEGORY_REST_HTTP && parent != null && isWebHTML(parent));
	}

	private boolean collapseHTTPOfREST(TransactionFrame frame) {

		// pruneOut merges before the category change, while the categories still differ, so only
		// the REST request, response and state reach the parent.
		TransactionFrame parent = frame.getParent();
		if (isHTTPOfREST(frame)) {
			adoptUp(frame);
			parent.setCategory(TransactionFrame.CATEGORY_REST_HTTP); // The parent becomes the REST frame
			return true;
		}
		else
			return false;
	}

	public boolean isWebsphereProcessServer(TransactionFrame frame) {

		// Drops a WPS frame nested in a WPS frame when it has no request or response and either no
		// state or no children.
		return (isIbmWPS(frame) && isIbmWPS(frame.getParent()) && StringUtils.isEmpty(frame.getRequest())
				&& StringUtils.isEmpty(frame.getResponse())
				&& (StringUtils.isEmpty(frame.getState()) || frame.getChildren().isEmpty()));
	}

	private boolean collapseWebsphereProcessServer(TransactionFrame frame) {

		if (isWebsphereProcessServer(frame)) {
			adoptUp(frame);
			return true;
		}
		else
			return false;
	}

	/**
	 * Returns the frame to remove, or null. The parent counts as a proxy when it is an EJB whose
	 * class name starts with "$". A web-service child under such a parent removes the proxy
	 * parent, once renamed. An EJB child removes itself.
	 */
	public TransactionFrame isEJBProxy(TransactionFrame frame) {

		TransactionFrame parent = frame.getParent();
		TransactionFrame adoptee = null;
		if (parent != null && isEJB(parent) && parent.getClassName().startsWith("$"))        // Confirm it's a proxy
			if (isWebService(frame) && renameWSInBetweenEJBs(parent))
				adoptee = parent;
			else if (isEJB(frame))
				adoptee = frame;
		return adoptee;
	}

	private boolean eliminateEJBProxy(TransactionFrame frame) {

		TransactionFrame adoptee = isEJBProxy(frame);
		if (adoptee != null)
			adoptUp(adoptee);
		return adoptee != null;
	}

	/**
	 * Matches a proxy EJB whose only child is a web-service frame whose first child is an EJB with
	 * the same method. The web-service frame then takes the inner EJB's class and method names.
	 * This rename happens even when reached from canCompress.
	 */
	private boolean renameWSInBetweenEJBs(TransactionFrame parent) {

		if (isEJB(parent) && parent.getChildren().size() == 1) {
	    	TransactionFrame child = TransactionFrameUtils.getChildren(parent).get(0);
	        if (isWebService(child) && child.getChildren().size() > 0) {
	        	TransactionFrame grandChild = TransactionFrameUtils.getChildren(child).get(0);
	            if (isEJB(grandChild) && parent.getMethod().equals(grandChild.getMethod())) {
		        	child.setClassName(grandChild.getClassName());
		        	child.setMethod(grandChild.getMethod());
		        	return true;
	            }
	        }
	    }
		return false;
	}

	public String isChildJavaOfWSWrapper(TransactionFrame frame) {

		TransactionFrame parent = frame.getParent();
		if (parent != null && isJava(frame) && isWebService(parent) && frame.getMethod().equals(parent.getMethod())) {
			String uri = HttpUtils.extractURIFromHTTP(parent);
			// The leading dot lets lastIndexOf find a simple name: "com.x.OrderService" and
			// "OrderService" both give "OrderService", which must end the parent's URI.
			String className = "." + frame.getClassName();
			String name = className.substring(className.lastIndexOf('.') + 1);
			if (uri.endsWith(name))
				return name;
		}
		return null;
	}

	private boolean eliminateChildJavaOfWSWrapper(TransactionFrame frame) {

		String name = isChildJavaOfWSWrapper(frame);
		if (name != null) {
			adoptUp(frame);
			return true;
		}
		else
			return false;
	}

	/**
	 * The frame must be in its parent's child list so pruneOut returns a usable index. The frame's
	 * children are inserted there in order, with parent links and parent IDs pointing at the old
	 * grandparent.
	 */
	private void adoptUp(TransactionFrame frame) {

		TransactionFrame parent = frame.getParent(); // Don't alter this! (Or clone parent too!)
		int index = pruneOut(frame);
		List<TransactionFrame> children = TransactionFrameUtils.getChildren(parent); // Don't alter this!
		String frameId = parent.getFrameId();
		for (TransactionFrame child : TransactionFrameUtils.getChildren(frame)) {
			child.setParent(parent);
			child.setParentId(frameId);
			children.add(index++, child);
		}
	}

	/**
	 * Returns the frame's former index among its siblings, or -1 if it was not found. The frame's
	 * own children are not reattached here.
	 */
	private int pruneOut(TransactionFrame frame) {

		List<TransactionFrame> siblings = TransactionFrameUtils.getChildren(frame.getParent()); // Don't alter this!
		int index = siblings.indexOf(frame);
		// Merging runs first, while the frame still reports its parent and its subtree is intact
		// for CPU summing.
		mergeToParent(frame);
		if (index >= 0)
			siblings.remove(frame);
		return index;
	}

	/**
	 * Same-category frames pass request, response, state, session and identity fields to the
	 * parent wherever the parent's value is empty, with the special cases below. Across
	 * categories, only a REST frame merging into a web HTML parent passes anything. LEK info and
	 * CPU time are merged in every case.
	 */
	private void mergeToParent(TransactionFrame frame) {

	    TransactionFrame parent = frame.getParent();
		if (parent.getCategory() == frame.getCategory()) { // Merge to parent
			// Arguments and request are taken only from a call to the same method, with nulls
			// treated via safeString.
			if (StringUtils.safeString(parent.getMethod()).equals(StringUtils.safeString(frame.getMethod()))) {
				if (StringUtils.isEmpty(parent.getArgumentsString()))
					parent.setArgumentsString(frame.getArgumentsString());
				if (StringUtils.isEmpty(parent.getRequest()))
					parent.setRequest(frame.getRequest());
			}
			if (parent.getSessionId() == null)
				parent.setSessionId(frame.getSessionId());
			// For web HTML, a missing request is searched for among same-agent descendants, and
			// the longer response wins.
			if (isWebHTML(frame)) {
				if (StringUtils.isEmpty(parent.getRequest()))
					parent.setRequest(findHTTPRequest(frame, parent.getAgentGuid()));
				String frameResponse = StringUtils.safeString(frame.getResponse());
				String parentResponse = StringUtils.safeString(parent.getResponse());
				if (frameResponse.length() > parentResponse.length())
					parent.setResponse(frameResponse);
			} else {
				if ((isWebService(frame) || isREST(frame))
						&& StringUtils.isEmpty(parent.getRequest()) && StringUtils.isEmpty(parent.getState()))
					parent.setRequest(frame.getRequest());
				if (StringUtils.isEmpty(parent.getResponse()))
					parent.setResponse(frame.getResponse());
				// A frame carrying an HTTP status replaces the parent's state, request and call
				// identity when the parent has none, so the surviving frame describes the call
				// that produced the status.
				if (!canBaselineHTTP(parent) && canBaselineHTTP(frame)) {
					parent.setState(frame.getState());
					parent.setRequest(frame.getRequest());
					// Carry over the call stack info as well
					parent.setClassName(frame.getClassName());
					parent.setMethod(frame.getMethod());
					parent.setSignature(frame.getSignature());
					parent.setArgumentsString(frame.getArgumentsString());
				}
			}
            if (StringUtils.isEmpty(parent.getState()))
                parent.setState(frame.getState());
            // Call stack info in the parent may come from the proxy frame and hence show as $Proxy...
            if (isEJB(frame) && parent.getClassName().startsWith("$"))
                parent.setClassName(frame.getClassName());
		} else { // Categories differ, only merging some fields
		    if (isREST(frame) && isWebHTML(parent)) {
		        if (StringUtils.isEmpty(parent.getRequest()))
		            parent.setRequest(frame.getRequest());
		        if (StringUtils.isEmpty(parent.getResponse()))
		            parent.setResponse(frame.getResponse());
                if (StringUtils.isEmpty(parent.getState()))
                    parent.setState(frame.getState());
		    }
		}
		if (StringUtils.isEmpty(parent.getLekInfo()))
			parent.setLekInfo(frame.getLekInfo());
		// Adds the frame's own CPU time plus that of all its descendants, since removed subtrees
		// no longer report their time.
		parent.setCpuDuration(parent.getCpuDuration() + sumAllChildCpuTimes(frame));
	}

	/**
	 * Depth-first search for the first non-empty request. It descends only through web HTML
	 * children whose agent GUID matches the given one, and returns the frame's own request first
	 * if it has one.
	 */
	private String findHTTPRequest(TransactionFrame frame, long agentId) {

		String request = frame.getRequest();
		if (StringUtils.isEmpty(request))       // Only take from the same agent
			for (TransactionFrame child : TransactionFrameUtils.getChildren(frame))
				if (isWebHTML(child) && child.getAgentGuid() == agentId) {
					request = findHTTPRequest(child, agentId);
					if (!StringUtils.isEmpty(request))
						break;
				}
		return request;
	}

	private boolean isWebHTML(TransactionFrame frame) {

		return (frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP
				|| frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTPS);
	}

	private boolean isWebMethods(TransactionFrame frame) {

		return (frame.getCategory() == TransactionFrame.CATEGORY_WM);
	}

	private boolean isJMS(TransactionFrame frame) {

		return (frame.getCategory() == TransactionFrame.CATEGORY_JMS);
	}

	/**
	 * The state must contain "<Producer " for sends or "<Consumer " for receives.
	 */
	private boolean hasJMSSessionData(TransactionFrame frame, boolean sending) {

		return frame.getState().contains(sending ? "<Producer " : "<Consumer ");
	}

	private boolean isRMI(TransactionFrame frame) {

		int category = frame.getCategory();
		return (category == TransactionFrame.CATEGORY_RMI || category == TransactionFrame.CATEGORY_RMI_HTTP
				|| category == TransactionFrame.CATEGORY_RMI_SSL);
	}

	private boolean isEJB(TransactionFrame frame) {

		return (frame.getCategory() == TransactionFrame.CATEGORY_EJB);
	}

	private boolean isJava(TransactionFrame frame) {

		return isEJB(frame) || isRMI(frame);
	}

	private boolean isCICS(TransactionFrame frame) {

		return (frame.getCategory() == TransactionFrame.CATEGORY_CICS);
	}

	private boolean isIbmMQ(TransactionFrame frame) {

		return (frame.getCategory() == TransactionFrame.CATEGORY_MQ);
	}

	private boolean isIbmWPS(TransactionFrame frame) {

		return (frame.getCategory() == TransactionFrame.CATEGORY_WPS);
	}

	private boolean isWebService(TransactionFrame frame) {

		int category = frame.getCategory();
		return (category == TransactionFrame.CATEGORY_WS_HTTP || category == TransactionFrame.CATEGORY_WS_HTTPS);
	}

	private boolean isREST(TransactionFrame frame) {

		int category = frame.getCategory();
		return (category == TransactionFrame.CATEGORY_REST_HTTP);
	}

	/**
	 * Example: a frame of 5 with children of 2 and 3, where the 3 has a child of 1, totals 11.
	 */
	private long sumAllChildCpuTimes(TransactionFrame frame) {

		long cpuTime = frame.getCpuDuration();
		for (TransactionFrame child : TransactionFrameUtils.getChildren(frame))
			cpuTime += sumAllChildCpuTimes(child);
		return cpuTime;
	}

	/**
	 * Does nothing for a frame without a parent. Otherwise it appends the frame to the list keyed
	 * by the parent's frame ID.
	 */
	private void setAside(TransactionFrame frame, Map<String, List<TransactionFrame>> setAsideMap, String bagKey) {

		TransactionFrame parent = frame.getParent();
		if (parent == null)
			return;
		String parentId = parent.getFrameId();
		// For an exception frame whose parent has no ID, the frame itself becomes the key and the
		// bag owner.
		if (parentId == null && isExceptionFrame(frame)) {
			parentId = frame.getFrameId();
			parent = frame;
		}
		List<TransactionFrame> list = setAsideMap.get(parentId);
		if (list == null) {
			// The bag is attached only when a key's list is first created; later frames are added
			// to the same list object, so the bag stays current.
			setAsideMap.put(parentId, list = new ArrayList<TransactionFrame>());
			if (parent != null && bagKey != null)
				parent.set(bagKey, (Serializable) list);
		}
		list.add(frame);
	}

	public TransactionFrame getRoot() {

		return root;
	}

	public List<TransactionFrame> getLogFrames(String frameId) {

		return logFrames.get(frameId);
	}

	/**
	 * Flattens every container's list in the order the containers were created.
	 */
	public List<TransactionFrame> getSQLFrames() {

		List<TransactionFrame> result = new LinkedList<TransactionFrame>();
		for (List<TransactionFrame> list : sqlFrames.values())
			result.addAll(list);
		return result;
	}

	public List<TransactionFrame> getSQLFrames(String frameId) {

		return sqlFrames.get(frameId);
	}

	public List<TransactionFrame> getExceptionFrames(String frameId) {

		return exceptionFrames.get(frameId);
	}

	/**
	 * Returns null when the state is null or has no send/recv JMS element; hash and message ID may
	 * each be null.
	 */
	private static JMSFrameDescription describeJMSFrame(TransactionFrame frame) {

		String state = frame.getState();
		if (state == null)
			return null;
		String type = null, hash = null, id = null;
		MatchResult frameMR = TransactionFrameUtils.toMatchResult(TYPE_HASH_PATTERN, state);
		if (frameMR != null) {
			type = frameMR.group(1);
			hash = frameMR.group(2);
		}
		frameMR = TransactionFrameUtils.toMatchResult(ID_PATTERN, state);
		if (frameMR != null)
			id = frameMR.group(1);
		return type == null ? null : new JMSFrameDescription(type, hash, id);
	}

	private static final class JMSFrameDescription {

		private final String type, hash, id;

		private JMSFrameDescription(String type, String hash, String id) {

			this.type = type;
			this.hash = hash;
			this.id = id;
		}

		@Override
		public boolean equals(Object object) {

			if (this == object)
				return true;
			if (object == null || getClass() != object.getClass())
				return false;
			JMSFrameDescription that = (JMSFrameDescription) object;
			// Two descriptions are equal when the types match and the identity hash is non-empty
			// and equal, or when the message ID is non-empty and equal, whatever the types.
			return (type.equals(that.type) && !StringUtils.isEmpty(hash) && hash.equals(that.hash))
					|| (!StringUtils.isEmpty(id) && id.equals(that.id));
		}

		@Override
		public int hashCode() {

			return type.hashCode();
		}
	}
}
