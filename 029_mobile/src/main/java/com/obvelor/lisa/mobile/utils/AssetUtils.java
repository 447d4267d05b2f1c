/*
 * Finds, loads and creates mobile session assets for a project. The no-argument variants take the
 * project currently open in the main LISA frame and delegate to the project-based ones. Assets are
 * listed by the MobileSession type, loaded as spec assets whose SpecPayload tags act as parameter
 * names, and read into or written from simple tag-to-value maps. getRuntimeAsset clones and
 * evaluates an asset and then replaces the project root placeholder in its string parameters with
 * the project's absolute path.
 */
package com.obvelor.lisa.mobile.utils;

import com.obvelor.lisa.asset.AbstractSpecAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetClassEntry;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.NoopProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.asset.TypeModel;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.assets.GenericMobileSessionAsset;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetUtils {

    public static AssetContext getWorkstationAssetContext() {
        return getAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject());
    }

    /**
     * Any Throwable while resolving the context is swallowed, so callers get null instead of an
     * exception.
     */
    public static AssetContext getAssetContext(Project project) {
        try {
            return AssetListPanel.getConfigAssetContext(project);
        } catch (Throwable t) {
            // ignore
            return null;
        }
    }

    /**
     * Any failure, including having no main panel or project, yields an empty list.
     */
    public static List<AssetInfo> getMobileAssets() {
        try {
            return getMobileAssets(LisaFrame.getLisaMainPanel().getCurrentProject());
        } catch (Throwable t) {
            return new ArrayList<AssetInfo>();
        }
    }

    public static List<AssetInfo> getMobileAssets(Project project) {
        AssetContext context = AssetListPanel.getConfigAssetContext(project);

        // The database result is copied into a new ArrayList, so callers may modify the returned
        // list.
        return new ArrayList<AssetInfo>(context.getAssetDatabase().listAssetsByType(context, new String[]{MobileSession.class.getName()}));
    }

    /**
     * Returns null for a null info rather than wrapping it.
     */
    public static RefAsset<? extends MobileSession> getRefAsset(AssetInfo assetInfo) {
        if (assetInfo != null) {
            return new RefAsset<MobileSession>(assetInfo);
        }
        return null;
    }

    public static AbstractSpecAsset<?> getAssetWorkstation(AssetInfo info) throws LisaException {
        return getAsset(LisaFrame.getLisaMainPanel().getCurrentProject(), info);
    }

    public static AbstractSpecAsset<?> getAsset(Project project, AssetInfo info) throws LisaException {
        AssetContext context = AssetListPanel.getConfigAssetContext(project);
        // The asset is loaded through the source that the info points to and cast to a spec asset;
        // a loaded asset of another kind fails the cast.
        Asset<?> asset = info.getSource().loadAsset(context, info.getUrl());
        return (AbstractSpecAsset<?>)asset;
    }

    /**
     * Only SpecPayload parameters are read; their tags become keys and their values are stored via
     * toString, with null values kept as null entries.
     */
    public static Map<String, String> getAssetParams(AbstractSpecAsset<?> asset) {
        Map<String, String> result = new HashMap<String, String>();

        for (SpecParameter<?, ?> p : asset.getSpecParameters()) {
            if (p instanceof SpecPayload<?>) {
                SpecPayload<?> payload = (SpecPayload<?>) p;
                String key = payload.getTag();
                Object valueInstance = payload.getValueInstance();
                String value = (valueInstance == null) ? null : valueInstance.toString();
                result.put(key, value);
            }
        }

        return result;
    }

    public static Asset<? extends MobileSession> getRuntimeAsset(AssetInfo info) throws LisaException {
        return getRuntimeAsset(LisaFrame.getLisaMainPanel().getCurrentProject(), info);
    }

    public static Asset<? extends MobileSession> getRuntimeAsset(final Project project, AssetInfo info) throws LisaException {
        AssetContext context = getAssetContext(project);

        // The clone is evaluated from a fresh reference to the stored asset with a no-op progress
        // callback, so the stored asset itself is not the one edited below.
        Asset<? extends MobileSession> runtimeAsset = com.obvelor.lisa.asset.AssetUtils
                .cloneAndEvaluateAsset(context, null, new RefAsset<MobileSession>(info), ProgressUtils.wrapIndeterminate(NoopProgressCallback.instance));

        // replace the project root placeholder with the actual project path
        runtimeAsset.visitParameters(context, new TypeModelVisitor() {
            @Override
            public <T extends TypeModel> T visit(AssetContext context, T typeModel) throws LisaException {
                // Only string payloads are rewritten; every occurrence of the placeholder in a
                // value is replaced.
                if (typeModel instanceof StringPayload) {
                    StringPayload payload = (StringPayload) typeModel;
                    String newValue = payload.getString();
                    if ((newValue != null) && newValue.contains("{{LISA_PROJ_ROOT}}")) {
                        newValue = newValue.replace("{{LISA_PROJ_ROOT}}", project.getAbsoluteProjectPath());
                        payload.setString(newValue);
                    }
                }
                return typeModel;
            }
        });

        return runtimeAsset;
    }

    public static String getAppPath(Map<String, String> assetParams) {
        return assetParams.get("app");
    }

    /**
     * Example: "{{LISA_PROJ_ROOT}}/apps/demo.apk" becomes "/apps/demo.apk" once the placeholder is
     * removed, then "apps/demo.apk" after the first character is dropped.
     */
    public static String getRelAppPath(Map<String, String> assetParams) {
        return getAppPath(assetParams)
                .replace("{{LISA_PROJ_ROOT}}", "")
                .substring(1);
    }

    /**
     * Resolves the app path from the parameters against the given project root directory.
     */
    public static File getAppFile(Map<String, String> assetParams, File projectRoot) {
        String relPath = getRelAppPath(assetParams);
        return new File(projectRoot, relPath);
    }


    public static String getTargetId(Map<String, String> assetParams) {
        return assetParams.get("target");
    }

    /**
     * Creates a new GenericMobileSessionAsset through the context's class registry, fills it from
     * the property map and saves it to the asset database.
     */
    public static AssetInfo newAsset(AssetContext context, String name, Map<String, String> assetProps) throws LisaException {

        AssetClassEntry entry = context.getAssetClassRegistry().getRegisteredEntryForAssetClass(GenericMobileSessionAsset.class.getName());
        GenericMobileSessionAsset asset = (GenericMobileSessionAsset) entry.newInstance();
        AssetInfo info = asset.getInfo();

        // A non-null name is used as a prefix: "Copy of " with property name "Pixel" gives "Copy
        // of Pixel".
        if (name == null) {
            name = assetProps.get("name");
        } else {
            name += assetProps.get("name");
        }
        info.setName(name);

        for (SpecParameter<?, ?> p : asset.getSpecParameters()) {
            if (p instanceof SpecPayload<?>) {
                SpecPayload<?> payload = (SpecPayload<?>) p;
                String tag = payload.getTag();
                String value = assetProps.get(tag);
                // Only tags present in the map are set, so the other parameters keep their
                // defaults.
                if (value != null) {
                    payload.setValueInstance(context, value);
                }
            }
        }

        Asset<MobileSession> savedAsset = context.getAssetDatabase().saveAsset(context, asset);

        // Returns the info of the asset the database hands back from saving rather than that of
        // the local instance.
        return savedAsset.getInfo();
    }

    /**
     * Sets the value of every payload whose tag equals the given tag, without saving the asset;
     * tag must not be null.
     */
    public static void setAssetParameter(AssetContext context, GenericMobileSessionAsset asset, String tag, String value) throws LisaException {
        for (SpecParameter<?, ?> p : asset.getSpecParameters()) {
            if (p instanceof SpecPayload<?>) {
                SpecPayload<?> payload = (SpecPayload<?>) p;
                if (tag.equals(payload.getTag())) {
                    payload.setValueInstance(context, value);
                }
            }
        }
    }

}
