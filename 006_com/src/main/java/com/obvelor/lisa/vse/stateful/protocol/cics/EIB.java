/*
 * Holds the fields of a CICS EIB and converts them between three forms: a binary message layout, a
 * ParameterList of named string values, and a readable string. The MessageReader constructor and
 * write() handle fields in the same fixed order. Strings are fixed-width EBCDIC (IBM037), time,
 * date and task number are packed decimal, and reserved slots are skipped or zero-filled, so these
 * two methods must change together. The ParameterList constructor and store() share the key names
 * below and exchange the response code as hex text. The package-private default constructor fills
 * in the current date and time, a task number from a shared counter, and fixed filler values.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A full or partial EIB.
 * 
 */
public final class EIB {

	/**
	 * Key names used both as ParameterList keys and as labels in toString().
	 */
	private static final String EIBTIME = "EIBTIME";
	private static final String EIBDATE = "EIBDATE";
	private static final String EIBTRNID = "EIBTRNID";
	private static final String EIBTASKN = "EIBTASKN";
	private static final String EIBTRMID = "EIBTRMID";
	private static final String EIBCPOSN = "EIBCPOSN";
	private static final String EIBCALEN = "EIBCALEN";
	private static final String EIBAID = "EIBAID";
	private static final String EIBFN = "EIBFN";
	private static final String EIBRCODE = "EIBRCODE";
	private static final String EIBDS = "EIBDS";
	private static final String EIBREQID = "EIBREQID";
	private static final String EIBRSRCE = "EIBRSRCE";
	private static final String EIBSYNC = "EIBSYNC";
	private static final String EIBFREE = "EIBFREE";
	private static final String EIBRECV = "EIBRECV";
	private static final String EIBSEND = "EIBSEND";
	private static final String EIBATT = "EIBATT";
	private static final String EIBEOC = "EIBEOC";
	private static final String EIBFMH = "EIBFMH";
	private static final String EIBCOMPL = "EIBCOMPL";
	private static final String EIBSIG = "EIBSIG";
	private static final String EIBCONF = "EIBCONF";
	private static final String EIBERR = "EIBERR";
	private static final String EIBERRCD = "EIBERRCD";
	private static final String EIBSYNRB = "EIBSYNRB";
	private static final String EIBNODAT = "EIBNODAT";
	private static final String EIBRESP = "EIBRESP";
	private static final String EIBRESP2 = "EIBRESP2";
	private static final String EIBRLDBK = "EIBRLDBK";

	/**
	 * Shared by all instances; incrementAndGet makes the first task number 1 and gives distinct
	 * numbers across threads in this JVM until the int wraps.
	 */
	private static final AtomicInteger TASK_ID_FACTORY = new AtomicInteger(0);

	/** time */
	private int time;

	/** date */
	private int date;

	/** trn id */
	private String trnId;

	/** task id */
	private int taskId;

	/** trm id */
	private String termId;

	/** cursor position */
	private short cursorPos;

	/** comm area length */
	private short commAreaLength;

	/** attn id */
	private String attnId;

	/** eibfn */
	private String functionCode;

	/** rspcode */
	private long rspCode;

	/** dataset name */
	private String datasetName;

	/** request id */
	private String requestId;

	/** resource */
	private String resourceName;

	/** syncpoint requested */
	private byte syncpointRequested;

	/** free requested */
	private byte freeRequested;

	/** receive required */
	private byte receiveRequired;

	/** attach received */
	private byte attachReceived;

	/** end of chain received */
	private byte eocReceived;

	/** FMHs received */
	private byte fmhsReceived;

	/** data complete */
	private byte dataComplete;

	/** signal received */
	private byte signalReceived;

	/** confirm requested */
	private byte confirmRequested;

	/** error received */
	private byte errorReceived;

	/** error code */
	private String errorCode;

	/** syncpoint rollback requested */
	private byte syncRollbackRequested;

	/** no application data received */
	private byte noApplDataReceived;

	/** internal condition code */
	private int internalConditionNumber;

	/** more info */
	private int moreDetails;

	/** rolled back */
	private byte rolledBack;

