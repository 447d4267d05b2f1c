package com.obvelor.util.swing.layouts;

/**
 * When an assignment of a layout constraint applies: while the container's size is computed, while
 * the children are placed, or both.
 */
enum LayoutContext
{
    SIZE,
    PLACE,
    BOTH
}
