/*
 * Editor for JDBCRespondStep: it casts its controller to JDBCRespondStepController, fetches the
 * step and hands it to the base respond-step editor for display and saving, so a controller of
 * another type makes both methods throw ClassCastException.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.BaseRespondStepEditor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class JDBCRespondStepEditor extends BaseRespondStepEditor {
    @NonNls public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCRespondStepEditor";
    
    private static final Log log = LogFactory.getLog(JDBCRespondStepEditor.class.getName());
    
    @Override
    protected String getTitleResourceName()  { return "vse.jdbc.respond.editor.title"; }

    @Override
    public void display() {
      JDBCRespondStepController nodeController = 
          (JDBCRespondStepController)getController();  
      
      JDBCRespondStep step = nodeController.getStep();
      super.display(step);
    }
    
    @Override
    public void save() {
        JDBCRespondStepController nodeController = 
            (JDBCRespondStepController)getController();  
        
        JDBCRespondStep step = nodeController.getStep();
        super.save(step);
    }
        
}
