package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import com.obvelor.util.BinaryUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * Context Variable names, datatypes and description of purpose for the _req packet for SNA Format 5 FH Attach Header
 * 
 * Name                          | Data Type           | Purpose
 * resourceType                  | unsigned byte       | 28-24 Identifies the conversation type. The possible values are: 
 *                               |                     | 32-D0 Half-duplex basic conversation 
 *                               |                     | 31-D1 Half-duplex mapped conversation 
 *                               |                     | 30-D2 Full-duplex basic conversation 
 *                               |                     | 29-D3 Full-duplex mapped conversation
 * synchReconnectIndicators      | unsigned byte       | 29-1D Synch Reconnect Indicators
 *                               |                     |     2 bits Synch Level 
 *                               |                     | 00 None 
 *                               |                     | 01 Confirm 
 *                               |                     | 10 Confirm, sync point, and backout
 *                               |                     | 11 Reserved 
 *                               |                     |     1 bit Reserved 
 *                               |                     |     1 bit Reconnect Support Indicator 
 *                               |                     | 0 Reconnect not supported 
 *                               |                     | 1 Reconnect supported 
 *                               |                     |     3 bits Reserved 
 * txProgramNameLength           | unsigned byte       | 30-1E Transaction program name length
 * txProgramName                 | str, binary encoded | 31-1F Transaction program name
 * accessSecurityInfoLength      | unsigned byte       | 32-20 Access security information length
 * accessSecurityInfo            | str, binary encoded | 33-21 Access security information. The first byte is one of the following: 
 *                               |                     | 32-20 User ID and password contained in the string that follows
 *                               |                     | 33-21 Unused
 *                               |                     | 34-22 User ID and user-specific information 
 *                               |                     |       contained in the string that follows 
 *                               |                     | 35-23 No authorization information provided
 * luIdentifierLength            | unsigned byte       | 65-41 LU identifier length 
 *                               |                     | 66-42 Network-qualified LU name
 * networkQualifiedLUName        | networkQualifiedLUNameLength bytes of data. 
 *                               |                     | Reserved | 1 bit 0 Reserved 
 *                               |                     | Network Identifier Length | 7 bits 1-7 The number of bytes in the network identifier (1-23). The data description in X'26' and Note (2) describes NetIDLen 
 *                               |                     | Network Identifier | 1 to 23 bytes 8-*Contains a uniquely identifiable name for the network 
 *                               |                     | Reserved | 1 bit 0 Reserved 
 *                               |                     | LU Name Length | 7 bits 1-7 The number of bytes in the LU name. The data description in X'26' and Note (2) describes LULen 
 *                               |                     | LU Name | 1 to 8 bytes 8-*The name of the LU in its local network
 * luInstanceNumber              | unsigned byte array (4 bytes) Decimal integer 1-(232–1), expressed in 4 bytes 
 *                               |                     | Contains the network node's identification for this instance of the LU
 * luSequenceNumber              | unsigned byte array (4 bytes) Decimal integer 0-(232–1), expressed in 4 bytes 
 *                               |                     | Contains a sequential number for prior conversations
 * conversationCorrelatorLength  | unsigned byte       | 115-73 Conversation correlator length (maximum length of 8) 
 * conversationCorrelator        | str                 | 116-74 Conversation correlator. Contains a unique string that identifies the 
 *                               |                     | conversation on which this data is sent
 * attachSequenceNumberLength    | unsigned byte       | 124-7C Unused field 
 *                               |                     | 125-7D Unused field 
 *                               |                     | 126-7E Extension Attach sequence number length (either 0 or 8)
 * attachSequenceNumberBytes     | unsigned byte array (0 or 8 bytes)  Decimal integer 1-(2^64 –1), expressed in  8 bytes 
 *                               |                     | Contains the sequence number of this Extension Attach
 */

