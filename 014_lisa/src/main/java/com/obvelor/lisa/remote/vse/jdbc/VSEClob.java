package com.obvelor.lisa.remote.vse.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A Clob instance is used to manage remote character large objects.
 */
public class VSEClob implements Clob {

	private String m_source;
	
	public VSEClob() {
		m_source = "";
	}
	
	public long length() throws SQLException {
		return m_source.length();
	}

	public String getSubString(long pos, int length) throws SQLException {
		// pos is 1-based; getSubString(1, 3) on "abcdef" gives "abc".
		return m_source.substring((int)pos - 1, (int)pos - 1 + length);
	}

	public Reader getCharacterStream() throws SQLException {
		return new StringReader(m_source);
	}

	public InputStream getAsciiStream() throws SQLException {
		try {
			return new ByteArrayInputStream(m_source.getBytes("ASCII"));
		}
		catch(UnsupportedEncodingException ex) {
			// Platform default encoding is used only if "ASCII" is not available.
			return new ByteArrayInputStream(m_source.getBytes());
		}
	}

	public long position(String searchstr, long start) throws SQLException {
		// Returns -1 when absent, and is 1-based like getSubString.
		int index = m_source.indexOf(searchstr, (int)start - 1);
		return index < 0 ? -1 : index + 1;
	}

	public long position(Clob searchstr, long start) throws SQLException {
		// Relies on toString giving the content, which only VSEClob guarantees.
		return position(searchstr.toString(), start);
	}

	public int setString(long pos, String value) throws SQLException {
		return 0;
	}

	public int setString(long pos, String value, int offset, int len) throws SQLException {
		return 0;
	}

	public OutputStream setAsciiStream(long pos) throws SQLException {
		return null;
	}

	public Writer setCharacterStream(long pos) throws SQLException {
		return null;
	}

	public void truncate(long len) throws SQLException {
		// A length greater than the current size throws StringIndexOutOfBoundsException.
		m_source = m_source.substring(0, (int)len);
	}

	public void free() throws SQLException {
		m_source = "";
	}

	public Reader getCharacterStream(long pos, long length) throws SQLException {
		return new StringReader(getSubString(pos, (int)length));
	}
	
	public String toString() {
		return m_source;
	}
}
