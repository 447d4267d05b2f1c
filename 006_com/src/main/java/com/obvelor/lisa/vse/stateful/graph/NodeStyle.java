package com.obvelor.lisa.vse.stateful.graph;

/**
 * Defines the several styles for drawing transaction nodes.  These are:
 *
 * <ul>
 * <li>FULL_SIZE; each argument gets its own line and is on two columns;
 * the argument names are stacked on the left and the values are stripped up along side them.  The operation
 * is listed along the top in bold.</li>
 * <li>COMPACT; each argument is listed on a single line that is comma-separated.</li>
 * <li>CONDENSED; each argument is shown as a set of dots in a row.</li>
 * </ul>
 */
public enum NodeStyle {
  FULL_SIZE,
  COMPACT,
  /**
   * setExtents and the renderers switch on these values; a new constant would get no argument
   * lines or dots.
   */
  CONDENSED
}
