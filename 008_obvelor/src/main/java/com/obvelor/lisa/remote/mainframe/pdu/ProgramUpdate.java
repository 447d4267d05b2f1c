/*
 * Models one program-update message: a header handled by the inherited PDU code, then a payload
 * made of a usage byte, a two-byte program count and one fixed-layout entry per program. Each
 * entry is a nested Programs object holding an 8-byte name, a type code, a LINK or DTP filter
 * block whose bytes depend on that type, a recording mode and a response code. The byte-array
 * constructor reads the payload in that order, optionally converting text fields from EBCDIC, and
 * toByteArray writes the same order back and then patches the total length into the first four
 * bytes. The filter classes also convert to and from a tagged text form such as "LT: X LS: Y", and
 * toString renders the whole message for logging.
 */
package com.obvelor.lisa.remote.mainframe.pdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Extends the mainframe PDU base, whose header parsing, nbrBytesRead counter, fixed-length string
 * helper, EBCDIC/ASCII converters and hex formatter are used unqualified throughout.
 */
public class ProgramUpdate extends AbstractMainframePDU {

    public static final String copyrightNotice = "Copyright 2013 Acme Systems.  All rights reserved";

    /**
     * Usage types
     */
    public enum Usage {
        /**
         * Codes are single bits (0, 1, 2, 4, 8) and travel as one byte directly after the header.
         */
        NONE((byte) 0), 
        USE_LIST((byte) 1), 
        USE_ALL((byte) 2), 
        USE_LIST_NO_CHECK((byte) 4),
        END_ALL_FROM_CLIENT((byte) 8);

        private final byte usage;

        private Usage(byte code) {
            this.usage = code;
        }

        public byte getValue() {
            return this.usage;
        }

        /**
         * Retrieve a usage enum from byte value
         * 
         * @param value
         *            to convert
         * @return enum
         */
        public static Usage getType(byte value) {
            // Matches exact byte values only, so a combined value such as 3 (USE_LIST plus
            // USE_ALL) finds no constant and falls through to NONE, as does the 0xFF produced when
            // the stream read returns -1.
            for (Usage v : values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            return NONE;
        }
    }

    /**
     * Used when a message is built locally; the parsing constructor overwrites it with the
     * received byte.
     */
    private Usage usage = Usage.USE_LIST;

    /**
     * Container class to store the program names to control
     */
    public static class Programs {

        /**
         * Always 8 bytes on the wire; constructors replace this array with the fixed-length form
         * of the name, and the parser reads straight into it.
         */
        private byte[] program = new byte[8];
        /**
         * Decides which filter block is serialized; set by the typed constructors and by the
         * parser, not by the no-argument constructor.
         */
        private ProgramType programType;

        /**
         * Type of program update being done
         */
        public enum ProgramType {
            NONE((byte) 0), 
            LINK((byte) 1), 
            DTP((byte) 2);

            private static final String SNONE = "NONE";
            private static final String SLINK = "LINK";
            private static final String SDTP = "DTP";

            private final byte programType;

            private ProgramType(byte code) {
                this.programType = code;
            }

            public byte getValue() {
                return this.programType;
            }

            /**
             * Retrieve a program type enum from string value
             * 
             * @param value
             *            to convert
             * @return enum
             * 
             */
            public static ProgramType getType(String value) {
                // Case and surrounding spaces are ignored, so " link " gives LINK, while any other
                // text, including "DT P", gives NONE.
                String v = value.trim().toUpperCase();
                if (v.equals(SLINK)) {
                    return LINK;
                } else if (v.equals(SDTP)) {
                    return DTP;
                }
                return NONE;
            }

            /**
             * Retrieve a program type enum from byte value
             * 
             * @param value
             *            to convert
             * @return enum
             */
            public static ProgramType getType(byte value) {
                // Unknown byte values map to NONE, which the serializer then writes with no filter
                // block at all.
                for (ProgramType v : values()) {
                    if (v.getValue() == value) {
                        return v;
                    }
                }
                return NONE;
            }

            @Override
            public String toString() {
                // Compares the stored code rather than the constant, giving the same text that
                // getType(String) accepts, so "LINK" and "DTP" round-trip.
                if (this.programType == LINK.getValue())
                    return SLINK;
                else if (this.programType == DTP.getValue())
                    return SDTP;
                return SNONE;
            }
        }

        /**
         * Container class to hold filters specific to LINK program updates
         */
        public static class LinkProgramFilters {

