package com.obvelor.lisa.remote.vse.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * A Blob instance is used to manage remote large objects of type Binary.
 */
public class VSEBlob implements Blob {
	private byte[] m_source = new byte[0];
	
	public long length() throws SQLException {
		// Starts empty, and no shown method ever fills it, so length stays 0 unless the array is
		// replaced.
		return m_source.length;
	}

	public byte[] getBytes(long pos, int length) throws SQLException {
		byte[] ret = new byte[length];
		// pos is JDBC's 1-based position; a range past the end
		// throws ArrayIndexOutOfBoundsException.
		System.arraycopy(m_source, (int)(pos - 1), ret, 0, length);
		return ret;
	}

	public InputStream getBinaryStream() throws SQLException {
		return new ByteArrayInputStream(m_source);
	}

	public long position(byte[] pattern, long start) throws SQLException {
		return 0;
	}

	public long position(Blob pattern, long start) throws SQLException {
		return 0;
	}

	/**
	 * The set methods report zero bytes written and leave the content unchanged.
	 */
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return 0;
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		return 0;
	}

	public OutputStream setBinaryStream(long pos) throws SQLException {
		return null;
	}

	public void truncate(long len) throws SQLException {
		byte[] ret = new byte[(int)len];
		// A length greater than the current size throws.
		System.arraycopy(m_source, 0, ret, 0, ret.length);
		m_source = ret;
	}

	public void free() throws SQLException {
		m_source = new byte[0];
	}

	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		return new ByteArrayInputStream(getBytes(pos, (int)length));
	}
}
