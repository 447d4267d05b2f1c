package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import java.util.Collection;

import javax.swing.Icon;

/**
 * Controller for the JDBCListenStep.
 */
public final class JDBCListenStepController extends StepDelegateController<JDBCListenStep> {

    /** The fully qualified controller name*/
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCListenStepController";

    /** The editor name */
    @NonNls
    private static final String EDITOR_NAME = "JDBCListenStepEditor";

    /**
     * Graps the icon for this controller
     * @return icon icon for this controller
     */
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse");
    }

    /**
     * Grabs the large icon for this controller
     * @return icon icon for this controller
     */
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg");
    }

    /**
     * Returns the editor name for this controller
     * @return the editor name for this controller
     */
    public String getEditorName() {
        return EDITOR_NAME;
    }

    /**
     * Returns the help string for this controller
     */
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.jdbclistenstep");
    }

    /**
     * Creates an instance of the JDBCListenStep
     * @return the JDBCListenStep instance
     */
    protected JDBCListenStep createImpl() {
        // The think time and next node are set on the controller, not on jls; setting the next
        // node to itself makes the step loop back each call.
        JDBCListenStep jls = new JDBCListenStep();

        setThinkTime(0, 0);

        setNextNode(this);

        return jls;
    }

    /**
     * Adds the vs resource namespace properties
     * @param namespaces - the collection of ns
     */
    public void subFillPropsSet(final Collection namespaces) {
        super.subFillPropsSet(namespaces);
        //add the other props
        namespaces.add(JDBCListenStep.URL_PROPERTY);
        namespaces.add(JDBCListenStep.USER_PROPERTY);
        namespaces.add(JDBCListenStep.SQL_PROPERTY);
        namespaces.add(JDBCListenStep.SLOT_PROPERTY);
        namespaces.add(JDBCListenStep.TYPE_PROPERTY);
        // These are the state names createRequest() writes, listed so they appear as known
        // properties.
        namespaces.add(JDBCListenStep.CURRENT_CALL_PROPERTY);
    }
}
