package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.GraphicImagePlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An image payload
 */
@PayloadClass(
        tag = GraphicImagePayload.TAG
        ,
        type = BytesPayload.TYPE
        ,
        searchThisBefore = BytesPayload.CLASSNAME
        ,
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general"
        ,
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.graphic.image"
        ,
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.graphic.image"
        ,
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.graphic.image"
)
public class GraphicImagePayload extends BytesPayload {
    @NonNls
    /** Tag for XML */
    public static final String TAG = "GraphicImage";

    /**
     * Constructor
     */
    public GraphicImagePayload() {
    }

    /**
     * Convenience constructor
     *
     * @param bytes the bytes
     */
    public GraphicImagePayload(byte[] bytes) {
        super(bytes);
    }

    /**
     * Create and return a new, optimized, deep clone of this payload
     *
     * @return the clone, never <code>null</code>
     */
    public Payload<byte[]> deepClone() {
        return copyTo(new GraphicImagePayload());
    }

    /**
     * Sets the object
     *
     * @param context the context
     * @param object  the object to initialize your store with
     * @return <code>null</code> if the object is set, else an error message string if not possible
     */
    public String readFromObject(AssetContext context, Object object) {

        final byte[] isnull = getBytes();
        if (object instanceof GraphicImagePayload) {
            object = ((GraphicImagePayload) object).getBytes();
        }

        String ret = super.readFromObject(context, object);
        if (ret == null) {
            final Icon im = new ImageIcon(getBytes());
            if ((im.getIconWidth() < 0) || (im.getIconHeight() < 0)) // invalid image
            {
                ret = ModuleAsset.resources.get("payload.err.graphic.image");
            }
        }

        if (ret != null) // if not accepted, restore the previous bytes
        {
            setBytes(isnull);
        }
        return ret;
    }

    /**
     * Return an editor plugin for the payload
     *
     * @param assetContext the asset context
     * @return the plugin, or <code>null</code> if non-editable
     */
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext) {
        return new GraphicImagePlugin(assetContext, this);
    }

    /**
     * Return a viewer plugin for the payload
     *
     * @param assetContext the asset context
     * @return the plugin, or <code>null</code> if non-viewable
     */
    public PayloadViewerPlugin getViewerPlugin(AssetContext assetContext) {
        return new GraphicImagePlugin(assetContext, this);
    }
}
