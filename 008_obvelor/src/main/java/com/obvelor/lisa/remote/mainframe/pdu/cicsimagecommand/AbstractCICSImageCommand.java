package com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand;

import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagedata.AbstractCICSImageData;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagedata.AbstractCICSImageData.CICSDataType;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagedata.AbstractCICSImageData.ImageFlag;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagedata.BufferData;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagedata.FreeCommandData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The image of one CICS command an agent saw (recorded, or to be answered in playback), or the
 * playback answer to it. After the common header: function (1), command type (1), flags (1),
 * playback token (16), before and after clock (8 each), program (8), transaction id (4), command
 * correlation id (4), number of data records (2) and the records; the records taken before the
 * command make the request, those taken after it the responses.
 */
public abstract class AbstractCICSImageCommand extends AbstractMainframePDU {

    public static final String COMMAND_CORRELATION_ID = "Command_correlation_id";
    public static final String PROGRAM = "Program";
    public static final String TRANSACTION_ID = "TransactionID";
    public static final String DATA_TYPE = "DataType";
    public static final String DATA_NAME = "DataName";
    public static final String META_MATCH = "MetaMatch";

    private static final byte FLAG_CONVERSATION = 1;
    private static final byte FLAG_META_MATCH = 2;

    public enum LisaFunctionType {
        NONE((byte) 0),
        RECORDED_IMAGE((byte) 1),
        VSE_PLAYBACK_REQUEST((byte) 2),
        VSE_PLAYBACK_RESPONSE((byte) 3);

        private final byte functionType;

        private LisaFunctionType(byte code) {
            this.functionType = code;
        }

        public byte getValue() {
            return this.functionType;
        }

        public static LisaFunctionType getType(byte value) {
            for (LisaFunctionType v : values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            return NONE;
        }
    }

    public enum CICSCommandType {
        NONE((byte) 0),
        LINK((byte) 1),
        SEND((byte) 2),
        RECEIVE((byte) 3),
        CONVERSE((byte) 4),
        FREE((byte) 5);

        private final byte commandType;

        private CICSCommandType(byte code) {
            this.commandType = code;
        }

        public byte getValue() {
            return this.commandType;
        }

        public static CICSCommandType getType(byte value) {
            for (CICSCommandType v : values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            return NONE;
        }
    }

    private LisaFunctionType functionType;
    private CICSCommandType commandType;
    private byte flags;
    private byte[] playbackToken = new byte[16];
    private long beforeClock;
    private long afterClock;
    private byte[] program = new byte[8];
    private byte[] transID = new byte[4];
    private int commandCorrelationID;
    private List<AbstractCICSImageData> data = new ArrayList<AbstractCICSImageData>();

    protected AbstractCICSImageCommand(LisaFunctionType functionType, CICSCommandType commandType) {
        super(MsgType.CICSImage);
        this.functionType = functionType;
        this.commandType = commandType;
        this.program = createFixedLengthString("", this.program.length).getBytes();
        this.transID = createFixedLengthString("", this.transID.length).getBytes();
    }

    protected AbstractCICSImageCommand(byte[] inBuff, int length, boolean tryEBCDICConversion) {
        super(inBuff, length, tryEBCDICConversion);
        int end = getOrigPktLen();
        ByteArrayInputStream bais = new ByteArrayInputStream(inBuff, this.nbrBytesRead, end - this.nbrBytesRead);
        if (bais.available() < 3 + 16 + 16 + 8 + 4 + 4 + 2) {
            throw new IllegalArgumentException("CICS image packet too short: " + end);
        }
        this.functionType = LisaFunctionType.getType((byte) bais.read());
        this.commandType = CICSCommandType.getType((byte) bais.read());
        this.flags = (byte) bais.read();
        this.playbackToken = readBytes(bais, this.playbackToken.length);
        ByteBuffer bb = ByteBuffer.wrap(readBytes(bais, 16));
        this.beforeClock = bb.getLong();
        this.afterClock = bb.getLong();
        this.program = readBytes(bais, this.program.length);
        this.transID = readBytes(bais, this.transID.length);
        if (tryEBCDICConversion) {
            this.program = toASCII(this.program);
            this.transID = toASCII(this.transID);
        }
        this.commandCorrelationID = ByteBuffer.wrap(readBytes(bais, 4)).getInt();
        short nbr = ByteBuffer.wrap(readBytes(bais, 2)).getShort();
        int offset = end - bais.available();
        for (int i = 0; i < nbr; i++) {
            if (offset + AbstractCICSImageData.HEADER_LENGTH > end) {
                throw new IllegalArgumentException("Invalid number of CICS image data records: " + nbr);
            }
            AbstractCICSImageData d = CICSDataType.getType(inBuff[offset + 4]) == CICSDataType.FREE
                    ? new FreeCommandData(inBuff, offset, tryEBCDICConversion)
                    : new BufferData(inBuff, offset, tryEBCDICConversion);
            this.data.add(d);
            offset += d.getLength();
        }
        this.nbrBytesRead = end;
    }

    @Override
    public byte[] toByteArray(boolean tryEBCDICConversion) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.writeBytes(super.toByteArray(tryEBCDICConversion));
        baos.write(this.functionType.getValue());
        baos.write(this.commandType.getValue());
        baos.write(this.flags);
        baos.writeBytes(this.playbackToken);
        baos.writeBytes(ByteBuffer.allocate(16).putLong(this.beforeClock).putLong(this.afterClock).array());
        baos.writeBytes(tryEBCDICConversion ? toEBCDIC(this.program) : this.program);
        baos.writeBytes(tryEBCDICConversion ? toEBCDIC(this.transID) : this.transID);
        baos.writeBytes(ByteBuffer.allocate(6).putInt(this.commandCorrelationID).putShort((short) this.data.size()).array());
        for (AbstractCICSImageData d : this.data) {
            baos.writeBytes(d.toByteArray(tryEBCDICConversion));
        }
        return withLength(baos);
    }

