/*
 * Receives each signalled WatchKey from a watch task for handling.
 */
package com.obvelor.lisa.vse.byop.utils.fs;

import java.nio.file.WatchKey;

interface WatchKeyProcessor {

    void process(WatchKey key);
}
