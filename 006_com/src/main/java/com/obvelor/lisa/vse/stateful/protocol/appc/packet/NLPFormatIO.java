/*
 * Reads a fixed five-byte block in order (two raw bytes, a two-byte routing field kept as hex, and
 * one reserved byte), records them in ctx and appends the nlp token to meta_blocks.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import com.obvelor.util.BinaryUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

public class NLPFormatIO extends AbstractSNAFormatIO {
	private static final String NLP_RESERVED = "nlp_reserved";
	private static final String NLP_AUTOMATIC_NETWORK_ROUTING_ENTRY = "nlp_automaticNetworkRoutingEntry";
	private static final String NLP_BYTE0 = "nlp_byte0";
	private static final String NLP_BYTE1 = "nlp_byte1";
	private static final String NLP_META_BLOCK = " nlp";

	@Override
	public void writeObj(Map<String, Object> ctx, DataOutputStream dos) throws IOException {
		throw new IllegalStateException("Not implemented yet");
	}

	@Override
	public void readObj(Map<String, Object> ctx, DataInputStream dis) throws IOException {
		// The single bytes are stored signed and undecoded, so later code sees them as Byte
		// objects.
		byte nlp_byte0 = dis.readByte();
		byte nlp_byte1 = dis.readByte();
		byte[] nlp_automaticNetworkRoutingEntry = AbstractSNAFormatIO.readBytes(dis, 2);
		byte nlp_reserved = dis.readByte();

		// All puts follow the reads, so if the stream ends early the exception leaves ctx
		// unchanged.
		ctx.put("meta_blocks", ctx.get("meta_blocks") + NLP_META_BLOCK);
		ctx.put(NLP_BYTE0, nlp_byte0);
		ctx.put(NLP_BYTE1, nlp_byte1);
		ctx.put(NLP_AUTOMATIC_NETWORK_ROUTING_ENTRY, BinaryUtil.toHex(nlp_automaticNetworkRoutingEntry));
		ctx.put(NLP_RESERVED, nlp_reserved);

	}
}
