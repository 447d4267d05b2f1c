/*
 * Stand-in for the ProgressListener interface of the JODE decompiler (net.sf.jode, not served by any registry).
 */
package net.sf.jode.decompiler;

public interface ProgressListener {
    void updateProgress(double progress, String detail);
}