            /**
             * Tags include the colon and must appear as their own whitespace-separated token, so
             * "LT: ABC" is recognized but "LT:ABC" is not.
             */
            private static final String LT = "LT:";
            /**
             * Widths 4, 4, 4 and 8 are the exact wire sizes read and written for a LINK entry, 20
             * bytes in all.
             */
            private byte[] lnkTransID = new byte[4];

            private static final String LS = "LS:";
            private byte[] lnkSysID = new byte[4];

            private static final String ET = "ET:";
            private byte[] eibTransID = new byte[4];

            private static final String UI = "UI:";
            private byte[] userID = new byte[8];

            public LinkProgramFilters() {
            }

            /**
             * Pass in string representation of filter <br>
             * Example is "LT: LNKTRANS LS: LNKSYS ET: TRNSID UI: USER"
             * 
             * @param fmtFilter
             *            String filter
             */
            public LinkProgramFilters(String fmtFilter) {
                // split on whitespace
                String[] ss = fmtFilter.trim().split("\\s+");
                // Walks tokens in tag/value pairs. For "LT: TRN1 UI: USER1" the tokens are [LT:,
                // TRN1, UI:, USER1], so i=0 sets lnkTransID and i=2 sets userID. Fields whose tag
                // is absent keep their zero-filled arrays, and a pair with an unrecognized tag is
                // skipped as a whole.
                for (int i = 0; i < ss.length; i += 2) {
                    if (ss[i].equals(LT)) {
                        this.lnkTransID = createFixedLengthString(ss[i + 1], this.lnkTransID.length).getBytes();
                    }
                    if (ss[i].equals(LS)) {
                        this.lnkSysID = createFixedLengthString(ss[i + 1], this.lnkSysID.length).getBytes();
                    }
                    if (ss[i].equals(ET)) {
                        this.eibTransID = createFixedLengthString(ss[i + 1], this.eibTransID.length).getBytes();
                    }
                    if (ss[i].equals(UI)) {
                        this.userID = createFixedLengthString(ss[i + 1], this.userID.length).getBytes();
                    }
                }
            }

            public LinkProgramFilters(String lnkTransID, String lnkSysID, String eibTransID, //
                    String userID) {
                // Each value is passed through the inherited fixed-length helper with the field's
                // wire width before being stored as bytes.
                this.lnkTransID = createFixedLengthString(lnkTransID, this.lnkTransID.length).getBytes();
                this.lnkSysID = createFixedLengthString(lnkSysID, this.lnkSysID.length).getBytes();
                this.eibTransID = createFixedLengthString(eibTransID, this.eibTransID.length).getBytes();
                this.userID = createFixedLengthString(userID, this.userID.length).getBytes();
            }

            public LinkProgramFilters(LinkProgramFilters p) {
                // Copies exactly the destination widths into this object's own arrays, so the copy
                // shares no byte arrays with p.
                System.arraycopy(p.lnkTransID, 0, this.lnkTransID, 0, this.lnkTransID.length);
                System.arraycopy(p.lnkSysID, 0, this.lnkSysID, 0, this.lnkSysID.length);
                System.arraycopy(p.eibTransID, 0, this.eibTransID, 0, this.eibTransID.length);
                System.arraycopy(p.userID, 0, this.userID, 0, this.userID.length);
            }

            public String getLnkTransID() {
                // Trimming drops the padding and zero bytes, so unset fields read back as empty
                // strings.
                return new String(this.lnkTransID).trim();
            }

            public String getLnkSysID() {
                return new String(this.lnkSysID).trim();
            }

            public String getEIBTransID() {
                return new String(this.eibTransID).trim();
            }

            public String getUserID() {
                return new String(this.userID).trim();
            }

            /**
             * Returns string representation of values LINK filters <br>
             * Example will be "LT: LNKTRANS LS: LNKSYS ET: TRNSID UI: USER"
             * 
             * @return String representation of filter
             */
            public String toFormatString() {
                String s;
                // Builds "TAG: value" pieces with a leading space each and skips fields that trim
                // to empty. With only lnkTransID "TRN1" and userID "USER1" set, the string becomes
                // " LT: TRN1 UI: USER1" and the final regex strips the leading space, matching the
                // input format of the parsing constructor.
                String retString = new String();
                s = new String(this.lnkTransID).trim();
                if (!s.isEmpty()) {
                    retString += " " + LT + " " + s;
                }
                s = new String(this.lnkSysID).trim();
                if (!s.isEmpty()) {
                    retString += " " + LS + " " + s;
                }
                s = new String(this.eibTransID).trim();
                if (!s.isEmpty()) {
                    retString += " " + ET + " " + s;
                }
                s = new String(this.userID).trim();
                if (!s.isEmpty()) {
                    retString += " " + UI + " " + s;
                }
                return retString.replaceAll("^\\s+", "");
            }
        }