	/** constructor for a new EIB with default values */
	EIB(String trnId, int commAreaLength) {
		// Sets time and date from the current clock before the other fields are filled.
		setDateTimeFields();
		this.trnId = trnId;
		// Each EIB built by this constructor takes the next value of the shared counter.
		taskId = TASK_ID_FACTORY.incrementAndGet();
		termId = "XTM1";
		cursorPos = 0;
		// Narrowing cast: lengths above 32767 wrap, so 40000 becomes -25536.
		this.commAreaLength = (short) commAreaLength;
		attnId = "H";
		functionCode = "FC";
		rspCode = 0;
		// Padded to 8 characters, the width write() uses for this field.
		datasetName = "dsName  ";
		requestId = "reqId   ";
		resourceName = "resource";
		// Each flag gets a different nonzero value, so the fields can be told apart in written
		// messages and in toString() output.
		syncpointRequested = (byte) 1;
		freeRequested = (byte) 2;
		receiveRequired = (byte) 3;
		attachReceived = (byte) 4;
		eocReceived = (byte) 5;
		fmhsReceived = (byte) 6;
		dataComplete = (byte) 7;
		signalReceived = (byte) 8;
		confirmRequested = (byte) 9;
		errorReceived = (byte) 10;
		errorCode = "0000";
		syncRollbackRequested = (byte) 11;
		noApplDataReceived = (byte) 12;
		internalConditionNumber = 120;
		moreDetails = 130;
		rolledBack = (byte) 14;
	}

	/**
	 * set date/time fields to the current time.
	 */
	private void setDateTimeFields() {
		Calendar now = Calendar.getInstance();

		int year = now.get(Calendar.YEAR);
		// Century is counted from 1900, so 2024 gives 20 - 19 = 1, and the year becomes 24.
		int century = (year / 100) - 19;
		year = year % 100;
		// Packs the clock as HHMMSS, so 14:05:09 gives 140509.
		time = (10000 * now.get(Calendar.HOUR_OF_DAY)) + (100 * now.get(Calendar.MINUTE)) + now.get(Calendar.SECOND);
		// Builds CYYDDD from century, two-digit year and day of year, so day 45 of 2024 gives
		// 100000 + 24000 + 45 = 124045.
		date = (100000 * century) + (1000 * year) + now.get(Calendar.DAY_OF_YEAR);
	}

	/** constructor reading an EIB from a message */
	EIB(MessageReader reader) {
		// Reads a 4-byte int and decodes it from packed decimal with Utils; the date and task
		// number are read the same way.
		time = Utils.fromPackedDecimal(reader.readInt());
		date = Utils.fromPackedDecimal(reader.readInt());
		// Consumes exactly 4 bytes whatever the text, so the offsets of the later fields stay
		// fixed.
		trnId = readString(reader, 4);
		taskId = Utils.fromPackedDecimal(reader.readInt());
		termId = readString(reader, 4);
		// Reserved 2 bytes are read and dropped to stay aligned with the zero short that write()
		// emits here.
		reader.readShort(); // reserved
		cursorPos = reader.readShort();
		commAreaLength = reader.readShort();
		attnId = readString(reader, 1);
		functionCode = readString(reader, 2);
		// The response code spans 6 bytes: a short holding the high 16 bits, then an int holding
		// the low 32. Masking the int stops sign extension, and the outer mask keeps 48 bits. For
		// example, short 0x0001 and int 0xFFFFFFFF give 0x0001FFFFFFFF.
		rspCode = 0x0000ffffffffffffL & (((long) reader.readShort() << 32) | (0xffffffffL & reader.readInt()));
		datasetName = readString(reader, 8);
		requestId = readString(reader, 8);
		resourceName = readString(reader, 8);
		syncpointRequested = reader.readByte();
		freeRequested = reader.readByte();
		receiveRequired = reader.readByte();
		// Reserved byte, matching the zero byte written by write().
		reader.readByte(); // reserved
		attachReceived = reader.readByte();
		eocReceived = reader.readByte();
		fmhsReceived = reader.readByte();
		dataComplete = reader.readByte();
		signalReceived = reader.readByte();
		confirmRequested = reader.readByte();
		errorReceived = reader.readByte();
		errorCode = readString(reader, 4);
		syncRollbackRequested = reader.readByte();
		noApplDataReceived = reader.readByte();
		// These two ints are taken raw, not packed decimal like time, date and task number.
		internalConditionNumber = reader.readInt();
		moreDetails = reader.readInt();
		rolledBack = reader.readByte();
	}

