/*
 * Static helpers for an IMS Connect protocol handler. Two enums map supported input and output
 * structure constants to message structure names, and isEbcdic reads the test state's encoding
 * setting. Two decoders turn 4-byte and 2-byte big-endian length prefixes into numbers, and
 * logRawData prints raw bytes in several forms for debugging. Byte-for-byte conversion between
 * ASCII and EBCDIC indexes two 256-entry lookup tables. The static initializer fills ASCII2EBCDIC
 * one entry at a time and then derives EBCDIC2ASCII by inverting it, so both tables are ready as
 * soon as the class is loaded.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.obvelor.lisa.test.TestExec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state; every member is static or a nested enum, so the class is used without
 * creating an instance.
 */
public class IMSConnectDataUtils {

	/**
	 * Shared class-level logger; only logRawData writes to it.
	 */
	private static final Log log = LogFactory.getLog(IMSConnectDataUtils.class);

	/**
	 * List of supported input structure names.
	 */
	public enum SupportedInputMessageStructures {
		/** Basic input payload */
		IN_BASIC("RequestMessage"),
		/** Initial input payload */
		IN_INIT("InputInit"),
		/** Basic text input payload */
		IN_BASIC_TEXT("InputBasicText"),
		/** Basic XML input payload */
		IN_BASIC_XML("RequestMessageXml"),
		/** Alternate XML input payload */
		IN_ALTERNATE_XML("AltRequestMessageXml");
		/**
		 * Assigned only by the constructor, once per constant when the enum is loaded, so each
		 * constant keeps the name passed in its declaration.
		 */
		private String messageStructureName;

		/**
		 * Default constructor.
		 * 
		 * @param messageStructureName
		 *            the name of the IMS message structure to use for a message
		 *            structure in the request xml pattern
		 */
		SupportedInputMessageStructures(String messageStructureName) {
			// Stores the structure name given in the constant's declaration, e.g. IN_INIT keeps
			// "InputInit".
			this.messageStructureName = messageStructureName;
		}

		/**
		 * @return the name of the IMS message structure to use for a message
		 *         structure in the request xml pattern
		 */
		public String getMessageStructureName() {
			// Returns the name fixed at declaration, so IN_BASIC_XML always yields
			// "RequestMessageXml".
			return messageStructureName;
		}
	}

	/**
	 * List of supported output message structure names.
	 */
	public enum SupportedOutputMessageStructures {
		/** Basic output payload. */
		OUT_BASIC("ResponsePayloadSegment"),
		/** XML output payload. */
		OUT_BASIC_XML("ResponseMessageXml");
		
		/**
		 * Like the input enum's field, set only by the constructor and never changed afterwards.
		 */
		private String messageStructureName;

		/**
		 * Default constructor.
		 * 
		 * @param messageStructureName
		 *            the name of the IMS message structure to use for out
		 *            response structure in response xml pattern
		 */
		SupportedOutputMessageStructures(String messageStructureName) {
			// Stores the declared name, e.g. OUT_BASIC keeps "ResponsePayloadSegment".
			this.messageStructureName = messageStructureName;
		}

		/**
		 * @return the name of the IMS message structure to use for out response
		 *         structure in response xml pattern
		 */
		public String getMessageStructureName() {
			// Returns the fixed name, so OUT_BASIC_XML yields "ResponseMessageXml".
			return messageStructureName;
		}
	}

	
	/**
	 * utility method to check if character set encoding is EBCDIC
	 * @param testExec
	 * @return true if encoding set to EBCDIC or CP037
	 */
	public static boolean isEbcdic(TestExec testExec) {
	     // Returns false when the state key is absent, thanks to the null check before any
	     // toString call. Otherwise the value's string form is compared case-insensitively against
	     // two names, so "ebcdic" or "cp037" give true, while "IBM037" gives false. The state is
	     // read anew for each comparison rather than cached.
	     return (testExec.getStateValue("lisa.vse.protocol.ims.encoding")!=null
	    	    	&& (testExec.getStateValue("lisa.vse.protocol.ims.encoding").toString().equalsIgnoreCase("EBCDIC")
		    		|| testExec.getStateValue("lisa.vse.protocol.ims.encoding").toString().equalsIgnoreCase("CP037")));
	}