        /**
         * Null until a Programs constructor or the parser assigns it.
         */
        private LinkProgramFilters linkFilters = null;

        /**
         * Container class to hold filters specific to DTP program updates
         */
        public static class DTPProgramFilters {

            /**
             * DTP tags follow the same exact-token rule as the LINK tags.
             */
            private static final String CN = "CN:";
            private byte[] connName = new byte[4];

            private static final String CT = "CT:";

            /**
             * Byte codes go on the wire as a single unconverted byte between connName and transID.
             */
            public enum ConnectionType {
                NONE((byte) 0), 
                REPLACE((byte) 1), 
                PASS_THROUGH((byte) 2);

                private final byte connectionType;

                private ConnectionType(byte code) {
                    this.connectionType = code;
                }

                public byte getValue() {
                    return this.connectionType;
                }

                public static ConnectionType getType(byte value) {
                    for (ConnectionType v : values()) {
                        if (v.getValue() == value) {
                            return v;
                        }
                    }
                    return NONE;
                }

                /**
                 * Exact, case-sensitive match: "R" gives REPLACE, "P" gives PASS_THROUGH, and "r"
                 * or anything else gives NONE.
                 */
                public static ConnectionType getType(String val) {
                    if (val.equals("R"))
                        return REPLACE;
                    else if (val.equals("P"))
                        return PASS_THROUGH;
                    return NONE;
                }

                @Override
                public String toString() {
                    // Inverse of getType(String); NONE yields an empty string, which makes
                    // toFormatString leave out the CT tag.
                    if (this.connectionType == NONE.getValue())
                        return "";
                    else if (this.connectionType == REPLACE.getValue())
                        return "R";
                    else if (this.connectionType == PASS_THROUGH.getValue())
                        return "P";
                    else
                        return "";
                }
            }

            /**
             * Field default is NONE, but the no-argument constructor replaces it with REPLACE.
             */
            private ConnectionType connType = ConnectionType.NONE;

            private static final String TN = "TN:";
            private byte[] transID = new byte[4];

            private static final String ET = "ET:";
            private byte[] eibTransID = new byte[4];

            /**
             * Seven bytes of padding written after eibTransID; it is never text-converted and only
             * exists in the wire form. With it a DTP block is 4+1+4+4+7 = 20 bytes, the same
             * length as a LINK block.
             */
            private byte[] filler = new byte[7];

            /**
             * Used for the unused DTP side of LINK entries and as the starting point for parsed
             * entries, so those carry REPLACE unless a DTP block overwrites it.
             */
            public DTPProgramFilters() {
                this.connType = ConnectionType.REPLACE;
            }

            /**
             * Pass in string representation of filter <br>
             * Example is "CN: CONTAB CT: R TN: TRANID ET: EIBTRNID"
             * 
             * @param fmtFilter
             *            String filter
             */
            public DTPProgramFilters(String fmtFilter) {
                // split on whitespace
                String[] ss = fmtFilter.trim().split("\\s+");
                // Same pair walk as the LINK parser; "CN: CON1 CT: P" sets connName and sets
                // connType to PASS_THROUGH.
                for (int i = 0; i < ss.length; i += 2) {
                    if (ss[i].equals(CN)) {
                        this.connName = createFixedLengthString(ss[i + 1], this.connName.length).getBytes();
                    }
                    if (ss[i].equals(CT)) {
                        // An unrecognized CT value sets connType to NONE rather than keeping the
                        // previous value.
                        this.connType = ConnectionType.getType(ss[i + 1]);
                    }
                    if (ss[i].equals(TN)) {
                        this.transID = createFixedLengthString(ss[i + 1], this.transID.length).getBytes();
                    }
                    if (ss[i].equals(ET)) {
                        this.eibTransID = createFixedLengthString(ss[i + 1], this.eibTransID.length).getBytes();
                    }
                }
            }

