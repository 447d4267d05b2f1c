/*
 * Reads a fixed three-byte block, keeps it as hex under llc_asis and appends the token llc to the
 * shared meta_blocks list.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import com.obvelor.util.BinaryUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

public class LLCFormatIO extends AbstractSNAFormatIO {
	private static final String LLC_ASIS = "llc_asis";
	private static final String LLC_META_BLOCK = " llc";

	@Override
	public void readObj(Map<String, Object> ctx, DataInputStream dis) throws IOException {
		byte[] llc_asis = AbstractSNAFormatIO.readBytes(dis, 3);

		// The leading space in " llc" keeps the token separate when meta_blocks is later split on
		// spaces.
		ctx.put("meta_blocks", ctx.get("meta_blocks") + LLC_META_BLOCK);
		ctx.put(LLC_ASIS, BinaryUtil.toHex(llc_asis));
	}

	@Override
	public void writeObj(Map<String, Object> ctx, DataOutputStream dos) throws IOException {
		throw new IllegalStateException("Not implemented yet");
	}
}
