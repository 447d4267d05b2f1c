/*
 * Reads the RTP optional segments that follow in the stream, one per call of
 * tryToReadRtpOptionalSegment, until one is rejected. Each segment is a length byte counted in
 * 4-byte units, a type byte and a body. An accepted segment stores its fields in ctx under a
 * per-type prefix and adds that prefix to the space-separated rtp_optSegments list. A rejected or
 * truncated segment rewinds the stream to its first byte, so the reader after this one starts
 * there.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import com.obvelor.util.BinaryUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

public class OSFormatIO extends AbstractSNAFormatIO {
	/**
	 * Public key for the status segment's received sequence number; it equals the status prefix
	 * plus FLD_RECEIVED_SEQ_NUM.
	 */
	public static final String RTP_STATUS_RECEIVED_SEQ_NUM = "rtp_status_receivedSeqNum";
	private static final String FLD_RECEIVED_SEQ_NUM = "_receivedSeqNum";
	private static final String FLD_STATUS_ACK_NUM = "_statusAckNum";
	private static final String FLD_STATUS_REPORT_NUM = "_statusReportNum";
	private static final String FLD_NUM_OF_ACKNOWLEDGED = "_numOfAcknowledged";
	private static final String FLD_STATUS_BITS = "_statusBits";

	/**
	 * Key prefixes per segment type; every ctx key of a segment starts with one of these.
	 */
	private static final String OS_SEGMENT_TYPE_CLIENT_OUT_OF_BAND_BITS_SEGMENT_PREFIX = "rtp_coob";
	private static final String OS_SEGMENT_TYPE_CONNECTION_FAULT_SEGMENT_PREFIX = "rtp_cf";
	private static final String OS_SEGMENT_TYPE_SWITCHING_INFORMATION_SEGMENT_PREFIX = "rtp_si";
	private static final String OS_SEGMENT_TYPE_CONNECTION_IDENTIFIER_EXCHANGE_SEGMENT_PREFIX = "rtp_cie";
	private static final String OS_SEGMENT_TYPE_CONNECTION_SETUP_SEGMENT_PREFIX = "rtp_cs";
	private static final String OS_SEGMENT_TYPE_ADAPTIVE_RATE_BASED_SEGMENT_PREFIX = "rtp_arr";
	private static final String OS_SEGMENT_TYPE_STATUS_SEGMENT_PREFIX = "rtp_status";

	/**
	 * Type byte values accepted; any other type ends the scan.
	 */
	private static final int OS_SEGMENT_TYPE_CLIENT_OUT_OF_BAND_BITS_SEGMENT = 0x0f;
	private static final int OS_SEGMENT_TYPE_CONNECTION_FAULT_SEGMENT = 0x12;
	private static final int OS_SEGMENT_TYPE_SWITCHING_INFORMATION_SEGMENT = 0x14;
	private static final int OS_SEGMENT_TYPE_CONNECTION_IDENTIFIER_EXCHANGE_SEGMENT = 0x10;
	private static final int OS_SEGMENT_TYPE_STATUS_SEGMENT = 0x0e;
	private static final int OS_SEGMENT_TYPE_CONNECTION_SETUP_SEGMENT = 0x0d;
	private static final int OS_SEGMENT_TYPE_ADAPTIVE_RATE_BASED_SEGMENT = 0x22;

	private static final String OS_SEGMENT_TYPE_CLIENT_OUT_OF_BAND_BITS_SEGMENT_STR = "Client Out-of-Band Bits segment";
	private static final String OS_SEGMENT_TYPE_CONNECTION_FAULT_SEGMENT_STR = "Connection Fault segment";
	private static final String OS_SEGMENT_TYPE_SWITCHING_INFORMATION_SEGMENT_STR = "Switching Information segment";
	private static final String OS_SEGMENT_TYPE_CONNECTION_IDENTIFIER_EXCHANGE_SEGMENT_STR = "Connection Identifier Exchange segment";
	private static final String OS_SEGMENT_TYPE_CONNECTION_SETUP_SEGMENT_STR = "Connection Setup segment";
	private static final String OS_SEGMENT_TYPE_ADAPTIVE_RATE_BASED_SEGMENT_STR = "Adaptive Rate-Based segment";
	private static final String OS_SEGMENT_TYPE_STATUS_SEGMENT_STR = "Status segment";
	private static final String RTP_OPT_SEGMENT_BLOCKS = "rtp_optSegments";

	@Override
	public void writeObj(Map<String, Object> ctx, DataOutputStream dos) throws IOException {
		throw new IllegalStateException("Not implemented yet");
	}

	/**
	 * Loops until a segment is rejected; the rejected segment adds nothing to ctx.
	 */
	@Override
	public void readObj(Map<String, Object> ctx, DataInputStream dis) throws IOException {
		while (tryToReadRtpOptionalSegment(dis, ctx));
	}

	/**
	 * Returns true after consuming and storing one segment, and false after rewinding to where it
	 * started.
	 */
	private static boolean tryToReadRtpOptionalSegment(DataInputStream dis, Map<String, Object> ctx) throws IOException {
		try {
			// The longest segment is 127 * 4 = 508 bytes, well inside the 2048-byte mark limit, so
			// reset can still reach this point.
			dis.mark(BUF_SIZE_2048);

			byte optionalSegmentLengthDiv4 =  dis.readByte();
			// The length byte is signed: 0x03 gives 12 bytes (2 header, 10 body), while a byte of
			// 0x80 or more gives a negative length.
			int optionalSegmentLength = optionalSegmentLengthDiv4 * 4;
			byte optionalSegmentType = dis.readByte();
			// Multiplied by 4, the length is below 2 only when it is zero or negative, so those
			// are rejected before any body read.
			if (optionalSegmentLength < 2) {
				dis.reset();
				return false;
			}
			// The body excludes the length and type bytes already read; an IOException here ends
			// in the catch below, which rewinds.
			byte[] asis = readBytes(dis, optionalSegmentLength - 2);

			String optionalSegmentTypeString = "";
			String prefix = "";

			// Every int constant here fits in a signed byte, so the array and the comparison use
			// the same values.
			byte[] allowedSegmTypes = {
					OS_SEGMENT_TYPE_CLIENT_OUT_OF_BAND_BITS_SEGMENT,
					OS_SEGMENT_TYPE_CONNECTION_FAULT_SEGMENT,
					OS_SEGMENT_TYPE_SWITCHING_INFORMATION_SEGMENT,
					OS_SEGMENT_TYPE_CONNECTION_IDENTIFIER_EXCHANGE_SEGMENT,
					OS_SEGMENT_TYPE_STATUS_SEGMENT,
					OS_SEGMENT_TYPE_CONNECTION_SETUP_SEGMENT,
					OS_SEGMENT_TYPE_ADAPTIVE_RATE_BASED_SEGMENT
			};

			boolean goodSegmType = false;
			for (byte allowedSegmType : allowedSegmTypes) {
				if (optionalSegmentType == allowedSegmType) {
					goodSegmType = true;
					break;
				}
			}

			if (goodSegmType == false) {
				dis.reset();
				return false;
			}

			// A status segment needs at least 10 body bytes for the fields decoded below; a
			// shorter one is rejected rather than partly read.
			if (optionalSegmentType == OS_SEGMENT_TYPE_STATUS_SEGMENT && asis.length < 10) {
				dis.reset();
				return false;
			}

			// Created empty on the first accepted segment, so the append at the end of this method
			// has a string to extend.
			if (!ctx.containsKey(RTP_OPT_SEGMENT_BLOCKS))
				ctx.put(RTP_OPT_SEGMENT_BLOCKS, "");

			switch (optionalSegmentType) {
				case OS_SEGMENT_TYPE_CLIENT_OUT_OF_BAND_BITS_SEGMENT:
					optionalSegmentTypeString = OS_SEGMENT_TYPE_CLIENT_OUT_OF_BAND_BITS_SEGMENT_STR;
					prefix = OS_SEGMENT_TYPE_CLIENT_OUT_OF_BAND_BITS_SEGMENT_PREFIX;
					break;
				case OS_SEGMENT_TYPE_CONNECTION_FAULT_SEGMENT:
					optionalSegmentTypeString = OS_SEGMENT_TYPE_CONNECTION_FAULT_SEGMENT_STR;
					prefix = OS_SEGMENT_TYPE_CONNECTION_FAULT_SEGMENT_PREFIX;
					break;
				case OS_SEGMENT_TYPE_SWITCHING_INFORMATION_SEGMENT:
					optionalSegmentTypeString = OS_SEGMENT_TYPE_SWITCHING_INFORMATION_SEGMENT_STR;
					prefix = OS_SEGMENT_TYPE_SWITCHING_INFORMATION_SEGMENT_PREFIX;
					break;
				case OS_SEGMENT_TYPE_CONNECTION_IDENTIFIER_EXCHANGE_SEGMENT:
					optionalSegmentTypeString = OS_SEGMENT_TYPE_CONNECTION_IDENTIFIER_EXCHANGE_SEGMENT_STR;
					prefix = OS_SEGMENT_TYPE_CONNECTION_IDENTIFIER_EXCHANGE_SEGMENT_PREFIX;
					break;
				case OS_SEGMENT_TYPE_CONNECTION_SETUP_SEGMENT:
					optionalSegmentTypeString = OS_SEGMENT_TYPE_CONNECTION_SETUP_SEGMENT_STR;
					prefix = OS_SEGMENT_TYPE_CONNECTION_SETUP_SEGMENT_PREFIX;
					break;
				case OS_SEGMENT_TYPE_ADAPTIVE_RATE_BASED_SEGMENT:
					optionalSegmentTypeString = OS_SEGMENT_TYPE_ADAPTIVE_RATE_BASED_SEGMENT_STR;
					prefix = OS_SEGMENT_TYPE_ADAPTIVE_RATE_BASED_SEGMENT_PREFIX;
					break;
				case OS_SEGMENT_TYPE_STATUS_SEGMENT:
					optionalSegmentTypeString = OS_SEGMENT_TYPE_STATUS_SEGMENT_STR;
					prefix = OS_SEGMENT_TYPE_STATUS_SEGMENT_PREFIX;

					byte statusBits = asis[0];
					byte numOfAcknowledged = asis[1];
					// two-byte big-endian numbers
					short statusReportNum = (short)((asis[2] << 8) | (asis[3] & 0xff));
					short statusAckNum = (short)((asis[4] << 8) | (asis[5] & 0xff));
					byte[] receivedSeqNum = new byte[]{asis[6], asis[7], asis[8], asis[9]};

					ctx.put(prefix + FLD_STATUS_BITS, statusBits);
					ctx.put(prefix + FLD_NUM_OF_ACKNOWLEDGED, numOfAcknowledged);
					ctx.put(prefix + FLD_STATUS_REPORT_NUM, statusReportNum);
					ctx.put(prefix + FLD_STATUS_ACK_NUM, statusAckNum);
					ctx.put(prefix + FLD_RECEIVED_SEQ_NUM, BinaryUtil.toHex(receivedSeqNum));
					break;
			}

			// These keys are written for every accepted type; a second segment of the same type
			// overwrites them while its prefix is appended again.
			ctx.put(prefix + "_name", optionalSegmentTypeString);
			ctx.put(prefix + "_lengthDiv4", optionalSegmentLengthDiv4);
			ctx.put(prefix + "_length", optionalSegmentLength);
			ctx.put(prefix + "_type", optionalSegmentType);
			ctx.put(prefix + "_asis", BinaryUtil.toHex(asis));
			// Adds a separating space except before the first entry, giving for example
			// "rtp_status rtp_cs".
			ctx.put(RTP_OPT_SEGMENT_BLOCKS, ctx.get(RTP_OPT_SEGMENT_BLOCKS) + ((ctx.get(RTP_OPT_SEGMENT_BLOCKS).equals("")) ? "" : " ") + prefix);

			return true;
		} catch (IOException e) {
			dis.reset();
			return false;
		}
	}
}