            public DTPProgramFilters(String connName, ConnectionType connType, //
                    String transID, String eibTransID) {
                this.connName = createFixedLengthString(connName, this.connName.length).getBytes();
                this.connType = connType;
                this.transID = createFixedLengthString(transID, this.transID.length).getBytes();
                this.eibTransID = createFixedLengthString(eibTransID, this.eibTransID.length).getBytes();
            }

            /**
             * Copies name, transaction and EIB bytes into fresh arrays; the filler keeps its own
             * zero-filled array.
             */
            public DTPProgramFilters(DTPProgramFilters p) {
                System.arraycopy(p.connName, 0, this.connName, 0, this.connName.length);
                this.connType = p.getConnType();
                System.arraycopy(p.transID, 0, this.transID, 0, this.transID.length);
                System.arraycopy(p.eibTransID, 0, this.eibTransID, 0, this.eibTransID.length);
            }

            public String getConnName() {
                return new String(this.connName).trim();
            }

            public ConnectionType getConnType() {
                return this.connType;
            }

            public String getTransID() {
                return new String(this.transID).trim();
            }

            public String getEIBTransID() {
                return new String(this.eibTransID).trim();
            }

            /**
             * Returns string representation of values DTP filters <br>
             * Example will be "CN: CONTAB CT: R TN: TRANID ET: EIBTRNID"
             * 
             * @return String representation of filter
             */
            public String toFormatString() {
                String s;
                String retString = new String();
                s = new String(this.connName).trim();
                if (!s.isEmpty()) {
                    retString += " " + CN + " " + s;
                }
                // Uses the enum's text form (R, P or empty) rather than its byte code.
                s = this.connType.toString();
                if (!s.isEmpty()) {
                    retString += " " + CT + " " + s;
                }
                s = new String(this.transID).trim();
                if (!s.isEmpty()) {
                    retString += " " + TN + " " + s;
                }
                s = new String(this.eibTransID).trim();
                if (!s.isEmpty()) {
                    retString += " " + ET + " " + s;
                }
                // Removes the single leading space added before the first emitted tag.
                return retString.replaceAll("^\\s+", "");
            }
        }

        private DTPProgramFilters dtpFilters = null;

        /**
         * Recording modes to use when doing a program update
         */
        public enum Mode {

            /**
             * Bit-valued codes written as one byte after each entry's filter block.
             */
            NONE((byte) 0), 
            BEGIN_RECORDING((byte) 1), 
            BEGIN_PLAYBACK((byte) 2), 
            END((byte) 4),
            END_VIRTUALIZATION((byte) 8);

            private final byte mode;

            private Mode(byte code) {
                this.mode = code;
            }

            public byte getValue() {
                return this.mode;
            }

            /**
             * Retrieve a mode enum from byte value
             * 
             * @param value
             *            to convert
             * @return enum
             */
            public static Mode getType(byte value) {
                // Exact match only; combined bits or a 0xFF read at end of stream give NONE.
                for (Mode v : values()) {
                    if (v.getValue() == value) {
                        return v;
                    }
                }
                return NONE;
            }
        }

        private Mode mode = Mode.NONE;

        /**
         * Response codes from the mainframe side indicating the success of the update operation.
         */
        public enum Response {
            /**
             * FAILURE is stored as (byte) -1, which is 0xFF on the wire.
             */
            SUCCESS((byte) 0), 
            IN_USE((byte) 1), 
            NOT_IN_USE((byte) 2), 
            BAD_MODE((byte) 3), 
            LIST_FULL((byte) 4), 
            ALREADY_OWNED((byte) 5), 
            BAD_PROGRAM_TYPE((byte) 6), 
            BAD_CON_TYPE((byte) 7), 
            FAILURE((byte) -1);

            private final byte response;

            private Response(byte code) {
                this.response = code;
            }

            public byte getValue() {
                return this.response;
            }

            /**
             * Retrieve a response enum from byte value
             * 
             * @param value
             *            to convert
             * @return enum
             */
            public static Response getType(byte value) {
                for (Response v : values()) {
                    if (v.getValue() == value) {
                        return v;
                    }
                }
                // Unlike the other lookups, unknown codes fall back to FAILURE rather than a
                // neutral value, so 9 or 0xFF both read as FAILURE.
                return FAILURE;
            }

