package com.obvelor.lisa.remote.profiler;

import com.obvelor.lisa.remote.transactions.serializers.SamplingFrameMarshaller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A call tree node keyed by method name; a null method marks the root.
 */
public class SamplingFrame implements Serializable {
	private static final String CR = System.getProperty("line.separator", "\n");

	private static boolean s_instrumentAgent = false;
	private static boolean s_instrumentJava = false;

	///////////////////////////////////////////////////////////////////////////
	// Instance fields
	///////////////////////////////////////////////////////////////////////////

	private String m_guid;
	private String m_method;
	private long m_hits;
	private long m_extra;
	private String m_parentId;
	private SamplingFrame m_parent;

	private Map /* <String, SamplingFrame> */m_children;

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
		return m_method == null;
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

	/**
	 * "a.b.C.m" gives "a.b.C"; a method without a dot gives null.
	 */
	public String getClassName() {
		if (m_method == null) {
			return "[root]";
		}
		int idx = m_method.lastIndexOf('.');
		if (idx > -1) {
			return m_method.substring(0, idx);
		}
		return null;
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

	public void addChild(SamplingFrame child) {
		if (m_children == null) {
			m_children = new HashMap();
		}

		// A child with the same method replaces the existing one.
		m_children.put(child.getMethod(), child);
	}

	/**
	 * An existing child is incremented by 1 whatever hits is; only a new child takes hits as its
	 * start count.
	 */
	public SamplingFrame addChild(String method, int hits) {
		if (m_children == null) {
			m_children = new HashMap();
		}

		SamplingFrame match = (SamplingFrame) m_children.get(method);

		if (match != null) {
			match.m_hits += 1;
		} else {
			match = new SamplingFrame(method, hits);
			match.m_parent = this;

			m_children.put(method, match);
		}
		return match;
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
			current = current.addChild(method, 1);
		}
	}

	public void merge(String[] st) {

		SamplingFrame current = this;

		for (int i = st.length - 1; i > -1; i--) {
			if (isExcludedFrame(st[i])) {
				return;
			}
			current = current.addChild(st[i], 1);
		}
	}

	public void merge(SamplingFrame frame) {
		
	}
	
	public void computeTimes(double multiplier) {
		// The scaled count is cut to int.
		setHits((int) (multiplier * getHits()));
		if (m_children != null) {
			Iterator i = m_children.values().iterator();
			while (i.hasNext()) {
				((SamplingFrame) i.next()).computeTimes(multiplier);
			}
		}
	}

	public String toString() {
		return "[" + m_method + "]";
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
		sb.append("[").append(frame.m_method).append("][").append(frame.m_hits).append("]").append(CR);
		if (frame.m_children != null) {
			for (Iterator i = frame.m_children.values().iterator(); i.hasNext();) {
				toString((SamplingFrame) i.next(), sb, depth + 1);
			}
		}
	}
}
