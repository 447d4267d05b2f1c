/*
 * Reads and writes FH blocks through the shared ctx map. readObj peeks at four bytes and accepts a
 * block only when bytes 2 and 3 are 0x02 and 0xFF. If they are not, it rewinds the stream and sets
 * fmh_present to false, so the next reader sees the same bytes. Type 5 is handed to FH5FormatIO,
 * and any other type keeps its body as hex under fh<type>_asis. writeObj walks the space-separated
 * meta_blocks tokens in order, re-emits each fh1 to fh12 block and skips any other token.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import com.obvelor.util.BinaryUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

public class FMHFormatIO extends AbstractSNAFormatIO {
	private static final String FH_META_BLOCK = " fh";
	private static final int FH_COMMAND_CODE_BYTE2 = 0xff;
	private static final int FH_COMMAND_CODE = 2;
	private static final String FH_PREFIX = "fh";
	private static final String FMH_PRESENT = "fmh_present";

	private static final String BLOCK_TYPE_FH1 = FH_PREFIX + "1";
	private static final String BLOCK_TYPE_FH2 = FH_PREFIX + "2";
	private static final String BLOCK_TYPE_FH3 = FH_PREFIX + "3";
	private static final String BLOCK_TYPE_FH4 = FH_PREFIX + "4";
	private static final String BLOCK_TYPE_FH5 = FH_PREFIX + "5";
	private static final String BLOCK_TYPE_FH6 = FH_PREFIX + "6";
	private static final String BLOCK_TYPE_FH7 = FH_PREFIX + "7";
	private static final String BLOCK_TYPE_FH8 = FH_PREFIX + "8";
	private static final String BLOCK_TYPE_FH9 = FH_PREFIX + "9";
	private static final String BLOCK_TYPE_FH10 = FH_PREFIX + "10";
	private static final String BLOCK_TYPE_FH11 = FH_PREFIX + "11";
	private static final String BLOCK_TYPE_FH12 = FH_PREFIX + "12";

	@Override
	public void writeObj(Map<String, Object> ctx, DataOutputStream dos) throws IOException {
		String[] blockTypes = ((String)ctx.get("meta_blocks")).split(" ");
		for (String blockType : blockTypes) {
			switch (blockType) {
			case BLOCK_TYPE_FH1:
			case BLOCK_TYPE_FH2:
			case BLOCK_TYPE_FH3:
			case BLOCK_TYPE_FH4:
			case BLOCK_TYPE_FH6:
			case BLOCK_TYPE_FH7:
			case BLOCK_TYPE_FH8:
			case BLOCK_TYPE_FH9:
			case BLOCK_TYPE_FH10:
			case BLOCK_TYPE_FH11:
			case BLOCK_TYPE_FH12:
			{
				// The header is rebuilt from stored fields: the length byte, the type number taken
				// from the token ("fh12" gives 12), the command bytes, and then the hex body
				// unchanged.
				byte fh_dataLength = (byte) ctx.get(blockType + "_dataLength");
				byte fh_type = Byte.parseByte(blockType.substring(FH_PREFIX.length()));
				dos.write(fh_dataLength);
				dos.write(fh_type);
				// command code byte first, then 0xff
				dos.writeShort(FH_COMMAND_CODE * 256 + FH_COMMAND_CODE_BYTE2);
				dos.write(BinaryUtil.fromHex((String) ctx.get(blockType + "_asis")));
				break;
			}
			case BLOCK_TYPE_FH5:
				new FH5FormatIO().writeObj(ctx, dos);
				break;
			}
		}
	}

	@Override
	public void readObj(Map<String, Object> ctx, DataInputStream dis) throws IOException {
		// The mark lets every rejection path rewind to the first of the four peeked bytes.
		dis.mark(BUF_SIZE_2048);
		try {
			byte[] initialBytes = AbstractSNAFormatIO.readBytes(dis, 4);
			if ((initialBytes[2] != FH_COMMAND_CODE) || ((initialBytes[3] & 0xff) != FH_COMMAND_CODE_BYTE2)) {
				dis.reset();
				ctx.put(FMH_PRESENT, false);
				return;
			}

			byte fh_dataLength = initialBytes[0];
			byte fh_type = initialBytes[1];

			switch (fh_type) {
				case 0x05:
					ctx.put(BLOCK_TYPE_FH5 + "_dataLength", fh_dataLength);
					ctx.put("meta_blocks", ctx.get("meta_blocks") + FH_META_BLOCK + "5");
					new FH5FormatIO().readObj(ctx, dis);
					break;
				default:
					// The length byte is signed and counts the four header bytes, so values below
					// 4 are rejected, including any byte from 0x80 up; a length of 10 leaves 6
					// body bytes to read.
					if (fh_dataLength < 4) {
						dis.reset();
						ctx.put(FMH_PRESENT, false);
						return;
					}
					ctx.put(FH_PREFIX + fh_type + "_dataLength", fh_dataLength);
					ctx.put("meta_blocks", ctx.get("meta_blocks") + FH_META_BLOCK + fh_type);

					byte[] fh_data = AbstractSNAFormatIO.readBytes(dis, fh_dataLength - 4);
					ctx.put(FH_PREFIX + fh_type + "_asis", BinaryUtil.toHex(fh_data));
					break;
			}
			ctx.put(FMH_PRESENT, true);
		} catch (IOException e) {
			dis.reset();
			ctx.put(FMH_PRESENT, false);
			return;
		}
	}
}
