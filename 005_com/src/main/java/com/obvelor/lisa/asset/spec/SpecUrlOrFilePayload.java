package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.editor.AbstractFileNameEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.AbstractVariableCompactEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.payload.editor.SimpleUrlPlugin;
import com.obvelor.lisa.asset.payload.generic.UrlPayload;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spec for a {@link URL} value that can be edited as a URL, a file path or a variable reference.
 *
 */
public class SpecUrlOrFilePayload extends SpecPayload<URL> implements SpecDisplayParameter {

    /**
     * URL_SPEC, FILE_SPEC and REF_SPEC act as mode markers: the editor hooks below compare the
     * chosen spec against them by identity (==), so they must stay single shared instances.
     */
    private static final Spec URL_SPEC = new AbstractSpecImpl(
            ModuleAsset.resources.get("autogen.asset.spec.SpecUrlOrFilePayload.str.0"),
            ModuleAsset.resources.get("autogen.asset.spec.SpecUrlOrFilePayload.str.1"),
            CATEGORY_BASIC);

    private static final Spec FILE_SPEC = new AbstractSpecImpl(
            ModuleAsset.resources.get("autogen.asset.spec.SpecUrlOrFilePayload.str.2"),
            ModuleAsset.resources.get("autogen.asset.spec.SpecUrlOrFilePayload.str.3"),
            CATEGORY_BASIC);

    /**
     * Marks the variable-reference mode; its labels are read from resource keys under
     * SpecEnumPayload rather than this class.
     */
    private static final Spec REF_SPEC = new AbstractSpecImpl(
            ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.4"),
            ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.5"),
            CATEGORY_BASIC);

    /** determines how URL/File values will be displayed */
    public enum DisplayType {
        /** edited as a URL string */
        URL,
        /** edited with a file name editor */
        FILE
    }

    /**
     * The modes offered by the compact editor, in this order: file, URL, variable.
     */
    private static final List<Spec> SPEC_LIST = Arrays.asList(new Spec[]{FILE_SPEC, URL_SPEC, REF_SPEC});

    /**
     * Passed to the file-name editor in file mode; stays null unless setFileFilter or
     * copyMetaDataTo assigns it.
     */
    private SimpleFileFilter fileFilter;

    /**
     * isFileUrl matches this prefix case-insensitively, so "FILE:" also counts.
     */
    public static final String FILE_URL_PREFIX = "file:";
    
    /**
     * Chooses the starting editor only when the payload gives no hint; any value other than URL,
     * including null, leads to the file editor.
     */
    private DisplayType displayType;

    /** optional constructor */
    public SpecUrlOrFilePayload() {
        this.displayType = DisplayType.FILE;
    }

    /**
     * fill the required values.
     * For more information on fields see {@link Spec} and {@link SpecPayload}
     */
    public SpecUrlOrFilePayload(@NonNls String tag, String name, String description, String category, boolean requiresValue, Class<? extends Payload<? extends URL>> defaultPayloadClass, FieldValueSpec<? extends URL> defaultValue, DisplayType displayType) {
        // The value type name is always URL's class name, whatever payload class is supplied.
        super(tag, URL.class.getName(), name, description, category, requiresValue, defaultPayloadClass, defaultValue);
        setDisplayType(displayType);
    }

    /** all-in-one constructor that fills the required values */
    public SpecUrlOrFilePayload(@NonNls String tag, String name, String description, String category) {
        // Defaults to an optional value with UrlPayload as payload class and no default value.
        super(tag, URL.class.getName(), name, description, category, false, UrlPayload.class, null);
        setDisplayType(DisplayType.FILE);
    }

    /** all-in-one constructor that fills the required values */
    public SpecUrlOrFilePayload(@NonNls String tag, String name, String description, String category, DisplayType displayType) {
        super(tag, URL.class.getName(), name, description, category, false, UrlPayload.class, null);
        setDisplayType(displayType);
    }

