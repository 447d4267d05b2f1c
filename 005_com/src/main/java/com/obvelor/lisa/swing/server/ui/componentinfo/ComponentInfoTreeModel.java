/*
 * Keeps a Swing tree of ComponentInfo nodes, with windows as children of one label root, in step
 * as components are added, removed, updated or cleared. Each mutator holds the model's lock while
 * it changes the nodes. It then uses EventQueue.invokeLater to send the matching listener
 * notification on the event thread. Nodes are located by findTreeNode, which walks a component's
 * ID path from its window downward, first with quick-search matchers and, only when they find
 * ambiguous matches, with full-search matchers. The TreeModel accessors take the same lock, so
 * views read nodes that the mutators are not changing at that moment.
 */
package com.obvelor.lisa.swing.server.ui.componentinfo;

import com.obvelor.lisa.swing.common.ComponentInfo;
import com.obvelor.lisa.swing.common.finder.FullSearchMatcherListFactory;
import com.obvelor.lisa.swing.common.finder.Matcher;
import com.obvelor.lisa.swing.common.finder.MatcherListFactory;
import com.obvelor.lisa.swing.common.finder.QuickSearchMatcherListFactory;
import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.id.WindowId;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComponentInfoTreeModel extends DefaultTreeModel {
	private static final Log logger = LogFactory.getLog(ComponentInfoTreeModel.class);

	public ComponentInfoTreeModel() {
		// The root has no ComponentInfo; top-level windows are added as its direct children.
		super(new ComponentInfoTreeNode());
	}

	/**
	 * Adds the component and its children to this tree. An existing node for the same component
	 * is replaced. A component whose parent is not in the tree is only added if it is a root
	 * window. Will notify all event listeners of nodes inserted or structure changed.
	 * @param componentInfo the component information object representing the node to add.
	 */
	public synchronized void addComponent(ComponentInfo componentInfo) {
		logger.debug("addComponentId(): componentInfo=" + componentInfo);

		if (componentInfo == null) {
			return;
		}

		ComponentId componentId = componentInfo.getComponentId();
		if (componentId == null) {
			logger.debug("addComponentId(): ComponentId is null.");
			return;
		}

		// A path of length 1 means the component is its own root window; this decides both where
		// an orphan may go and which event is fired.
		ComponentId[] pathToRoot = componentId.getPathToRoot();
		ComponentId rootId = componentId.getRootId();
		if (! (rootId instanceof WindowId)) {
			logger.debug("addComponentId(): Couldn't find ancestor window for component ID, componentId=" + componentId.toDebugString());
			return;
		}

		ComponentInfoTreeNode rootNode = (ComponentInfoTreeNode)getRoot();
		ComponentInfoTreeNode existingTreeNode = findTreeNode(componentId);
		if (existingTreeNode == null) {
			logger.debug("addComponentId(): Couldn't find existing tree node for component, componentId=" + componentId);
		}

		// An existing node keeps its current parent, so a replacement stays at the same place; a
		// new node is looked up by its parent's ID instead.
		ComponentInfoTreeNode parentTreeNode = null;
		if (existingTreeNode != null) {
			parentTreeNode = (ComponentInfoTreeNode)existingTreeNode.getParent();
		}
		else {
			parentTreeNode = findTreeNode(componentId.getParentId());
		}

		if (parentTreeNode == null) {
			logger.debug("addComponentId(): Couldn't find parent tree node for component, componentId=" + componentId);
			// A component with ancestors but no parent node in the tree is dropped, because its
			// ancestors were never added; only a window goes straight under the root.
			if (pathToRoot.length > 1) {
				logger.debug("addComponentId(): Can't add component, component isn't a root window, componentId=" + componentId);
				return;
			}
			else {
				parentTreeNode = rootNode;
			}
		}

		ComponentInfoTreeNode componentNode = new ComponentInfoTreeNode(componentInfo);
		boolean nodeReplaced;
		// Removing and inserting at the same index keeps sibling order, and the old node's whole
		// subtree is discarded and rebuilt below.
		if (existingTreeNode != null) {
			nodeReplaced = true;
			int childIndex = parentTreeNode.getIndex(existingTreeNode);
			parentTreeNode.remove(childIndex);
			parentTreeNode.insert(componentNode, childIndex);
		}
		else {
			nodeReplaced = false;
			parentTreeNode.add(componentNode);
		}

		// Child nodes come from componentInfo's children, not from the replaced node.
		addRecursive(componentNode);
		ComponentInfoTreeNode finalParentTreeNode = parentTreeNode;
		// The runnable retakes the model lock and reads the index again, because later calls may
		// move or remove the node before it runs.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				synchronized (ComponentInfoTreeModel.this) {
					int currentIndex = finalParentTreeNode.getIndex(componentNode);
					// A full structure change is sent for a replacement, a new window, or a node
					// already gone (index -1), since an insertion event needs a valid current
					// index.
					if (nodeReplaced || pathToRoot.length == 1 || currentIndex < 0) {
						nodeStructureChanged(finalParentTreeNode);
					}
					else {
						nodesWereInserted(finalParentTreeNode, new int[] { currentIndex });
					}
				}
			}
		});
	}

	/**
	 * Depth-first: each child's subtree is built before the child is attached, and children keep
	 * the order of ComponentInfo.getChildAt.
	 */
	private void addRecursive(ComponentInfoTreeNode treeNode) {
		ComponentInfo componentInfo = (ComponentInfo)treeNode.getUserObject();
		int childCount = componentInfo.getChildCount();
		for (int i = 0; i < childCount; i++) {
			ComponentInfo childComponentInfo = componentInfo.getChildAt(i);
			ComponentInfoTreeNode childTreeNode = new ComponentInfoTreeNode(childComponentInfo);
			addRecursive(childTreeNode);
			treeNode.add(childTreeNode);
		}
	}

	/**
	 * Removes the component's node from this tree. Ancestors will not be removed. Will notify
	 * all event listeners of nodes removed.
	 * @param componentInfo the component information object representing the node to remove.
	 */
	public synchronized void removeComponent(ComponentInfo componentInfo) {
		logger.debug("removeComponent(): componentInfo=" + componentInfo);

		if (componentInfo == null) {
			return;
		}

		ComponentId componentId = componentInfo.getComponentId();
		if (componentId == null) {
			logger.debug("removeComponent(): ComponentId is null.");
			return;
		}

		ComponentId rootId = componentId.getRootId();
		if (! (rootId instanceof WindowId)) {
			logger.debug("removeComponent(): Couldn't find ancestor window for component ID, componentId=" + componentId.toDebugString());
			return;
		}

		ComponentInfoTreeNode existingTreeNode = findTreeNode(componentId);
		if (existingTreeNode == null) {
			logger.debug("removeComponent(): Couldn't find existing tree node for component, componentId=" + componentId);
			return;
		}

		ComponentInfoTreeNode parentTreeNode = (ComponentInfoTreeNode)existingTreeNode.getParent();
		// The index is taken before removal so the event reports the position the node had.
		int childIndex = parentTreeNode.getIndex(existingTreeNode);
		parentTreeNode.remove(childIndex);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				nodesWereRemoved(parentTreeNode, new int[] { childIndex }, new Object[] { existingTreeNode });
			}
		});
	}

	/**
	 * Updates the component in this tree. If the children of the component are not populated,
	 * only the properties and image of the existing node are updated; otherwise the node is
	 * replaced together with its children. Will notify all event listeners of nodes changed
	 * or nodes removed/inserted.
	 * @param componentInfo the component information object representing the node to update.
	 */
	public synchronized void updateComponent(ComponentInfo componentInfo) {
		if (componentInfo == null) {
			return;
		}

		ComponentId componentId = componentInfo.getComponentId();
		if (componentId == null) {
			logger.debug("updateComponent(): ComponentId is null.");
			return;
		}

		ComponentId rootId = componentId.getRootId();
		if (! (rootId instanceof WindowId)) {
			logger.debug("updateComponent(): Couldn't find ancestor window for component ID, componentId=" + componentId.toDebugString());
			return;
		}

		ComponentInfoTreeNode existingTreeNode = findTreeNode(componentId);
		if (existingTreeNode == null) {
			logger.debug("updateComponent(): Couldn't find existing tree node for component, componentId=" + componentId);
			return;
		}

		ComponentInfoTreeNode parentTreeNode = (ComponentInfoTreeNode)existingTreeNode.getParent();
		boolean nodeReplaced;
		int childIndex;
		// Without populated children only properties and image are copied into the existing
		// ComponentInfo, leaving the node and its subtree in place; childIndex is then unused.
		if (! componentInfo.isChildrenPopulated()) {
			ComponentInfo existingComponentInfo = existingTreeNode.getComponentInfo();
			existingComponentInfo.setComponentProperties(componentInfo.getComponentProperties());
			existingComponentInfo.setComponentImage(componentInfo.getComponentImage());
			nodeReplaced = false;
			childIndex = -1;
		}
		else {
			// With children the node is replaced at its index and its subtree rebuilt from the new
			// ComponentInfo.
			ComponentInfoTreeNode componentNode = new ComponentInfoTreeNode(componentInfo);
			childIndex = parentTreeNode.getIndex(existingTreeNode);
			parentTreeNode.remove(childIndex);
			parentTreeNode.insert(componentNode, childIndex);
			nodeReplaced = true;
			addRecursive(componentNode);
		}

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Listeners see the old node removed and the new one inserted at the same index.
				if (nodeReplaced) {
					nodesWereRemoved(parentTreeNode, new int[] { childIndex }, new Object[] { existingTreeNode });
					nodesWereInserted(parentTreeNode, new int[] { childIndex });
				}
				else {
					nodeChanged(existingTreeNode);
				}
			}
		});
	}

	/**
	 * Removes all components from this tree. Will notify all event listeners of structure changed.
	 */
	public synchronized void removeAllComponents() {
		ComponentInfoTreeNode rootNode = (ComponentInfoTreeNode)getRoot();
		// The root node itself stays, so windows can be added again afterwards.
		rootNode.removeAllChildren();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				nodeStructureChanged(rootNode);
			}
		});
	}

	/**
	 * Returns the single node that matches the ID's whole path, or null for a null ID, no match,
	 * or a match that stays ambiguous after both searches.
	 */
	public synchronized ComponentInfoTreeNode findTreeNode(ComponentId componentId) {
		if (componentId == null) {
			return null;
		}

		List rootToComponentPathList = Arrays.asList(componentId.getPathToRoot());
		// getPathToRoot runs from the component up, so it is reversed to start at the window; for
		// example [button, panel, frame] becomes [frame, panel, button].
		Collections.reverse(rootToComponentPathList);
		ComponentId[] rootToComponentPath = new ComponentId[rootToComponentPathList.size()];
		rootToComponentPath = (ComponentId[])rootToComponentPathList.
				toArray(rootToComponentPath);

		// The search starts among the root's children, so the label root is never matched.
		List availableTreeNodes = new ArrayList();
		ComponentInfoTreeNode rootNode = (ComponentInfoTreeNode)getRoot();
		for (int i = 0; i < rootNode.getChildCount(); i++) {
			availableTreeNodes.add(rootNode.getChildAt(i));
		}

		MatcherListFactory factory = new QuickSearchMatcherListFactory();
		// Filled with one entry each time a matcher for the last path element matched more than
		// one node; only whether it is empty is used.
		List multipleNodeCountList = new ArrayList();
		ComponentInfoTreeNode foundNode = findTreeNodeImpl(rootToComponentPath, 0, availableTreeNodes,
				factory, multipleNodeCountList);
		if (foundNode != null) {
			return foundNode;
		}
		else if (multipleNodeCountList.size() == 0) {
			return null;
		}

		// The quick search only found ambiguous matches; retry with the full search matchers.
		factory = new FullSearchMatcherListFactory();
		multipleNodeCountList = new ArrayList();
		return findTreeNodeImpl(rootToComponentPath, 0, availableTreeNodes, factory,
				multipleNodeCountList);
	}

	/**
	 * Tries the factory's matchers for the path element in order against the candidates. At the
	 * last element a unique match is returned. Otherwise the count is recorded and the next
	 * matcher is tried. At earlier elements, the children of every matching node become candidates
	 * for the next element, and a failed descent falls back to the next matcher. For example, if
	 * two panels match, the children of both are searched for the button.
	 */
	private ComponentInfoTreeNode findTreeNodeImpl(ComponentId[] rootToComponentPath, int pathIndex,
            List availableTreeNodes, MatcherListFactory factory, List multipleNodeCountList) {
		ComponentId componentId = rootToComponentPath[pathIndex];
		List matcherSearchList = factory.createMatcherList(componentId);
		Iterator matcherSearchListIter = matcherSearchList.iterator();
		while (matcherSearchListIter.hasNext()) {
			Matcher matcher = (Matcher)matcherSearchListIter.next();
			List foundTreeNodes = new ArrayList();
			findTreeNodesImpl(matcher, availableTreeNodes, foundTreeNodes);
			if (pathIndex == rootToComponentPath.length - 1) {
				int numberOfNodesFound = foundTreeNodes.size();
				if (numberOfNodesFound == 1) {
					return (ComponentInfoTreeNode)foundTreeNodes.get(0);
				}
				else if (numberOfNodesFound > 1) {
					multipleNodeCountList.add(new Integer(numberOfNodesFound));
				}
			}
			else if (foundTreeNodes.size() > 0) {
				List childTreeNodesList = new ArrayList();
				Iterator foundTreeNodesIter = foundTreeNodes.iterator();
				while (foundTreeNodesIter.hasNext()) {
					ComponentInfoTreeNode foundTreeNode = (ComponentInfoTreeNode)foundTreeNodesIter.next();
					for (int i = 0; i < foundTreeNode.getChildCount(); i++) {
						childTreeNodesList.add(foundTreeNode.getChildAt(i));
					}
				}

				ComponentInfoTreeNode foundTreeNode =
					findTreeNodeImpl(rootToComponentPath, pathIndex + 1, childTreeNodesList, factory,
							multipleNodeCountList);
				if (foundTreeNode != null) {
					return foundTreeNode;
				}
			}
		}

		return null;
	}

	/**
	 * Appends, in candidate order, each node whose ComponentId the matcher accepts.
	 */
	private void findTreeNodesImpl(Matcher matcher, List availableTreeNodes, List foundTreeNodes) {
		Iterator iter = availableTreeNodes.iterator();
		while (iter.hasNext()) {
			ComponentInfoTreeNode treeNode = (ComponentInfoTreeNode)iter.next();
			ComponentId componentId = treeNode.getComponentInfo().getComponentId();
			if (matcher.matches(componentId)) {
				foundTreeNodes.add(treeNode);
			}
		}
	}

	/**
	 * The TreeModel reads are synchronized on the model so a view never walks nodes while a
	 * mutator changes them; parents that are not ComponentInfoTreeNode yield null, -1 or leaf.
	 */
	public synchronized Object getChild(Object parent, int index) {
		if (parent instanceof ComponentInfoTreeNode) {
			ComponentInfoTreeNode componentTreeNode = (ComponentInfoTreeNode)parent;
			return componentTreeNode.getChildAt(index);
		}
		else {
			return null;
		}
	}
	
	public synchronized int getChildCount(Object parent) {
		if (parent instanceof ComponentInfoTreeNode) {
			ComponentInfoTreeNode componentTreeNode = (ComponentInfoTreeNode)parent;
			return componentTreeNode.getChildCount();
		}
		else {
			return -1;
		}
	}
	
	public synchronized boolean isLeaf(Object node) {
		if (node instanceof ComponentInfoTreeNode) {
			ComponentInfoTreeNode componentTreeNode = (ComponentInfoTreeNode)node;
			return componentTreeNode.isLeaf();
		}
		else {
			return true;
		}
	}
	
	public synchronized int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof ComponentInfoTreeNode) {
			ComponentInfoTreeNode componentTreeNode = (ComponentInfoTreeNode)parent;
			return componentTreeNode.getIndex((TreeNode)child);
		}
		else {
			return -1;
		}
	}

}
