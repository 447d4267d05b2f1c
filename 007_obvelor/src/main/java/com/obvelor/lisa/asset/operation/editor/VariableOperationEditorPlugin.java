package com.obvelor.lisa.asset.operation.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.OperationClassEntry;
import com.obvelor.lisa.asset.operation.OperationClassEntryFilter;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.test.LisaException;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Edits the operation held by a {@link SpecOperation}: the parameters of the operation are laid out
 * in the grid, and saving puts the operation back into the spec. Without an operation, the spec's
 * default operation is made, or, given a filter, the first registered operation class the filter
 * accepts.
 *
 * @param <M> the type of the operation's result.
 * @param <O> the operation class.
 */
public class VariableOperationEditorPlugin<M, O extends Operation<M>> extends SpecPayloadEditorPluginImpl {

    private static final Log logger = LogFactory.getLog(VariableOperationEditorPlugin.class);

    private final SpecOperation<M, O> spec;
    private final O operation;

    public VariableOperationEditorPlugin(AssetContext context, SpecOperation<M, O> spec, @Nullable OperationClassEntryFilter filter, boolean readOnly) {
        this(context, spec, operationFor(context, spec, filter), readOnly);
    }

    private VariableOperationEditorPlugin(AssetContext context, SpecOperation<M, O> spec, O operation, boolean readOnly) {
        super(context, containerOf(operation), readOnly);
        this.spec = spec;
        this.operation = operation;
    }

    @SuppressWarnings("unchecked")
    private static <M, O extends Operation<M>> O operationFor(AssetContext context, SpecOperation<M, O> spec, @Nullable OperationClassEntryFilter filter) {
        O operation = spec.getValue();
        if (operation == null && filter != null && context != null && context.getOperationClassRegistry() != null) {
            List<OperationClassEntry> entries = context.getOperationClassRegistry().listOperations(context, filter);
            if (!entries.isEmpty()) {
                try {
                    operation = (O) entries.get(0).newInstance();
                } catch (LisaException e) {
                    logger.error("Unable to create operation " + entries.get(0).getClassName() + ": " + e.getMessage(), e);
                }
            }
        }
        if (operation == null) {
            operation = spec.getOperation();
        }
        return operation;
    }

    /**
     * @return the parameters of the operation; an operation without parameters shows none.
     */
    static SpecParameterContainer containerOf(@Nullable Operation<?> operation) {
        if (operation instanceof SpecParameterContainer) {
            return (SpecParameterContainer) operation;
        }
        return new SpecParameterContainer() {
            public List<? extends SpecParameter<?, ?>> getSpecParameters() {
                return Collections.emptyList();
            }
        };
    }

    /**
     * @return the operation edited.
     */
    public O getOperation() {
        return operation;
    }

    @Override
    public boolean hasChanged() {
        return super.hasChanged() || (operation != null && spec.getValue() != operation);
    }

    /**
     * Takes the edits into the operation and puts the operation into the spec.
     */
    @Override
    public void updatePayload() {
        super.updatePayload();
        if (operation != null && spec.getValue() != operation) {
            spec.setValue(operation);
        }
    }

    @Override
    public Object getValue() {
        return operation;
    }
}