    public LisaFunctionType getLisaFunctionType() {
        return this.functionType;
    }

    public CICSCommandType getCICSCommandType() {
        return this.commandType;
    }

    public boolean isPlayback() {
        return this.functionType == LisaFunctionType.VSE_PLAYBACK_REQUEST;
    }

    public boolean isPartOfAConversation() {
        return (this.flags & FLAG_CONVERSATION) != 0;
    }

    /**
     * @return whether a virtual service can answer the command
     */
    public boolean canBeVirtualized() {
        return this.commandType != CICSCommandType.NONE && this.commandType != CICSCommandType.FREE;
    }

    public long getBeforeClock() {
        return this.beforeClock;
    }

    public long getAfterClock() {
        return this.afterClock;
    }

    public byte[] getPlaybackToken() {
        return getByteArray(this.playbackToken);
    }

    /**
     * @return the agent's system id, as the bytes a playback answer carries back
     */
    public byte[] getAgentIdentifier() {
        return getAgentSysID().getBytes();
    }

    /**
     * @return the link id, as the bytes a playback answer carries back
     */
    public byte[] getClientToken() {
        return getByteArray(getLinkID());
    }

    public String getProgram() {
        return new String(this.program).trim();
    }

    public String getRequestOperation() {
        return this.commandType.toString();
    }

    public TreeMap<String, String> getRequestArguments() {
        TreeMap<String, String> args = new TreeMap<String, String>();
        if (this.commandType == CICSCommandType.LINK) {
            args.put(PROGRAM, getProgram());
        }
        args.put(TRANSACTION_ID, new String(this.transID).trim());
        return args;
    }

    /**
     * @return the data of the first record taken before the command; the metadata gets the
     *         command correlation id and that record's type and name
     */
    public byte[] getRequestBodyAndMetaData(TreeMap<String, String> metaData) {
        metaData.put(COMMAND_CORRELATION_ID, String.valueOf(this.commandCorrelationID));
        for (AbstractCICSImageData d : this.data) {
            if (d.getImageFlag() == ImageFlag.BEFORE && d instanceof BufferData) {
                putMeta(metaData, d);
                return ((BufferData) d).getData();
            }
        }
        return new byte[0];
    }

    /**
     * Adds the data of each record taken after the command, with its type and name as metadata.
     */
    public void getResponses(ArrayList<byte[]> responses, ArrayList<TreeMap<String, String>> metaData) {
        for (AbstractCICSImageData d : this.data) {
            if (d.getImageFlag() == ImageFlag.AFTER && d instanceof BufferData) {
                TreeMap<String, String> meta = new TreeMap<String, String>();
                putMeta(meta, d);
                responses.add(((BufferData) d).getData());
                metaData.add(meta);
            }
        }
    }

    private static void putMeta(TreeMap<String, String> meta, AbstractCICSImageData d) {
        meta.put(DATA_TYPE, d.getDataType().toString());
        if (!d.getName().isEmpty()) {
            meta.put(DATA_NAME, d.getName());
        }
    }

    /**
     * Makes this the answer to the playback request of the token: the response bodies become the
     * records after the command, their metadata giving each record's type and name.
     */
    public void buildPlaybackResponse(TreeMap<String, String> requestMetaData, ArrayList<byte[]> responses,
            ArrayList<TreeMap<String, String>> metaData, byte[] token, byte[] agentSysID, byte[] linkID,
            boolean metaMatch) {
        setByteArray(this.playbackToken, token);
        setAgentSysID(new String(agentSysID));
        setLinkID(linkID);
        this.flags = metaMatch ? (byte) (this.flags | FLAG_META_MATCH) : (byte) (this.flags & ~FLAG_META_MATCH);
        try {
            this.commandCorrelationID = Integer.parseInt(requestMetaData.get(COMMAND_CORRELATION_ID));
        } catch (NumberFormatException ex) {
            this.commandCorrelationID = 0;
        }
        this.data.clear();
        for (int i = 0; i < responses.size(); i++) {
            TreeMap<String, String> meta = i < metaData.size() ? metaData.get(i) : new TreeMap<String, String>();
            CICSDataType type = CICSDataType.COMMAREA;
            if (meta.get(DATA_TYPE) != null) {
                try {
                    type = CICSDataType.valueOf(meta.get(DATA_TYPE));
                } catch (IllegalArgumentException ex) {
                    type = CICSDataType.COMMAREA;
                }
            }
            BufferData d = new BufferData(type, ImageFlag.AFTER, responses.get(i));
            d.setName(meta.get(DATA_NAME));
            this.data.add(d);
        }
    }

    @Override
    public String toString() {
        return "(" + super.toString() + ", Function: " + this.functionType + ", Command: " + this.commandType
                + ", Flags: " + byteArrayToHexString(this.flags) + ", Token: " + byteArrayToHexString(this.playbackToken)
                + ", Program: <" + new String(this.program) + ">, Trans ID: <" + new String(this.transID)
                + ">, Correlation: " + this.commandCorrelationID + ", Records: " + this.data.size() + ")";
    }
}
