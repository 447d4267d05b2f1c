/*
 * Parses the transmission header at the front of a packet stream into a flat context map. It reads
 * one byte, takes a format type from the bits under mask 0xF0 shifted right by four, and a branch
 * for that type reads a fixed number of further bytes. Each field is stored under a key that
 * starts with "th_fid" plus the type, for example "th_fid2_mpf", and that prefix is added to
 * "meta_blocks" so the keys can later be grouped. The stream is marked first so a missing or short
 * header leaves it at its start.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import com.obvelor.util.BinaryUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

public class THFormatIO extends AbstractSNAFormatIO {

	private static final int FID_F = 6;
	private static final int FID_5 = 5;
	private static final int FID_4 = 4;
	private static final int FID_3 = 3;
	private static final int FID_2 = 2;
	private static final int FID_1 = 1;
	private static final int FID_0 = 0;
	private static final String FLD_OAF_INDICATOR = "_oafIndicator";
	private static final String TH_FID_TYPE_STRING = "th_fidTypeString";
	private static final String TH_FID_TYPE = "th_fidType";
	private static final String TH_BYTE0 = "th_byte0";

	private static final String TH_FIDF = "th_fidf";
	private static final String FID_F_STR = "FIDF";

	private static final String FLD_SESSION_ADDRESS = "_sessionAddress";
	private static final String FLD_NETWORK_PRIORITY_INDICATOR = "_networkPriorityIndicator";
	private static final String FLD_ROUTE_PACING_COUNT_INDICATOR = "_routePacingCountIndicator";
	private static final String FLD_ERVR_SUPPORT_INDICATOR = "_ervrSupportIndicator";
	private static final String FLD_TG_SWEEP_INDICATOR = "_tgSweepIndicator";
	private static final String FLD_LOCAL_SESSION_IDENTIFICATOR = "_localSessionIdentificator";

	private static final String FLD_DATA_COUNT_FIELD = "_dataCountField";
	private static final String FLD_SEQUENCE_NUMBER_FIELD = "_sequenceNumberField";
	private static final String FLD_ORIGIN_ACCESS_FIELD = "_originAccessField";
	private static final String FLD_DESTINATION_ACCESS_FIELD = "_destinationAccessField";
	private static final String PREFIX_EXPEDITED_FLOW_INDICATOR = "_expeditedFlowIndicator";
	private static final String FLD_EXPEDITED_FLOW_INDICATOR2 = PREFIX_EXPEDITED_FLOW_INDICATOR;

	private static final String FLD_MPF = "_mpf";
	private static final String FID = "FID";

	private static final String TH_FID = "th_fid";

	/**
	 * Map key for the parse result: true once a header is parsed, false when the type is above 5
	 * or the stream ends early.
	 */
	public final static String TH_PRESENT = "th_present";

	@Override
	public void writeObj(Map<String, Object> m, DataOutputStream d) throws IOException {
		throw new IllegalStateException("Not implemented yet");
	}

	@Override
	public void readObj(Map<String, Object> m, DataInputStream d) throws IOException {
		// Lets both the out-of-range path and the IOException path rewind to the header's first
		// byte for the next reader; the longest branch reads 26 bytes, well inside the mark limit.
		d.mark(BUF_SIZE_2048);

		try {
			byte b0 = d.readByte();
			// If the mask helper keeps the bits under the mask, a first byte of 0x1C gives type 1,
			// and the same byte under 0x0C shifted by two gives a mapping-field value of 3.
			byte fidType = (byte) (applyBitMask(b0, 0xF0) >> 4);
			// A type above 5 is treated as no header: the byte is pushed back and nothing but the
			// false flag is written.
			if (fidType > 5) {
				d.reset();
				m.put(TH_PRESENT, false);
				return;
			}

			String fidTypeString = "";
			String thfid = TH_FID + fidType;

			// Types 0 and 1 share one 10-byte layout: the type byte, one skipped byte, then
			// destination, origin, sequence and data-count fields of two bytes each, stored as
			// hex.
			if (fidType == FID_0 || fidType == FID_1) {
				fidTypeString = FID + fidType;

				byte mpf = (byte) (applyBitMask(b0, 0x0C) >> 2);
				boolean efi = applyBitMask(b0, 0x01) > 0;
				// The second header byte is read only to move past it; its value is not stored.
				d.readByte();

				byte[] daf = readBytes(d, 2);
				byte[] oaf_ = readBytes(d, 2);
				byte[] snf = readBytes(d, 2);
				byte[] dcf = readBytes(d, 2);

				// Every branch does all of its reads before any put, so a stream that ends early
				// writes no branch keys.
				m.put(thfid + FLD_MPF, mpf);
				m.put(thfid + FLD_EXPEDITED_FLOW_INDICATOR2, efi);
				m.put(thfid + FLD_DESTINATION_ACCESS_FIELD, BinaryUtil.toHex(daf));
				m.put(thfid + FLD_ORIGIN_ACCESS_FIELD, BinaryUtil.toHex(oaf_));
				m.put(thfid + FLD_SEQUENCE_NUMBER_FIELD, BinaryUtil.toHex(snf));
				m.put(thfid + FLD_DATA_COUNT_FIELD, BinaryUtil.toHex(dcf));

			} else if (fidType == FID_2) {
				fidTypeString = FID + fidType;

				byte mpf = (byte) (applyBitMask(b0, 0x0C) >> 2);
				// Unlike types 0 and 1, type 2 also stores the 0x02 bit as a boolean origin
				// indicator, and its header is six bytes long.
				boolean oaf = applyBitMask(b0, 0x02) > 0;
				boolean efi = applyBitMask(b0, 0x01) > 0;
				d.readByte();

				byte[] daf = readBytes(d, 2);
				byte[] oaf_ = readBytes(d, 2);

				m.put(thfid + FLD_MPF, mpf);
				m.put(thfid + FLD_OAF_INDICATOR, oaf);
				m.put(thfid + FLD_EXPEDITED_FLOW_INDICATOR2, efi);
				m.put(thfid + FLD_DESTINATION_ACCESS_FIELD, BinaryUtil.toHex(daf));
				m.put(thfid + FLD_ORIGIN_ACCESS_FIELD, BinaryUtil.toHex(oaf_));

			} else if (fidType == FID_3) {
				fidTypeString = FID + fidType;

				byte mpf = (byte) (applyBitMask(b0, 0x0C) >> 2);
				boolean efi = applyBitMask(b0, 0x01) > 0;
				// Type 3 is two bytes long, and its second byte is stored raw, not as hex.
				byte b1 = d.readByte();

				m.put(thfid + FLD_MPF, mpf);
				m.put(thfid + FLD_EXPEDITED_FLOW_INDICATOR2, efi);
				m.put(thfid + FLD_LOCAL_SESSION_IDENTIFICATOR, b1);

			} else if (fidType == FID_4) {
				fidTypeString = FID + fidType;

				// Type 4 has no mapping field; the four low bits of the first byte are separate
				// flags.
				boolean tsi = applyBitMask(b0, 0x08) > 0;
				boolean eri = applyBitMask(b0, 0x04) > 0;
				boolean rpc = applyBitMask(b0, 0x02) > 0;
				boolean npi = applyBitMask(b0, 0x01) > 0;
				// The 25 bytes after the type-4 first byte are kept only as one unparsed hex
				// string.
				byte[] asis = readBytes(d, 25);

				m.put(thfid + FLD_TG_SWEEP_INDICATOR, tsi);
				m.put(thfid + FLD_ERVR_SUPPORT_INDICATOR, eri);
				m.put(thfid + FLD_ROUTE_PACING_COUNT_INDICATOR, rpc);
				m.put(thfid + FLD_NETWORK_PRIORITY_INDICATOR, npi);
				m.put(thfid + "_asis", BinaryUtil.toHex(asis));
			} else if (fidType == FID_5) {
				fidTypeString = FID + fidType;

				byte mpf = (byte) (applyBitMask(b0, 0x0C) >> 2);
				boolean efi = applyBitMask(b0, 0x01) > 0;
				d.readByte();
				// Type 5 is 12 bytes long: the first byte, one skipped byte, a two-byte sequence
				// number and an eight-byte session address.
				byte[] snf = readBytes(d, 2);
				byte[] sa = readBytes(d, 8);

				m.put(thfid + FLD_MPF, mpf);
				m.put(thfid + FLD_EXPEDITED_FLOW_INDICATOR2, efi);
				m.put(thfid + FLD_SEQUENCE_NUMBER_FIELD, BinaryUtil.toHex(snf));
				m.put(thfid + FLD_SESSION_ADDRESS, BinaryUtil.toHex(sa));

			} else if (fidType == FID_F) {
				fidTypeString = FID_F_STR;
				thfid = TH_FIDF;

				byte[] asis = readBytes(d, 25);
				m.put(thfid + "_asis", BinaryUtil.toHex(asis));
			}

			// Appends this header's key prefix to the space-separated block list, which the XML
			// convertor splits to group keys by prefix.
			m.put("meta_blocks", m.get("meta_blocks") + " " + thfid);

			// The raw first byte, the type and its "FID<n>" label are stored for every accepted
			// header.
			m.put(TH_BYTE0, b0);
			m.put(TH_FID_TYPE, fidType);
			m.put(TH_FID_TYPE_STRING, fidTypeString);
			m.put(TH_PRESENT, true);

		} catch (IOException e) {
			// An early end of stream marks the header absent and rewinds, so callers see the same
			// stream position as for an unrecognised type.
			m.put(TH_PRESENT, false);
			d.reset();
		}
	}

}