            @Override
            public String toString() {
                // Maps each known code to display text; FAILURE reaches the final branch and
                // prints as an empty string.
                if (getType(this.response) == SUCCESS)
                    return "Success";
                else if (getType(this.response) == IN_USE)
                    return "In Use";
                else if (getType(this.response) == NOT_IN_USE)
                    return "Not In Use";
                else if (getType(this.response) == BAD_MODE)
                    return "Bad Mode";
                else if (getType(this.response) == LIST_FULL)
                    return "List Full";
                else if (getType(this.response) == ALREADY_OWNED)
                    return "Already Owned";
                else if (getType(this.response) == BAD_PROGRAM_TYPE)
                    return "Bad Program Type";
                else if (getType(this.response) == BAD_CON_TYPE)
                    return "Bad Connection Type";
                else
                    return new String();
            }
        }

        private Response response = Response.SUCCESS;

        /**
         * Starts in BEGIN_PLAYBACK with SUCCESS; programType and both filters stay unset so the
         * parser can fill them from the stream.
         */
        public Programs() {
            this.mode = Mode.BEGIN_PLAYBACK;
            this.response = Response.SUCCESS;
        }

        /**
         * Constructor for LINK program types
         * 
         * @param shortProgramName
         *            name of the program
         * @param type
         *            of the program type
         * @param lnkTransID
         *            LINK filter
         * @param lnkSysID
         *            LINK filter
         * @param eibTransID
         *            LINK filter
         * @param userID
         *            LINK filter
         * @param mode
         *            of recording to use
         */
        public Programs(String shortProgramName, ProgramType type, //
                String lnkTransID, String lnkSysID, String eibTransID, String userID, Mode mode) {
            // Defaults the response to SUCCESS, the value an outgoing request normally carries.
            this(shortProgramName, type, lnkTransID, lnkSysID, eibTransID, userID, mode, Response.SUCCESS);
        }

        /**
         * Full constructor for LINK program types
         * 
         * @param shortProgramName
         *            name of the program
         * @param type
         *            of the program type
         * @param lnkTransID
         *            LINK filter
         * @param lnkSysID
         *            LINK filter
         * @param eibTransID
         *            LINK filter
         * @param userID
         *            LINK filter
         * @param mode
         *            of recording to use
         * @param response
         *            response code
         */
        public Programs(String shortProgramName, ProgramType type, //
                String lnkTransID, String lnkSysID, String eibTransID, String userID, //
                Mode mode, Response response) {
            this.program = createFixedLengthString(shortProgramName, this.program.length).getBytes();
            this.programType = type;
            // Real LINK filters plus a default DTP filter object, so both filter references are
            // non-null for the copy constructor and for toString.
            this.linkFilters = new LinkProgramFilters(lnkTransID, lnkSysID, eibTransID, userID);
            this.dtpFilters = new DTPProgramFilters();
            this.mode = mode;
            this.response = response;
        }

        /**
         * Constructor for DTP program types
         * 
         * @param shortProgramName
         *            name of the program
         * @param type
         *            of the program type
         * @param connName
         *            DTP filter
         * @param connType
         *            DTP filter
         * @param transID
         *            DTP filter
         * @param eibTransID
         *            DTP filter
         * @param mode
         *            of recording to use
         */
        public Programs(String shortProgramName, ProgramType type, String connName, //
                DTPProgramFilters.ConnectionType connType, String transID, String eibTransID, Mode mode) {
            // Defaults the response to SUCCESS as the LINK short form does.
            this(shortProgramName, type, connName, connType, transID, eibTransID, mode, Response.SUCCESS);
        }

        /**
         * Full constructor for DTP program types
         * 
         * @param shortProgramName
         *            name of the program
         * @param type
         *            of the program type
         * @param connName
         *            DTP filter
         * @param connType
         *            DTP filter
         * @param transID
         *            DTP filter
         * @param eibTransID
         *            DTP filter
         * @param mode
         *            of recording to use
         * @param response
         *            response code
         */
        public Programs(String shortProgramName, ProgramType type, String connName, //
                DTPProgramFilters.ConnectionType connType, String transID, String eibTransID, //
                Mode mode, Response response) {
            this.program = createFixedLengthString(shortProgramName, this.program.length).getBytes();
            this.programType = type;
            // Mirror of the LINK case: an empty LINK filter object keeps both references non-null.
            this.linkFilters = new LinkProgramFilters();
            this.dtpFilters = new DTPProgramFilters(connName, connType, transID, eibTransID);
            this.mode = mode;
            this.response = response;
        }