	/**
	 * constructor from parmlist
	 */
	public EIB(ParameterList parms) {
		// Numeric values go through StrUtil.safeIntValue with 0 as the default.
		time = StrUtil.safeIntValue(parms.get(EIBTIME), 0);
		date = StrUtil.safeIntValue(parms.get(EIBDATE), 0);
		// String values are kept as given; append() pads or cuts them to width only when the EIB
		// is written.
		trnId = parms.get(EIBTRNID);
		taskId = StrUtil.safeIntValue(parms.get(EIBTASKN), 0);
		termId = parms.get(EIBTRMID);
		// Narrowing casts mean values outside the short or byte range wrap.
		cursorPos = (short) StrUtil.safeIntValue(parms.get(EIBCPOSN), 0);
		commAreaLength = (short) StrUtil.safeIntValue(parms.get(EIBCALEN), 0);
		attnId = parms.get(EIBAID);
		functionCode = parms.get(EIBFN);
		// The response code arrives as hex text, the same 12-digit form that store() writes.
		rspCode = toLong(parms.get(EIBRCODE));
		datasetName = parms.get(EIBDS);
		requestId = parms.get(EIBREQID);
		resourceName = parms.get(EIBRSRCE);
		syncpointRequested = (byte) StrUtil.safeIntValue(parms.get(EIBSYNC), 0);
		freeRequested = (byte) StrUtil.safeIntValue(parms.get(EIBFREE), 0);
		receiveRequired = (byte) StrUtil.safeIntValue(parms.get(EIBRECV), 0);
		attachReceived = (byte) StrUtil.safeIntValue(parms.get(EIBATT), 0);
		eocReceived = (byte) StrUtil.safeIntValue(parms.get(EIBEOC), 0);
		fmhsReceived = (byte) StrUtil.safeIntValue(parms.get(EIBFMH), 0);
		dataComplete = (byte) StrUtil.safeIntValue(parms.get(EIBCOMPL), 0);
		signalReceived = (byte) StrUtil.safeIntValue(parms.get(EIBSIG), 0);
		confirmRequested = (byte) StrUtil.safeIntValue(parms.get(EIBCONF), 0);
		errorReceived = (byte) StrUtil.safeIntValue(parms.get(EIBERR), 0);
		errorCode = parms.get(EIBERRCD);
		syncRollbackRequested = (byte) StrUtil.safeIntValue(parms.get(EIBSYNRB), 0);
		noApplDataReceived = (byte) StrUtil.safeIntValue(parms.get(EIBNODAT), 0);
		internalConditionNumber = StrUtil.safeIntValue(parms.get(EIBRESP), 0);
		moreDetails = StrUtil.safeIntValue(parms.get(EIBRESP2), 0);
		rolledBack = (byte) StrUtil.safeIntValue(parms.get(EIBRLDBK), 0);

	}

	/**
	 * generate long from hex string
	 */
	private static final long toLong(String rc) {
		// An empty value gives a response code of 0.
		if (StrUtil.isEmpty(rc)) {
			return 0;
		}
		// Parses as base 16, so "0001FFFFFFFF" gives 8589934591; text that is not hex throws
		// NumberFormatException.
		return Long.parseLong(rc, 16);
	}

	/** read an EBCDIC string */
	private String readString(MessageReader reader, int maxLength) {
		// Always consumes exactly maxLength bytes, and the decoded text keeps any trailing blanks.
		byte[] buffer = new byte[maxLength];

		for (int ii = 0; ii < maxLength; ii++) {
			buffer[ii] = reader.readByte();
		}
		try {
			// IBM037 is a single-byte EBCDIC code page; if the JVM lacks it, the failure is
			// rethrown unchecked.
			return new String(buffer, "IBM037");
		} catch (Throwable exc) {
			throw new RuntimeException("The JVM does not have the IBM037 character set installed.", exc);
		}
	}

