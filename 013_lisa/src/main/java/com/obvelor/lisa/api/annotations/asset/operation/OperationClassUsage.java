package com.obvelor.lisa.api.annotations.asset.operation;

/**
 * Enumeration to specify the various Lisa-specific uses of an OperationClass.
 */
public enum OperationClassUsage {
        /**
         * Defines the operation class as hidden in the GUI. Setting this value also sets
         * the SELECTABLE bit. If set then this operation class won't be shown in a tree.
         * This is different from SELECTABLE in that the GUI hasn't implement the ability
         * to "hide" the operation classes in the trees but still let you create/add them
         * programmatically.
         */
        HIDDEN,
        /**
         * Defines the operation class as available for use, but still being in an
         * experimental state.
         */
        EXPERIMENTAL;
}