        /**
         * Deep copy of name and filters; both filter objects of p must be non-null since each is
         * passed to a copy constructor.
         */
        public Programs(Programs p) {
            System.arraycopy(p.program, 0, this.program, 0, this.program.length);
            this.programType = p.programType;
            this.linkFilters = new LinkProgramFilters(p.linkFilters);
            this.dtpFilters = new DTPProgramFilters(p.dtpFilters);
            this.mode = p.mode;
            this.response = p.response;
        }

        /**
         * 
         * @return name of the program to control
         */
        public String getProgram() {
            // Returns the raw 8 bytes as text, padding included, unlike the filter getters, which
            // trim.
            return new String(this.program);
        }

        /**
         * 
         * @return program type
         */
        public ProgramType getProgramType() {
            return this.programType;
        }

        /**
         * 
         * @return LINK filter
         */
        public LinkProgramFilters getFilter() {
            // Returns the LINK filter object even for DTP entries, in which case its fields are
            // empty.
            return this.linkFilters;
        }

        /**
         * 
         * @return recording mode to use
         */
        public Mode getMode() {
            return this.mode;
        }

        /**
         * 
         * @return response from Mainframe side
         */
        public Response getResponse() {
            return this.response;
        }
    }

    /**
     * Each element is one program entry in wire order; the array length is the count written after
     * the usage byte.
     */
    private Programs[] names;

    public ProgramUpdate() {
        super(MsgType.ProgramUpdate);
        // An empty array lets toString, getPrograms and toByteArray run before setPrograms is
        // called.
        this.names = new Programs[0];
    }

    /**
     * Constructor used to parse a program update message
     * 
     * @param inBuff
     * @param length
     * 
     */
    public ProgramUpdate(byte[] inBuff, int length) {
        this(inBuff, length, false);
    }

    /**
     * Constructor used to parse a program update message
     * 
     * @param inBuff
     * @param length
     * @param tryEBCDICConversion
     *            convert from EBCDIC
     * 
     */
    public ProgramUpdate(byte[] inBuff, int length, boolean tryEBCDICConversion) {
        // The base constructor consumes the header and records how many bytes it used in
        // nbrBytesRead.
        super(inBuff, length, tryEBCDICConversion);
        int offset = this.nbrBytesRead;
        // at this point offset will be the start of the program payload
        ByteArrayInputStream bais = new ByteArrayInputStream(inBuff, offset, length - this.nbrBytesRead);
        // Payload byte 0 is the usage code; a missing byte reads as -1 and becomes NONE.
        this.usage = Usage.getType((byte) (bais.read()));
        byte[] bbNbrNames = new byte[2];
        bais.read(bbNbrNames, 0, bbNbrNames.length);
        // The count is a big-endian signed short, so values from 0x8000 upward come out negative.
        short nbrNames = ByteBuffer.wrap(bbNbrNames).getShort();
        // each entry holds at least the program name, its type, mode and response
        int minEntryLen = new Programs().program.length + 3;
        // Rejects negative counts and counts that cannot fit in the remaining bytes; with 30 bytes
        // left, a count of 3 needs 33 and is refused, while 2 needs 22 and passes.
        if (nbrNames < 0 || (long) nbrNames * minEntryLen > bais.available()) {
            throw new IllegalArgumentException("Invalid number of programs: " + nbrNames);
        }
        this.names = new Programs[nbrNames];
        for (int i = 0; i < nbrNames; i++) {
            this.names[i] = new Programs();
            // Reads into the 8-byte name array created by new Programs(); conversion, when asked
            // for, happens after the raw read.
            bais.read(this.names[i].program, 0, this.names[i].program.length);
            if (tryEBCDICConversion) {
                this.names[i].program = toASCII(this.names[i].program);
            }
            // Only the type byte decides whether a 20-byte LINK block, a 20-byte DTP block or no
            // block follows.
            this.names[i].programType = Programs.ProgramType.getType((byte) (bais.read()));
            // Both filter objects are created for every entry so later code can use either without
            // a null check.
            this.names[i].linkFilters = new Programs.LinkProgramFilters();
            this.names[i].dtpFilters = new Programs.DTPProgramFilters();
            // LINK block order is lnkTransID, lnkSysID, eibTransID, userID, matching the order
            // toByteArray writes.
            if (this.names[i].programType == Programs.ProgramType.LINK) {
                bais.read(this.names[i].linkFilters.lnkTransID, 0, this.names[i].linkFilters.lnkTransID.length);
                bais.read(this.names[i].linkFilters.lnkSysID, 0, this.names[i].linkFilters.lnkSysID.length);
                bais.read(this.names[i].linkFilters.eibTransID, 0, this.names[i].linkFilters.eibTransID.length);
                bais.read(this.names[i].linkFilters.userID, 0, this.names[i].linkFilters.userID.length);
                if (tryEBCDICConversion) {
                    this.names[i].linkFilters.lnkTransID = toASCII(this.names[i].linkFilters.lnkTransID);
                    this.names[i].linkFilters.lnkSysID = toASCII(this.names[i].linkFilters.lnkSysID);
                    this.names[i].linkFilters.eibTransID = toASCII(this.names[i].linkFilters.eibTransID);
                    this.names[i].linkFilters.userID = toASCII(this.names[i].linkFilters.userID);
                }
            } else if (this.names[i].programType == Programs.ProgramType.DTP) {
                // DTP block order is connName, the connection type byte, transID, eibTransID, then
                // 7 filler bytes; the type byte and filler are not text-converted.
                bais.read(this.names[i].dtpFilters.connName, 0, this.names[i].dtpFilters.connName.length);
                this.names[i].dtpFilters.connType = Programs.DTPProgramFilters.ConnectionType
                        .getType((byte) (bais.read()));
                bais.read(this.names[i].dtpFilters.transID, 0, this.names[i].dtpFilters.transID.length);
                bais.read(this.names[i].dtpFilters.eibTransID, 0, this.names[i].dtpFilters.eibTransID.length);
                bais.read(this.names[i].dtpFilters.filler, 0, this.names[i].dtpFilters.filler.length);
                if (tryEBCDICConversion) {
                    this.names[i].dtpFilters.connName = toASCII(this.names[i].dtpFilters.connName);
                    this.names[i].dtpFilters.transID = toASCII(this.names[i].dtpFilters.transID);
                    this.names[i].dtpFilters.eibTransID = toASCII(this.names[i].dtpFilters.eibTransID);
                }
            }
            // Mode and response close each entry, so LINK and DTP entries take 31 bytes and a
            // typeless entry takes 11.
            this.names[i].mode = Programs.Mode.getType((byte) (bais.read()));
            this.names[i].response = Programs.Response.getType((byte) (bais.read()));
        }
        // Reports the consumed length through getOrigPktLen() rather than counting the bytes the
        // loop read.
        this.nbrBytesRead = getOrigPktLen();
    }

