/*
 * Wraps one AbstractJmsOperation as an asset so it can be cloned, evaluated, named, written to
 * XML, test nodes and VSE carriers, and compared. Most methods forward to the held operation and
 * do nothing, or return null, when none is set. Reading from XML goes through
 * AbstractJmsOperation.findOperationFromXml and replaces the operation only when one is found. The
 * test-node and VSE-carrier read methods do nothing and return false. Equality and hash code
 * depend only on the held operation.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AbstractAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

@AssetClass(tag = "JmsOperation", type = "com.obvelor.lisa.messaging.builder.JmsOperation", usages = AssetClassUsage.HIDDEN,
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms", typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.operation",
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.operation", descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.operation")
public class JmsOperationAsset
    extends AbstractAsset<AbstractJmsOperation>
    implements PortableAsset<AbstractJmsOperation> {

    /**
     * May be null, because the no-argument constructor leaves it unset. Each forwarding method
     * checks for null before use.
     */
    private AbstractJmsOperation operation;

    /**
     * Default constructor.
     */
    public JmsOperationAsset() {
    }

    /**
     * Constructor that sets the underlying {@code AbstractJmsOperation} object.
     * @param operation the new underlying operation.
     */
    public JmsOperationAsset(AbstractJmsOperation operation) {
        this.operation = operation;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Asset<AbstractJmsOperation> deepClone() {
        JmsOperationAsset cloned = new JmsOperationAsset();
        // The clone gets a copy of the operation, so changes to one operation leave the other
        // asset as it was.
        cloned.operation = this.operation == null ? null : (AbstractJmsOperation) this.operation.deepClone();
        // The clone is passed to copyTo for the remaining asset state, and whatever copyTo returns
        // is the result.
        return copyTo(cloned);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void evaluate(AssetContext ns, TestExec te, @Nullable ProgressCallback progressCallback) throws LisaException {
        // When no operation is set, evaluation is a silent no-op rather than an error.
        if (operation != null) {
            operation.evaluate(ns, te, progressCallback);
        }
    }

    /**
     * Returns the underlying operation.
     */
    public Operation<?> getOperation() {
        return operation;
    }

    /**
     * Sets the underlying operation.
     */
    public void setOperation(AbstractJmsOperation operation) {
        this.operation = operation;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String generateName(AssetContext ns) {
        // Falls back to the inherited toString when no operation is set.
        return (operation != null ? operation.toString() : super.toString());
    }

    @Override
    public String getType() {
        // Reports the JmsOperation interface name as the type, not the class of the held
        // operation.
        return JmsOperation.class.getName();
    }

    /**
     * Reads the operation from XML, keeping the current one if none is found.
     */
    public void readFromXml(AssetContext ns, Element top) throws LisaException {
        AbstractJmsOperation payloadFromXml = AbstractJmsOperation.findOperationFromXml(ns, top);
        // A null result leaves the current operation in place, so XML without a recognizable
        // operation does not clear it.
        if (payloadFromXml != null) {
            setOperation(payloadFromXml);
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void writeToXml(AssetContext ns, PrintWriter ps) {
        if (operation != null) {
            // Wraps the operation's XML in a JmsMessage element. When no operation is set nothing
            // at all is written, and a later read then keeps whatever operation the reader already
            // holds.
            XMLUtils.streamOpenTag(ps, "JmsMessage");
            operation.writeToXml(ns, ps);
            XMLUtils.streamCloseTag(ps, "JmsMessage");
        }
    }

    public String getPrefix(AssetContext ns) {
        // Returns null when no operation is set.
        return (operation == null ? null : operation.getPrefix(ns));
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public TestNode createTestNode(AssetContext ns) {
        // Returns null when no operation is set, so callers must handle a missing node.
        return (operation != null ? operation.createTestNode(ns) : null);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void writeToTestNode(AssetContext ns, TestNode tn, ParameterList pl, ParameterList pl2) throws LisaException {
        if (operation != null) {
            operation.writeToTestNode(ns, tn, pl, pl2);
        }
    }

    /**
     * Reading from a test node is not supported; always returns false.
     */
    public boolean readFromTestNode(AssetContext ns, TestNode tn, TestExec te) {
        // Test nodes are written through writeToTestNode, but this asset never reads one back.
        return false;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void writeToVseCarrier(AssetContext ns, IBodyCarrier ibc, ParameterList pl) throws LisaException {
        if (operation != null) {
            operation.writeToVseCarrier(ns, ibc, pl);
        }
    }

    /**
     * Reading from a VSE carrier is not supported; always returns false.
     */
    public boolean readFromVseCarrier(AssetContext ns, IBodyCarrier ibc, TestExec te) {
        // VSE carriers are written through writeToVseCarrier, but this asset never reads one back.
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a JmsOperationAsset.
        if (o == null || getClass() != o.getClass()) return false;

        JmsOperationAsset that = (JmsOperationAsset) o;

        // Two assets with no operation are equal. Otherwise the operations' own equals decides.
        if (operation != null ? !operation.equals(that.operation) : that.operation != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Gives 0 for a null operation, which is consistent with equals treating two unset assets
        // as equal.
        return operation != null ? operation.hashCode() : 0;
    }
}
