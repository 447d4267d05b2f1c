/*
 * Base for payloads that turn one named RFH2 folder of properties into a String and read it back.
 * Each subclass passes its property map into the constructor and supplies the folder's root tag
 * through getRootTag. readFromObject and createInstance both hand that tag to the shared propMap,
 * which does the parsing and writing. The map is also the only spec parameter exposed by default,
 * and the editor plugin shows map-type parameters as an embedded grid.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractSpecPayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayloadMap;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.test.LisaException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Abstract base class for a RFH2 folder containing properties
 */
public abstract class AbstractRfh2FolderPayload extends AbstractSpecPayload<String> {

    /**
     * Value returned by getType; payloads of this kind are always handled as plain strings.
     */
    @NonNls
    public static final String TYPE = "java.lang.String";

    /**
     * Name that subclasses give to their property map spec (the JMS and MCD templates are built
     * with it).
     */
    @NonNls
    protected static final String TAG_PROPS = "Props";

    /**
     * Set once by the subclass constructor and used by every read, write and spec listing here, so
     * it must be non-null before any of them run.
     */
    protected final Rfh2PropertyFolderMap propMap;

    protected AbstractRfh2FolderPayload(Rfh2PropertyFolderMap propMap) {
        this.propMap = propMap;
    }

    /**
     * Subclasses that need extra fields override this and add them alongside propMap.
     */
    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        List<SpecParameter<?,?>> list = new ArrayList<>();
        list.add(propMap);
        return list;
    }

    /**
     * @return the tag of the root folder the implementation is responsible for
     */
    public abstract String getRootTag();
    
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Non-String input is not parsed: a localized message from the module's resources is returned
     * in its place. A String is parsed by propMap under the current root tag.
     */
    @Override
    public String readFromObject(AssetContext context, Object obj) {
        if (!(obj instanceof String)) 
            return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.AbstractRfh2FolderPayload.str.0");
        return propMap.readFromObject(context, getRootTag(), (String) obj);
    }

    /**
     * The progress callback is ignored; the output comes entirely from propMap's current contents,
     * written under getRootTag().
     */
    @Override
    public String createInstance(AssetContext context, @Nullable ProgressCallback progress) throws LisaException {
        return propMap.writeToString(context, getRootTag());        
    }

    /**
     * Builds the standard spec editor and adds one display rule to it.
     */
    @Override
    protected PayloadEditorPlugin getEditorPlugin(final AssetContext ctx, final boolean readonly) {
        SpecPayloadEditorPluginImpl rfh2Editor = new SpecPayloadEditorPluginImpl(ctx, this, readonly) {
            // The editor reports a fixed "<props/>" string here rather than a value derived from
            // the payload.
            @Override
            public Object getValue() {
                return "<props/>";
            }
        };

        GridDisplayRule ro = new GridDisplayRule() {
            /**
             * Display details view as embedded grid for {@link SpecPayloadMap}. 
             * <br>
             * Changing display mode to {@link GridDisplayMode#EMBEDDED} aids viewing
             * when adding values to the Map payload for RFH2 header payloads.
             */
            @Override
            public GridDisplayMode getDisplayMode(SpecParameter t, SpecParameterContainer c, @Nullable GridDisplayMode previousResult) {
                // Only map parameters are forced into the embedded grid view.
                if (t instanceof SpecPayloadMap) { 
                    return GridDisplayMode.EMBEDDED;
                }
                // All other parameters keep whatever mode the earlier rules chose, so this rule
                // does not override them.
                return previousResult;
            }
        };
        // Appended, so the rule runs after those already in the set and receives their result as
        // previousResult.
        rfh2Editor.getRuleSet().appendDisplayRule(ro);

        return rfh2Editor;
    }
}
