package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A generic Object payload
 */
@PayloadClass(
        tag = "Object"
        ,
        type = ObjectPayload.TYPE
        ,
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general"
        ,
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.object"
        ,
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.object"
        ,
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.object"
)
public class ObjectPayload
extends AbstractPayload<Object>
{
    @NonNls
    public static final String TAG = "Object";
    @NonNls
    public static final String TYPE = "java.lang.Object";

    private Object object;

    /**
     * Constructor
     */
    public ObjectPayload()
    {
        // nada
    }

    /**
     * Convenience constructor
     * @param object the object to carry
     */
    public ObjectPayload(Object object)
    {
        this.object = object;
    }

    /**
     * Sets the object
     * @param object the object
     */
    public void setObject(Object object)
    {
        this.object = object;
    }

    /**
     * Evaluate yourself at test run time
     * @param context the context
     * @param testExec the executor calling into you
     * @param progress a Callback to allow reporting of progress
     * while processing/ <code>null</code> is valid to indicate
     * that no progress needs to be reported
     * @throws LisaException From any component in the system
     */
    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException
    {
        // Nothing to do
    }

    /**
     * Create and return a new, optimized, deep clone of this payload
     * @return the clone, never <code>null</code>
     */
    public Payload<Object> deepClone()
    {
        return new ObjectPayload(object);
    }

    /**
     * Return the target type of this payload
     * @return the target type, not <code>null</code>
     */
    public String getType()
    {
        return TYPE;
    }

    /**
     * Set your object
     * @param context the context
     * @param object the object to initialize your store with
     * @return <code>null</code> if the object is set, else an error
     * message string if not possible
     */
    public String readFromObject(AssetContext context, Object object)
    {
        if(object instanceof ObjectPayload)
            object = ((ObjectPayload) object).object;
        if(object != null)
        {
            this.object = object;
            return null;
        }
        return ModuleAsset.resources.get("payload.err.object");
    }

    /**
     * Create an instance of your object
     * @param context the context
     * @param progress a Callback to allow reporting of progress
     * while processing/ <code>null</code> is valid to indicate
     * that no progress needs to be reported
     * @return an instance of your object
     * @throws LisaException From any component in the system
     */
    public Object createInstance(AssetContext context, ProgressCallback progress) throws LisaException
    {
        return object;
    }

    /**
     * Set up yourself from some XML
     * @param context the context
     * @param element the XML element that is to be your data source
     * @throws LisaException From any component in the system
     */
    public void readFromXml(AssetContext context, Element element) throws LisaException
    {
        NodeList nl = element.getChildNodes();
        Element child = null;
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            if(n instanceof Element)
            {
                child = (Element) n;
                break;
            }
        }
        if(child == null)
            return;

        String xml;
        try
        {
            xml = XMLUtils.toXML(child, true);
        }
        catch(IOException e)
        {
            throw new LisaException(ModuleAsset.resources.get("autogen.asset.payload.generic.ObjectPayload.str.0", e.getMessage()), e);
        }
        object = XMLObjectSerialization.xmlToObject(xml);
    }

    /**
     * Flatten yourself to some XML
     * @param context the context
     * @param ps the print writer to stream to
     */
    public void writeToXml(AssetContext context, PrintWriter ps)
    {
        if(object == null)
            return;

        String xml;
        try
        {
            xml = XMLObjectSerialization.objectToXMLTryHard(object, 1);
        }
        catch(final Throwable t)
        {
            throw new RuntimeException("Cannot serialize " + object.getClass() + ": " + t.getMessage(), t);
        }

        ps.write(xml);
    }

    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if((o == null) || (getClass() != o.getClass()))
            return false;

        ObjectPayload that = (ObjectPayload) o;

        return (object != null ? object.equals(that.object) : that.object == null);

    }

    public int hashCode()
    {
        return object != null ? object.hashCode() : 0;
    }
}