    /** all-in-one constructor that fills the required values */
    public SpecUrlOrFilePayload(@NonNls String tag, String name, String description, String category, FieldValueSpec<? extends URL> defaultValue) {
        // Supplying a default value also makes the value required.
        super(tag, URL.class.getName(), name, description, category, true, UrlPayload.class, defaultValue);
        setDisplayType(DisplayType.FILE);
    }

    /** copy constructor */
    public SpecUrlOrFilePayload(SpecUrlOrFilePayload payload) {
        // Runs none of this class's other constructors, so displayType and fileFilter come only
        // from the source spec through copyMetaDataTo.
        payload.copyMetaDataTo(this);
    }

    /**
     * @param fileFilter the fileFilter to set
     */
    public void setFileFilter(SimpleFileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    /** copies over this spec's metadata to another spec */
    public void copyMetaDataTo(SpecUrlOrFilePayload toSpec) {
        super.copyMetaDataTo(toSpec);
        // The file filter is shared by reference with the source spec, not duplicated.
        toSpec.displayType = displayType;
        toSpec.fileFilter = fileFilter;
    }

    /**
     * @return displayType as {@link DisplayType}
     */
    public DisplayType getDisplayType() {
        return displayType;
    }

    /**
     * @param displayType the displayType to set
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    // implement SpecPayload
    /**
     * @see SpecPayload#getDisplayValue(com.obvelor.lisa.asset.AssetContext)
     */
    @Override
    public String getDisplayValue(AssetContext context) throws LisaException {
        // A UrlPayload shows its raw string, so a file URL appears with its "file:" prefix here,
        // and a RefPayload shows its unevaluated expression.
        Payload<? extends URL> payload = getValue();

        if (payload instanceof UrlPayload) {
            return ((UrlPayload) payload).getUrlString();
        } else if (payload instanceof RefPayload) {
            return ((RefPayload) payload).getExpr();
        }
        // unknown
        URL url = getValueInstance();
        // Only other payload kinds reach this point, and they are resolved to a URL so its string
        // form can be shown.
        return url == null
                ? null
                : url.toString();
    }

    /**
     * @see SpecPayload#getValueInstance(com.obvelor.lisa.asset.AssetContext)
     */
    @Override
    public URL getValueInstance(AssetContext context) throws LisaException {

        // get the payload
        Payload<?> payload = getOrPopulateValue(context, false);
        URL obj;

        // A reference may evaluate to a URL, which is used directly, or to a String, which is
        // parsed; any other result counts as no value.
        if (payload instanceof RefPayload) {
            // evaluate
            Object refObj = payload.createInstance(context, null);
            if (refObj instanceof URL) {
                obj = (URL) refObj;
            } else if (refObj instanceof String) {
                try {
                    // A string without a scheme, such as "data/in.txt", makes the URL constructor
                    // throw MalformedURLException, which is rethrown as LisaException naming this
                    // spec and the offending value.
                    obj = new URL((String) refObj);
                } catch (MalformedURLException e) {
                    throw new LisaException(ModuleAsset.resources.get("autogen.asset.spec.SpecUrlOrFilePayload.str.4", getName(), refObj), e);
                }
            } else {
                obj = null;
            }
        } else {
            // get raw instance
            obj = payload == null ? null : (URL)payload.createInstance(context, null);
        }

        // Covers every path that ends in null: no payload, a payload creating null, or a reference
        // evaluating to an unusable type.
        if (obj == null && isRequiresValue()) {
            throw new LisaException(ModuleAsset.resources.get("autogen.asset.util.SpecPayload.str.0", getName()), null);
        }

        return obj;
    }

    /**
     * @see com.obvelor.lisa.asset.spec.SpecPayload#setValueInstance(com.obvelor.lisa.asset.AssetContext, java.lang.Object, com.obvelor.lisa.asset.Convertible.ConvertibleCallback)
     */
    @Override
    public void setValueInstance(AssetContext context, Object object, Convertible.ConvertibleCallback convertCallbackIn) throws LisaException {
        // Null is stored as a UrlPayload wrapping null, not as a cleared value.
        if (object == null || object instanceof URL) {
            setValue(new UrlPayload((URL) object));
        } else if (object instanceof String) {
            String value = (String) object;
            // Strings for which TestExec.hasState is true are kept as a reference expression and
            // evaluated later in getValueInstance; all other strings become a literal UrlPayload.
            if (TestExec.hasState(value)) {
                Payload<? extends URL> payload = new RefPayload<URL>(value, URL.class.getName());
                setValue(payload);
            } else {
                setValue(new UrlPayload(value));
            }
        } else {
            // Objects other than null, URL or String are left to the superclass's conversion.
            super.setValueInstance(context, object, convertCallbackIn);
        }
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext) {
        // get the current payload
        Payload<? extends URL> payload = getValue();
        // default editor type
        Spec editType = null;

        if (getValue() instanceof UrlPayload) {
            UrlPayload urlPayload = (UrlPayload) payload;
            String urlString = urlPayload.getUrlString();
            if (isFileUrl(urlString)) {
                // file
                editType = FILE_SPEC;
            } else if (!StrUtil.isEmpty(urlString)) {
                // url
                editType = URL_SPEC;
            } // else no value so go with the default
        } else if (payload instanceof RefPayload) {
            // var
            editType = REF_SPEC;
        }

        // didn't get it or this is first time through - use the default editor type
        if (editType == null) {
            editType = displayType == DisplayType.URL ? URL_SPEC : FILE_SPEC;
        }

        // The compact editor switches among SPEC_LIST modes and calls the hooks below to create,
        // edit, update and save payloads.
        return new AbstractVariableCompactEditorPlugin<URL>(assetContext, SPEC_LIST, this, payload, editType) {
            @Override
            protected Payload<? extends URL> createPayload(AssetContext assetContext, Spec spec) throws LisaException {
                Payload<? extends URL> payload;
                // Switching to variable mode starts an empty RefPayload typed with Object's class
                // name; file and URL modes both start from this spec's default payload.
                if (spec == REF_SPEC) {
                    payload = new RefPayload<URL>(Object.class.getName());
                } else {
                    payload = SpecUrlOrFilePayload.this.getDefaultPayloadValue(assetContext);
                }
                return payload;
            }

            @Override
            protected PayloadEditorPlugin createEditorPlugin(AssetContext assetContext, Payload<? extends URL> payload, Spec spec) {
                PayloadEditorPlugin editorPlugin;
                if (payload instanceof UrlPayload) {
                    // get editor based on type
                    final UrlPayload urlPayload = (UrlPayload) payload;
                    // Built from tag and name with ".url" or ".file" appended, so the two editors
                    // keep separate prefill entries for the same setting.
                    final String prefillKey = "specParameter." + SpecUrlOrFilePayload.this.getTag() + "." + SpecUrlOrFilePayload.this.getName();
                    if (spec == URL_SPEC) {
                        // use simple url editor
                        editorPlugin = new SimpleUrlPlugin(assetContext, prefillKey + ".url", urlPayload);
                    } else if (spec == FILE_SPEC) {
                        // use file editor
                        editorPlugin = new AbstractFileNameEditorPlugin(assetContext, prefillKey + ".file", SpecUrlOrFilePayload.this.fileFilter) {
                            @Override
                            protected String getPayloadValue() {
                                String urlString = urlPayload.getUrlString();
                                if (StrUtil.isEmpty(urlString)) {
                                    return null;
                                } else if (isFileUrl(urlString)) {
                                    return fileUrlToPath(urlString);
                                } else {
                                    return urlString;
                                }
                            }

                            @Override
                            protected void setPayloadValue(String filePath) {
                                urlPayload.setUrlString(filePathToUrl(filePath));
                            }
                        };
                    } else {
                        // default
                        editorPlugin = payload.getEditorPlugin(assetContext);
                    }
                } else {
                    // get the "standard" editor
                    editorPlugin = payload != null ? payload.getEditorPlugin(assetContext) : null;
                }

                return editorPlugin;
            }

            @Override
            protected Payload<? extends URL> updatePayload(AssetContext assetContext, Payload<? extends URL> payload, PayloadEditorPlugin editorPlugin, Spec spec) {
                // The editor writes its changes into the payload object itself, so the same
                // payload is handed back.
                editorPlugin.updatePayload();
                return payload;
            }

            // save the payload based on the spec
            @Override
            protected void savePayload(AssetContext assetContext, SpecPayload<URL> specPayload, Payload<? extends URL> payload) {
                // Stores the finished payload on the spec the framework passes in, which replaces
                // the previous value.
                specPayload.setValue(payload);
            }
        };
    }

    /**
     * Unlike the editor, this populates the default value first, so an empty spec is still
     * viewable. Only file URLs get a plain-path text viewer; every other payload uses its own
     * viewer.
     */
    @Override
    public PayloadViewerPlugin getViewerPlugin(AssetContext assetContext) {
        // get the payload - populate from default if there is nothing there
        Payload<? extends URL> payload = getOrPopulateValue(assetContext, true);
        if (payload instanceof UrlPayload) {
            UrlPayload urlPayload = (UrlPayload) payload;
            String urlString = urlPayload.getUrlString();
            if (isFileUrl(urlString)) {
                return new SimpleViewerPlugin(fileUrlToPath(urlString));
            }
        }
        // fall back to the payload's own viewer
        return payload == null ? null : payload.getViewerPlugin(assetContext);
    }

    // strips the "file:" prefix and an optional leading "//"
    private static String fileUrlToPath(String fileUrlString) {
        if (!isFileUrl(fileUrlString)) {
            return fileUrlString;
        }

        String filePath = fileUrlString.substring(FILE_URL_PREFIX.length());
        if (filePath.startsWith("//")) {
            filePath = filePath.substring(2);
        }
        return filePath;
    }

    private static String filePathToUrl(String filePath) {
        // Input that is already a file URL is returned as is, so a round trip through
        // fileUrlToPath and back does not double the prefix.
        if (filePath == null || isFileUrl(filePath)) {
            return filePath;
        }

        return "file://" + filePath;
    }

    private static boolean isFileUrl(String urlString) {
        // Empty or null strings are never file URLs, and lowercasing first makes the prefix test
        // case-insensitive.
        return !StrUtil.isEmpty(urlString) && urlString.toLowerCase().startsWith(FILE_URL_PREFIX);
    }

    @Override
    protected void fillJsonSchemaOptions(JSONArray options)
            throws JSONException {
        // The JSON schema offers a single plain-string option for this value.
        JSONObject option = new JSONObject();
        option.put("type", "string");
        options.put(option);
    }

    @Override
    protected void readFromJsonObjectOption(Object option)
            throws LisaException, JSONException {

        // String options first pass through this class's string handling, which may store a
        // reference or a literal URL; every option, strings included, is then also passed to the
        // superclass.
        if (option instanceof String) {
            setValueInstance(option);
        }
        super.readFromJsonObjectOption(option);
    }

    @Override
    public Object writeToJsonObjectOption() throws JSONException, LisaException {
        // only write the actual value into JSON, nothing fancy
        Payload<? extends URL> payload = getValue();
        // A literal URL is written as its bare string, the same form readFromJsonObjectOption
        // accepts; references and other payloads are left to the superclass.
        if (payload instanceof UrlPayload) {
            return ((UrlPayload) payload).getUrlString();
        }
        return super.writeToJsonObjectOption();
    }
}
