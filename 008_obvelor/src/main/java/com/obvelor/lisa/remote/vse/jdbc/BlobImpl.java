package com.obvelor.lisa.remote.vse.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/** A read-only Blob over recorded data (bytes, or the bytes of its text). */
public class BlobImpl implements Blob {
    private byte[] m_data;

    public BlobImpl(Object data) {
        m_data = data instanceof byte[] ? (byte[]) data : data == null ? new byte[0] : data.toString().getBytes();
    }

    private byte[] data() throws SQLException {
        if (m_data == null) {
            throw new SQLException("Blob was freed");
        }
        return m_data;
    }

    public long length() throws SQLException {
        return data().length;
    }

    /** pos is 1-based. */
    public byte[] getBytes(long pos, int length) throws SQLException {
        byte[] data = data();
        int from = (int) Math.min(Math.max(pos - 1, 0), data.length);
        int n = Math.max(0, Math.min(length, data.length - from));
        byte[] ret = new byte[n];
        System.arraycopy(data, from, ret, 0, n);
        return ret;
    }

    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(data());
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    public long position(byte[] pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException("position");
    }

    public long position(Blob pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException("position");
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBytes");
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBytes");
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBinaryStream");
    }

    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException("truncate");
    }

    public void free() {
        m_data = null;
    }
}