	/**
	 * Utility that extracts LLLL of LLLL protocol
	 * @param b - the byte array
	 * @return the integer corresponding to 4-byte input
	 */
	public static int byteArrayToInt(byte[] b)
	{
	    // Builds the value big-endian, with b[0] as the high byte. Masking each byte with 0xFF
	    // stops sign extension, so {0x00,0x00,0x01,0x2C} gives 300 rather than a corrupted value.
	    // Bytes beyond index 3 are ignored, and an array shorter than 4 throws
	    // ArrayIndexOutOfBoundsException. A first byte of 0x80 or more produces a negative int.
	    return  b[3] & 0xFF |(b[2] & 0xFF) << 8 |(b[1] & 0xFF) << 16 |(b[0] & 0xFF) << 24;	
	}

	/**
	 * LL
	 * Utility that extracts LL of LLLL protocol
	 * @param bytes - the byte array
	 * @return the integer corresponding to 2-byte input
	 */
	public static short byteArrayToShort(byte[] bytes)
	{
		// Combines two bytes big-endian, e.g. {0x00,0x0C} gives 12. Because the int result is cast
		// to short, values of 0x8000 and above wrap negative, e.g. {0xFF,0xFF} gives -1. Fewer
		// than 2 bytes throws ArrayIndexOutOfBoundsException.
		return (short) (bytes[1] & 0xFF | (bytes[0] & 0xFF) << 8);	
	}
	
	/**
	 * Utility to log message bytes in different formats
	 * @param s - the raw byte array
	 */
	public static void logRawData(byte s[]) {

		// Decodes with the platform default charset and is built even when debug logging is off.
		String rawData = new String(s);
		
		// Output appears only when debug is enabled, yet each line is written at info level.
		if(log.isDebugEnabled()) {
			String str = " message data: [" + rawData + "]";
			log.info(str);
			
			// Reports the decoded string's character count, which can differ from s.length when
			// the default charset decodes several bytes into one character.
			str = " raw data size message length: ["+ rawData.length()+ "]";
			log.info(str);
			
	        StringBuilder sb = new StringBuilder();
	        for (byte b : s) {
	            // Formatter treats a negative byte as unsigned for %X, so (byte) 0xC1 prints "C1".
	            // The input {0x41, (byte)0xC1} yields "41 C1 " with a trailing space.
	            sb.append(String.format("%02X ", b));
	        }

	        String dataString = sb.toString();
			
	        str = " hex message: [" + dataString + "]";
			log.info(str);

		}
	}

	public static byte[] convertStrToEBCDIC(byte[] in) {
		// A null input returns null instead of throwing; an empty array returns a new empty array.
		if (in != null) {
			// Always allocates a new array of the same length; the input array is left unchanged.
			byte[] out = new byte[in.length];
			for (int i = 0; i < in.length; i++)
				out[i] = convertByteA2E(in[i]);
			return out;
		}
		return null;
	}

	public static byte[] convertStrToASCII(byte[] in) {
		// Mirrors convertStrToEBCDIC: null gives null, and otherwise a new same-length array is
		// filled from the reverse table.
		if (in != null) {
			byte[] out = new byte[in.length];
			for (int i = 0; i < in.length; i++)
				out[i] = convertByteE2A(in[i]);
			return out;
		}
		return null;
	}
	
	/**
	 * The & 0xFF turns negative bytes into indexes 128 to 255, so every byte value finds a table
	 * slot without an exception.
	 */
	private static byte convertByteA2E(byte in) {
		return ASCII2EBCDIC[in & 0xFF];
	}

	/**
	 * Same unsigned indexing as convertByteA2E, but reads EBCDIC2ASCII, which the static
	 * initializer fills by inverting ASCII2EBCDIC.
	 */
	private static byte convertByteE2A(byte in) {
		return EBCDIC2ASCII[in & 0xFF];
	}
	/**
	 * Package-visible and mutable; it is filled only in the static block below, which runs after
	 * this field is created because static initializers run in source order.
	 */
	static byte[] ASCII2EBCDIC = new byte[256];
	/**
	 * Starts all zero and gets every entry only through the inversion loop at the end of the
	 * static block. If two ASCII2EBCDIC entries held the same value, the higher index would win.
	 */
	static byte[] EBCDIC2ASCII = new byte[256];

