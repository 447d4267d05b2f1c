package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.OperationClassEntry;
import com.obvelor.lisa.asset.operation.OperationClassEntryFilter;
import com.obvelor.lisa.asset.operation.editor.VariableOperationEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * extension of SpecParameter for operations;
 * usage: during population of an spec that contains an operation,
 * use operation instance methods to manipulate the operation object;
 * during persisting and test operation, use SpecParameter methods
 *
 * NOTE: changes to an Operation object passed into setValue or returned by
 *   getValue may or may not have any effect on this SpecOperation.  You are expected
 *   to re-set or copy.
 *
 * NOTE: when the operation is disabled, getValue returns null and the operation is not evaluated
 *
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "UG", justification = "getValue() is clearly synchronized.  Something is wrong with Findbugs.")
public class SpecOperation<M, O extends Operation<M>> extends AbstractSpecParameterImpl implements OperationClassEntryFilter {

    private final static Log logger = LogFactory.getLog(SpecOperation.class);
    private static final @NonNls String TAG_DISABLED = "Disabled";
    private static final @NonNls String TAG_TYPE = "Type";

    private Set<String> types;
    private Class<O> operationClass;

    private O operation;
    protected boolean disabled;

    public SpecOperation(@NonNls String tag, String type, String name, String label, String category,
            Class<?> operationClass) {
        this(tag, Collections.singleton(type), name, label, category, operationClass);
    }

    public SpecOperation(@NonNls String tag, Set<String> types, String name, String label, String category,
            Class<?> operationClass) {
        super(tag, name, label, category);
        this.types = types;
        this.operationClass = (Class<O>)operationClass;
        // An interface cannot be instantiated directly and may have no registered implementation,
        // so such a parameter starts disabled.
        if (operationClass.isInterface()) {
            disabled = true;  // if there is no operation; then should be disabled.
        }
    }

    /** copy constructor; the operation value itself is not copied */
    public SpecOperation(SpecOperation<M, O> copy) {
        super(copy);
        this.types = copy.getTypes();
        this.operationClass = copy.operationClass;
        this.disabled = copy.disabled;
    }

    /** Gets the disabled flag */
    public boolean isDisabled() {
        return disabled;
    }

    /** Set the disabled flag */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** Get the operation class */
    public Class<?> getOperationClass() {
        return operationClass;
    }

    /** Set the operation class */
    public void setOperationClass(Class<?> operationClass) {
        checkCommitted();
        this.operationClass = (Class<O>)operationClass;
    }

    /** Get possible operation types as specified for spec */
    @Override
    public Set<String> getTypes() {
        return types;
    }

    @Override
    public void setRequiresValue(boolean requiresValue) {
        super.setRequiresValue(requiresValue);
        // Requiring a value forces the parameter enabled; turning the requirement off leaves the
        // flag as it was.
        if (requiresValue) {
            disabled = false;
        }
    }

    /**
     * Get the operation instance.  Returns null when disabled; otherwise, if there is no
     * value, a new instance of the operation class will be returned.
     *
     * @return O
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "UG", justification = "getValue() is clearly synchronized.  Something is wrong with Findbugs.")
    @Override
    public synchronized O getValue() {
        if (isDisabled()) {
            return null;
        } else {
            return getOperation();
        }
    }

    /** return true if the value is non-null */
    public synchronized boolean hasValue() {
        return operation != null;
    }

    /** get the operation instance, or create a new instance of the operation class */
    public synchronized O getOperation() {
        // Reads the field into a local so the null check and the return refer to the same
        // instance; createNewInstance may return null, in which case null is stored and returned.
        O operation = this.operation;
        if (operation == null) {
            operation = createNewInstance();
            // A freshly created instance is stored as the value, but setValue would clear the
            // disabled flag, so the flag is saved here and restored afterwards; lazily filling in
            // a default must not enable the operation.
            boolean disabled = this.disabled;
            setValue(operation);
            this.disabled = disabled;
        }
        return operation;
    }

