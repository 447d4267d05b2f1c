package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.asset.ui.SpecMapEditorPluginImpl;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.util.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * String spec whose value is a key chosen from another SpecMap's keys. The key list is kept in
 * sync through SyncListener.
 */
public class SpecMapKeyPayload extends SpecSimplePayload<String> {

    /**
     * Transient, so it is not serialized with the spec. It must be set again through setSourceMap
     * before a SyncListener receives events.
     */
    private transient SpecMap<?, ?, ?, ?> sourceMap;

    public SpecMapKeyPayload(@NonNls String tag,
                             @NonNls String type, String name, String description, String category,
                             boolean required) {
        super(tag, type, name, description, category, required, StringPayload.class, null);
    }

    public SpecMapKeyPayload(SpecMapKeyPayload template) {
        super(template);
        // The copy refers to the same source map as the template.
        this.sourceMap = template.sourceMap;
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        return new SpecMapKeySelectorPlugin(context, this, getValueInstance());
    }

    @Override
    public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
        return new SimpleViewerPlugin(getValueInstance());
    }

    public void setSourceMap(SpecMap<?, ?, ?, ?> sourceMap) {
        this.sourceMap = sourceMap;
    }

    public SpecMap<?, ?, ?, ?> getSourceMap() {
        return sourceMap;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Listens for edits to the source map and passes new or renamed keys on to this spec's key
     * selector inside keyContainer.
     */
    public static class SyncListener implements PayloadEditorPluginState.Listener {

        private final SpecMapKeyPayload spec;
        private final SpecPayloadEditorPluginImpl keyContainer;

        public SyncListener(SpecMapKeyPayload spec, SpecPayloadEditorPluginImpl keyContainer) {
            this.spec = spec;
            this.keyContainer = keyContainer;
        }

        @Override
        public void valueChanged(Object source, Object value) {
            // Only events from a map whose tag matches sourceMap's are handled. A null sourceMap
            // throws here.
            if ((source instanceof SpecMap) && (((SpecMap<?, ?, ?, ?>) source).getTag().equals(spec.sourceMap.getTag()))) {
                // The cast assumes keyContainer registered a SpecMapKeySelectorPlugin under this
                // spec's tag. A different plugin type throws ClassCastException.
                SpecMapKeySelectorPlugin mapKeyPlugin = (SpecMapKeySelectorPlugin) keyContainer.getEditorPlugin(spec.getTag());
                if (value instanceof SpecMapEditorPluginImpl.KeyChangeValue) {
                    SpecMapEditorPluginImpl.KeyChangeValue kcv = (SpecMapEditorPluginImpl.KeyChangeValue) value;
                    // A single key rename, identified by its index, updates one combo entry
                    // instead of rebuilding the whole list.
                    mapKeyPlugin.updateComboKey(kcv.getIndex(), kcv.getOldKey(), kcv.getNewKey());
                } else if (value instanceof List<?>) {
                    List<?> valueList = (List<?>) value;
                    List<String> newList = new ArrayList<String>(valueList.size());
                    // Entries may be key/value pairs or bare keys. Anything that is not a String
                    // key is dropped.
                    for (Object entry : valueList) {
                        if (entry instanceof KeyValuePair<?, ?>) {
                            entry = ((KeyValuePair<?, ?>) entry).getKey();
                        }
                        if (entry instanceof String) {
                            newList.add((String) entry);
                        }
                    }
                    mapKeyPlugin.updateCombo(newList);
                }
            }
        }
    }

}
