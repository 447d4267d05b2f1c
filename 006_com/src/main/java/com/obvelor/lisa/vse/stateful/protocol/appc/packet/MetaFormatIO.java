/*
 * Starts the shared meta_blocks token list with "meta" unless an earlier reader already created
 * it; the other readers append space-prefixed tokens to it, and FMHFormatIO.writeObj splits it on
 * spaces.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

public class MetaFormatIO extends AbstractSNAFormatIO {
	private static final String META_META_BLOCK = "meta";

	@Override
	public void writeObj(Map<String, Object> ctxt, DataOutputStream dos) throws IOException {
		throw new IllegalStateException("Not implemented yet");
	}

	@Override
	public void readObj(Map<String, Object> ctx, DataInputStream dis) throws IOException {
		if (!ctx.containsKey("meta_blocks"))
			ctx.put("meta_blocks", META_META_BLOCK);
	}
}
