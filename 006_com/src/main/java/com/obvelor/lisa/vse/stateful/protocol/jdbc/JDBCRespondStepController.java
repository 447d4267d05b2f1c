/*
 * Delegate controller for JDBCRespondStep that supplies its icons, editor name and help text,
 * builds new steps with zero think time, and lists as a referenced property the state key the step
 * reads its call from.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import java.util.Collection;

import javax.swing.Icon;

public final class JDBCRespondStepController extends StepDelegateController<JDBCRespondStep> {
    @NonNls public static final String CLASS = 
        "com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCRespondStepController";
    
    // ----- editor
    //
    @NonNls private static final String EDITOR_NAME = "JDBCRespondStepEditor";

    public Icon getSmallIcon() { 
        return ModuleLegacy.resources.getIcon("icon.tctree.vse", new Object [] { });
    }

    public Icon getLargeIcon() { 
        return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg", new Object [] { });
    }
    
    public String getEditorName() {
        return EDITOR_NAME;
    }

    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.jdbcrespondstep", new String[0]);                
    }

    @Override
    protected JDBCRespondStep createImpl()  {
        JDBCRespondStep step = new JDBCRespondStep();

        //
        // init step think time to zero
        //
        setThinkTime( 0L, 0L );
        setNextNode( this );
        
        return step;
    }
    
    @Override
    public void subFillPropsReferenced(Collection referenced) {
        super.subFillPropsReferenced(referenced);

        // Listed because JDBCRespondStep.respond reads the waiting call from this state key; the
        // two names must match.
        referenced.add( "lisa.vse.jdbc.current.call" );
    }

}
