package com.obvelor.lisa.remote.profiler;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.serializers.SamplingFrameMarshaller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A call tree node: class, method, signature and line of a sampled (or, once stitched, a
 * transaction) frame. A frame without a parent is the root; thread nodes below the root carry the
 * thread name as method and no class. The extra count is the CPU time in nanoseconds.
 */
public class SamplingFrame implements Serializable, Cloneable {
	private static final String CR = System.getProperty("line.separator", "\n");

	private static boolean s_instrumentAgent = false;
	private static boolean s_instrumentJava = false;

	///////////////////////////////////////////////////////////////////////////
	// Instance fields
	///////////////////////////////////////////////////////////////////////////

	private String m_guid;
	private String m_className;
	private String m_method;
	private String m_signature;
	private int m_lineNo = -1;
	private long m_agentGuid;
	private String m_threadName;
	private long m_hits;
	private long m_extra;
	private String m_parentId;
	private SamplingFrame m_parent;

	private Map /* <String, SamplingFrame> */m_children;

	private transient TransactionFrame m_transactionFrame;
	private transient Map<String, Object> m_bag;
	private transient double m_percent;

	///////////////////////////////////////////////////////////////////////////
	// Methods
	///////////////////////////////////////////////////////////////////////////

	public static void setInstrumentedAgent(boolean on) {
		s_instrumentAgent = on;
	}

	public static void setInstrumentedJava(boolean on) {
		s_instrumentJava = on;
	}

	public SamplingFrame() {
		// empty
	}

	public SamplingFrame(String method, int hits) {
		m_method = method;
		m_hits = hits;
	}

	public boolean isRoot() {
		return m_parent == null;
	}

	public SamplingFrame getRoot() {
		SamplingFrame f = this;
		while (f.m_parent != null) {
			f = f.m_parent;
		}
		return f;
	}

	public String getGuid() {
		return m_guid;
	}

	public void setGuid(String guid) {
		m_guid = guid;
	}

	public String getMethod() {
		return m_method;
	}

	public void setMethod(String method) {
		m_method = method;
	}

	public String getClassName() {
		return m_className;
	}

	public void setClassName(String className) {
		m_className = className;
	}

	/** The VM signature of the method, "" when the sample did not give it. */
	public String getSignature() {
		return m_signature != null ? m_signature : "";
	}

	public void setSignature(String signature) {
		m_signature = signature;
	}

	/** The sampled line: -1 unknown, -2 a native method. */
	public int getLineNo() {
		return m_lineNo;
	}

	public void setLineNo(int lineNo) {
		m_lineNo = lineNo;
	}

	public long getAgentGuid() {
		return m_agentGuid;
	}

	public void setAgentGuid(long agentGuid) {
		m_agentGuid = agentGuid;
	}

	public String getThreadName() {
		return m_threadName;
	}

	public void setThreadName(String threadName) {
		m_threadName = threadName;
	}

	/** CPU time in nanoseconds (the extra count). */
	public long getCpuTime() {
		return m_extra;
	}

	public void setCpuTime(long cpuTime) {
		m_extra = cpuTime;
	}

	/** The transaction frame this node stands for, once stitched. */
	public TransactionFrame getTransactionFrame() {
		return m_transactionFrame;
	}

	public void setTransactionFrame(TransactionFrame frame) {
		m_transactionFrame = frame;
	}

	public double getPercent() {
		return m_percent;
	}

	public void setPercent(double percent) {
		m_percent = percent;
	}

	/** A value of the property bag; viewers keep their marks there. */
	public Object get(String key) {
		return m_bag != null ? m_bag.get(key) : null;
	}

	public void set(String key, Object value) {
		if (m_bag == null) {
			m_bag = new HashMap<String, Object>();
		}
		m_bag.put(key, value);
	}

	public long getHits() {
		return m_hits;
	}

	public void setHits(long hits) {
		m_hits = hits;
	}

	public long getExtra() {
		return m_extra;
	}

	public void setExtra(long extra) {
		m_extra = extra;
	}

	public String getParentId() {
		return m_parentId;
	}

	public void setParentId(String parentId) {
		m_parentId = parentId;
	}

	public SamplingFrame getParent() {
		return m_parent;
	}

	public void setParent(SamplingFrame parent) {
		m_parent = parent;
	}

	/**
	 * Returns a new list, so changing it does not change this frame's children.
	 */
	public List getChildren() {
		return m_children != null ? new ArrayList(m_children.values()) : new ArrayList(0);
	}

