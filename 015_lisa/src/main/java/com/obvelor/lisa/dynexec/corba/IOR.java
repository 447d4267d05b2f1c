package com.obvelor.lisa.dynexec.corba;

import java.util.ArrayList;
import java.util.List;

/**
 * A stringified IOR ("IOR:" and the hex of a CDR encapsulation) read into its type id and its
 * IIOP profiles (version, host, port, object key). Profiles of other kinds are skipped.
 */
public class IOR {
	private static final int TAG_INTERNET_IOP = 0;

	private final String typeId;
	private final List<Object[]> profiles = new ArrayList<Object[]>();

	public IOR(String ior) {
		if (!ior.startsWith("IOR:"))
			throw new IllegalArgumentException(ior);
		String hex = ior.substring(4);
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		Cdr in = new Cdr(b, 0, b.length);
		typeId = in.readString();
		long n = in.readULong();
		for (long i = 0; i < n; i++) {
			long tag = in.readULong();
			int len = (int) in.readULong();
			if (tag == TAG_INTERNET_IOP) {
				Cdr p = new Cdr(b, in.pos, len);
				int major = p.readOctet();
				int minor = p.readOctet();
				String host = p.readString();
				int port = p.readUShort();
				int klen = (int) p.readULong();
				String key = new String(b, p.pos, klen, java.nio.charset.StandardCharsets.ISO_8859_1);
				profiles.add(new Object[] { Integer.valueOf(major), Integer.valueOf(minor), host, Integer.valueOf(port), key });
			}
			in.pos += len;
		}
	}

	public String getTypeId() {
		return typeId;
	}

	public long getNumProfiles() {
		return profiles.size();
	}

	public int getProfileMajorVersion(long i) {
		return ((Integer) profiles.get((int) i)[0]).intValue();
	}

	public int getProfileMinorVersion(long i) {
		return ((Integer) profiles.get((int) i)[1]).intValue();
	}

	public String getProfileIP(long i) {
		return (String) profiles.get((int) i)[2];
	}

	public int getProfilePort(long i) {
		return ((Integer) profiles.get((int) i)[3]).intValue();
	}

	public String getProfileKey(long i) {
		return (String) profiles.get((int) i)[4];
	}

	public String toDebug() {
		StringBuilder sb = new StringBuilder("IOR type ").append(typeId);
		for (int i = 0; i < profiles.size(); i++)
			sb.append("\n  profile ").append(i).append(": ").append(getProfileMajorVersion(i)).append('.')
					.append(getProfileMinorVersion(i)).append('@').append(getProfileIP(i)).append(':').append(getProfilePort(i));
		return sb.toString();
	}

	/**
	 * Reads a CDR encapsulation: a byte-order octet, then values aligned on their size from the
	 * start of the encapsulation.
	 */
	private static final class Cdr {
		final byte[] b;
		final int start;
		final boolean little;
		int pos;

		Cdr(byte[] b, int start, int len) {
			this.b = b;
			this.start = start;
			little = (b[start] & 1) == 1;
			pos = start + 1;
		}

		void align(int n) {
			int off = pos - start;
			pos += (n - off % n) % n;
		}

		int readOctet() {
			return b[pos++] & 0xff;
		}

		int readUShort() {
			align(2);
			int v = little ? (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 : (b[pos] & 0xff) << 8 | (b[pos + 1] & 0xff);
			pos += 2;
			return v;
		}

		long readULong() {
			align(4);
			long v = 0;
			for (int i = 0; i < 4; i++)
				v |= (long) (b[pos + i] & 0xff) << (little ? 8 * i : 8 * (3 - i));
			pos += 4;
			return v;
		}

		String readString() {
			int len = (int) readULong();
			String s = new String(b, pos, Math.max(0, len - 1), java.nio.charset.StandardCharsets.ISO_8859_1);
			pos += len;
			return s;
		}
	}
}