    @Override
    public byte[] toByteArray() {
        // Plain serialization with no EBCDIC conversion of the text fields.
        return toByteArray(false);
    }

    @Override
    public byte[] toByteArray(boolean tryEBCDICConversion) {
        // Header bytes from the base class go first; their length field is overwritten at the end
        // once the full size is known.
        byte[] hdrBuffer = super.toByteArray(tryEBCDICConversion);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(hdrBuffer, 0, hdrBuffer.length);

        // Usage byte, then the count, in the order the parsing constructor expects.
        baos.write(this.usage.getValue());

        ByteBuffer nbrNames = ByteBuffer.allocate(2);
        // A null names array is written as a count of zero with no entries.
        nbrNames.putShort((this.names != null) ? (short) this.names.length : 0);
        baos.write(nbrNames.array(), 0, 2);
        if (this.names != null) {
            for (int i = 0; i < this.names.length; i++) {
                Programs name = this.names[i];
                // Writes name.program.length bytes from the chosen array, so the name stays 8
                // bytes with or without conversion.
                baos.write(tryEBCDICConversion ? toEBCDIC(name.program) : name.program, 0, name.program.length);
                // Type byte stays numeric and is never converted; it selects the block written
                // next.
                baos.write(name.programType.getValue());
                if (name.programType == Programs.ProgramType.LINK) {
                    baos.write(tryEBCDICConversion ? toEBCDIC(name.linkFilters.lnkTransID)
                            : name.linkFilters.lnkTransID, 0, name.linkFilters.lnkTransID.length);
                    baos.write(tryEBCDICConversion ? toEBCDIC(name.linkFilters.lnkSysID) : name.linkFilters.lnkSysID, 0,
                            name.linkFilters.lnkSysID.length);
                    baos.write(tryEBCDICConversion ? toEBCDIC(name.linkFilters.eibTransID)
                            : name.linkFilters.eibTransID, 0, name.linkFilters.eibTransID.length);
                    baos.write(tryEBCDICConversion ? toEBCDIC(name.linkFilters.userID) : name.linkFilters.userID, 0,
                            name.linkFilters.userID.length);
                } else if (name.programType == Programs.ProgramType.DTP) {
                    baos.write(tryEBCDICConversion ? toEBCDIC(name.dtpFilters.connName) : name.dtpFilters.connName, 0,
                            name.dtpFilters.connName.length);
                    // Connection type goes out as its raw code, between the converted connName and
                    // transID.
                    baos.write(name.dtpFilters.connType.getValue());
                    baos.write(tryEBCDICConversion ? toEBCDIC(name.dtpFilters.transID) : name.dtpFilters.transID, 0,
                            name.dtpFilters.transID.length);
                    baos.write(tryEBCDICConversion ? toEBCDIC(name.dtpFilters.eibTransID) : name.dtpFilters.eibTransID,
                            0, name.dtpFilters.eibTransID.length);
                    // Filler is written raw; together with the 13 bytes before it this keeps the
                    // DTP block at 20 bytes.
                    baos.write(name.dtpFilters.filler, 0, name.dtpFilters.filler.length);
                }
                // Mode and response end each entry for every type, including NONE.
                baos.write(name.mode.getValue());
                baos.write(name.response.getValue());
            }
        }
        // Reset the total length based on the output
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        // Total message length, header included, as a four-byte big-endian int.
        sizeBuffer.putInt(baos.size());
        byte[] retBuffer = new byte[baos.size()];
        System.arraycopy(baos.toByteArray(), 0, retBuffer, 0, baos.size());
        // Overwrites the first four bytes of the output with that total, so the leading header
        // field always matches the real size.
        System.arraycopy(sizeBuffer.array(), 0, retBuffer, 0, 4);
        return retBuffer;
    }

