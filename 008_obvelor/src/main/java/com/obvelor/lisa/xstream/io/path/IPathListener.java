/*
 * Receives the depth and name of each node entered or left.
 */
package com.obvelor.lisa.xstream.io.path;

public interface IPathListener {
	void onPush(int depth, String name);
	void onPop(int depth, String name);
}