	/** The children, most hits first. */
	public List getSortedChildren() {
		List children = getChildren();
		Collections.sort(children, new Comparator() {
			public int compare(Object o1, Object o2) {
				long h1 = ((SamplingFrame) o1).m_hits;
				long h2 = ((SamplingFrame) o2).m_hits;
				return h1 > h2 ? -1 : h1 < h2 ? 1 : 0;
			}
		});
		return children;
	}

	public void addChild(SamplingFrame child) {
		if (m_children == null) {
			m_children = new LinkedHashMap();
		}

		// A child with the same class, method, signature and line replaces the existing one.
		m_children.put(child.key(), child);
	}

	/**
	 * An existing child is incremented by 1 whatever hits is; only a new child takes hits as its
	 * start count.
	 */
	public SamplingFrame addChild(String method, int hits) {
		return addChild(null, method, -1, hits);
	}

	private SamplingFrame addChild(String className, String method, int line, int hits) {
		if (m_children == null) {
			m_children = new LinkedHashMap();
		}

		String key = key(className, method, null, line, null);
		SamplingFrame match = (SamplingFrame) m_children.get(key);

		if (match != null) {
			match.m_hits += 1;
		} else {
			match = new SamplingFrame(method, hits);
			match.m_className = className;
			match.m_lineNo = line;
			match.m_parent = this;

			m_children.put(key, match);
		}
		return match;
	}

	private String key() {
		return key(m_className, m_method, m_signature, m_lineNo, m_transactionFrame != null ? m_transactionFrame.getFrameId() : null);
	}

	private static String key(String className, String method, String signature, int line, String frameId) {
		StringBuffer sb = new StringBuffer();
		if (className != null) {
			sb.append(className).append('.');
		}
		sb.append(method);
		if (signature != null) {
			sb.append(signature);
		}
		sb.append(':').append(line);
		if (frameId != null) {
			sb.append('#').append(frameId);
		}
		return sb.toString();
	}

	public void merge(StackTraceElement[] st) {
		if (st == null) {
			return;
		}

		SamplingFrame current = this;

		// Walks from the outermost call inward, so the root's children are thread entry points; at
		// the first excluded frame the rest of the stack is dropped.
		for (int i = st.length - 1; i > -1; i--) {
			String method = st[i].getClassName() + "." + st[i].getMethodName();
			if (isExcludedFrame(method)) {
				return;
			}
			current = current.addChild(st[i].getClassName(), st[i].getMethodName(), st[i].getLineNumber() < -1 ? -2 : st[i].getLineNumber() < 0 ? -1 : st[i].getLineNumber(), 1);
		}
	}

	public void merge(String[] st) {

		SamplingFrame current = this;

		for (int i = st.length - 1; i > -1; i--) {
			if (isExcludedFrame(st[i])) {
				return;
			}
			int idx = st[i].lastIndexOf('.');
			current = current.addChild(idx > -1 ? st[i].substring(0, idx) : null, idx > -1 ? st[i].substring(idx + 1) : st[i], -1, 1);
		}
	}

	/**
	 * Adds the hits and CPU time of the frame and, matched by class, method, signature and line, of
	 * its children into this tree; unmatched children are copied in.
	 */
	public void merge(SamplingFrame frame) {
		if (frame == null || frame == this) {
			return;
		}
		m_hits += frame.m_hits;
		m_extra += frame.m_extra;
		if (frame.m_children != null) {
			for (Iterator i = frame.m_children.values().iterator(); i.hasNext();) {
				mergeChild(((SamplingFrame) i.next()).clone(false));
			}
		}
	}

	private void mergeChild(SamplingFrame child) {
		SamplingFrame match = m_children != null ? (SamplingFrame) m_children.get(child.key()) : null;
		if (match != null) {
			match.merge(child);
		} else {
			child.m_parent = this;
			child.m_parentId = m_guid;
			addChild(child);
		}
	}