    /**
     * Create a new instance of the operation.  For built in classes, this is very simple.
     * For plugin classes, the operation class is looked up to find an operation with a
     * compatible plugin class
     */
    protected O createNewInstance() {
        if (!operationClass.isInterface()) {
            try {
                // Any reflective failure, such as a missing no-arg constructor, is rethrown
                // unchecked; readOperation converts it into a LisaException.
                return operationClass.newInstance();
            }
            catch(Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        else {
            // use the first registered operation accepted by this filter
            AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
            List<OperationClassEntry> list = context.getOperationClassRegistry().listOperations(context, this);
            if (!list.isEmpty()) {
                try {
                    return (O)list.get(0).newInstance();
                }
                catch(LisaException e) {
                    logger.error("Unable to create operation "+list.get(0).getClassName()+": "+e.getMessage(), e);
                    return null;
                }
            }
            else {
                return null;
            }
        }
    }

    /**
     * Set the operation instance.  Be aware that changes to the passed instance
     * may or may not have any effect.  You are expected to re-set the value, whether
     * they do or not.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "UG", justification = "getValue() is clearly synchronized.  Something is wrong with Findbugs.")
    public synchronized void setValue(O operation) {
        checkOperationTypeAndClass(operation);
        this.operation = operation;
        // Storing a non-null operation always enables the parameter; storing null leaves the flag
        // unchanged.
        if (operation != null) disabled = false;
    }

    /**
     * verify that  operation is of correct type and inherits from the correct class
     * @param operation
     * @throws IllegalArgumentException
     */
	private void checkOperationTypeAndClass(Operation<M> operation) throws IllegalArgumentException {
		if (operation != null) {
            // A types set containing "java.lang.Object" accepts any operation type; otherwise the
            // operation's getType() must be one of the listed types, e.g. types {"A","B"} rejects
            // an operation of type "C".
            if (!types.contains("java.lang.Object") && !types.contains(operation.getType())) {
                throw new IllegalArgumentException("Operation is the wrong type: "+operation.getType()+", expected one of: "+getTypes());
            }
            // The instance must also be a subtype of operationClass, so an interface
            // operationClass accepts any implementing plugin class.
            if (!operationClass.isAssignableFrom(operation.getClass())) {
                throw new IllegalArgumentException("Operation is the wrong class: "+operation.getClass()+", expected: "+operationClass);
            }
        }
	}

    /**
     * calls {@link #copyParameters}
     */
    public String copyParametersTo(AssetContext context, SpecOperation<M, O> newOperation, Convertible.ConvertibleCallback callback)
            throws ConversionCanceledException {
        return copyParameters(context, this, newOperation, callback);
    }

    /**
     * calls {@link #copyParameters}
     */
    public String copyParametersFrom(AssetContext context, SpecOperation<M, O> originalObject, Convertible.ConvertibleCallback callback)
            throws ConversionCanceledException {
        return copyParameters(context, originalObject, this, callback);
    }

    /**
     * copy parameters to one operation from the other.  they must be the
     * same type of operation or both be Convertible; otherwise an error message is returned
     */
    private static String copyParameters(AssetContext context, SpecOperation<?, ?> from, SpecOperation<?, ?> to, Convertible.ConvertibleCallback callback)
            throws ConversionCanceledException {
        if (to == null || from == null) return null;

        // Identical types and operation class mean the value can be deep-cloned directly; anything
        // else needs a parameter-by-parameter conversion below.
        if (from.getTypes().equals(to.getTypes()) && from.getOperationClass().equals(to.getOperationClass())) {
            from.copyValueTo(to);
            return null;
        }
        else {
            // getOperation may create an instance as a side effect, so a non-null source here is
            // stored on from before the copy proceeds.
            if (from.getOperation() == null) {
                to.setValue(null);
                to.setDisabled(from.isDisabled());
                return null;
            }
            Operation<?> fromOperation = from.getOperation();
            // The target's operation is created lazily if absent so there is something to copy
            // parameters into.
            Operation<?> toOperation = to.getOperation();
            if (fromOperation instanceof Convertible && toOperation instanceof Convertible) {
                return AssetUtils.copyParameters(context, fromOperation, toOperation, callback);
            } else {
                // Neither a direct copy nor a conversion is possible, so a localized message
                // naming both parameters is returned instead of throwing.
                return ModuleAsset.resources.get("autogen.asset.spec.SpecOperation.str.0", new String[]{from.getName(),
                    to.getName()}); //NOI18N
            }
        }
    }

    /** copy metadata only (no operation values) */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "Doesn't matter, operationclass is basically final")
    public void copyMetaDataTo(SpecOperation<M, O> other) {
        super.copyMetaDataTo(other);

        other.operationClass = operationClass;
        other.disabled = disabled;
    }

    /** copy a deep clone of the operation value and the disabled flag to target */
    public synchronized <O2 extends SpecOperation<M,O> > void copyValueTo(O2 other) {
        // Locks this first and then the target; two threads copying in opposite directions between
        // the same pair could deadlock.
        synchronized(other) {
           // The value is deep-cloned so the two parameters never share one mutable operation;
           // disabled is assigned afterwards because setValue would otherwise enable the target.
           other.setValue(operation == null ? null : operation.deepClone());
           other.disabled = disabled;
        }
    }

    /** just passes the method call to the operation */
    @Override
    public synchronized void evaluate(AssetContext context, TestExec te, ProgressCallback progress) throws LisaException {
        // A disabled parameter keeps its operation but skips evaluation.
        if (operation != null && !isDisabled()) {
            operation.evaluate(context, te, progress);
        }
    }

    /** provides xml serialization for spec */
    @Override
    public synchronized void writeToXml(AssetContext context, PrintWriter ps) {
        // Nothing, not even the tag, is written when there is no operation; readFromXml then finds
        // no element and leaves the state untouched.
        if (operation != null) {
            // the SpecParameter tag should be used to write the disabled flag and the type of the operation
            // since we don't know how to write the operation class itself, that is left to the
            // operation class registry, which may or may not have a plugin derivative of the operation class
            // registered
            String tag = getTag();
            if (tag != null) XMLUtils.streamOpenTag(ps, tag);
            if (disabled) XMLUtils.streamTagAndChild(ps, TAG_DISABLED, "true");
            // if the operation class is an interface, then we had a non-deterministically specified operation class,
            // so we need to pass work along to the operation class registry who knows how to deal with plugins
            if (!operationClass.isInterface()) {
                operation.writeToXml(context, ps);
            }
            else {
                // normally, the type can be determine for the operation via its registration in the
                // operation class registry.  However, if the types list contains more than one type,
                // then we must write the type.  Basically, if the types set has only one possible type,
                // then we don't need to write the type because it will be determined during read-back
                // if readFromXml is the derivative of the operation class registry; if there are
                // more possible types, then the Type parameter must be written
                if (getTypes().size() > 1) XMLUtils.streamTagAndChild(ps, TAG_TYPE, operation.getType());
                context.getOperationClassRegistry().writeOperationToXml(context, ps, operation);
            }
            if (tag != null) {
                XMLUtils.streamCloseTag(ps, tag);
            }
        }
    }

    /** provides xml deserialization for spec */
    @Override
    public synchronized void readFromXml(AssetContext context, Element element) throws LisaException {
        if (getTag() != null) {
            element = XMLUtils.findChildElement(element, getTag());
        }
        if (element != null) {
            readOperation(context, element);
            // The Disabled element is read after readOperation because setValue inside it always
            // re-enables the parameter; absent means "false".
            disabled = Boolean.valueOf(XMLUtils.findChildGetItsText(element, TAG_DISABLED, "false"));
        }
    }

    /** reads the operation from the xml using the operation class registry as necessary */
    protected void readOperation(AssetContext context, Element element) throws LisaException {
        O operation;
        // if the operation class is an interface, then read the operation using the operation class registry
        if (operationClass.isInterface()) {
            String type;
            // Mirrors writeToXml: one possible type is implied, several require the written Type
            // element.
            if (types.size() == 1) {
                type = types.iterator().next();
            }
            else {
                type = XMLUtils.findChildGetItsText(element, TAG_TYPE);
            }
            operation = (O) context.getOperationClassRegistry().readOperationFromXml(context, element, type);
        }
        // if the operation class is specified, then there is no need to look it up in the operation class registry
        else {
            try {
                operation = createNewInstance();
            }
            catch (RuntimeException e) {
                throw new LisaException("Error creating operation: "+e.getMessage(), e);
            }
            operation.readFromXml(context, element);
        }
        // Goes through setValue so the type and class checks also apply to deserialized
        // operations.
        setValue(operation);
    }

    /** accepts entries whose plugin types include the operation class */
    @Override
    public boolean accept(OperationClassEntry entry) {
        // Used as the registry filter: an entry qualifies only when its plugin types contain
        // exactly this operation class.
        return entry.getPluginTypes().contains(operationClass);
    }

    /**
     * uses the operation's own editor for a concrete, enabled, required operation;
     * otherwise a variable operation editor
     */
    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        // getOperation may create and store a default instance, so calling this method can change
        // hasValue().
        if (!operationClass.isInterface() && getOperation() != null && !isDisabled() && isRequiresValue()) {
            return getOperation().getEditorPlugin(context);
        } else {
            return getEditorPlugin(context, false);
        }
    }