public class FH5FormatIO extends AbstractSNAFormatIO {
    // Conversation type
    private static final int                FH5_RES_TYPE_FULL_DUPLEX_MAPPED_CONVERSATION = 0xd3;
    private static final int                FH5_RES_TYPE_FULL_DUPLEX_BASIC_CONVERSATION  = 0xd2;
    private static final int                FH5_RES_TYPE_HALF_DUPLEX_MAPPED_CONVERSATION = 0xd1;
    private static final String             FH5_RES_TYPE_UNKNOWN_TYPE_CONVERSATION_STR   = "unknown type conversation";
    private static final String             FH5_RES_TYPE_FULL_DUPLEX_MAPPED_CONVERSATION_STR = "full-duplex mapped conversation";
    private static final String             FH5_RES_TYPE_FULL_DUPLEX_BASIC_CONVERSATION_STR = "full-duplex basic conversation";
    private static final String             FH5_RES_TYPE_HALF_DUPLEX_MAPPED_CONVERSATION_STR = "half-duplex mapped conversation";
    private static final int                FH5_RES_TYPE_HALF_DUPLEX_BASIC_CONVERSATION  = 0xd0;
    private static final String             FH5_RES_TYPE_HALF_DUPLEX_BASIC_CONVERSATION_STR = "half-duplex basic conversation";
    // Synchronization level
    private static final String             FH5_SYNCH_LEVEL_CONFIRM_SYNC_POINT_AND_BACKOUT = "confirm, sync point, and backout";
    private static final String             FH5_SYNCH_LEVEL_CONFIRM                     = "confirm";
    private static final String             FH5_SYNCH_LEVEL_NONE                        = "none";
    // Persistent Verification Type
    private static final String             FH5_VERIF_TYPE_ALREADY_SIGNED_ON            = "already signed on (Password subfield not included in this Attach)";
    private static final String             FH5_VERIF_TYPE_SIGNON_REQUESTED             = "sign-on requested";
    private static final String             FH5_VERIF_TYPE_NOT_SUPPORTED                = "persistent verification not supported or needed";

    // ==================
    // Response Payload |
    // ==================
    private static final String             FH5_RECONNECT_SUPPORT_IND                   = "fh5_reconnectSupportInd";
    private static final String             FH5_SYNCH_LEVEL_STRING                      = "fh5_synchLevelString";
    private static final String             FH5_SYNCH_LEVEL                             = "fh5_synchLevel";
    private static final String             FH5_RESOURCE_TYPE_STRING                    = "fh5_resourceTypeString";
    private static final String             FH5_PIP_PRESENT_IND                         = "fh5_pipPresentInd";
    private static final String             FH5_SUNBSTITUTE_PSW_IND                     = "fh5_sunbstitutePswInd";
    private static final String             FH5_PERSISTENT_VERIFICATION_TYPE_STRING     = "fh5_persistentVerificationTypeString";
    private static final String             FH5_PERSISTENT_VERIFICATION_TYPE            = "fh5_persistentVerificationType";
    private static final String             FH5_USER_ALREADY_VERIFIED_IND               = "fh5_userAlreadyVerifiedInd";
    private static final String             FH5_ATTACH_SEQUENCE_NUMBER_BYTES            = "fh5_attachSequenceNumberBytes";
    private static final String             FH5_ATTACH_SEQUENCE_NUMBER_LENGTH           = "fh5_attachSequenceNumberLength";
    private static final String             FH5_CONVERSATION_CORRELATOR                 = "fh5_conversationCorrelator";
    private static final String             FH5_CONVERSATION_CORRELATOR_LENGTH          = "fh5_conversationCorrelatorLength";
    private static final String             FH5_LU_SEQUENCE_NUMBER                      = "fh5_luSequenceNumber";
    private static final String             FH5_LU_INSTANCE_NUMBER                      = "fh5_luInstanceNumber";
    private static final String             FH5_NETWORK_QUALIFIED_LU_NAME               = "fh5_networkQualifiedLUName";
    private static final String             FH5_NETWORK_QUALIFIED_LU_NAME_LENGTH        = "fh5_networkQualifiedLUNameLength";
    private static final String             FH5_LU_IDENTIFIER_LENGTH                    = "fh5_luIdentifierLength";
    private static final String             FH5_ACCESS_SECURITY_INFO                    = "fh5_accessSecurityInfo";
    private static final String             FH5_ACCESS_SECURITY_INFO_LENGTH             = "fh5_accessSecurityInfoLength";
    private static final String             FH5_TX_PROGRAM_NAME                         = "fh5_txProgramName";
    private static final String             FH5_TX_PROGRAM_NAME_LENGTH                  = "fh5_txProgramNameLength";
    private static final String             FH5_SYNCH_RECONNECT_INDICATORS              = "fh5_synchReconnectIndicators";
    private static final String             FH5_RESOURCE_TYPE                           = "fh5_resourceType";
    private static final String             FH5_HOW_MANY_PARAMS                         = "fh5_howManyParams";
    private static final String             FH5_INDICATORS2                             = "fh5_indicators";
    private static final String             FH5_COMMAND_CODE                            = "fh5_commandCode";
    // ==================
    // Request Payload  |
    // ==================
    public static final String              FH5_DATA_LENGTH                             = "fh5_dataLength";

