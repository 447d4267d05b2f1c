package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.AbstractVariableNoncompactEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.JSONPlugin;
import com.obvelor.lisa.asset.payload.editor.MediumStringPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.editor.JSONEditor;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Represents JSON string.
 *
 * @see StringPayload
 */
@PayloadClass(
        tag = JSONPayload.TAG
        ,
        type = "java.lang.String"
        ,
        usages = {PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP}
        ,
        searchThisAfter = "com.obvelor.lisa.xml.payload.XmlPayload"
        ,
        searchThisBefore = "com.obvelor.lisa.asset.payload.generic.StringPayload"
        ,
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.json"
        ,
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.json"
        ,
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.json"
        ,
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.json"
)

public class JSONPayload extends StringPayload {
    /**
     * Texts longer than this do not get the tree editor, only the plain string editor or viewer.
     */
    private final static long MAX_TEXT_LENGTH = getMaxSizePropertyValue("lisa.editor.json.max.length", 10 * 1024 * 1024);

    /** Tag for XML */
    public static final @NonNls
    String TAG = "JSONString";

    private static final Spec EDITOR_SPEC_TEXT = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.payload.generic.JSONPayload.str.0"),
            ModuleAsset.resources.get("autogen.asset.payload.generic.JSONPayload.str.1"), Spec.CATEGORY_BASIC);

    /** Spec for tree editor **/
    private static final Spec EDITOR_SPEC_TREE = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.payload.generic.JSONPayload.str.2"),
            ModuleAsset.resources.get("autogen.asset.payload.generic.JSONPayload.str.3"), Spec.CATEGORY_BASIC);
    private static final List<Spec> EDITOR_SPEC_LIST = Arrays.asList(EDITOR_SPEC_TREE, EDITOR_SPEC_TEXT);

    /**
     * Constructor
     */
    public JSONPayload() {
    }

    /**
     * Convenience constructor
     *
     * @param string the string
     */
    public JSONPayload(String string) {
        super(string);
    }

    /**
     * @see StringPayload#deepClone
     */
    public Payload<String> deepClone() {
        return copyTo(new JSONPayload());
    }

    /**
     * {@inheritDoc}
     *
     * @see StringPayload#readFromObject(AssetContext, Object)
     */
    public String readFromObject(AssetContext context, Object object) {
        if (object instanceof JSONPayload) {
            object = ((JSONPayload) object).getString();
        }

        if (object == null || object instanceof String) {
            final String jsonString = (String) object;
            if (jsonString == null || JSONEditor.looksLikeJSON(jsonString)) {
                setString((String) object);
                return null;
            }
            // not a JSON
        }
        return ModuleAsset.resources.get("payload.err.json");
    }

    /**
     * Return an editor plugin for the payload
     *
     * @param assetContext the asset context
     * @return the plugin, or <code>null</code> if non-editable
     */
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext) {
        return (PayloadEditorPlugin) getEditorPlugin(assetContext, false);
    }

    /**
     * Return a viewer plugin for the payload
     *
     * @param assetContext the asset context
     * @return the plugin
     */
    public PayloadViewerPlugin getViewerPlugin(AssetContext assetContext) {
        return getEditorPlugin(assetContext, true);
    }

    /**
     * Return an editor plugin for the payload
     *
     * @param assetContext    the asset context
     * @param readOnly        whether a read-only viewer is wanted
     * @return the plugin, or <code>null</code> if non-editable
     */
    public PayloadViewerPlugin getEditorPlugin(AssetContext assetContext, boolean readOnly) {
        //do not even try to create the editor or viewer for strings exceeding certain length
        if (getString() != null && getString().length() > MAX_TEXT_LENGTH) {
            return readOnly ? super.getViewerPlugin(assetContext) : super.getEditorPlugin(assetContext);
        }

        return new AbstractVariableNoncompactEditorPlugin<JSONPayload>(assetContext, "JSON_EDITOR", EDITOR_SPEC_LIST,
                EDITOR_SPEC_TEXT, this, readOnly) {

            /** {@inheritDoc} */
            protected PayloadEditorPlugin createEditorPlugin(AssetContext context, JSONPayload value, Spec targetSpec) throws LisaException {
                if (targetSpec == EDITOR_SPEC_TREE) {
                    if (!StrUtil.isEmpty(value.getString()) && !JSONEditor.looksLikeJSON(value.getString())) {
                        throw new LisaException(ModuleAsset.resources.get("payload.err.json"), null);
                    }
                    return new JSONPlugin(this.assetContext, value);
                } else {
                    return new MediumStringPlugin(context, value);
                }
            }
        };
    }
}