    /**
     * uses the operation's own viewer for a concrete, enabled, required operation;
     * otherwise a read-only variable operation editor
     */
    @Override
    public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
        if (!operationClass.isInterface() && getOperation() != null && !isDisabled() && isRequiresValue()) {
            return getOperation().getViewerPlugin(context);
        } else {
            return getEditorPlugin(context, true);
        }
    }

    /**
     * 'VariableOperationEditorPlugin' generates the plugin for use within the operation editor dialog box. If the operation class
     * is an interface, then the 'this' instance is passed into the VariableOperationEditorPlugin
     * constructor as the operation class entry filter; otherwise null is passed
     */
    public VariableOperationEditorPlugin<M, O> getEditorPlugin(AssetContext context, boolean viewerOnly) {
        // The filter is passed only for interface classes, where the editor must let the user
        // choose among registered implementations.
        return new VariableOperationEditorPlugin<M, O>(context, this, (operationClass.isInterface() ? this : null), viewerOnly);
    }

    /**
     * Passes the value to the visitor and replaces it if the visitor returns a different one
     */
    @Override
    public void visit(AssetContext context, TypeModelVisitor visitor) throws LisaException {
        // getValue returns null when disabled, so a disabled parameter is never visited.
        O value = getValue();
        if (value != null) {
            @SuppressWarnings("unchecked")
            O visitedValue = visitor.visit(context, value);
            // Identity comparison: only a visitor that returns a different instance causes a
            // replacement, which again passes the type and class checks.
            if (visitedValue != value) {
                this.setValue(visitedValue);
            }
        }
    }

    /**
     * Equal when of the same class and holding equal operations.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpecOperation that = (SpecOperation) o;

        // Only the class and the operation value are compared; the disabled flag and metadata do
        // not affect equality.
        if (operation != null ? !operation.equals(that.operation) : that.operation != null)
            return false;

        return true;
    }

    // consistent with equals
    @Override
    public int hashCode() {
        return (operation != null ? operation.hashCode() : 0);
    }

    // untyped variants that delegate to the typed methods above

    @Override
    public SpecOperation<M, O> cloneMetaData() {
        return (SpecOperation<M, O>) super.cloneMetaData();
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "Doesn't matter, operationclass is basically final")
    public void copyMetaDataTo(AbstractSpecParameterImpl impl) {
        copyMetaDataTo((SpecOperation) impl);
    }

    @Override
    public void copyValueTo(SpecParameter parameter) {
        copyValueTo((SpecOperation) parameter);
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "Doesn't matter, operationclass is basically final")
    public void copyMetaDataTo(SpecParameter parameter) {
        copyMetaDataTo((SpecOperation) parameter);
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "UG", justification = "getValue() is clearly synchronized.  Something is wrong with Findbugs.")
    public void setValue(Object o) {
        // Unchecked cast; a non-Operation argument fails with ClassCastException before the type
        // checks run.
        setValue((O) (Operation) o);
    }

    @Override
    public String copyParametersFrom(AssetContext context, Object o, Convertible.ConvertibleCallback callback)
            throws ConversionCanceledException {
        return copyParametersFrom(context, (SpecOperation) o, callback);
    }

    @Override
    public String copyParametersTo(AssetContext context, Object o, Convertible.ConvertibleCallback callback)
            throws ConversionCanceledException {
        return copyParametersTo(context, (SpecOperation) o, callback);
    }
}
