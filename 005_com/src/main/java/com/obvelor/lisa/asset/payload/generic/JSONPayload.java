/*
 * Treats a string payload as JSON text. readFromObject accepts only null or text that parses as a
 * JSON object or array. looksLikeJSON first resolves property references through a new TestExec,
 * then replaces any {{...}} references that are still unresolved with a plain token before
 * parsing. The editor offers a tree view and a text view. Text longer than MAX_TEXT_LENGTH
 * characters falls back to the editor and viewer plugins of the superclass StringPayload.
 */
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
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares StringPayload's type and is marked for autodetection. The search-order attributes place
 * this class after the XML payload class and before StringPayload.
 */
@PayloadClass(tag = JSONPayload.TAG,
        type = StringPayload.TYPE,
        usages = {PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP},
        searchThisAfter = "com.obvelor.lisa.xml.payload.XmlPayload",
        searchThisBefore = "com.obvelor.lisa.asset.payload.generic.StringPayload",
        categoryI18N="com.obvelor.lisa.asset.ModuleAsset#payload.category.json",
        typeI18N="com.obvelor.lisa.asset.ModuleAsset#payload.type.json",
        classI18N="com.obvelor.lisa.asset.ModuleAsset#payload.class.json",
        descriptionI18N="com.obvelor.lisa.asset.ModuleAsset#payload.desc.json")
public class JSONPayload extends StringPayload {

    @NonNls
    public static final String TAG = "JSONString";

    private static final Log log = LogFactory.getLog(JSONPayload.class.getName());

    // Used so that an unresolved reference does not break parsing. For example, {"a": {{x}}}
    // becomes {"a": JSONPayload_Unresolved_Prop}, and the org.json parser reads the bare word as
    // an unquoted value.
    private static final String UNRESOLVED_PROP_TOKEN = "JSONPayload_Unresolved_Prop";
    // Counted in String characters; the default is 10 * 1024 * 1024 = 10,485,760.
    private static final long MAX_TEXT_LENGTH =
            getMaxSizePropertyValue("lisa.editor.json.max.length", 10 * 1024 * 1024);

    private static final Spec EDITOR_SPEC_TEXT = new AbstractSpecImpl(
            ModuleAsset.resources.get("autogen.asset.payload.generic.JSONPayload.str.0", new String[0]),
            ModuleAsset.resources.get("autogen.asset.payload.generic.JSONPayload.str.1", new String[0]),
            Spec.CATEGORY_BASIC);

    private static final Spec EDITOR_SPEC_TREE = new AbstractSpecImpl(
            ModuleAsset.resources.get("autogen.asset.payload.generic.JSONPayload.str.2", new String[0]),
            ModuleAsset.resources.get("autogen.asset.payload.generic.JSONPayload.str.3", new String[0]),
            Spec.CATEGORY_BASIC);

    private static final List<Spec> EDITOR_SPEC_LIST = Arrays.asList(
            EDITOR_SPEC_TREE,
            EDITOR_SPEC_TEXT);

    public JSONPayload() {
    }

    public JSONPayload(String value) {
        super(value);
    }

    // Copies into a new JSONPayload, so the clone keeps this class and its JSON editor behavior.
    public Payload<String> deepClone() {
        return copyTo(new JSONPayload());
    }

    @Override
    public String readFromObject(AssetContext context, Object data) {
        // A JSONPayload source is unwrapped to its text. Any other payload type is not unwrapped
        // and is rejected below.
        if (data instanceof JSONPayload)
            data = ((JSONPayload) data).getString();
        // Null is accepted and stored. A non-JSON string, or a value of any other type, returns
        // the localized error and leaves the stored text unchanged.
        if ((data == null) || (data instanceof String)) {
            String text = (String) data;
            if ((text == null) || looksLikeJSON(text)) {
                setString((String) data);
                return null;
            }
        }
        return ModuleAsset.resources.get("payload.err.json", new String[0]);
    }

