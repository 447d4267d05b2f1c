package com.obvelor.lisa.remote.capture;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes UI frames, whose raw screenshots are JPEG images, as a Photo-JPEG QuickTime movie.
 */
public class UIEncoder {
	private static final int TIME_SCALE = 600;

	public void encode( int width, int height, int frameRate, List uiFrames, String path) throws IOException {
		List samples = new ArrayList();
		long dataSize = 0;
		for (Iterator i = uiFrames.iterator(); i.hasNext();) {
			byte[] jpeg = ((UIFrame) i.next()).getRawScreenshot();
			if (jpeg != null) {
				samples.add(jpeg);
				dataSize += jpeg.length;
			}
		}
		int sampleDuration = TIME_SCALE / Math.max(frameRate, 1);
		int duration = sampleDuration * samples.size();

		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
		try {
			out.writeInt((int) (8 + dataSize));
			out.writeBytes("mdat");
			for (Iterator i = samples.iterator(); i.hasNext();) {
				out.write((byte[]) i.next());
			}

			// sample table
			Atom stsd = new Atom("stsd");
			stsd.out.writeInt(0);
			stsd.out.writeInt(1);
			stsd.out.writeInt(86);
			stsd.out.writeBytes("jpeg");
			stsd.out.write(new byte[6]);
			stsd.out.writeShort(1); // data reference index
			stsd.out.writeShort(0);
			stsd.out.writeShort(0);
			stsd.out.writeInt(0);
			stsd.out.writeInt(0); // temporal quality
			stsd.out.writeInt(512); // spatial quality
			stsd.out.writeShort(width);
			stsd.out.writeShort(height);
			stsd.out.writeInt(72 << 16);
			stsd.out.writeInt(72 << 16);
			stsd.out.writeInt(0);
			stsd.out.writeShort(1); // frames per sample
			byte[] name = new byte[32];
			name[0] = 10;
			System.arraycopy("Photo-JPEG".getBytes("US-ASCII"), 0, name, 1, 10);
			stsd.out.write(name);
			stsd.out.writeShort(24); // depth
			stsd.out.writeShort(-1); // no color table

			Atom stts = new Atom("stts");
			stts.out.writeInt(0);
			stts.out.writeInt(1);
			stts.out.writeInt(samples.size());
			stts.out.writeInt(sampleDuration);

			Atom stsc = new Atom("stsc");
			stsc.out.writeInt(0);
			stsc.out.writeInt(1);
			stsc.out.writeInt(1);
			stsc.out.writeInt(1);
			stsc.out.writeInt(1);

			Atom stsz = new Atom("stsz");
			stsz.out.writeInt(0);
			stsz.out.writeInt(0);
			stsz.out.writeInt(samples.size());
			Atom stco = new Atom("stco");
			stco.out.writeInt(0);
			stco.out.writeInt(samples.size());
			long offset = 8;
			for (Iterator i = samples.iterator(); i.hasNext();) {
				int length = ((byte[]) i.next()).length;
				stsz.out.writeInt(length);
				stco.out.writeInt((int) offset);
				offset += length;
			}

			Atom vmhd = new Atom("vmhd");
			vmhd.out.writeInt(1);
			vmhd.out.writeShort(0x40); // copy
			vmhd.out.write(new byte[6]);

			Atom dref = new Atom("dref");
			dref.out.writeInt(0);
			dref.out.writeInt(1);
			dref.out.writeInt(12);
			dref.out.writeBytes("alis");
			dref.out.writeInt(1); // data in this file

			Atom mdhd = new Atom("mdhd");
			mdhd.out.writeInt(0);
			mdhd.out.writeInt(0);
			mdhd.out.writeInt(0);
			mdhd.out.writeInt(TIME_SCALE);
			mdhd.out.writeInt(duration);
			mdhd.out.writeShort(0);
			mdhd.out.writeShort(0);

			Atom tkhd = new Atom("tkhd");
			tkhd.out.writeInt(0x0F); // enabled, in movie, in preview, in poster
			tkhd.out.writeInt(0);
			tkhd.out.writeInt(0);
			tkhd.out.writeInt(1); // track id
			tkhd.out.writeInt(0);
			tkhd.out.writeInt(duration);
			tkhd.out.write(new byte[8]);
			tkhd.out.writeShort(0);
			tkhd.out.writeShort(0);
			tkhd.out.writeShort(0);
			tkhd.out.writeShort(0);
			matrix(tkhd.out);
			tkhd.out.writeInt(width << 16);
			tkhd.out.writeInt(height << 16);

			Atom mvhd = new Atom("mvhd");
			mvhd.out.writeInt(0);
			mvhd.out.writeInt(0);
			mvhd.out.writeInt(0);
			mvhd.out.writeInt(TIME_SCALE);
			mvhd.out.writeInt(duration);
			mvhd.out.writeInt(0x00010000); // rate 1.0
			mvhd.out.writeShort(0x0100); // volume 1.0
			mvhd.out.write(new byte[10]);
			matrix(mvhd.out);
			mvhd.out.write(new byte[24]);
			mvhd.out.writeInt(2); // next track id

			Atom stbl = new Atom("stbl").add(stsd).add(stts).add(stsc).add(stsz).add(stco);
			Atom minf = new Atom("minf").add(vmhd).add(handler("dhlr", "alis")).add(new Atom("dinf").add(dref)).add(stbl);
			Atom mdia = new Atom("mdia").add(mdhd).add(handler("mhlr", "vide")).add(minf);
			Atom moov = new Atom("moov").add(mvhd).add(new Atom("trak").add(tkhd).add(mdia));
			moov.writeTo(out);
		} finally {
			out.close();
		}
	}

	private static Atom handler( String type, String subType) throws IOException {
		Atom hdlr = new Atom("hdlr");
		hdlr.out.writeInt(0);
		hdlr.out.writeBytes(type);
		hdlr.out.writeBytes(subType);
		hdlr.out.write(new byte[12]);
		hdlr.out.writeByte(0); // empty name
		return hdlr;
	}

	private static void matrix( DataOutputStream out) throws IOException {
		int[] unity = { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 };
		for (int i = 0; i < unity.length; i++) {
			out.writeInt(unity[i]);
		}
	}

	private static class Atom {
		private final String m_type;
		private final ByteArrayOutputStream m_body = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(m_body);

		Atom( String type) {
			m_type = type;
		}

		Atom add( Atom child) throws IOException {
			child.writeTo(out);
			return this;
		}

		void writeTo( DataOutputStream target) throws IOException {
			target.writeInt(8 + m_body.size());
			target.writeBytes(m_type);
			m_body.writeTo(target);
		}
	}
}