	static {
		// Index i holds the byte that convertByteA2E returns for input byte i; entries 0 to 127
		// cover inputs whose high bit is clear.
		ASCII2EBCDIC[0] = 0;
	    ASCII2EBCDIC[1] = 0x01;
	    ASCII2EBCDIC[2] = 0x02;
	    ASCII2EBCDIC[3] = 0x03;
	    ASCII2EBCDIC[4] = 0x37;
	    ASCII2EBCDIC[5] = 0x2D;
	    ASCII2EBCDIC[6] = 0x2E;
	    ASCII2EBCDIC[7] = 0x2F;
	    ASCII2EBCDIC[8] = 0x16;
	    ASCII2EBCDIC[9] = 0x05;
	    ASCII2EBCDIC[10] = 0x25;
	    ASCII2EBCDIC[11] = 0x0B;
	    ASCII2EBCDIC[12] = 0x0C;
	    ASCII2EBCDIC[13] = 0x0D;
	    ASCII2EBCDIC[14] = 0x0E;
	    ASCII2EBCDIC[15] = 0x0F;
	    ASCII2EBCDIC[16] = 0x10;
	    ASCII2EBCDIC[17] = 0x11;
	    ASCII2EBCDIC[18] = 0x12;
	    ASCII2EBCDIC[19] = 0x13;
	    ASCII2EBCDIC[20] = 0x3C;
	    ASCII2EBCDIC[21] = 0x3D;
	    ASCII2EBCDIC[22] = 0x32;
	    ASCII2EBCDIC[23] = 0x26;
	    ASCII2EBCDIC[24] = 0x18;
	    ASCII2EBCDIC[25] = 0x19;
	    ASCII2EBCDIC[26] = 0x3F;
	    ASCII2EBCDIC[27] = 0x27;
	    ASCII2EBCDIC[28] = 0x1C;
	    ASCII2EBCDIC[29] = 0x1D;
	    ASCII2EBCDIC[30] = 0x1E;
	    ASCII2EBCDIC[31] = 0x1F;
	    ASCII2EBCDIC[32] = 0x40;
	    ASCII2EBCDIC[33] = 0x4F;
	    ASCII2EBCDIC[34] = 0x7F;
	    ASCII2EBCDIC[35] = 0x7B;
	    ASCII2EBCDIC[36] = 0x5B;
	    ASCII2EBCDIC[37] = 0x6C;
	    ASCII2EBCDIC[38] = 0x50;
	    ASCII2EBCDIC[39] = 0x7D;
	    ASCII2EBCDIC[40] = 0x4D;
	    ASCII2EBCDIC[41] = 0x5D;
	    ASCII2EBCDIC[42] = 0x5C;
	    ASCII2EBCDIC[43] = 0x4E;
	    ASCII2EBCDIC[44] = 0x6B;
	    ASCII2EBCDIC[45] = 0x60;
	    ASCII2EBCDIC[46] = 0x4B;
	    ASCII2EBCDIC[47] = 0x61;
	    ASCII2EBCDIC[48] = (byte) 0xF0;
	    ASCII2EBCDIC[49] = (byte) 0xF1;
	    ASCII2EBCDIC[50] = (byte) 0xF2;
	    ASCII2EBCDIC[51] = (byte) 0xF3;
	    ASCII2EBCDIC[52] = (byte) 0xF4;
	    ASCII2EBCDIC[53] = (byte) 0xF5;
	    ASCII2EBCDIC[54] = (byte) 0xF6;
	    ASCII2EBCDIC[55] = (byte) 0xF7;
	    ASCII2EBCDIC[56] = (byte) 0xF8;
	    ASCII2EBCDIC[57] = (byte) 0xF9;
	    ASCII2EBCDIC[58] = 0x7A;
	    ASCII2EBCDIC[59] = 0x5E;
	    ASCII2EBCDIC[60] = 0x4C;
	    ASCII2EBCDIC[61] = 0x7E;
	    ASCII2EBCDIC[62] = 0x6E;
	    ASCII2EBCDIC[63] = 0x6F;
	    ASCII2EBCDIC[64] = 0x7C;
	    ASCII2EBCDIC[65] = (byte) 0xC1;
	    ASCII2EBCDIC[66] = (byte) 0xC2;
	    ASCII2EBCDIC[67] = (byte) 0xC3;
	    ASCII2EBCDIC[68] = (byte) 0xC4;
	    ASCII2EBCDIC[69] = (byte) 0xC5;
	    ASCII2EBCDIC[70] = (byte) 0xC6;
	    ASCII2EBCDIC[71] = (byte) 0xC7;
	    ASCII2EBCDIC[72] = (byte) 0xC8;
	    ASCII2EBCDIC[73] = (byte) 0xC9;
	    ASCII2EBCDIC[74] = (byte) 0xD1;
	    ASCII2EBCDIC[75] = (byte) 0xD2;
	    ASCII2EBCDIC[76] = (byte) 0xD3;
	    ASCII2EBCDIC[77] = (byte) 0xD4;
	    ASCII2EBCDIC[78] = (byte) 0xD5;
	    ASCII2EBCDIC[79] = (byte) 0xD6;
	    ASCII2EBCDIC[80] = (byte) 0xD7;
	    ASCII2EBCDIC[81] = (byte) 0xD8;
	    ASCII2EBCDIC[82] = (byte) 0xD9;
	    ASCII2EBCDIC[83] = (byte) 0xE2;
	    ASCII2EBCDIC[84] = (byte) 0xE3;
	    ASCII2EBCDIC[85] = (byte) 0xE4;
	    ASCII2EBCDIC[86] = (byte) 0xE5;
	    ASCII2EBCDIC[87] = (byte) 0xE6;
	    ASCII2EBCDIC[88] = (byte) 0xE7;
	    ASCII2EBCDIC[89] = (byte) 0xE8;
	    ASCII2EBCDIC[90] = (byte) 0xE9;
	    ASCII2EBCDIC[91] = 0x4A;
	    ASCII2EBCDIC[92] = (byte) 0xE0;
	    ASCII2EBCDIC[93] = 0x5A;
	    ASCII2EBCDIC[94] = 0x5F;
	    ASCII2EBCDIC[95] = 0x6D;
	    ASCII2EBCDIC[96] = 0x79;
	    ASCII2EBCDIC[97] = (byte) 0x81;
	    ASCII2EBCDIC[98] = (byte) 0x82;
	    ASCII2EBCDIC[99] = (byte) 0x83;
	    ASCII2EBCDIC[100] = (byte) 0x84;
	    ASCII2EBCDIC[101] = (byte) 0x85;
	    ASCII2EBCDIC[102] = (byte) 0x86;
	    ASCII2EBCDIC[103] = (byte) 0x87;
	    ASCII2EBCDIC[104] = (byte) 0x88;
	    ASCII2EBCDIC[105] = (byte) 0x89;
	    ASCII2EBCDIC[106] = (byte) 0x91;
	    ASCII2EBCDIC[107] = (byte) 0x92;
	    ASCII2EBCDIC[108] = (byte) 0x93;
	    ASCII2EBCDIC[109] = (byte) 0x94;
	    ASCII2EBCDIC[110] = (byte) 0x95;
	    ASCII2EBCDIC[111] = (byte) 0x96;
	    ASCII2EBCDIC[112] = (byte) 0x97;
	    ASCII2EBCDIC[113] = (byte) 0x98;
	    ASCII2EBCDIC[114] = (byte) 0x99;
	    ASCII2EBCDIC[115] = (byte) 0xA2;
	    ASCII2EBCDIC[116] = (byte) 0xA3;
	    ASCII2EBCDIC[117] = (byte) 0xA4;
	    ASCII2EBCDIC[118] = (byte) 0xA5;
	    ASCII2EBCDIC[119] = (byte) 0xA6;
	    ASCII2EBCDIC[120] = (byte) 0xA7;
	    ASCII2EBCDIC[121] = (byte) 0xA8;
	    ASCII2EBCDIC[122] = (byte) 0xA9;
	    ASCII2EBCDIC[123] = (byte) 0xC0;
	    ASCII2EBCDIC[124] = 0x6A;
	    ASCII2EBCDIC[125] = (byte) 0xD0;
	    ASCII2EBCDIC[126] = (byte) 0xA1;
	    ASCII2EBCDIC[127] = 0x07;

	    // Entries 128 to 255 serve input bytes with the high bit set, which convertByteA2E reaches
	    // through its & 0xFF mask.
	    ASCII2EBCDIC[128] = 0x20;
	    ASCII2EBCDIC[129] = 0x21;
	    ASCII2EBCDIC[130] = 0x22;
	    ASCII2EBCDIC[131] = 0x23;
	    ASCII2EBCDIC[132] = 0x24;
	    ASCII2EBCDIC[133] = 0x15;
	    ASCII2EBCDIC[134] = 0x06;
	    ASCII2EBCDIC[135] = 0x17;
	    ASCII2EBCDIC[136] = 0x28;
	    ASCII2EBCDIC[137] = 0x29;
	    ASCII2EBCDIC[138] = 0x2A;
	    ASCII2EBCDIC[139] = 0x2B;
	    ASCII2EBCDIC[140] = 0x2C;
	    ASCII2EBCDIC[141] = 0x09;
	    ASCII2EBCDIC[142] = 0x0A;
	    ASCII2EBCDIC[143] = 0x1B;
	    ASCII2EBCDIC[144] = 0x30;
	    ASCII2EBCDIC[145] = 0x31;
	    ASCII2EBCDIC[146] = 0x1A;
	    ASCII2EBCDIC[147] = 0x33;
	    ASCII2EBCDIC[148] = 0x34;
	    ASCII2EBCDIC[149] = 0x35;
	    ASCII2EBCDIC[150] = 0x36;
	    ASCII2EBCDIC[151] = 0x08;
	    ASCII2EBCDIC[152] = 0x38;
	    ASCII2EBCDIC[153] = 0x39;
	    ASCII2EBCDIC[154] = 0x3A;
	    ASCII2EBCDIC[155] = 0x3B;
	    ASCII2EBCDIC[156] = 0x04;
	    ASCII2EBCDIC[157] = 0x14;
	    ASCII2EBCDIC[158] = 0x3E;
	    ASCII2EBCDIC[159] = (byte) 0xE1;
	    ASCII2EBCDIC[160] = 0x41;
	    ASCII2EBCDIC[161] = 0x42;
	    ASCII2EBCDIC[162] = 0x43;
	    ASCII2EBCDIC[163] = 0x44;
	    ASCII2EBCDIC[164] = 0x45;
	    ASCII2EBCDIC[165] = 0x46;
	    ASCII2EBCDIC[166] = 0x47;
	    ASCII2EBCDIC[167] = 0x48;
	    ASCII2EBCDIC[168] = 0x49;
	    ASCII2EBCDIC[169] = 0x51;
	    ASCII2EBCDIC[170] = 0x52;
	    ASCII2EBCDIC[171] = 0x53;
	    ASCII2EBCDIC[172] = 0x54;
	    ASCII2EBCDIC[173] = 0x55;
	    ASCII2EBCDIC[174] = 0x56;
	    ASCII2EBCDIC[175] = 0x57;
	    ASCII2EBCDIC[176] = 0x58;
	    ASCII2EBCDIC[177] = 0x59;
	    ASCII2EBCDIC[178] = 0x62;
	    ASCII2EBCDIC[179] = 0x63;
	    ASCII2EBCDIC[180] = 0x64;
	    ASCII2EBCDIC[181] = 0x65;
	    ASCII2EBCDIC[182] = 0x66;
	    ASCII2EBCDIC[183] = 0x67;
	    ASCII2EBCDIC[184] = 0x68;
	    ASCII2EBCDIC[185] = 0x69;
	    ASCII2EBCDIC[186] = 0x70;
	    ASCII2EBCDIC[187] = 0x71;
	    ASCII2EBCDIC[188] = 0x72;
	    ASCII2EBCDIC[189] = 0x73;
	    ASCII2EBCDIC[190] = 0x74;
	    ASCII2EBCDIC[191] = 0x75;
	    ASCII2EBCDIC[192] = 0x76;
	    ASCII2EBCDIC[193] = 0x77;
	    ASCII2EBCDIC[194] = 0x78;
	    ASCII2EBCDIC[195] = (byte) 0x80;
	    ASCII2EBCDIC[196] = (byte) 0x8A;
	    ASCII2EBCDIC[197] = (byte) 0x8B;
	    ASCII2EBCDIC[198] = (byte) 0x8C;
	    ASCII2EBCDIC[199] = (byte) 0x8D;
	    ASCII2EBCDIC[200] = (byte) 0x8E;
	    ASCII2EBCDIC[201] = (byte) 0x8F;
	    ASCII2EBCDIC[202] = (byte) 0x90;
	    ASCII2EBCDIC[203] = (byte) 0x9A;
	    ASCII2EBCDIC[204] = (byte) 0x9B;
	    ASCII2EBCDIC[205] = (byte) 0x9C;
	    ASCII2EBCDIC[206] = (byte) 0x9D;
	    ASCII2EBCDIC[207] = (byte) 0x9E;
	    ASCII2EBCDIC[208] = (byte) 0x9F;
	    ASCII2EBCDIC[209] = (byte) 0xA0;
	    ASCII2EBCDIC[210] = (byte) 0xAA;
	    ASCII2EBCDIC[211] = (byte) 0xAB;
	    ASCII2EBCDIC[212] = (byte) 0xAC;
	    ASCII2EBCDIC[213] = (byte) 0xAD;
	    ASCII2EBCDIC[214] = (byte) 0xAE;
	    ASCII2EBCDIC[215] = (byte) 0xAF;
	    ASCII2EBCDIC[216] = (byte) 0xB0;
	    ASCII2EBCDIC[217] = (byte) 0xB1;
	    ASCII2EBCDIC[218] = (byte) 0xB2;
	    ASCII2EBCDIC[219] = (byte) 0xB3;
	    ASCII2EBCDIC[220] = (byte) 0xB4;
	    ASCII2EBCDIC[221] = (byte) 0xB5;
	    ASCII2EBCDIC[222] = (byte) 0xB6;
	    ASCII2EBCDIC[223] = (byte) 0xB7;
	    ASCII2EBCDIC[224] = (byte) 0xB8;
	    ASCII2EBCDIC[225] = (byte) 0xB9;
	    ASCII2EBCDIC[226] = (byte) 0xBA;
	    ASCII2EBCDIC[227] = (byte) 0xBB;
	    ASCII2EBCDIC[228] = (byte) 0xBC;
	    ASCII2EBCDIC[229] = (byte) 0xBD;
	    ASCII2EBCDIC[230] = (byte) 0xBE;
	    ASCII2EBCDIC[231] = (byte) 0xBF;
	    ASCII2EBCDIC[232] = (byte) 0xCA;
	    ASCII2EBCDIC[233] = (byte) 0xCB;
	    ASCII2EBCDIC[234] = (byte) 0xCC;
	    ASCII2EBCDIC[235] = (byte) 0xCD;
	    ASCII2EBCDIC[236] = (byte) 0xCE;
	    ASCII2EBCDIC[237] = (byte) 0xCF;
	    ASCII2EBCDIC[238] = (byte) 0xDA;
	    ASCII2EBCDIC[239] = (byte) 0xDB;
	    ASCII2EBCDIC[240] = (byte) 0xDC;
	    ASCII2EBCDIC[241] = (byte) 0xDD;
	    ASCII2EBCDIC[242] = (byte) 0xDE;
	    ASCII2EBCDIC[243] = (byte) 0xDF;
	    ASCII2EBCDIC[244] = (byte) 0xEA;
	    ASCII2EBCDIC[245] = (byte) 0xEB;
	    ASCII2EBCDIC[246] = (byte) 0xEC;
	    ASCII2EBCDIC[247] = (byte) 0xED;
	    ASCII2EBCDIC[248] = (byte) 0xEE;
	    ASCII2EBCDIC[249] = (byte) 0xEF;
	    ASCII2EBCDIC[250] = (byte) 0xFA;
	    ASCII2EBCDIC[251] = (byte) 0xFB;
	    ASCII2EBCDIC[252] = (byte) 0xFC;
	    ASCII2EBCDIC[253] = (byte) 0xFD;
	    ASCII2EBCDIC[254] = (byte) 0xFE;
	    // Last table entry; the loop that follows relies on all 256 entries being set, as it
	    // writes EBCDIC2ASCII[ASCII2EBCDIC[i] & 0xFF] = i for every i.
	    ASCII2EBCDIC[255] = (byte) 0xFF;

		// build EBCDIC2ASCII table
		for (int i = 0; i < 256; i++)
			EBCDIC2ASCII[ASCII2EBCDIC[i] & 0xFF] = (byte) i;
	}

}