    public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        // The cast relies on the non-view path returning an editor plugin, both from the
        // superclass and from the anonymous plugin.
        return (PayloadEditorPlugin) getEditorPlugin(context, false);
    }

    public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
        return getEditorPlugin(context, true);
    }

    public PayloadViewerPlugin getEditorPlugin(AssetContext context, boolean viewOnly) {
        // Text over the limit gets the superclass StringPayload's editor or viewer instead of the
        // tree and code editors.
        if (getString() != null && getString().length() > MAX_TEXT_LENGTH) {
            // json text is too long for jsontree/codenav editors
            return viewOnly ? super.getViewerPlugin(context) : super.getEditorPlugin(context);
        } else {
            return new AbstractVariableNoncompactEditorPlugin<JSONPayload>(context, "JSON_EDITOR", EDITOR_SPEC_LIST,
                    EDITOR_SPEC_TEXT, this, viewOnly) {
                protected PayloadEditorPlugin createEditorPlugin(AssetContext context, JSONPayload instance, Spec spec)
                        throws LisaException {
                    // The spec is matched by identity against the static instance. The tree view
                    // refuses non-empty text that is not JSON and throws the same message that
                    // readFromObject returns.
                    if (spec == EDITOR_SPEC_TREE) {
                        if (!StrUtil.isEmpty(instance.getString()) && !looksLikeJSON(instance.getString()))
                            throw new LisaException(ModuleAsset.resources.get("payload.err.json", new String[0]), null);
                        return new JSONPlugin(assetContext, instance);
                    } else {
                        // JSON highlighting is used only for empty or valid text; any other text
                        // opens in the plain editor.
                        if (showJsonEditor(instance.getString()))
                            return new MediumStringPlugin(context, instance, EditorType.JSON);
                        else
                            return new MediumStringPlugin(context, instance);
                    }
                }
            };
        }
    }

    /**
     * Returns true if the json editor should be used by default when there is no text or when the text is a valid json
     */
    private boolean showJsonEditor(String text) {
        // Unlike looksLikeJSON, empty or null text counts as true here, so a new payload opens in
        // the JSON editor.
        if (text == null || text.isEmpty()) {
            return true;
        }
        return looksLikeJSON(text);
    }

    public static boolean looksLikeJSON(String text) {
        if ((text == null) || text.isEmpty())
            return false;

        // Each call creates a new TestExec to expand property references before parsing.
        String stateParsedText = ProjectUtils.createTestExec().parseInState(text);

        // does text contain unresolved properties?
        if (TestExec.hasState(stateParsedText)) {
            if (log.isDebugEnabled()) {
                log.debug(String
                        .format("JSON text contains unresolved property reference - substituting references with the '%s' token ...",
                                UNRESOLVED_PROP_TOKEN));
                log.debug(String.format("JSON text before unresolved property reference substitution: %s",
                        stateParsedText));
            }
            // The reluctant match replaces each reference separately: "{{a}},{{b}}" becomes two
            // tokens instead of one match spanning from the first {{ to the last }}.
            stateParsedText = stateParsedText.replaceAll("\\{\\{.+?}}", UNRESOLVED_PROP_TOKEN);
            if (log.isDebugEnabled()) {
                log.debug(String.format("JSON text after unresolved property reference substitution: %s",
                        stateParsedText));
            }
        }
        // Parsing is tried first as an object, then as an array. A top-level scalar such as 42
        // fails both attempts and returns false.
        try {
            @SuppressWarnings("unused")
            JSONObject ret = new JSONObject(stateParsedText);
            return true;
        } catch (JSONException e) {
            if (log.isDebugEnabled()) {
                log.debug("Couldn't parse text as a JSON object : " + stateParsedText + " -> ", e);
                log.debug("Trying to parse text as a JSON array ...");
            }
            try {
                @SuppressWarnings("unused")
                JSONArray array = new JSONArray(stateParsedText);
                return true;
            } catch (JSONException jse) {
                if (log.isDebugEnabled()) {
                    log.debug("Couldn't parse text as a JSON array : " + stateParsedText + " -> ", jse);
                    log.debug("Text doesn't appear to be valid JSON!");
                }
                return false;
            }
        }

    }
}
