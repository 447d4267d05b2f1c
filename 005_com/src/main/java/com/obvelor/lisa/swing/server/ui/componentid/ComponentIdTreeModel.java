package com.obvelor.lisa.swing.server.ui.componentid;

import com.obvelor.lisa.swing.common.id.ComponentId;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tree model holding a single chain: the root, then each ancestor of the current ComponentId,
 * ending with the ComponentId itself.
 */
public class ComponentIdTreeModel extends DefaultTreeModel {
    private static final Log logger = LogFactory.getLog(ComponentIdTreeModel.class.getName());
    private ComponentId componentId;


    /**
     * Create a new ComponentIdTreeModel.
     */
    public ComponentIdTreeModel() {
        super(new ComponentIdTreeNode());
    }

    /**
     * Set the ComponentId to display in this tree model.
     *
     * @param componentId the ComponentId to display in this tree model.
     */
    public synchronized void setComponentId(ComponentId componentId) {
        logger.debug("setComponentId(): componentInfo="+componentId);
        // The field is updated even for null, but a null value returns before the tree is touched,
        // so the previous chain stays visible.
        this.componentId = componentId;

        if (componentId == null) {
            return;
        }
        
        ComponentIdTreeNode rootNode = (ComponentIdTreeNode)getRoot();
        // The old chain is dropped so that only one ComponentId path is ever shown.
        rootNode.removeAllChildren();

        ComponentId[] pathToRoot = componentId.getPathToRoot();

        // Arrays.asList is backed by the array, so reversing the list also reorders pathToRoot in
        // place.
        List rootToComponentIdPath = Arrays.asList(pathToRoot);
        // getPathToRoot runs from the component up to the root, and the tree must be built
        // top-down. For example, [button, panel, window] becomes window, panel, button.
        Collections.reverse(rootToComponentIdPath);

        ComponentIdTreeNode currentNode = rootNode;
        Iterator iter = rootToComponentIdPath.iterator();
        while (iter.hasNext()) {
            ComponentId childComponentId = (ComponentId)iter.next();
            ComponentIdTreeNode childNode = new ComponentIdTreeNode(childComponentId);
            currentNode.add(childNode);
            currentNode = childNode; 
        }

        // A single structure event after the whole rebuild refreshes the view once instead of once
        // per added node.
        nodeStructureChanged(rootNode);
    }

    /**
     * Get the ComponentId being displayed in this tree model.
     *
     * @return the ComponentId being displayed in this tree model, or null if no
     *   ComponentId is being displayed.
     */
    public synchronized ComponentId getComponentId() {
        return componentId;
    }
}
