package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

public class IMSConnectDefaults {
	
	
	/**
	 * The numeric value is the level itself, so IRM_ARCH2 gives 2.
	 */
	public enum ArchitectureLevel {
		IRM_ARCH0(0),
		IRM_ARCH1(1),
		IRM_ARCH2(2),
		IRM_ARCH3(3);
		private int archLevel;
		ArchitectureLevel(int archLevel) {
			this.archLevel = archLevel;
		}
		public int getArchitectureLevel() {
			return archLevel;
		}
	}

	/**
	 *  IRM_IRMExitField from IMS Connect header
	 */
	public enum F0 {
		// User application supports only synchronous response
		IRM_F0_SYNONLY(0x80),
		// User application supports synchronous and asynchronous responses
		IRM_F0_SYNASYN(0x40),
		// User application received a response to a sync request, but it was last call
		IRM_F0_SYNCNAK(0x20),
		// User application received a response to an input request,
		// but the output was requested by a different resource adapter client.
		IRM_F0_NAKRSN(0x10),
		// Response message is in XML format (deferred disposition).
		// The XML data begins immediately after </IMS>.
		IRM_F0_XMLTD(0x01),
		// Response message is in XML format.
		// The XML data begins immediately after the 40-byte header.
		IRM_F0_XML_D(0x02),
		DEFAULT(0);
		
		private int f0;
		F0(int f0) {
			this.f0 = f0;
		}
		public int getF0() {
			return f0;
		}
	}

	/**
	 * The flag values are single bits and can be combined with OR; DEFAULT sets no bit.
	 */
	public enum F5 {
		// User has built network header
		CLIENT_BUILT_HDR(0x80),
		// Use client translation (IMS Connect client will handle
		// ASCII/EBCDIC translation of IRM and or request segment)
		CLIENT_TRANSLATION(0x40),
		// Response model
		SINGLE_MSG_W_WAIT(0x10),
		NO_MSG_AUTO_FLOW(0x04),
		MSG_AUTO_FLOW(0x02),
		SINGLE_MSG(0x01),
		// Use transaction ID
		MSG_HAS_XID(0x08),
		DEFAULT(0x00);
		private int f5;
		F5(int f5) {
			this.f5 = f5;
		}
		public int getF5() {
			return f5;
		}
		
		// Optional socket connection type
		public enum SocketConnectionType {
			/**
			 * These are plain numeric codes kept apart from the F5 bit flags; PERSISTENT 16 and
			 * NON_PERSISTENT 64 happen to equal single bit values.
			 */
			TRANSACTION(0),
			PERSISTENT(16),
			NON_PERSISTENT(64);
			private int socketConnectionType;
			public int getSocketConnectionType() {
				return socketConnectionType;
			};
			SocketConnectionType(int socketConnectionType) {
				this.socketConnectionType = socketConnectionType;
			}
		}
		
		// Unicode encoding schema
		public enum UnicodeEncodingSchema {
			UTF8(1),
			UTF16(2);
			private int unicodeEncodingSchema;
			public int getUnicodeEncodingSchema() {
				return unicodeEncodingSchema;
			};
			UnicodeEncodingSchema(int unicodeEncodingSchema) {
				this.unicodeEncodingSchema = unicodeEncodingSchema;
			}
		}
	}
	
	// IMS Connect user exit ID,
	// an 8-byte user-assigned name defining the IBM-supplied or customer-written Exit Routine
	// for processing input messages.
	public enum StandardExitId {
		HWSCSL("*HWSCSL*"),
		HWSJAV("*HWSJAV*"),
		HWSOA1("*HWSOA1*"),
		SAMPL1("*SAMPL1*"),
		SAMPLE("*SAMPLE*");
		private String standardExitId;
		public String getStandardExitId() {
			return standardExitId;
		};
		StandardExitId(String standardExitId) {
			this.standardExitId = standardExitId;
		}
	}
	
}
