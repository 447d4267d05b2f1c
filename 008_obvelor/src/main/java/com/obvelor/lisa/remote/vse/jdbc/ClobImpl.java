package com.obvelor.lisa.remote.vse.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/** A read-only Clob over recorded text. */
public class ClobImpl implements Clob {
    private String m_data;

    public ClobImpl(Object data) {
        m_data = data instanceof byte[] ? new String((byte[]) data) : data == null ? "" : data.toString();
    }

    private String data() throws SQLException {
        if (m_data == null) {
            throw new SQLException("Clob was freed");
        }
        return m_data;
    }

    public long length() throws SQLException {
        return data().length();
    }

    /** pos is 1-based. */
    public String getSubString(long pos, int length) throws SQLException {
        String data = data();
        int from = (int) Math.min(Math.max(pos - 1, 0), data.length());
        return data.substring(from, from + Math.max(0, Math.min(length, data.length() - from)));
    }

    public Reader getCharacterStream() throws SQLException {
        return new StringReader(data());
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() throws SQLException {
        return new ByteArrayInputStream(data().getBytes());
    }

    public long position(String searchstr, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException("position");
    }

    public long position(Clob searchstr, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException("position");
    }

    public int setString(long pos, String str) throws SQLException {
        throw new SQLFeatureNotSupportedException("setString");
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException("setString");
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("setAsciiStream");
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCharacterStream");
    }

    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException("truncate");
    }

    public void free() {
        m_data = null;
    }
}