    private String formatString(byte[] b) {
        // Angle brackets make trailing padding visible in log output.
        return "<" + new String(b) + ">";
    }

    @Override
    public String toString() {
        String ret = "";
        ret += "(" + super.toString();
        // Codes are shown in hex, so a FAILURE response prints as the hex of 0xFF rather than its
        // enum name.
        ret += ", Usage: " + byteArrayToHexString(this.usage.getValue());
        ret += ", Nbr Pgms: " + this.names.length + " ";
        for (int i = 0; i < this.names.length; i++) {
            Programs p = this.names[i];
            if (i > 0) {
                ret += " ";
            }
            ret += "(Program: " + formatString(p.program);
            ret += ", Type: " + byteArrayToHexString(p.programType.getValue());
            // Any type other than LINK, NONE included, prints the DTP fields.
            if (p.programType == Programs.ProgramType.LINK) {
                ret += ", Link Trans ID: " + formatString(p.linkFilters.lnkTransID);
                ret += ", Link Sys ID: " + formatString(p.linkFilters.lnkSysID);
                ret += ", EIB Trans ID: " + formatString(p.linkFilters.eibTransID);
                ret += ", User ID: " + formatString(p.linkFilters.userID);
            } else {
                ret += ", Conn Name: " + formatString(p.dtpFilters.connName);
                ret += ", Conn Type: " + byteArrayToHexString(p.dtpFilters.connType.getValue());
                ret += ", Trans ID: " + formatString(p.dtpFilters.transID);
                ret += ", EIB Trans ID: " + formatString(p.dtpFilters.eibTransID);
            }
            ret += ", Mode: " + byteArrayToHexString(p.mode.getValue());
            ret += ", Resp: " + byteArrayToHexString(p.response.getValue());
            ret += ")";
        }
        ret += ")";
        return ret;
    }

    public Usage getUsage() {
        return this.usage;
    }

    public void setUsage(Usage usage) {
        this.usage = usage;
    }

    /**
     * Sets the programs to be part of the update message. Use an array.
     * 
     * @param names
     *            array of program names
     */
    public void setPrograms(Programs[] names) {
        // Copies the array but not the Programs objects, so later changes to an element are seen
        // through this message, while replacing slots in the caller's array is not.
        Programs[] val = new Programs[names.length];
        System.arraycopy(names, 0, val, 0, names.length);
        this.names = val;
    }

    /**
     * Gets the programs that are part of this update message
     * 
     * @return array of programs being used to do a program update
     */
    public Programs[] getPrograms() {
        // Returns a new array holding the same Programs objects, so callers can reorder the result
        // without affecting this message but can still modify the entries it holds.
        Programs[] val = new Programs[this.names.length];
        System.arraycopy(this.names, 0, val, 0, this.names.length);
        return val;
    }
}