    public static final String              FH5_META_BLOCK                              = " fh5";

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obvelor.lisa.vse.stateful.protocol.appc.packet.AbstractSNAFormatIO#readObj(java.util.Map,
     * java.io.DataInputStream)
     */
    @Override
    public void readObj(Map<String, Object> ctx, final DataInputStream dis) throws IOException {

        // The command code is never read from the stream; readObj always stores this fixed value,
        // and writeObj writes it back.
        final short default_command_code_bytes = 0x02ff;

        short fh5_commandCode = default_command_code_bytes;

        // 1 byte
        byte fh5_indicators = dis.readByte();
        // Bits are numbered from the most significant end, so MASK_BIT_7 is the lowest bit.
        boolean fh5_userAlreadyVerifiedInd = applyBitMask(fh5_indicators, MASK_BIT_7) > 0;
        // Bits 5 and 6 shifted down give 0 to 3; 3 maps to reserved.
        byte fh5_persistentVerificationType = (byte) (applyBitMask(fh5_indicators, MASK_BITS_56) >> 1);
        String fh5_persistentVerificationTypeString = (STR_EMPTY);
        switch (fh5_persistentVerificationType) {
            case 0:
                fh5_persistentVerificationTypeString = FH5_VERIF_TYPE_NOT_SUPPORTED;
                break;
            case 1:
                fh5_persistentVerificationTypeString = FH5_VERIF_TYPE_SIGNON_REQUESTED;
                break;
            case 2:
                fh5_persistentVerificationTypeString = FH5_VERIF_TYPE_ALREADY_SIGNED_ON;
                break;
            default:
                fh5_persistentVerificationTypeString = (RESERVED);
        }
        boolean fh5_sunbstitutePswInd = applyBitMask(fh5_indicators, MASK_BIT_4) > 0;
        boolean fh5_pipPresentInd = applyBitMask(fh5_indicators, MASK_BIT_3) > 0;

        // 2 bytes
        byte fh5_howManyParams = dis.readByte();
        byte fh5_resourceType = dis.readByte();
        String fh5_resourceTypeString = (STR_EMPTY);
        switch (fh5_resourceType) {
            case (byte) FH5_RES_TYPE_FULL_DUPLEX_MAPPED_CONVERSATION:
                fh5_resourceTypeString = FH5_RES_TYPE_FULL_DUPLEX_MAPPED_CONVERSATION_STR;
                break;
            case (byte) FH5_RES_TYPE_FULL_DUPLEX_BASIC_CONVERSATION:
                fh5_resourceTypeString = FH5_RES_TYPE_FULL_DUPLEX_BASIC_CONVERSATION_STR;
                break;
            case (byte) FH5_RES_TYPE_HALF_DUPLEX_MAPPED_CONVERSATION:
                fh5_resourceTypeString = FH5_RES_TYPE_HALF_DUPLEX_MAPPED_CONVERSATION_STR;
                break;
            case (byte) FH5_RES_TYPE_HALF_DUPLEX_BASIC_CONVERSATION:
                fh5_resourceTypeString = FH5_RES_TYPE_HALF_DUPLEX_BASIC_CONVERSATION_STR;
                break;
            default:
                fh5_resourceTypeString = FH5_RES_TYPE_UNKNOWN_TYPE_CONVERSATION_STR;
                break;
        }

        // 2 bytes, the first one is skipped
        dis.readByte();

        byte fh5_synchReconnectIndicators = dis.readByte();
        // The synch level is taken from the two lowest bits of the byte.
        byte fh5_synchLevel = applyBitMask(fh5_synchReconnectIndicators, MASK_BITS_67);
        String fh5_synchLevelString = (STR_EMPTY);
        switch (fh5_synchLevel) {
            case 0x00:
                fh5_synchLevelString = FH5_SYNCH_LEVEL_NONE;
                break;
            case 0x01:
                fh5_synchLevelString = FH5_SYNCH_LEVEL_CONFIRM;
                break;
            case 0x02:
                fh5_synchLevelString = FH5_SYNCH_LEVEL_CONFIRM_SYNC_POINT_AND_BACKOUT;
                break;
            default:
                fh5_synchLevelString = (RESERVED);
        }
        boolean fh5_reconnectSupportInd = applyBitMask(fh5_synchReconnectIndicators, MASK_BIT_5) > 0;

        // 1 byte
        byte fh5_txProgramNameLength = dis.readByte();

        // fh5_txProgramNameLength
        String fh5_txProgramName = readPaddedString(dis, fh5_txProgramNameLength);

        // 1 + fh5_accessSecurityInfoLength
        byte fh5_accessSecurityInfoLength = dis.readByte();
        // The access security info is kept as raw bytes, rendered as hex, and not decoded.
        byte[] fh5_accessSecurityInfo = readBytes(dis, fh5_accessSecurityInfoLength);

        // remaining
        byte fh5_luIdentifierLength = dis.readByte();

        // 1 + networkQualifiedLUNameLength
        byte fh5_networkQualifiedLUNameLength = dis.readByte();
        // Trailing zero padding is trimmed here; writeObj pads the name back to this length.
        String fh5_networkQualifiedLUName = readPaddedString(dis, fh5_networkQualifiedLUNameLength);

        // 4
        byte[] fh5_luInstanceNumber = readBytes(dis, 4);

        // 4
        byte[] fh5_luSequenceNumber = readBytes(dis, 4);

        // 1
        byte fh5_conversationCorrelatorLength = dis.readByte();

        // fh5_conversationCorrelatorLength
        byte[] fh5_conversationCorrelator = readBytes(dis, fh5_conversationCorrelatorLength);

        // 1 (fh5_attachSequenceNumberLength) + either 0 or 8
        byte fh5_attachSequenceNumberLength = dis.readByte();
        byte[] fh5_attachSequenceNumberBytes = new byte[0];
        // Any length other than 8, including values that are not 0, reads no sequence number
        // bytes.
        if (fh5_attachSequenceNumberLength == 8) {
            fh5_attachSequenceNumberBytes = readBytes(dis, fh5_attachSequenceNumberLength);
        }

        ctx.put(FH5_COMMAND_CODE, fh5_commandCode);
        ctx.put(FH5_INDICATORS2, fh5_indicators);
        ctx.put(FH5_USER_ALREADY_VERIFIED_IND, fh5_userAlreadyVerifiedInd);
        ctx.put(FH5_PERSISTENT_VERIFICATION_TYPE, fh5_persistentVerificationType);
        ctx.put(FH5_PERSISTENT_VERIFICATION_TYPE_STRING, fh5_persistentVerificationTypeString);
        ctx.put(FH5_SUNBSTITUTE_PSW_IND, fh5_sunbstitutePswInd);
        ctx.put(FH5_PIP_PRESENT_IND, fh5_pipPresentInd);
        ctx.put(FH5_HOW_MANY_PARAMS, fh5_howManyParams);
        ctx.put(FH5_RESOURCE_TYPE, fh5_resourceType);
        ctx.put(FH5_RESOURCE_TYPE_STRING, fh5_resourceTypeString);
        ctx.put(FH5_SYNCH_RECONNECT_INDICATORS, fh5_synchReconnectIndicators);
        ctx.put(FH5_SYNCH_LEVEL, fh5_synchLevel);
        ctx.put(FH5_SYNCH_LEVEL_STRING, fh5_synchLevelString);
        ctx.put(FH5_RECONNECT_SUPPORT_IND, fh5_reconnectSupportInd);
        ctx.put(FH5_TX_PROGRAM_NAME_LENGTH, fh5_txProgramNameLength);
        ctx.put(FH5_TX_PROGRAM_NAME, fh5_txProgramName);
        ctx.put(FH5_ACCESS_SECURITY_INFO_LENGTH, fh5_accessSecurityInfoLength);
        ctx.put(FH5_ACCESS_SECURITY_INFO, BinaryUtil.toHex(fh5_accessSecurityInfo));
        ctx.put(FH5_LU_IDENTIFIER_LENGTH, fh5_luIdentifierLength);
        ctx.put(FH5_NETWORK_QUALIFIED_LU_NAME_LENGTH, fh5_networkQualifiedLUNameLength);
        ctx.put(FH5_NETWORK_QUALIFIED_LU_NAME, fh5_networkQualifiedLUName);
        ctx.put(FH5_LU_INSTANCE_NUMBER, BinaryUtil.toHex(fh5_luInstanceNumber));
        ctx.put(FH5_LU_SEQUENCE_NUMBER, BinaryUtil.toHex(fh5_luSequenceNumber));
        ctx.put(FH5_CONVERSATION_CORRELATOR_LENGTH, fh5_conversationCorrelatorLength);
        ctx.put(FH5_CONVERSATION_CORRELATOR, BinaryUtil.toHex(fh5_conversationCorrelator));
        ctx.put(FH5_ATTACH_SEQUENCE_NUMBER_LENGTH, fh5_attachSequenceNumberLength);
        if (fh5_attachSequenceNumberLength == 8) {
            ctx.put(FH5_ATTACH_SEQUENCE_NUMBER_BYTES, BinaryUtil.toHex(fh5_attachSequenceNumberBytes));
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obvelor.lisa.vse.stateful.protocol.appc.packet.AbstractSNAFormatIO#writeObj(java.util.Map,
     * java.io.DataOutputStream)
     */
    @Override
    public void writeObj(Map<String, Object> ctx, final DataOutputStream dos) throws IOException {
        // Every value is unboxed with a cast, so the byte, short or string type placed in ctx must
        // match exactly. A missing key throws NullPointerException, and a wrong type throws
        // ClassCastException.
        byte fh5_dataLength = (Byte) (ctx.get(FH5_DATA_LENGTH));
        short fh5_commandCode = (Short) ctx.get(FH5_COMMAND_CODE);
        byte fh5_indicators = (Byte) ctx.get(FH5_INDICATORS2);
        byte fh5_howManyParams = (Byte) ctx.get(FH5_HOW_MANY_PARAMS);
        byte fh5_resourceType = (Byte) ctx.get(FH5_RESOURCE_TYPE);
        byte fh5_synchReconnectIndicators = (Byte) ctx.get(FH5_SYNCH_RECONNECT_INDICATORS);
        byte fh5_txProgramNameLength = (Byte) ctx.get(FH5_TX_PROGRAM_NAME_LENGTH);
        String fh5_txProgramName = (String) ctx.get(FH5_TX_PROGRAM_NAME);
        byte fh5_accessSecurityInfoLength = (Byte) ctx.get(FH5_ACCESS_SECURITY_INFO_LENGTH);
        byte[] fh5_accessSecurityInfo = BinaryUtil.fromHex((String) ctx.get(FH5_ACCESS_SECURITY_INFO));
        byte fh5_luIdentifierLength = (Byte) ctx.get(FH5_LU_IDENTIFIER_LENGTH);
        byte fh5_networkQualifiedLUNameLength = (Byte) ctx.get(FH5_NETWORK_QUALIFIED_LU_NAME_LENGTH);
        String fh5_networkQualifiedLUName = (String) ctx.get(FH5_NETWORK_QUALIFIED_LU_NAME);
        byte[] fh5_luInstanceNumber = BinaryUtil.fromHex((String) ctx.get(FH5_LU_INSTANCE_NUMBER));
        byte[] fh5_luSequenceNumber = BinaryUtil.fromHex((String) ctx.get(FH5_LU_SEQUENCE_NUMBER));
        byte fh5_conversationCorrelatorLength = (Byte) ctx.get(FH5_CONVERSATION_CORRELATOR_LENGTH);
        byte[] fh5_conversationCorrelator = BinaryUtil.fromHex((String) ctx.get(FH5_CONVERSATION_CORRELATOR));
        byte fh5_attachSequenceNumberLength = (Byte) ctx.get(FH5_ATTACH_SEQUENCE_NUMBER_LENGTH);
        byte[] fh5_attachSequenceNumberBytes = new byte[0];
        // The stored bytes are written only for length 8, mirroring readObj.
        if (8 == fh5_attachSequenceNumberLength) {
            fh5_attachSequenceNumberBytes = BinaryUtil.fromHex((String) ctx.get(FH5_ATTACH_SEQUENCE_NUMBER_BYTES));
        }

        {
            // 1 (fh5_dataLength)
            dos.writeByte(fh5_dataLength);
            // 1 (format 5)
            dos.writeByte(0x05);
            // 2 (fh5_commandCode)
            dos.writeShort(fh5_commandCode);
            // 1( fh5_indicators)
            dos.writeByte(fh5_indicators);
            // 1 (fh5_howManyParams)
            dos.writeByte(fh5_howManyParams);
            // 1 (fh5_resourceType)
            dos.writeByte(fh5_resourceType);
            // 1
            dos.writeByte(0x00);
            // 1
            dos.writeByte(fh5_synchReconnectIndicators);
            // 1
            dos.writeByte(fh5_txProgramNameLength);
            // fh5_txProgramNameLength how many bytes
            dos.write(padToLength(fh5_txProgramName.getBytes(ENC_IBM037), fh5_txProgramNameLength));
            // 1
            dos.writeByte(fh5_accessSecurityInfoLength);
            // fh5_accessSecurityInfoLength how many bytes
            dos.write(fh5_accessSecurityInfo);
            // 1 b[0]
            dos.writeByte(fh5_luIdentifierLength);
            // 1 b[1]
            dos.writeByte(fh5_networkQualifiedLUNameLength);
            // fh5_networkQualifiedLUNameLength how many bytes
            dos.write(padToLength(fh5_networkQualifiedLUName.getBytes(ENC_IBM037), fh5_networkQualifiedLUNameLength));
            // 4
            dos.write(fh5_luInstanceNumber);
            // 4
            dos.write(fh5_luSequenceNumber);
            // 1
            dos.writeByte(fh5_conversationCorrelatorLength);
            // fh5_conversationCorrelatorLength how many bytes
            dos.write(fh5_conversationCorrelator);
            // 1
            dos.writeByte(fh5_attachSequenceNumberLength);
            // either 0 or 8
            if (8 == fh5_attachSequenceNumberLength) {
                dos.write(fh5_attachSequenceNumberBytes);
            }
        }
    }

    private static byte[] padToLength(byte[] data, int length) {
        if (data.length >= length) {
            return data;
        }
        return Arrays.copyOf(data, length);
    }
}
