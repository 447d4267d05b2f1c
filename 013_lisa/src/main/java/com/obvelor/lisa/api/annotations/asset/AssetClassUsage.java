package com.obvelor.lisa.api.annotations.asset;

/**
 * Enumeration to specify the various Lisa-specific uses of an AssetClass.
 */
public enum AssetClassUsage {
    /**
     * Defines the asset class as selectable in the GUI.  Unselectable classes
     * can still be used programmatically, but you won't be able to figure out
     * what GUI tabs/panels to add an instance of this asset to in the Lisa client
     * (or in the Lisa server API).
     */
    SELECTABLE,
    /**
     * Defines the asset class as hidden in the GUI.  Setting this value also sets
     * the SELECTABLE bit.  If set then this asset class won't be shown in a tree.
     * This is different from SELECTABLE in that the GUI hasn't implement the ability
     * to "hide" the asset classes in the trees but still let you create/add them programmatically.
     */
    HIDDEN,
    /**
     * Defines the asset class as available for use, but still being in an
     * experimental state.
     */
    EXPERIMENTAL,
    /**
     * This specifies that the given asset is ready for "porting" to another system.
     * If this is set you can easily create ExportAdapters for this asset class.
     */
    PORTABLE,
    /**
     * This is reserved for future use.  This bit specifies whether the asset type can be auto-detected when
     * imported from a remote host via JSON or from a file.
     */
    AUTOCONFIGURABLE,
    /**
     * Defines the asset class as purely for use during runtime.  If this bit is set the ONLY
     * place this can be used is in the runtime evaluation of Operations in a test.  Things like
     * VarAssets will automatically turn this bit on.
     */
    RUNTIME,
    /**
     * Defines the asset class as being available for use in a JSON format.
     */
    JSON
    ;
}
