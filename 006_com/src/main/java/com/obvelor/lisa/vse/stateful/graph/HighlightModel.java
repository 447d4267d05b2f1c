package com.obvelor.lisa.vse.stateful.graph;

import com.obvelor.lisa.vse.stateful.sieditor.TransactionTreeNode;

import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages any paths or nodes that should be highlighted in the graph.
 */
public final class HighlightModel {
	private Map<TransactionTreeNode, Paint> highlightedNodes = new HashMap<TransactionTreeNode, Paint>();
	private Map<Pair, Paint> highlightedPaths = new HashMap<Pair, Paint>();
	
	/**
	 * Gets whether or not there are any highlights.
	 */
	public boolean highlightsExist() {
		// Lets the graph skip the highlight pass entirely when nothing is highlighted.
		return highlightedNodes.size() > 0 || highlightedPaths.size() > 0;
	}
	
	/**
	 * Returns {@code true} if the path from {@code from} to {@code to} is
	 * highlighted.
	 */
	public boolean isPathHighlighted(TransactionTreeNode from, TransactionTreeNode to) {
		return getHighlightPaint(from, to) != null;
	}
	
	/**
	 * Gets the paint used to draw {@code node} and the paths around it.
	 */
	public Paint getHighlightPaint(TransactionTreeNode node) {
		Paint result = highlightedNodes.get(node);
		
		// A node-specific paint wins over any path that runs through the node.
		if (result == null) {
			Pair pair = findPair(node);
			if (pair != null) {
				result = highlightedPaths.get(pair);
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the paint used to draw the path from {@code from} to {@code to}.
	 * If it is not highlighted, then {@code null} is returned.
	 */
	public Paint getHighlightPaint(TransactionTreeNode from, TransactionTreeNode to) {
		// The edge counts only if the parent also lies on the same path, so both ends of the edge
		// are on it.
		for (Map.Entry<Pair, Paint> entry : highlightedPaths.entrySet()) {
			Pair pair = entry.getKey();
			if (pair.impliedPathContains(to) && pair.impliedPathContains(from)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private Pair findPair(TransactionTreeNode node) {
		// HashMap order makes the choice arbitrary when several paths contain the node.
		for (Pair pair : highlightedPaths.keySet()) {
			if (pair.impliedPathContains(node)) {
				return pair;
			}
		}
		
		return null;
	}
	
	/**
	 * Adds a highlighted node to be drawn with {@code paint}.
	 */
	public void addHighlightedNode(TransactionTreeNode node, Paint paint) {
		highlightedNodes.put(node, paint);
	}

	/**
	 * Removes the highlight from {@code node}.
	 */
	public void removeHighlightedNode(TransactionTreeNode node) {
		highlightedNodes.remove(node);
	}

	/**
	 * Sets the highlighted node, clearing all other highlights.
	 */
	public void setHighlightedNode(TransactionTreeNode node, Paint paint) {
		clear();
		addHighlightedNode(node, paint);
	}
	
	/**
	 * Adds an implied path to be highlighted.
	 */
	public void addHighlightedPath(TransactionTreeNode from, TransactionTreeNode to, Paint paint) {
		highlightedPaths.put(new Pair(from, to), paint);
	}
	
	/**
	 * Removes a highlight from the implied path.
	 */
	public void removeHighlightedPath(TransactionTreeNode from, TransactionTreeNode to) {
		highlightedPaths.remove(new Pair(from, to));
	}
	
	/**
	 * Sets the implied highlighted path, clearing all other highlights.
	 */
	public void setHighlightedPath(TransactionTreeNode from, TransactionTreeNode to, Paint paint) {
        clear();
        addHighlightedPath(from, to, paint);
	}

	/**
	 * Clears all node and path highlights.
	 */
	public void clear() {
		highlightedNodes.clear();
		highlightedPaths.clear();
	}
	
	/**
	 * A path runs from node2 upward through its ancestors to node1; node1 must be an ancestor of
	 * node2.
	 */
	private static final class Pair {
		private TransactionTreeNode node1;
		private TransactionTreeNode node2;

		Pair(TransactionTreeNode node1, TransactionTreeNode node2) {
			this.node1 = node1;
			this.node2 = node2;
		}
		
		boolean impliedPathContains(TransactionTreeNode node) {
			TransactionTreeNode test = node2;
			
			// Stops at node1's parent so node1 itself is included. If node1 is not an ancestor,
			// the walk runs to the root and every ancestor of node2 counts.
			while (test != null && !test.equals(node1.getParent())) {
				if (test.equals(node)) return true;
				test = (TransactionTreeNode)test.getParent();
			}
			
			return false;
		}

		public boolean equals(Object object) {
			if (object instanceof Pair) {
				Pair theOther = (Pair) object;
				return node1.equals(theOther.node1) && node2.equals(theOther.node2);
			} else
				return false;
		}

		public int hashCode() {
			// Consistent with equals; swapping node1 and node2 gives the same hash but not
			// equality.
			return node1.hashCode() ^ node2.hashCode();
		}
		
		public String toString() {
			return "Pair[node1=" + node1 + ", node2=" + node2 + "]";
		}
	}
}
