package com.obvelor.lisa.asset;

/**
 * An asset or operation that chooses the prefix of its generated URLs and names itself.
 */
public interface Prefixable {

    /**
     * @return the prefix, e.g. "queue".
     */
    String getPrefix(AssetContext context);
}