	/** write an EIB to the message */
	void write(MessageBuilder builder) {
		// Field order and widths mirror the MessageReader constructor exactly.
		builder.append(Utils.toPackedDecimal(time));
		builder.append(Utils.toPackedDecimal(date));
		append(builder, trnId, 4);
		builder.append(Utils.toPackedDecimal(taskId));
		append(builder, termId, 4);
		builder.append((short) 0); // reserved
		builder.append(cursorPos);
		builder.append(commAreaLength);
		append(builder, attnId, 1);
		append(builder, functionCode, 2);
		// High 16 bits as a short, then low 32 bits as an int: the same 6-byte layout the reader
		// reassembles.
		builder.append((short) (rspCode >> 32));
		builder.append((int) (0xffffffffL & rspCode));
		append(builder, datasetName, 8);
		append(builder, requestId, 8);
		append(builder, resourceName, 8);
		builder.append(syncpointRequested);
		builder.append(freeRequested);
		builder.append(receiveRequired);
		// Reserved slot written as zero.
		builder.append((byte) 0); // reserved
		builder.append(attachReceived);
		builder.append(eocReceived);
		builder.append(fmhsReceived);
		builder.append(dataComplete);
		builder.append(signalReceived);
		builder.append(confirmRequested);
		builder.append(errorReceived);
		append(builder, errorCode, 4);
		builder.append(syncRollbackRequested);
		builder.append(noApplDataReceived);
		builder.append(internalConditionNumber);
		builder.append(moreDetails);
		builder.append(rolledBack);
	}

	/** write only the response fields of an EIB to a response message */
	void writeForResponse(MessageBuilder builder) {
		// The response layout puts the two ints before the 6-byte response code, an order that
		// differs from write().
		builder.append(internalConditionNumber);
		builder.append(moreDetails);
		builder.append((short) (rspCode >> 32));
		builder.append((int) (0xffffffffL & rspCode));
	}

	/** append a string to a message */
	private void append(MessageBuilder builder, String param, int maxLen) {
		// Pads with StrUtil.pad, then cuts anything longer, so "ABCDEF" with maxLen 4 becomes
		// "ABCD". Because IBM037 is one byte per character, the byte count equals the character
		// count.
		param = StrUtil.pad(param, maxLen);
		if (param.length() > maxLen) {
			param = param.substring(0, maxLen);
		}
		try {
			builder.appendRaw(param.getBytes("IBM037"));
		} catch (Throwable exc) {
			throw new RuntimeException("The JVM does not have the IBM037 character set installed.", exc);
		}
	}

	/** store EIB to the parameter list */
	public void store(ParameterList parms) {
		// Numbers are stored as decimal text, and string fields are trimmed of the padding they
		// carry after a binary read.
		parms.setParameterValue(EIBTIME, Integer.toString(time));
		parms.setParameterValue(EIBDATE, Integer.toString(date));
		parms.setParameterValue(EIBTRNID, trnId.trim());
		parms.setParameterValue(EIBTASKN, Integer.toString(taskId));
		parms.setParameterValue(EIBTRMID, termId.trim());
		parms.setParameterValue(EIBCPOSN, Short.toString(cursorPos));
		parms.setParameterValue(EIBCALEN, Short.toString(commAreaLength));
		parms.setParameterValue(EIBAID, attnId.trim());
		parms.setParameterValue(EIBFN, functionCode.trim());
		// Stored as 12 uppercase hex digits, which the ParameterList constructor reads back with
		// toLong.
		parms.setParameterValue(EIBRCODE, toString(rspCode));
		parms.setParameterValue(EIBDS, datasetName.trim());
		parms.setParameterValue(EIBREQID, requestId.trim());
		parms.setParameterValue(EIBRSRCE, resourceName.trim());
		parms.setParameterValue(EIBSYNC, Byte.toString(syncpointRequested));
		parms.setParameterValue(EIBFREE, Byte.toString(freeRequested));
		parms.setParameterValue(EIBRECV, Byte.toString(receiveRequired));
		parms.setParameterValue(EIBATT, Byte.toString(attachReceived));
		parms.setParameterValue(EIBEOC, Byte.toString(eocReceived));
		parms.setParameterValue(EIBFMH, Byte.toString(fmhsReceived));
		parms.setParameterValue(EIBCOMPL, Byte.toString(dataComplete));
		parms.setParameterValue(EIBSIG, Byte.toString(signalReceived));
		parms.setParameterValue(EIBCONF, Byte.toString(confirmRequested));
		parms.setParameterValue(EIBERR, Byte.toString(errorReceived));
		parms.setParameterValue(EIBERRCD, errorCode.trim());
		parms.setParameterValue(EIBSYNRB, Byte.toString(syncRollbackRequested));
		parms.setParameterValue(EIBNODAT, Byte.toString(noApplDataReceived));
		parms.setParameterValue(EIBRESP, Integer.toString(internalConditionNumber));
		parms.setParameterValue(EIBRESP2, Integer.toString(moreDetails));
		parms.setParameterValue(EIBRLDBK, Byte.toString(rolledBack));
	}

