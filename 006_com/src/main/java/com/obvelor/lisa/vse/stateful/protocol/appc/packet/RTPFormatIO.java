/*
 * Reads a fixed 20-byte transport header and records its fields in ctx. The 8-byte connection
 * identifier and the 4-byte sequence number are kept as hex, and the flag bits of bytes 8 and 9
 * become booleans. The data offset is stored both in 4-byte units and in bytes, along with the
 * data length. Nothing is rewound here: a short stream throws before ctx changes, since all puts
 * come after the reads, and the rtp token is appended to meta_blocks.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import com.obvelor.util.BinaryUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

public class RTPFormatIO extends AbstractSNAFormatIO {
	public static final String RTP_OPTIONAL_SEGMENT_INDICATOR = "rtp_optionalSegmentIndicator";
	public static final String RTP_CONN_QUALIFIER_INDICATOR = "rtp_connQualifierIndicator";
	private static final String RTP_LAST_MESSAGE_INDICATOR = "rtp_lastMessageIndicator";
	private static final String RTP_RETRY_INDICATOR = "rtp_retryIndicator";
	private static final String RTP_REPLY_ASAP_INDICATOR = "rtp_replyASAPIndicator";
	private static final String RTP_STATUS_REQUESTED_INDICATOR = "rtp_statusRequestedIndicator";
	public static final String RTP_END_OF_MESSAGE_INDICATOR = "rtp_endOfMessageIndicator";
	private static final String RTP_START_OF_MESSAGE_INDICATOR = "rtp_startOfMessageIndicator";
	private static final String RTP_CONNCTION_SETUP_INDICATOR = "rtp_connctionSetupIndicator";
	private static final String RTP_BYTE_SEQUENCE_NUMBER = "rtp_byteSequenceNumber";
	private static final String RTP_DATA_LENGTH = "rtp_dataLength";
	private static final String RTP_DATA_OFFSET = "rtp_dataOffset";
	private static final String RTP_DATA_OFFSET_DIV4 = "rtp_dataOffsetDiv4";
	private static final String RTP_BYTE9 = "rtp_byte9";
	private static final String RTP_BYTE8 = "rtp_byte8";
	private static final String RTP_TRANSPORT_CONNECTION_IDENTIFIER = "rtp_transportConnectionIdentifier";
	private static final String RTP_META_BLOCK = " rtp";

	@Override
	public void writeObj(Map<String, Object> ctx, DataOutputStream dos) throws IOException {
		throw new IllegalStateException("Not implemented yet");
	}

	@Override
	public void readObj(Map<String, Object> ctx, DataInputStream dis) throws IOException {
		byte[] rtp_transportConnectionIdentifier = AbstractSNAFormatIO.readBytes(dis, 8);

		// Byte 8 holds six flags from 0x40 down to 0x02; bits 0x80 and 0x01 are kept only in the
		// raw byte.
		byte rtp_byte8 = dis.readByte();
		boolean rtp_connctionSetupIndicator = applyBitMask(rtp_byte8, 0x40) > 0;
		boolean rtp_startOfMessageIndicator = applyBitMask(rtp_byte8, 0x20) > 0;
		boolean rtp_endOfMessageIndicator = applyBitMask(rtp_byte8, 0x10) > 0;
		boolean rtp_statusRequestedIndicator = applyBitMask(rtp_byte8, 0x08) > 0;
		boolean rtp_replyASAPIndicator = applyBitMask(rtp_byte8, 0x04) > 0;
		boolean rtp_retryIndicator = applyBitMask(rtp_byte8, 0x02) > 0;

		byte rtp_byte9 = dis.readByte();
		// Byte 9 gives three flags, 0x80, 0x08 and 0x04; its other bits stay only in rtp_byte9.
		boolean rtp_lastMessageIndicator = applyBitMask(rtp_byte9, 0x80) > 0;
		boolean rtp_connQualifierIndicator = applyBitMask(rtp_byte9, 0x08) > 0;
		boolean rtp_optionalSegmentIndicator = applyBitMask(rtp_byte9, 0x04) > 0;

		// The offset is counted in 4-byte units and read as a signed big-endian short: 0x0005
		// gives 20 bytes, and 0x8000 or above gives a negative offset.
		short rtp_dataOffsetDiv4 = dis.readShort();
		int rtp_dataOffset = rtp_dataOffsetDiv4 * 4;
		// Read as a signed 4-byte big-endian int and kept as is.
		int rtp_dataLength = dis.readInt();
		byte[] rtp_byteSequenceNumber = AbstractSNAFormatIO.readBytes(dis, 4);

		// The token is appended to the list that MetaFormatIO.readObj starts.
		ctx.put("meta_blocks", ctx.get("meta_blocks") + RTP_META_BLOCK);
		ctx.put(RTP_TRANSPORT_CONNECTION_IDENTIFIER, BinaryUtil.toHex(rtp_transportConnectionIdentifier));
		ctx.put(RTP_BYTE8, rtp_byte8);
		ctx.put(RTP_BYTE9, rtp_byte9);
		ctx.put(RTP_DATA_OFFSET_DIV4, rtp_dataOffsetDiv4);
		ctx.put(RTP_DATA_OFFSET, rtp_dataOffset);
		ctx.put(RTP_DATA_LENGTH, rtp_dataLength);
		ctx.put(RTP_BYTE_SEQUENCE_NUMBER, BinaryUtil.toHex(rtp_byteSequenceNumber));
		ctx.put(RTP_CONNCTION_SETUP_INDICATOR, rtp_connctionSetupIndicator);
		ctx.put(RTP_START_OF_MESSAGE_INDICATOR, rtp_startOfMessageIndicator);
		ctx.put(RTP_END_OF_MESSAGE_INDICATOR, rtp_endOfMessageIndicator);
		ctx.put(RTP_STATUS_REQUESTED_INDICATOR, rtp_statusRequestedIndicator);
		ctx.put(RTP_REPLY_ASAP_INDICATOR, rtp_replyASAPIndicator);
		ctx.put(RTP_RETRY_INDICATOR, rtp_retryIndicator);
		ctx.put(RTP_LAST_MESSAGE_INDICATOR, rtp_lastMessageIndicator);
		ctx.put(RTP_CONN_QUALIFIER_INDICATOR, rtp_connQualifierIndicator);
		ctx.put(RTP_OPTIONAL_SEGMENT_INDICATOR, rtp_optionalSegmentIndicator);
		ctx.put(RTP_DATA_OFFSET_DIV4, rtp_dataOffsetDiv4);
		ctx.put(RTP_DATA_OFFSET, rtp_dataOffset);
		ctx.put(RTP_DATA_LENGTH, rtp_dataLength);
		ctx.put(RTP_BYTE_SEQUENCE_NUMBER, BinaryUtil.toHex(rtp_byteSequenceNumber));
	}
}
