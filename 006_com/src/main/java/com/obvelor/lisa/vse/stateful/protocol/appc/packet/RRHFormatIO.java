/*
 * Decodes a three-byte request/response header from the stream into ctx. Only byte 0 is split into
 * flags: the response bit, a two-bit category index into a fixed name table, the format-header and
 * sense-data bits, and for requests the begin-chain and end-chain bits. Bytes 1 and 2 are kept raw
 * and in the hex copy. rrh_present tells later readers whether the header was read; on a short
 * stream the stream is rewound and nothing else is stored.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import com.obvelor.util.BinaryUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

public class RRHFormatIO extends AbstractSNAFormatIO {
	private static final String RRH_END_CHAIN_INDICATOR = "rrh_endChainIndicator";
	private static final String RRH_BEGIN_CHAIN_INDICATOR = "rrh_beginChainIndicator";
	private static final String RRH_REQUEST = "request";
	private static final String RRH_RESPONSE = "response";
	private static final String RHH_CATEGORY_SESSION_CONTROL_SC = "session control (SC)";
	private static final String RHH_CATEGORY_DATA_FLOW_CONTROL_DFC = "data flow control (DFC)";
	private static final String RHH_CATEGORY_NETWORK_CONTROL_NC = "network control (NC)";
	private static final String RHH_CATEGORY_FM_DATA_FMD = "FM data (FMD)";
	private static final String RRH_PRESENT = "rrh_present";
	private static final String RRH_SENSE_DATA_INDICATOR = "rrh_senseDataIndicator";
	public static final String RRH_FORMAT_HEADER_INDICATOR = "rrh_formatHeaderIndicator";
	private static final String RRH_RU_CATEGORY_STRING = "rrh_ruCategoryString";
	private static final String RRH_RU_CATEGORY = "rrh_ruCategory";
	private static final String RRH_TYPE = "rrh_type";
	private static final String RRH_RESPONSE_INDICATOR = "rrh_responseIndicator";
	private static final String RRH_ASIS = "rrh_asis";
	private static final String RRH_BYTE2 = "rrh_byte2";
	private static final String RRH_BYTE1 = "rrh_byte1";
	private static final String RRH_BYTE0 = "rrh_byte0";

	@Override
	public void writeObj(Map<String, Object> ctx, DataOutputStream dos) throws IOException {
		throw new IllegalStateException("Not implemented yet");
	}

	@Override
	public void readObj(Map<String, Object> ctx, DataInputStream dis) throws IOException {
		// The mark lets a short stream be rewound to the header's first byte.
		dis.mark(BUF_SIZE_2048);
		try {
			byte rrh_byte0 = dis.readByte();
			byte rrh_byte1 = dis.readByte();
			byte rrh_byte2 = dis.readByte();

			byte[] rrh_asis = new byte[]{rrh_byte0, rrh_byte1, rrh_byte2};

			// Bit 0x80 of byte 0 set means a response; clear means a request.
			boolean responseIndicator = applyBitMask(rrh_byte0, 0x80) > 0;

			String rrh_type = responseIndicator ? RRH_RESPONSE : RRH_REQUEST;

			// Bits 0x60 give an index from 0 to 3 into the table below, so its order matters: a
			// byte 0 of 0x6B yields 3, session control, and 0x0B yields 0, FM data.
			byte rrh_ruCategory = (byte)(applyBitMask(rrh_byte0, 0x60) >> 5);

			String[] rhh_categories = {RHH_CATEGORY_FM_DATA_FMD, RHH_CATEGORY_NETWORK_CONTROL_NC, RHH_CATEGORY_DATA_FLOW_CONTROL_DFC, RHH_CATEGORY_SESSION_CONTROL_SC};
			String rrh_ruCategoryString = rhh_categories[rrh_ruCategory];

			boolean rrh_formatHeaderIndicator = applyBitMask(rrh_byte0, 0x08) > 0;

			boolean rrh_senseDataIndicator = applyBitMask(rrh_byte0, 0x04) > 0;

			// BC indicators only for Request
			if (responseIndicator == false) {
				boolean rrh_beginChainIndicator = applyBitMask(rrh_byte0, 0x02) > 0;
				boolean rrh_endChainIndicator = applyBitMask(rrh_byte0, 0x01) > 0;

				ctx.put(RRH_BEGIN_CHAIN_INDICATOR, rrh_beginChainIndicator);
				ctx.put(RRH_END_CHAIN_INDICATOR, rrh_endChainIndicator);
			}

			// Every put comes after the three reads, so a failed read leaves no keys from this
			// call except rrh_present.
			ctx.put(RRH_BYTE0, rrh_byte0);
			ctx.put(RRH_BYTE1, rrh_byte1);
			ctx.put(RRH_BYTE2, rrh_byte2);
			ctx.put(RRH_ASIS, BinaryUtil.toHex(rrh_asis));

			ctx.put(RRH_RESPONSE_INDICATOR, responseIndicator);
			ctx.put(RRH_TYPE, rrh_type);
			ctx.put(RRH_RU_CATEGORY, rrh_ruCategory);
			ctx.put(RRH_RU_CATEGORY_STRING, rrh_ruCategoryString);
			ctx.put(RRH_FORMAT_HEADER_INDICATOR, rrh_formatHeaderIndicator);
			ctx.put(RRH_SENSE_DATA_INDICATOR, rrh_senseDataIndicator);

			ctx.put(RRH_PRESENT, true);
		} catch (IOException e) {
			dis.reset();
			ctx.put(RRH_PRESENT, false);
		}
	}
}
