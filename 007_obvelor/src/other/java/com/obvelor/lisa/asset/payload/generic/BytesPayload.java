package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractConvertiblePayload;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.BytesConversionPlugin;
import com.obvelor.lisa.asset.payload.editor.BytesPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Base64;
import com.obvelor.util.EncodingUtils;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * A plain byte-array payload
 */
@PayloadClass(
        tag = "Bytes"
        ,
        type = BytesPayload.TYPE
        ,
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general"
        ,
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.bytes"
        ,
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.bytes"
        ,
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.bytes"
)
public class
        BytesPayload
        extends AbstractConvertiblePayload<byte[]>
        implements PortablePayload<byte[]>, EmptyPayload
{
    /**
     * Class name property
     */
    @NonNls
    public static final String CLASSNAME = "com.obvelor.lisa.asset.payload.generic.BytesPayload";

    @NonNls
    /** Tag for XML */
    public static final String TAG = "Bytes";

    @NonNls
    /** Type for instances */
    public static final String TYPE = "[B";

    @NonNls
    private static final String TAG_CONTENT = "Content";

    @NonNls
    private static final String TAG_CHARSET = "Charset";

    private byte[] bytes;

    private Charset charset = EncodingUtils.DEFAULT_CHARSET;

    private transient boolean charsetSet;

    /**
     * Constructor
     */
    public BytesPayload() {
    }

    /**
     * Convenience constructor
     *
     * @param bytes the bytes
     */
    public BytesPayload(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Gets the bytes
     *
     * @return bytes
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Sets the bytes
     *
     * @param bytes the bytes
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Gets the encoding
     *
     * @return the encoding
     */
    public Charset getCharset() {
        return charset;
    }

    /**
     * Sets the encoding
     *
     * @param charset the encoding
     */
    public void setCharset(Charset charset) {
        this.charset = charset != null ? charset : EncodingUtils.DEFAULT_CHARSET;
    }

    /**
     * @see EmptyPayload#isEmpty()
     */
    public boolean isEmpty() {
        return bytes == null || bytes.length == 0;
    }

    /**
     * Create and return a new, optimized, deep clone of this payload
     *
     * @return the clone, never <code>null</code>
     */
    public Payload<byte[]> deepClone() {
        return copyTo(new BytesPayload());
    }

    /**
     * Copy the data in this payload to the target payload
     *
     * @param target to copy to
     * @return the target
     */
    protected Payload<byte[]> copyTo(final BytesPayload target) {
        target.setBytes(bytes);
        target.setCharset(charset);
        return target;
    }

    /**
     * Evaluate yourself at test run time
     *
     * @param context  the context
     * @param testExec the executor calling into you
     * @param progress a Callback to allow reporting of progress while processing/ <code>null</code> is valid to indicate
     *                 that no progress needs to be reported
     * @throws LisaException From any component in the system
     */
    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException
    {
        // nothing to evaluate
    }

    /**
     * Return the target type of this payload
     *
     * @return the target type, not <code>null</code>
     */
    public String getType() {
        return TYPE;
    }

    /**
     * Create an instance of your object
     *
     * @param context  the context
     * @param progress a Callback to allow reporting of progress while processing/ <code>null</code> is valid to indicate
     *                 that no progress needs to be reported
     * @return an instance of your object
     * @throws LisaException From any component in the system
     */
    public byte[] createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
        return getBytes();
    }

    public String readFromObject(AssetContext assetContext, Object object, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        if (object instanceof String) {
            if (EncodingUtils.DEFAULT_CHARSET.equals(charset) && (!charsetSet))
                if (!callback.runEditorPlugin(assetContext, new BytesConversionPlugin(assetContext, this)))
                    throw new ConversionCanceledException(ModuleAsset.resources.get("autogen.asset.payload.generic.BytesPayload.str.1"));
            ByteBuffer bb = charset.encode(CharBuffer.wrap((String) object));
            bb.rewind();
            bytes = new byte[bb.limit()];
            bb.get(bytes);
            return null;
        } else
            return super.readFromObject(assetContext, object, callback);
    }

    /**
     * Write to an object
     *
     * @param context the context
     * @param hint    an optional hint about the type of object that is wanted. Current set of values:
     *                <ul>
     *                <li><code>null</code> or empty - unspecified
     *                <li>String.class.getName()
     *                </ul>
     * @param callback    a Callback to use to get any further clarification from a caller
     * @return the object to write, or <code>null</code> if not possible to provide an object for storage
     * @throws ConversionCanceledException if the conversion is canceled
     */
    public Object writeToObject(AssetContext context, String hint, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        if (String.class.getName().equals(hint)) {
            if (bytes == null)
                return null;
            CharBuffer cb = charset.decode(ByteBuffer.wrap(bytes));
            cb.rewind();
            charsetSet = true;
            return cb.toString();
        } else
            return super.writeToObject(context, hint, callback);
    }

    /**
     * Set your object
     *
     * @param context the context
     * @param object  the object to initialize your store with
     * @return <code>null</code> if the object is set, else an error message string if not possible
     */
    public String readFromObject(AssetContext context, Object object) {
        if (object instanceof byte[]) {
            bytes = (byte[]) object;
            return null;
        }
        return ModuleAsset.resources.get("payload.err.bytes");
    }

    /**
     * Set up yourself from some XML
     *
     * @param context the context
     * @param element the XML element that is to be your data source
     * @throws LisaException From any component in the system
     */
    public void readFromXml(AssetContext context, Element element) throws LisaException {
        Element ce = XMLUtils.findChildElement(element, TAG_CONTENT);
        bytes = ce != null ? Base64.decode(XMLUtils.getChildText(ce)) : null;
        // There may be a Charset tag; the current charset is kept if missing
        String cs = XMLUtils.findChildGetItsText(element, TAG_CHARSET);
        if (cs != null)
            charset = EncodingUtils.safeCharsetValue(cs);
    }

    /**
     * Flatten yourself to some XML
     *
     * @param context the context
     * @param ps      the print writer to stream to
     */
    public void writeToXml(AssetContext context, PrintWriter ps) {
        if (bytes == null)
            return;

        XMLUtils.streamCDATA(ps, TAG_CONTENT, Base64.encodeBytes(bytes));
        // Write the charset
        XMLUtils.streamTagAndChild(ps, TAG_CHARSET, charset.name());
    }

    /**
     * Return an editor plugin for the payload
     *
     * @param assetContext the asset context
     * @return the plugin, or <code>null</code> if non-editable
     */
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext) {
        return new BytesPlugin(assetContext, this, false);
    }

    /**
     * Return a viewer plugin for the payload
     *
     * @param assetContext the asset context
     * @return the plugin, or <code>null</code> if non-viewable
     */
    public PayloadViewerPlugin getViewerPlugin(AssetContext assetContext) {
        return new BytesPlugin(assetContext, this, true);
    }

    /**
     * Simple string describing yourself
     *
     * @return the name
     */
    public String toString() {
        return ModuleAsset.resources.get("autogen.asset.payload.generic.BytesPayload.str.0", Integer.valueOf(bytes != null ? bytes.length : 0));
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        BytesPayload that = (BytesPayload) o;

        return Arrays.equals(bytes, that.bytes);

    }

    public int hashCode() {
        return bytes != null ? Arrays.hashCode(bytes) : 0;
    }

    public void writeToTestNode(AssetContext assetContext, String s, TestNode testNode, ParameterList parameterList, ParameterList parameterList1) throws LisaException {
        throw new UnsupportedOperationException();
    }

    public boolean readFromTestNode(AssetContext assetContext, TestNode testNode, TestExec testExec) {
        return false;
    }

    public void writeToVseCarrier(AssetContext assetContext, IBodyCarrier bodyCarrier, ParameterList parameterList) throws LisaException {
        bodyCarrier.setCharset(getCharset().name());
        bodyCarrier.setBody(createInstance(assetContext, null));
        bodyCarrier.setBinary(true);
    }

    public boolean readFromVseCarrier(AssetContext assetContext, IBodyCarrier bodyCarrier, TestExec testExec) {
        Charset hold = charset;
        charset = EncodingUtils.safeCharsetValue(bodyCarrier.getCharset());
        String res = readFromObject(assetContext, bodyCarrier.getBodyAsByteArray());
        if (res != null)
            charset = hold;
        return (res == null);
    }
}
