package com.obvelor.lisa.remote.utils;

import java.io.File;

/**
 * A file of the agent's machine as listed for a console: its path with the directory flag,
 * time stamp and length read there, not on the console's machine.
 */
public class RemoteFile extends File {
    private static final long serialVersionUID = 1L;

    private boolean m_directory;
    private long m_lastModified;
    private long m_length;

    public RemoteFile(String path) {
        super(path);
    }

    public boolean isDirectory() {
        return m_directory;
    }

    public boolean isFile() {
        return !m_directory;
    }

    public void setDirectory(boolean directory) {
        m_directory = directory;
    }

    public long lastModified() {
        return m_lastModified;
    }

    public boolean setLastModified(long lastModified) {
        m_lastModified = lastModified;
        return true;
    }

    public long length() {
        return m_length;
    }

    public void setLength(long length) {
        m_length = length;
    }
}
