package com.obvelor.lisa.mobile.ui.editors;

import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.fields.ValueFieldWithChooser;
import com.obvelor.lisa.mobile.utils.function.Function;

import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A worker that updates (loads) a value for the given field. 
 * 
 * The value of the field is set in the done() method. The callback is called once the done()
 * method is completed.
 *
 * @param <T> The type of value for this worker
 */
public abstract class UpdateFieldWorker<T> extends SwingWorker<T, Void> {
    /** The logger for this class */
    private static final Log LOGGER = LogFactory.getLog(UpdateFieldWorker.class);
    
    /**
     * The watermark shown while the value loads. done() clears it again.
     */
    private static final String MSG_LOADING = Messages.getString("GenericMobileSessionEditor.MsgLoading");

    /** The callback to call at the end of done() */
    private Function<Void, Void> callback;
    
    /** 
     * The field linked to this worker 
     */
    private ValueFieldWithChooser<T> field;
    
    /**
     * Constructs an instance of this class for the given field.
     */
    public UpdateFieldWorker(ValueFieldWithChooser<T> field, Function<Void, Void> callback) {
        // Touches Swing components, so under Swing's single-thread rule the worker should be built
        // on the event dispatch thread.
        this.field = field;
        this.callback = callback;
        
        field.setWatermarkText(MSG_LOADING);
        field.getButton().setEnabled(false);
    }

    @Override
    protected void done() {
        try {
            // Runs on the event dispatch thread. get rethrows a failure in doInBackground, or a
            // cancellation, as an exception, which is logged here. In that case the field keeps
            // its old value.
            final T value = get();

            field.setValue(value);

        }  catch (Exception e) {
           LOGGER.error("load: An error occurred while loading the value:", e);       
        } finally {
            // Nested finally blocks: the field is restored even after a load failure, and the
            // callback runs even if restoring the field throws.
            try {
                field.setWatermarkText("");
                field.getButton().setEnabled(true);
            } finally {
                if (callback != null) {
                    callback.apply(null);
                }
            }
        }
        
    }
    
    public ValueFieldWithChooser<T> getField() {
        return field;
    }
}
