/*
 * Directory watching with callbacks: a handler registers for chosen event kinds on a directory and
 * is later removed either by directory or by handler. Closing releases the service.
 */
package com.obvelor.lisa.vse.byop.utils.fs;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.WatchEvent;

public interface CallbackWatchService extends Closeable {

    public void register(Path directory, DirectoryEventHandler handler, WatchEvent.Kind<?>... eventKinds) throws IOException;
    public void unregister(Path directory);
    public void unregister(DirectoryEventHandler handler);

}
