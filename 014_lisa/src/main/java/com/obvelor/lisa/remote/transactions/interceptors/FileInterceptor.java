/*
 * Tracks which files are open and how many bytes move through them. When DEBUG and NO_FILE_IO are
 * off and the minor version is above 4, loadRules registers tracking for File and routes the
 * FileInputStream and FileOutputStream constructor, read and write intercepts through
 * FileDispatcher. On constructor entry, block records the path each stream was opened with, keyed
 * by the stream itself. On read or write exit it adds to static byte totals. The static getters
 * expose those paths and totals.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class FileInterceptor extends AbstractInterceptor {

    /**
     * Weak keys let an entry drop out once its stream is garbage collected, so the values list
     * paths of streams that are still reachable. The synchronized wrapper guards puts made from
     * many threads.
     */
    private static final Map s_fileInputMap = Collections.synchronizedMap(new WeakHashMap());
    private static final Map s_fileOutputMap = Collections.synchronizedMap(new WeakHashMap());
    private static final Map s_fileRandomMap = Collections.synchronizedMap(new WeakHashMap());

    // stats
    private static long s_inbound = 0;
    /**
     * Byte totals shared by every stream and thread, with input and output kept apart.
     */
    private static long s_outbound = 0;


    protected void loadRules() {
        if (!Rules.DEBUG && !Rules.NO_FILE_IO && VersionUtils.getMinorVersion()>4) {
            Rules.addTrack("java.io.File");
        }

        // file
        if (!Rules.DEBUG && !Rules.NO_FILE_IO && VersionUtils.getMinorVersion()>4) {
            // The first argument names the dispatcher class that handles the intercepted
            // FileInputStream calls.
            Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.FileDispatcher", "java.io.FileInputStream", "<init>", "*", true);
        }

        if (!Rules.DEBUG && !Rules.NO_FILE_IO && VersionUtils.getMinorVersion()>4) {
            Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.FileDispatcher", "java.io.FileInputStream", "read", "([BII)I", true);
        }

        if (!Rules.DEBUG && !Rules.NO_FILE_IO && VersionUtils.getMinorVersion()>4) {
            Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.FileDispatcher", "java.io.FileInputStream", "read", "([B)I", true);
        }

        if (!Rules.DEBUG && !Rules.NO_FILE_IO && VersionUtils.getMinorVersion()>4) {
            Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.FileDispatcher", "java.io.FileOutputStream", "<init>", "*", true);
        }

        if (!Rules.DEBUG && !Rules.NO_FILE_IO && VersionUtils.getMinorVersion()>4) {
            Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.FileDispatcher", "java.io.FileOutputStream", "write", "([BII)V", true);
        }

        if (!Rules.DEBUG && !Rules.NO_FILE_IO && VersionUtils.getMinorVersion()>4) {
            Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.FileDispatcher", "java.io.FileOutputStream", "write", "([B)V", true);
        }
    }

    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        if (src instanceof FileInputStream) {
            if (wayIn) {
	            if ("<init>".equals(method)) {
	                // Only String and File first arguments are recorded, so a stream built from a
	                // FileDescriptor gets no entry. For a File the absolute path is stored, so new
	                // File("a.txt") with working directory /tmp gives "/tmp/a.txt".
	                if (args[0] instanceof String) {
	                    s_fileInputMap.put(src, args[0]);
	                } else if (args[0] instanceof File) {
	                    s_fileInputMap.put(src, ((File) args[0]).getAbsolutePath());
	                }
	            }            	
            }
            if (!wayIn && "read".equals(method)) {
                // -1 signals end of stream, not bytes read
                int read = ((Integer) ret).intValue();
                // A read returns -1 at end of stream, and a return of 0 adds nothing.
                if (read > 0) {
                    s_inbound += read;
                }
            }
            // Every FileInputStream call returns true, whether it is a constructor, a read, or any
            // other method.
            return true;
        }

        if (src instanceof FileOutputStream) {
            if (wayIn) {
	            if ("<init>".equals(method)) {
	                if (args[0] instanceof String) {
	                    s_fileOutputMap.put(src, args[0]);
	                } else if (args[0] instanceof File) {
	                    s_fileOutputMap.put(src, ((File) args[0]).getAbsolutePath());
	                }
	
	            }
            }
            if (!wayIn && "write".equals(method)) {
                // Three arguments mean write(buf, off, len), so len is added. One argument means
                // write(buf), so the array length is added. For example, write(buf, 10, 5) adds 5.
                s_outbound += args.length == 3 ? ((Integer) args[2]).intValue() : ((byte[]) args[0]).length;
            }
            return true;
        }

        // Same path recording and byte counting as the two stream branches, keyed in a separate
        // map.
        if (src instanceof RandomAccessFile) {
            if (wayIn) {
	            if ("<init>".equals(method)) {
	                if (args[0] instanceof String) {
	                    s_fileRandomMap.put(src, args[0]);
	                } else if (args[0] instanceof File) {
	                    s_fileRandomMap.put(src, ((File) args[0]).getAbsolutePath());
	                }
	            }
            }
            if (!wayIn && "read".equals(method)) {
                // -1 signals end of file, not bytes read
                int read = ((Integer) ret).intValue();
                if (read > 0) {
                    s_inbound += read;
                }
            }
            if (!wayIn && "write".equals(method)) {
                s_outbound += args.length == 3 ? ((Integer) args[2]).intValue() : ((byte[]) args[0]).length;
            }
            return true;
        }

        // Calls on any other kind of source are not sunk.
        return false;
    }

    /**
     * A live view backed by the map, so it changes as streams open or are collected. Paths can
     * repeat when several streams open the same file.
     */
    public static Collection getInputStreams() {
        return s_fileInputMap.values();
    }

    public static Collection getOutputStreams() {
        return s_fileOutputMap.values();
    }

    public static Collection getRandomStreams() {
        return s_fileRandomMap.values();
    }

    /**
     * A negative total is reported as 0.
     */
    public static long getInboundBytes() {
        return Math.max(0, s_inbound);
    }

    public static long getOutboundBytes() {
        return Math.max(0, s_outbound);
    }
}