	/** to string */
	public String toString() {
		StringBuilder buffer = new StringBuilder();

		// Uses the same key names as store(). Strings appear untrimmed, and the response code
		// appears in its 12-digit hex form.
		buffer.append("EIB[").append(EIBTIME).append('=').append(time);
		buffer.append(", ").append(EIBDATE).append('=').append(date);
		buffer.append(", ").append(EIBTRNID).append('=').append(trnId);
		buffer.append(", ").append(EIBTASKN).append('=').append(taskId);
		buffer.append(", ").append(EIBTRMID).append('=').append(termId);
		buffer.append(", ").append(EIBCPOSN).append('=').append(cursorPos);
		buffer.append(", ").append(EIBCALEN).append('=').append(commAreaLength);
		buffer.append(", ").append(EIBAID).append('=').append(attnId);
		buffer.append(", ").append(EIBFN).append('=').append(functionCode);
		buffer.append(", ").append(EIBRCODE).append('=').append(toString(rspCode));
		buffer.append(", ").append(EIBDS).append('=').append(datasetName);
		buffer.append(", ").append(EIBREQID).append('=').append(requestId);
		buffer.append(", ").append(EIBRSRCE).append('=').append(resourceName);
		buffer.append(", ").append(EIBSYNC).append('=').append(syncpointRequested);
		buffer.append(", ").append(EIBFREE).append('=').append(freeRequested);
		buffer.append(", ").append(EIBRECV).append('=').append(receiveRequired);
		buffer.append(", ").append(EIBATT).append('=').append(attachReceived);
		buffer.append(", ").append(EIBEOC).append('=').append(eocReceived);
		buffer.append(", ").append(EIBFMH).append('=').append(fmhsReceived);
		buffer.append(", ").append(EIBCOMPL).append('=').append(dataComplete);
		buffer.append(", ").append(EIBSIG).append('=').append(signalReceived);
		buffer.append(", ").append(EIBCONF).append('=').append(confirmRequested);
		buffer.append(", ").append(EIBERR).append('=').append(errorReceived);
		buffer.append(", ").append(EIBERRCD).append('=').append(errorCode);
		buffer.append(", ").append(EIBSYNRB).append('=').append(syncRollbackRequested);
		buffer.append(", ").append(EIBNODAT).append('=').append(noApplDataReceived);
		buffer.append(", ").append(EIBRESP).append('=').append(internalConditionNumber);
		buffer.append(", ").append(EIBRESP2).append('=').append(moreDetails);
		buffer.append(", ").append(EIBRLDBK).append('=').append(rolledBack);

		return buffer.append("]").toString();
	}

	/** convert rc to string */
	private static final String toString(long rc) {
		// Keeps the low 48 bits and renders them as uppercase hex; 0x1A gives "1A".
		String str = Long.toString(0x0000ffffffffffffL & rc, 16).toUpperCase();
		int len = str.length();
		if (len > 12) {
			return str.substring(len - 12);
		}

		// Left-pads with zeros to 12 digits, so "1A" becomes "00000000001A".
		return "000000000000".substring(0, 12 - len) + str;
	}
}
