package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PasswordPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@PayloadClass(
        tag = "Password"
        ,
        type = "java.lang.String"
        ,
        searchThisAfter = "com.obvelor.lisa.asset.payload.generic.StringPayload"
        ,
        usages = PayloadClassUsage.SELECT_SPECIFIC
        ,
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general"
        ,
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string"
        ,
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.string.password"
        ,
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.string.password"
)
/**
 * Password string payload, stored encrypted in XML and masked in the viewer.
 */
public class PasswordStringPayload
    extends StringPayload
{
    private static final Log logger = LogFactory.getLog(PasswordStringPayload.class);

    private static final String TAG_CONTENT = "Content";

    /**
     * Constructor
     */
    public PasswordStringPayload()
    {
    }

    /**
     * Convenience constructor
     *
     * @param string the string
     */
    public PasswordStringPayload(String string)
    {
        super(string);
    }

    public Payload<String> deepClone()
    {
        return copyTo(new PasswordStringPayload());
    }

    /**
     * Set from another PasswordString, or an actual String
     *
     * @param context the context
     * @param object  another String payload
     * @return <code>null</code> if the object is set, else an error
     *         message string if not possible
     */
    public String readFromObject(AssetContext context, Object object)
    {
        // Copy string from another password String payload (the input data is data to initialize me with)
        if (object instanceof PasswordStringPayload)
        {
            object = ((PasswordStringPayload) object).getString();
        }

        // If string, then copy
        if (object instanceof String)
        {
            setString((String) object);
            return null;
        }

        return ModuleAsset.resources.get("payload.err.string.password");
    }

    public void writeToXml(AssetContext context, PrintWriter ps)
    {
        String text = getString();
        if (text == null)
            return;
        AssetUtils.streamTagAndEncryptedChild(ps, TAG_CONTENT, text);
    }

    public void readFromXml(AssetContext context, Element element) throws LisaException
    {
        Element ce = XMLUtils.findChildElement(element, TAG_CONTENT);
        final String text = ce != null ? XMLUtils.getChildText(ce) : null;
        if (text != null)
        {
            try
            {
                super.setString(AssetUtils.decrypt(text));
            }
            catch (Exception e)
            {
                logger.error("Unable to decrypt password value: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Return an editor plugin for the payload
     *
     * @param assetContext the asset context
     * @return the plugin, or <code>null</code> if non-editable
     */
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext)
    {
        return new PasswordPlugin(assetContext, this);
    }

    public PayloadViewerPlugin getViewerPlugin(AssetContext assetContext)
    {
        return new SimpleViewerPlugin(getString() == null ? "" : "********");
    }
}