	/**
	 * A deep copy of this tree. With mergeLines the children that differ only by line number are
	 * merged into one node without a line.
	 */
	public SamplingFrame clone(boolean mergeLines) {
		SamplingFrame copy;
		try {
			copy = (SamplingFrame) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.toString());
		}
		copy.m_parent = null;
		copy.m_children = null;
		copy.m_bag = m_bag != null ? new HashMap<String, Object>(m_bag) : null;
		if (m_children != null) {
			for (Iterator i = m_children.values().iterator(); i.hasNext();) {
				SamplingFrame child = ((SamplingFrame) i.next()).clone(mergeLines);
				if (mergeLines && child.m_transactionFrame == null) {
					child.m_lineNo = -1;
				}
				copy.mergeChild(child);
			}
		}
		return copy;
	}

	/**
	 * Builds the call tree of a transaction: each transaction frame becomes a node, under it the
	 * samples its call tree holds below its own method, and its child transaction frames are put
	 * in place of the sampled calls of the same method (or added when no sample holds them).
	 *
	 * @return a root holding the tree of the frame
	 */
	public static SamplingFrame stitch(TransactionFrame frame) {
		SamplingFrame root = new SamplingFrame();
		if (frame != null) {
			stitch(frame, root);
		}
		return root;
	}

	private static void stitch(TransactionFrame tf, SamplingFrame parent) {
		SamplingFrame node = null;
		if (tf.getCallTree() != null) {
			SamplingFrame sampled = tf.getCallTree().find(tf.getClassName(), tf.getMethod());
			if (sampled != null) {
				node = sampled.clone(false);
			}
		}
		boolean attached = false;
		if (node == null) {
			node = parent.find(tf.getClassName(), tf.getMethod());
			attached = node != null;
			if (node == null) {
				node = new SamplingFrame();
			}
		}
		if (attached) {
			node.m_parent.m_children.remove(node.key());
		}
		node.m_className = tf.getClassName();
		node.m_method = tf.getMethod();
		node.m_signature = tf.getSignature();
		node.m_agentGuid = tf.getAgentGuid();
		node.m_threadName = tf.getThreadName();
		node.m_transactionFrame = tf;
		node.m_extra = tf.getCpuDuration();
		if (node.m_hits == 0) {
			node.m_hits = tf.getClockDuration() / 1000000;
		}
		SamplingFrame target = attached ? node.m_parent : parent;
		node.m_parent = target;
		node.m_parentId = target.m_guid;
		target.addChild(node);
		List children = tf.getChildren();
		if (children != null) {
			for (Iterator i = new ArrayList(children).iterator(); i.hasNext();) {
				stitch((TransactionFrame) i.next(), node);
			}
		}
	}

	/** The first frame below this one, breadth first, of that class and method not yet stitched. */
	private SamplingFrame find(String className, String method) {
		LinkedList queue = new LinkedList(getChildren());
		while (!queue.isEmpty()) {
			SamplingFrame f = (SamplingFrame) queue.removeFirst();
			if (f.m_transactionFrame == null && method != null && method.equals(f.m_method)
					&& (className == null ? f.m_className == null : className.equals(f.m_className))) {
				return f;
			}
			queue.addAll(f.getChildren());
		}
		return null;
	}
	
	public void computeTimes(double multiplier) {
		// The scaled count is cut to long.
		setHits((long) (multiplier * getHits()));
		if (m_children != null) {
			Iterator i = m_children.values().iterator();
			while (i.hasNext()) {
				((SamplingFrame) i.next()).computeTimes(multiplier);
			}
		}
	}

	public String toString() {
		return "[" + (m_className != null ? m_className + "." : "") + m_method + "]";
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();
		SamplingFrameMarshaller.toXML(sb, this);
		return sb.toString();
	}

	public SamplingFrame fromXML(String xml) {
		SamplingFrameMarshaller.fromXML(xml, this);
		return this;
	}

	public String toDebugString() {
		StringBuffer sb = new StringBuffer();
		toString(this, sb, 0);
		return sb.toString();
	}

	///////////////////////////////////////////////////////////////////////////
	// Helper methods
	///////////////////////////////////////////////////////////////////////////

	private static boolean isExcludedFrame(String method) {

		// Agent frames and most java.* frames are dropped unless enabled; thread, timer,
		// concurrency, reflection and AWT frames are kept so stacks keep their entry points.
		if (!s_instrumentAgent && method.startsWith("com.obvelor.lisa.remote.")) {
			return true;
		}

		if (!s_instrumentJava && method.startsWith("java.")) {
			if (!(method.startsWith("java.lang.Thread") || method.startsWith("java.util.TimerThread") || method
					.startsWith("java.util.concurrent.") || method.startsWith("java.lang.reflect.") || method.startsWith("java.awt."))) {
				return true;
			}
		}

		return false;
	}

	private static void toString(SamplingFrame frame, StringBuffer sb, int depth) {
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		sb.append(frame).append("[").append(frame.m_hits).append("]").append(CR);
		if (frame.m_children != null) {
			for (Iterator i = frame.m_children.values().iterator(); i.hasNext();) {
				toString((SamplingFrame) i.next(), sb, depth + 1);
			}
		}
	}
}
