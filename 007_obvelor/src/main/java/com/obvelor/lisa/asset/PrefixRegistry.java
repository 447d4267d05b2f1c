package com.obvelor.lisa.asset;

import com.obvelor.util.StrUtil;

/**
 * Names the prefix of the generated URL (and name) of an asset or operation: the prefix the part
 * chooses itself ({@link Prefixable}), else the tag of its registered class, else its class name.
 */
public class PrefixRegistry {

    /**
     * @return the prefix of the part, or null for a null part.
     */
    public String getPrefix(AssetContext context, Object model) {
        if (model == null) {
            return null;
        }
        if (model instanceof Prefixable) {
            String prefix = ((Prefixable) model).getPrefix(context);
            if (!StrUtil.isEmpty(prefix)) {
                return prefix;
            }
        }
        if (model instanceof Asset<?> && context != null && context.getAssetClassRegistry() != null) {
            AssetClassEntry entry = context.getAssetClassRegistry().getRegisteredEntryForAsset((Asset<?>) model);
            if (entry != null && !StrUtil.isEmpty(entry.getTag())) {
                return entry.getTag().toLowerCase();
            }
        }
        return model.getClass().getSimpleName().toLowerCase();
    }
}
