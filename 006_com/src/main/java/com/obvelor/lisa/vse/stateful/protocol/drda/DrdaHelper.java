package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.drda.dataobject.DDM;
import com.obvelor.lisa.vse.stateful.protocol.drda.dataobject.DrdaCommand;
import com.obvelor.lisa.vse.stateful.protocol.drda.dataobject.DrdaParameter;
import com.obvelor.lisa.vse.stateful.protocol.drda.dataobject.DrdaTransaction;
import com.obvelor.util.ParameterList;
import com.obvelor.xstream.XStream;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DRDA (Distributed Relational Database Architecture) utility for parsing DRDA byte arrays into objects and building
 * objects into byte arrays.
 */
public class DrdaHelper {
    private static Log log = LogFactory.getLog(DrdaHelper.class);

    /**
     * Hex characters.
     */
    public static final String HEXES = "0123456789ABCDEF";

    /**
     * Package prefix of the resource bundles.
     */
    private static final String BUNDLE_PACKAGE = "com.obvelor.lisa.vse.stateful.protocol.drda.";

    /**
     * Encoding for EBCDIC.
     */
    @NonNls
    public static final String EBCDIC_ENCODING = "Cp1047";

    /**
     * DDM bytes length.
     */
    public static final int DDM_LENGTH = 10;

    /**
     * Resource bundle for DSS types and their abbreviations.
     */
    @NonNls
    private static final String DSS_TYP_ABBR_BUNDLE_NAME = "drda-dss-typ-abbr";

    /**
     * Resource bundle for opcode names and their abbreviations.
     */
    @NonNls
    private static final String OPCODE_ABBR_BUNDLE_NAME = "drda-opcode-abbr";

    /**
     * Resource bundle for opcodes and their more readable display names.
     */
    @NonNls
    private static final String OPCODE_DISPLAY_NAME_BUNDLE_NAME = "drda-opcode-display-name";

    /**
     * Resource bundle for opcode names and their hex values.
     */
    @NonNls
    private static final String OPCODE_NAME_BUNDLE_NAME = "drda-opcode-name";

    /**
     * Map of DSS types to their abbreviations.
     */
    private static ResourceBundle dssTypAbbrBundle;

    /**
     * Map of opcode names to their abbreviations.
     */
    private static ResourceBundle opcodeAbbrBundle;

    /**
     * Map of opcode names to their display names.
     */
    private static ResourceBundle opcodeDisplayNameBundle;

    /**
     * Map of opcode names to their actual hex values.
     */
    private static ResourceBundle opcodeNameBundle;

    /**
     * Used to designate that what follows is a DDM.
     */
    @NonNls
    public static final String DRDA_TEXT_DDM = "DDM";

    /**
     * Used to designate that what follows is a Parameter (within DDM).
     */
    @NonNls
    public static final String DRDA_TEXT_PARAM = "Parameter";

    /**
     * Byte that comes after length bytes which signifies the beginning of a DDM.
     */
    public static final byte MAGIC_BYTE = (byte) 0xd0;

    /**
     * abbreviation for SQL data parameter
     */
    @NonNls
    public static final String DRDA_CMD_SQLDTA = "SQLDTA";
    
    /**
     * abbreviation for execute SQL statement command
     */
    @NonNls
    public static final String DRDA_CMD_EXCSQLSTT = "EXCSQLSTT";
    
    /**
     * abbreviation for continue query
     */
    @NonNls
    public static final String DRDA_CMD_CNTQRY = "CNTQRY";

    /**
     * abbreviation for open query reply message
     */
    @NonNls
    public static final String DRDA_CMD_OPNQRYRM = "OPNQRYRM";
    @NonNls
    public static final String DRDA_CMD_ACCSEC = "ACCSEC";

    /**
     * abbreviation for query instance identifier
     */
    @NonNls
    public static final String DRDA_PARAM_QRYINSID = "QRYINSID";
    
    /**
     * abbreviation for FD:OCA data
     */
    @NonNls
    public static final String DRDA_PARAM_FDODTA = "FDODTA";
    
    /**
     * abbreviation for procedure name
     */
    @NonNls
    public static final String DRDA_PARAM_PRCNAM = "PRCNAM";

    /**
     * pattern for a comma in DRDA
     */
    @NonNls
    public static final String STORED_PROC_COMMA1 = "&#0;&#8;";
    @NonNls
    public static final String STORED_PROC_COMMA = "&#0;&#0;";

    /**
     * Parses a DRDA transaction (one or more commands) into a DrdaTransaction object.
     *
     * @param payload The DRDA transaction.
     * @return The DRDA transaction as a DrdaTransaction object.
     */
    public static DrdaTransaction parseTransaction(byte[] payload) {
        return parseTransaction(payload, false, false);
    }

    /**
     * Parses a DRDA transaction (one or more commands) into a DrdaTransaction object, assuming all of the parameter
     * data in a command is a single parameter.
     *
     * @param payload The DRDA transaction.
     * @return The DRDA transaction as a DrdaTransaction object.
     */
    public static DrdaTransaction parseTransactionWithSingleParameter(byte[] payload) {
        return parseTransaction(payload, true, false);
    }

    /**
     * Parses a DRDA transaction (one or more commands) into a DrdaTransaction object.
     *
     * @param payload     The DRDA transaction.
     * @param singleParam <code>true</code> to parse the parameters of each command as a single parameter; or
     *                    <code>false</code> otherwise.
     * @param ignoreUnknown <code>true</code> skips over DDM command lines with Unknown opcodes; <code>false</code>
     *                    iterates over all DDM command lines.             
     * @return The DRDA transaction as a DrdaTransaction object.
     */
    public static DrdaTransaction parseTransaction(byte[] payload, boolean singleParam, boolean ignoreUnknown) {
        DrdaTransaction transaction = new DrdaTransaction();

        int index = 0;
        byte[] drdaCommandBytes = null;
        while (true) {
            int magicIndex = ArrayUtils.indexOf(payload, MAGIC_BYTE, index + 2);
            if (magicIndex == -1) {
                break;
            }

            // get the opcode bytes and opcode string
            byte[] opcodeBytes = ArrayUtils.subarray(payload, magicIndex + 6, magicIndex + 8);
            String codePointHex = hexBytes2String(opcodeBytes);
            String codePoint = getOpcodeName(codePointHex);
            
            if (StringUtils.isBlank(codePoint) || StringUtils.equals(codePoint, "DRDA_CP_DATA")
            	|| (ignoreUnknown && StringUtils.containsIgnoreCase(codePoint, "Unknown")) ) {
            	// skip
            	index = magicIndex + 1;
            	continue;
            }

            // get the length bytes;
            byte[] lengthBytes = ArrayUtils.subarray(payload, magicIndex - 2, magicIndex);
            String lengthHex = hexBytes2String(lengthBytes);
            int lengthInt = Integer.decode(lengthHex);
            int payloadLength = payload.length;
            if (lengthInt == 0xffff && payloadLength > lengthInt) {
                // a length of 0xffff on a larger payload means the command runs to the end of the payload
                lengthInt = payloadLength;
            }

            // handle this particular command set
            drdaCommandBytes = ArrayUtils.subarray(payload, magicIndex - 2, magicIndex - 2 + lengthInt);

            DrdaCommand command = parseCommand(drdaCommandBytes, singleParam);
            transaction.add(command);

            index = magicIndex - 2 + lengthInt;
        }

        return transaction;
    }

    /**
     * Parses a DRDA transaction (one or more commands) into a DrdaTransaction object with only DDM objects to
     * save memory and clock cycles. Use the other parseTransaction() to also get the parameter objects.
     *
     * @param payload The DRDA transaction.
     * @return The DRDA transaction as a DrdaTransaction object with only DDM objects.
     */
    public static DrdaTransaction parseTransactionDdmOnly(byte[] payload) {
        DrdaTransaction transaction = new DrdaTransaction();
        int index = 0;
        byte[] drdaCommandBytes = null;
        while (true) {
            int magicIndex = ArrayUtils.indexOf(payload, MAGIC_BYTE, index + 2);
            if (magicIndex == -1) {
                break;
            }

            // get the opcode bytes and opcode string
            byte[] opcodeBytes = ArrayUtils.subarray(payload, magicIndex + 6, magicIndex + 8);
            String codePointHex = hexBytes2String(opcodeBytes);
            String codePoint = getOpcodeName(codePointHex);
            if (StringUtils.isBlank(codePoint) || StringUtils.equals(codePoint, "DRDA_CP_DATA")) {
                index = magicIndex + 1;
                continue;
            }

            // get the length bytes;
            byte[] lengthBytes = ArrayUtils.subarray(payload, magicIndex - 2, magicIndex);
            String lengthHex = hexBytes2String(lengthBytes);
            int lengthInt = Integer.decode(lengthHex);

            // handle this particular command set
            drdaCommandBytes = ArrayUtils.subarray(payload, magicIndex - 2, magicIndex - 2 + lengthInt);

            DrdaCommand command = parseCommandDdmOnly(drdaCommandBytes);
            transaction.add(command);

            index = magicIndex - 2 + lengthInt;
        }

        return transaction;
    }

    /**
     * Parses a single DRDA command (one DDM and one or more parameters) into a DrdaCommand object.
     *
     * @param payload     The DRDA command.
     * @param singleParam <code>true</code> to parse the parameter data as a single parameter; or <code>false</code>
     *                    otherwise.
     * @return The DRDA command as a DrdaCommand object.
     */
    public static DrdaCommand parseCommand(byte[] payload, boolean singleParam) {
        DrdaCommand command = new DrdaCommand();
        command.setDdm(parseDDM(payload));

        if (singleParam) {
            command.setParamaters(parseAsSingleParameter(payload));
        } else {
            command.setParamaters(parseParameters(payload));
        }

        return command;
    }

    /**
     * Parses a single DRDA command (one DDM with no parameters) into a DrdaCommand object.
     *
     * @param payload     The DRDA command with no parameters.
     * @return The DRDA DDM command as a DrdaCommand object.
     */
    public static DrdaCommand parseCommandDdmOnly(byte[] payload) {
        DrdaCommand command = new DrdaCommand();
        command.setDdm(parseDDM(payload));
        return command;
    }
        
    /**
     * Parses a DRDA DDM (Data Descriptor Message) into a DDM object.
     *
     * @param payload The DDM as a byte array.
     * @return The DDM.
     */
    public static DDM parseDDM(byte[] payload) {
        DDM ddm = new DDM();
        // length
        byte[] lengthBytes = ArrayUtils.subarray(payload, 0, 2);
        String lengthHex = hexBytes2String(lengthBytes);
        int lengthInt = Integer.decode(lengthHex);
        ddm.setLengthHex(lengthHex);
        ddm.setLengthInt(lengthInt);

        // magic
        byte[] magicBytes = ArrayUtils.subarray(payload, 2, 3);
        String magicHex = hexBytes2String(magicBytes);
        int magicInt = Integer.decode(magicHex);
        ddm.setMagicHex(magicHex);
        ddm.setMagicInt(magicInt);

        // format
        byte[] formatBytes = ArrayUtils.subarray(payload, 3, 4);
        String formatHex = hexBytes2String(formatBytes);
        int formatInt = Integer.decode(formatHex);
        ddm.setFormatHex(formatHex);
        ddm.setFormatInt(formatInt);

        // correlation id
        byte[] correlIdBytes = ArrayUtils.subarray(payload, 4, 6);
        String correlIdHex = hexBytes2String(correlIdBytes);
        int correlIdInt = Integer.decode(correlIdHex);
        ddm.setCorrelIdHex(correlIdHex);
        ddm.setCorrelIdInt(correlIdInt);

        // length 2
        byte[] length2Bytes = ArrayUtils.subarray(payload, 6, 8);
        String length2Hex = hexBytes2String(length2Bytes);
        int length2Int = Integer.decode(length2Hex);
        ddm.setLength2Hex(length2Hex);
        ddm.setLength2Int(length2Int);

        // code point
        byte[] opcodeBytes = ArrayUtils.subarray(payload, 8, 10);
        String codePointHex = hexBytes2String(opcodeBytes);
        int codePointInt = Integer.decode(codePointHex);
        ddm.setCodePointHex(codePointHex);
        ddm.setCodePointInt(codePointInt);

        // codePoint, codePointAbbr, codePointDisplayName
        String codePoint = getOpcodeName(codePointHex);
        String codePointAbbr = getOpcodeAbbr(codePoint);
        String codePointDisplayName = getOpcodeDisplayName(codePoint);
        ddm.setCodePoint(codePoint);
        ddm.setCodePointAbbr(codePointAbbr);
        ddm.setCodePointDisplayName(codePointDisplayName);

        return ddm;
    }

    /**
     * Parse all the parameter data as a single DrdaParameter.
     *
     * @param payload The DRDA command.
     * @return A list holding the single parameter.
     */
    public static List<DrdaParameter> parseAsSingleParameter(byte[] payload) {
        // what we considered parameters to the DRDA command, but more like an embedded command
        List<DrdaParameter> params = new ArrayList<DrdaParameter>();

        int payloadLength = payload.length;

        byte[] parametersBytes = ArrayUtils.subarray(payload, DDM_LENGTH, payloadLength);
        String parametersHex = hexBytes2String(parametersBytes);

        DrdaParameter param = new DrdaParameter();
        param.setDataHex(parametersHex);
        params.add(param);

        return params;
    }

    public static List<DrdaParameter> parseParameters(byte[] payload) {
        // what we considered parameters to the DRDA command, but more like an embedded command
        List<DrdaParameter> params = new ArrayList<DrdaParameter>();

        if (log.isDebugEnabled()) {
            String payloadHex = hexBytes2String(payload);
            log.debug("payloadHex: " + payloadHex);
        }

        int payloadLength = payload.length;
        byte[] parametersBytes = ArrayUtils.subarray(payload, DDM_LENGTH, payloadLength);
        int parametersLength = parametersBytes.length;
        String parametersHex = hexBytes2String(parametersBytes);

        if (parametersBytes != null && parametersBytes.length == 1) {
            DrdaParameter param = new DrdaParameter();
            param.setDataHex(parametersHex);
            params.add(param);
            return params;
        }

        int currentParamStartIndex = 0;
        while (currentParamStartIndex != payloadLength - DDM_LENGTH) {

            byte[] paramLengthBytes = ArrayUtils.subarray(parametersBytes, currentParamStartIndex, currentParamStartIndex + 2);
            int paramLengthInt = hexBytes2int(paramLengthBytes);

            // a paramLengthInt greater than the overall payload length signifies
            // that the rest of the parameter data should be read as a single parameter
            if (paramLengthInt > payloadLength) {
                DrdaParameter param = new DrdaParameter();
                byte[] remainingDataBytes = ArrayUtils.subarray(parametersBytes, currentParamStartIndex, currentParamStartIndex + paramLengthInt);
                String remainingDataHex = hexBytes2String(remainingDataBytes);
                param.setDataHex(remainingDataHex);
                params.add(param);
                break;
            }

            byte[] parameterBytes = null;
            boolean isDataParameter = false;
            if (paramLengthInt == 0 || paramLengthInt == 1) {
                // a length of 0 or 1 marks all the remaining parameter bytes as data
                parameterBytes = ArrayUtils.subarray(parametersBytes, currentParamStartIndex, parametersLength);
                isDataParameter = true;
            } else {
                parameterBytes = ArrayUtils.subarray(parametersBytes, currentParamStartIndex, currentParamStartIndex + paramLengthInt);
            }

            params.add(parseParameter(parameterBytes, isDataParameter));
            currentParamStartIndex = currentParamStartIndex + paramLengthInt;
            
            if (isDataParameter) {
                break;
            }
        }

        return params;
    }

    /**
     * e.g. D050000AD2401C 00410045 00002131 8021 010F 49534F434F30 32202020202020202052457365727665 64202020202020202052457365727665 64202020202020202052457365727665 64202020202020202052457365727665 64202020202020202052457365727665 64
     *
     * @param parameterBytes The parameterBytes to parse.
     * @param isDataParameter <code>true</code> to read all bytes after the code point as data.
     * @return Parameter
     */
    public static DrdaParameter parseParameter(byte[] parameterBytes, boolean isDataParameter) {
        DrdaParameter param = new DrdaParameter();

        if (log.isDebugEnabled()) {
            String paramHex = hexBytes2String(parameterBytes);
            // paramHex example: '0x0006210F1134'
            log.debug("paramHex: '" + paramHex + "'" );
        }

        byte[] paramLengthBytes = ArrayUtils.subarray(parameterBytes, 0, 2);
        String lengthHex = hexBytes2String(paramLengthBytes);
        int lengthInt = hexBytes2int(paramLengthBytes);

        byte[] codePointBytes = ArrayUtils.subarray(parameterBytes, 2, 4);
        String codePointHex = hexBytes2String(codePointBytes);
        
        String  codePointAbbr = null,
                codePointDisplay = null,
                codePoint = getOpcodeName(codePointHex);
        
        if (codePoint == null) {
            codePointDisplay = "Unknown (" + codePointHex + ")";
            codePointAbbr = null;            
        } else {
            codePointDisplay = getOpcodeDisplayName(codePoint);
            codePointAbbr = getOpcodeAbbr(codePoint);                   
        }
       
       
        byte[] dataBytes = null;
        if (lengthInt <= 1 && StringUtils.equals(codePointAbbr, "DATA") || isDataParameter) {
            dataBytes = ArrayUtils.subarray(parameterBytes, 4, parameterBytes.length);             
        } else {
            dataBytes = ArrayUtils.subarray(parameterBytes, 4, lengthInt);
        }
        String dataHex = hexBytes2String(dataBytes);
        String dataAscii = new String(dataBytes);
        String dataEbcdic = null;
        try {
            dataEbcdic = encodedString(dataBytes, EBCDIC_ENCODING);
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);                
        }

        param.setLengthHex(lengthHex);
        param.setLengthInt(lengthInt);
        param.setCodePointHex(codePointHex);
        param.setCodePoint(codePoint);
        param.setCodePointDisplay(codePointDisplay);
        param.setCodePointAbbr(codePointAbbr);
        param.setDataHex(dataHex);
        param.setDataAscii(dataAscii);
        param.setDataEbcdic(dataEbcdic);

        if (log.isDebugEnabled()) {
            String xml = object2Xml(param);
            log.debug("paramXml: '" + xml + "'");            
        }

        return param;
    }

    public static String getOpcodeName(String hex) {
        String name = null;
        synchronized (DrdaHelper.class) {
            if (opcodeNameBundle == null) {
                try {
                    opcodeNameBundle = ResourceBundle.getBundle(BUNDLE_PACKAGE + OPCODE_NAME_BUNDLE_NAME);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }

        int op = hexString2int(hex);
        Map<String, String> opCodeNamesMap = getValuesAsMap(opcodeNameBundle);
        Set<Map.Entry<String, String>> hexValues = opCodeNamesMap.entrySet();
        for (Map.Entry<String, String> hexValue : hexValues) {
            String key = hexValue.getKey();
            String value = hexValue.getValue();

            int hexAsInt = Integer.decode(value);
            if (op == hexAsInt) {
                name = StringUtils.trim(key);
                break;
            }
        }

        if (StringUtils.isBlank(name)) {
            name = "Unknown (" + hex + ")";
        }

        return name;
    }

    public static String getOpcodeDisplayName(String key) {
        if (StringUtils.indexOf(key, "Unknown (") == 0) {
            return "Unknown";
        }

        String value = null;
        synchronized (DrdaHelper.class) {
            if (opcodeDisplayNameBundle == null) {
                try {
                    opcodeDisplayNameBundle = ResourceBundle.getBundle(BUNDLE_PACKAGE + OPCODE_DISPLAY_NAME_BUNDLE_NAME);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }
        try {
            value = opcodeDisplayNameBundle.getString(key);
        } catch (MissingResourceException e) {
            log.error(e.getMessage(), e);        
            value = "Unknown";
        }

        value = StringUtils.trim(value);
        return value;
    }

    public static String getOpcodeAbbr(String key) {
        if (StringUtils.indexOf(key, "Unknown (") == 0) {
            return "Unknown";
        }
        
        String abbr = null;
        synchronized (DrdaHelper.class) {
            if (opcodeAbbrBundle == null) {
                try {
                    opcodeAbbrBundle = ResourceBundle.getBundle(BUNDLE_PACKAGE + OPCODE_ABBR_BUNDLE_NAME);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }
                
        try {
            abbr = opcodeAbbrBundle.getString(key);
        } catch (MissingResourceException e) {
            log.error(e.getMessage(), e);
            abbr = "Unknown";            
        }

        abbr = StringUtils.trim(abbr);
        return abbr;
    }

    public static String getDssTypAbbr(String key) {
        String abbr = null;
        synchronized (DrdaHelper.class) {
            if (dssTypAbbrBundle == null) {
                try {
                    dssTypAbbrBundle = ResourceBundle.getBundle(BUNDLE_PACKAGE + DSS_TYP_ABBR_BUNDLE_NAME);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }

        abbr = StringUtils.trim(dssTypAbbrBundle.getString(key));
        return abbr;
    }

    public static Map<String, String> getValuesAsMap(ResourceBundle bundle) {
        // a Map whose keys are the property names and values are the property values
        Map<String, String> props = new HashMap<String, String>();

        Enumeration<String> keys = bundle.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            String value = bundle.getString(key);
            props.put(key, value);
        }
        return props;
    }

    public static String replaceHexIp(String payloadHex, String ipHex, String replacementIPHex) {
        if (StringUtils.isBlank(payloadHex)
                || StringUtils.isBlank(ipHex)
                || StringUtils.isBlank(replacementIPHex)) {
            return payloadHex;
        }

        // as given
        payloadHex = payloadHex.replaceAll(ipHex, replacementIPHex);
        // uppercase
        payloadHex = payloadHex.replaceAll(ipHex.toUpperCase(), replacementIPHex.toUpperCase());

        return payloadHex;
    }

    public static String ipAddressToHex(String ipAddress) {
        if (ipAddress == null) {
            return null;
        }

        StringBuilder hex = new StringBuilder();
        String[] octets = StringUtils.split(ipAddress, ".");
        for (String octet : octets) {
            String octetHex = Integer.toHexString(Integer.parseInt(octet));
            if (octetHex.length() == 1) {
                octetHex = "0" + octetHex;
            }
            hex.append(octetHex);
        }
        return hex.toString();
    }

    /**
     * Converts a byte array to a String representation of its hex value.
     *
     * @param raw The byte array to convert.
     * @return The hex string.
     */
    public static String hexBytes2String(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return "0x" + hex.toString() + "";
    }

    /**
     * @param raw The hex to convert.
     * @return int - Integer.decode(hexBytes2String(raw)).
     */
    public static int hexBytes2int(byte[] raw) {
        return hexString2int(hexBytes2String(raw));
    }

    /**
     * @param hex The hex to convert.
     * @return int - Integer.decode(hex).
     */
    public static int hexString2int(String hex) {
        int i = 0;
        if (StringUtils.isNotBlank(hex) && !StringUtils.equals(hex, "0x")) {
            i = Integer.decode(hex);
        }
        return i;
    }

    /**
     * Converts a String hex representation of bytes into an actual byte array.
     *
     * @param s The String to convert.
     * @return The actual byte array.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }

        // drop the first byte, which comes from the leading "0x" prefix
        data = ArrayUtils.subarray(data, 1, data.length);

        return data;
    }

    /**
     * Turns on or off the chaining bit set on the hex string.
     *
     * @param s          The hex string.
     * @param bitSetFlag <code>true</code> to set or <code>false</code> to unset the bit.
     * @return The adjusted hex string.
     */
    public static String hexStringChainingBitSet(String s, boolean bitSetFlag) {
        int format = hexString2int(s);
        format = (bitSetFlag) ? format | 0x40 // 1000000 in binary
                : format & ~(0x40); // 1000000 turned off in binary

        // get as a hex string again
        String formatHex = Integer.toHexString(format);
        if (formatHex.length() <= 2) {
            formatHex = StringUtils.leftPad(formatHex, 2, "0");
        }
        formatHex = "0x" + formatHex + "";
        return formatHex;
    }

    /**
     * Checks the equality of two byte arrays.
     *
     * @param array1 The first array to check.
     * @param array2 The second array to check.
     * @return <code>true</code> if both byte arrays are equal; <code>false</code> otherwise.
     */
    public static boolean equals(byte[] array1, byte[] array2) {
        boolean equals = true;

        int array1Length = array1.length;
        int array2Length = array2.length;
        if (array1Length != array2Length) {
            log.error("array1Length " + array1Length + " does not match array2Length " + array2Length);
            equals = false;
            return equals;
        }

        for (int i = 0; i < array1.length; i++) {
            byte p = array1[i];
            byte c = array2[i];
            if (p != c) {
                log.error("array1 does not match array2 at index " + i);
                equals = false;
            }
        }

        return equals;
    }

    /**
     * Serializes an object to XML with XStream.
     *
     * @param o The object to serialize.
     * @return The XML.
     */
    public static String object2Xml(Object o) {
        XStream xstream = new XStream();
        String xml = xstream.toXML(o);
        return xml;
    }

    /**
     * Deserializes an object from XML with XStream.
     *
     * @param xml The XML.
     * @return The object.
     */
    public static Object xml2Object(String xml) {
        XStream xstream = new XStream();
        Object o = xstream.fromXML(xml);
        return o;
    }

    public static String encodedString(byte[] bytes, ThreadLocal<String> encoding) throws UnsupportedEncodingException {
        return encodedString(bytes, encoding.get());
    }

    public static String encodedString(byte[] bytes, String encoding) throws UnsupportedEncodingException {
        return StringUtils.isNotBlank(encoding) ? new String(bytes, encoding) : new String(bytes);
    }

    public static byte[] encodedBytes(String str, ThreadLocal<String> encoding) throws UnsupportedEncodingException {
        return encodedBytes(str, encoding.get());
    }

    public static byte[] encodedBytes(String str, String encoding) throws UnsupportedEncodingException {
        return StringUtils.isNotBlank(encoding) ? str.getBytes(encoding) : str.getBytes();
    }

    /**
     * Computes a 16-bit ones' complement checksum over the given bytes.
     *
     * @param buf The bytes to checksum.
     * @return The checksum.
     */
    public static long checksum(byte[] buf) {
        int length = buf.length;
        int i = 0;
        long sum = 0;

        while (length > 0) {
            sum += (buf[i++] & 0xff) << 8;
            if ((--length) == 0) {
                break;
            }
            sum += (buf[i++] & 0xff);
            --length;
        }

        return (~((sum & 0xFFFF) + (sum >> 16))) & 0xFFFF;
    }

    /**
     * Checks whether the string contains only printable ASCII, tab and line feed characters.
     */
    public static boolean containsOnlyAscii(String s) {
        return StringUtils.equals(s, stripNonAscii(s));
    }

    /**
     * Removes all characters other than printable ASCII, tab and line feed.
     */
    public static String stripNonAscii(String in) {
        if (in == null) {
            return null;
        }

        StringBuilder clean = new StringBuilder();

        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            int cn = (int) c;

            if ((cn >= 32) && (cn < 127)) {
                clean.append(c);                
            } else if (cn == 9 || cn == 10 || cn == 9) {
                clean.append(c);
            }
        }

        return clean.toString();
    }
    
    /**
     * Generates a new query instance identifier of 16 random digits.
     * @return the identifier as a "0x" prefixed string
     */
    public static String getNewQueryInstanceIdentifier() {
        Random random = new Random();
        long l = random.nextLong();
        String s1 = String.valueOf(l);
        // drop a leading negative sign
        String s2 = s1.indexOf("-") == 0 ? s1.substring(1) : s1;
        if (s2.length() < 16) {
            // not long enough, so append the digits of a second random number
            long l2 = random.nextLong();
            String s22 = String.valueOf(l2);
            s22 = s22.indexOf("-") == 0 ? s22.substring(1) : s22;
            s2 = s2 + s22;
        }

        // keep 16 characters
        String s3 = "0x" + s2.substring(0, 16) + "";
        log.debug("generated new queryInstanceIdentifier: " + s3);
        return s3;
    }

    /**
     * Returns the first parameter whose code point abbreviation equals the given name, or null.
     * @param params
     * @param paramName
     * @return
     */
    public static DrdaParameter getNamedParameter(List<DrdaParameter> params, String paramName) {
        DrdaParameter p = null;

        for (DrdaParameter param : params) {
            if (StringUtils.equals(param.getCodePointAbbr(), paramName)) {                
                p = param;
                break;
            }
        }
        
        return p;
    }

    /**
     * Returns the first command whose code point abbreviation contains the given name, or null.
     * @param commands
     * @param commandName
     * @return
     */
    public static DrdaCommand getNamedCommand(List<DrdaCommand> commands, String commandName) {
        DrdaCommand command = null;

        for (int i = 0; i < commands.size(); ++i ) {
            DrdaCommand c = commands.get(i);
            String name =c.getDdm().getCodePointAbbr();

            if (StringUtils.contains(name, commandName)) {
                command = c;
                break;
            }
        }
        
        return command;
    }

    /**
     * Returns the procedure name of the EXCSQLSTT command, or null.
     * @param commands
     * @return
     */
    public static String getStoredProcedureName(List<DrdaCommand> commands) {
        String storedProcName = null;
        
        DrdaCommand command = getNamedCommand(commands, DRDA_CMD_EXCSQLSTT);
        if (command != null) {
            DrdaParameter prcnamParam = getNamedParameter(command.getParamaters(), DRDA_PARAM_PRCNAM);
            if (prcnamParam != null) {
                storedProcName = prcnamParam.getDataAsAsciiOrEbcdic();
                log.debug("storedProcName: " + storedProcName);
            }            
        }
        
        return storedProcName;
    }

    /**
     * Groups consecutive commands by their DDM correlation id.
     * @param commands
     * @return the command lists keyed by correlation id
     */
    @SuppressWarnings("boxing")
    public static Map<Integer, List<DrdaCommand>> organizeCommandsByCorrelationId(List<DrdaCommand> commands) {
        Map<Integer, List<DrdaCommand>> commandsByCorrelationId = new HashMap<Integer, List<DrdaCommand>>();
        int correlationId = 0;
        int lastCorrelationId = 0;
        List<DrdaCommand> commandList = new ArrayList<DrdaCommand>();
        
        for (DrdaCommand command : commands) {
            correlationId = command.getDdm().getCorrelIdInt();
            if (correlationId == lastCorrelationId || lastCorrelationId == 0) {
                // add to list
                commandList.add(command);                
            } else {
                // add list to map since the the next one has been reached
                commandsByCorrelationId.put(lastCorrelationId, commandList);
                // recreate list
                commandList = new ArrayList<DrdaCommand>();
                commandList.add(command);
            }
            lastCorrelationId = correlationId;            
        }        
        // don't forget the last correlationId match
        commandsByCorrelationId.put(lastCorrelationId, commandList);        

        if (log.isDebugEnabled()) {
            log.debug("commandsByCorrelationId: "  + commandsByCorrelationIdSummaryToString(commandsByCorrelationId));            
        }
        
        return commandsByCorrelationId;
    }
    
    public static String commandsByCorrelationIdSummaryToString(Map<Integer, List<DrdaCommand>> commandsByCorrelationId) {
        String s = null;
        Iterator<Integer> keys = commandsByCorrelationId.keySet().iterator();
        StringBuilder sb = new StringBuilder();
        while (keys.hasNext()) {
            Integer key = keys.next();
            List<DrdaCommand> value = commandsByCorrelationId.get(key);

            sb.append("{").append(key).append("=");
            for (DrdaCommand cmd : value) {
                sb.append(cmd.getDdm().getCodePointAbbr()).append("|");
            }
            
            // remove last | char 
            sb.deleteCharAt(sb.length() - 1);            
            sb.append("}");
        }
        
        s = sb.toString();
        return s;
    }
        
    public static DrdaTransaction buildTransaction(BodyCarrier bodyCarrier) {
        byte[] payload = bodyCarrier.getBodyAsByteArray();
        DrdaTransaction transaction = DrdaHelper.parseTransaction(payload);
        byte[] convertedBytes = transaction.toBytes();
        String bodyCarrierType = (bodyCarrier instanceof Request ? "request" : "response");

        if (!DrdaHelper.equals(payload, convertedBytes)) {
            String operation = transaction.getOperation();
            log.info("The " + bodyCarrierType + " payload for " + operation + " did *not* convert back to bytes properly with *multiple params*");

            if (log.isDebugEnabled()) {
                int length = payload.length;
                log.debug("length: " + length);
            }

            transaction = DrdaHelper.parseTransactionWithSingleParameter(payload);
            convertedBytes = transaction.toBytes();
            if (!DrdaHelper.equals(payload, convertedBytes)) {
                log.error("The " + bodyCarrierType + " payload for " + operation + " did *not* convert back to bytes properly as a *single param*");
            }
        }
        
        return transaction;
    }

    public static String getSqlOperationName(String stmt) {
    	try {
        	log.info("stmt: '" + stmt + "'");
        	
            if (StringUtils.isBlank(stmt) || !StringUtils.containsIgnoreCase(stmt, "where") ) {
                return stmt;
            }

            String operationName = stripNonAscii(stmt.substring(0, stmt.toUpperCase().indexOf("WHERE")));
            log.info("operationName: '" + operationName + "'");
            return operationName.trim();
    	} catch (Error e) {
    		log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
    	}    	
    }

    /**
     * Extracts the name/value pairs of the where clause of a SQL statement.
     * @param stmt
     */
    public static ParameterList getSqlArguments(String stmt) {
        ParameterList sqlArguments = new ParameterList();
        
    	try {
        	log.info("stmt: '" + stmt + "'");
        	
            if (StringUtils.isBlank(stmt) || !StringUtils.containsIgnoreCase(stmt, "where") ) {
                return sqlArguments;
            }

            String operationName = stmt.substring(0, stmt.toUpperCase().indexOf("WHERE"));
            log.info("operationName: '" + operationName + "'");
            String whereClause = stmt.substring(operationName.length(), stmt.length());
            log.info("whereClause: '" + whereClause + "'");

            // e.g. "SELECT CAT_ID,CAT_NME,PARENT_ID FROM CAT WHERE CAT_ID = ?" 
            whereClause = whereClause.replaceAll("\\s+=", "=");
            whereClause = whereClause.replaceAll("=\\s+", "=");
            log.info("whereClause: '" + whereClause + "'");

            // split on the words WHERE, AND and OR
            Pattern pattern = Pattern.compile("\\bwhere\\b|\\band\\b|\\bor\\b", Pattern.CASE_INSENSITIVE);
            String[] nvPairs = pattern.split(whereClause);

            // select * from mttag where tag_id='ATA53-12' order by tag_id desc
            
            int i = 0;
            String name = null;
            String value = null;
            for (String nvPair : nvPairs) {
            	
            	if (StringUtils.contains(nvPair, "=") || StringUtils.containsIgnoreCase(nvPair, "like")) {
                    nvPair = nvPair.trim();
                    nvPair = removeSqlKeyword(nvPair, "order by");
                    nvPair = removeSqlKeyword(nvPair, "union");
                    nvPair = removeSqlKeyword(nvPair, "group by");
                    nvPair = nvPair.replaceAll("'", "");
                    
                    log.debug("nvPair: '" + nvPair + "'" );            	
                    String matchOperation = null;
                    String[] nv = null;
                    if (StringUtils.containsIgnoreCase(nvPair, "like")) {
                        Pattern likePattern = Pattern.compile("\\blike\\b", Pattern.CASE_INSENSITIVE);
                        nv = likePattern.split(nvPair);
                        matchOperation = "like";    	                    	                    	                    
                    } else {
                        nv = StringUtils.split(nvPair, "=");
                        matchOperation = "=";
                    }
                    
                    if ( nv.length == 2) {
                        name = stripNonAscii(nv[0].trim());
                        value = nv[1].replaceAll("'", "");
                        value = StringUtils.replace(value, ")", "");
                        value = stripNonAscii(value.trim());
                        
                        value = matchOperation + "-" + value;
                        
                        log.info("arg" + i + ": '" + name + "' = '" + value + "'");                    
                        i++;
                        sqlArguments.put(name, value);        
                    }
                }
            }
            
            return sqlArguments;
    	} catch (Error e) {
    		log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
    	}
    }
    
    public static String removeSqlKeyword(String nvPair, String keyword) {
        String cleanNvPair = null;
        if (StringUtils.isBlank(nvPair) || StringUtils.isBlank(keyword) || !StringUtils.containsIgnoreCase(nvPair, keyword)) {
            return nvPair;
        }
        
        int index = StringUtils.indexOf(nvPair.toUpperCase(), keyword.toUpperCase());
        if (index == 0) {
            // the pair starts with the keyword, so keep what follows it
            cleanNvPair = nvPair.substring(keyword.length());
        } else {
            cleanNvPair = nvPair.substring(0, index);    
        }        
        cleanNvPair = cleanNvPair.trim();
        
        return cleanNvPair;
    }

    /**
     * get SQL operation name
     * @param commands
     * @return
     */
	public static String getSqlOperationName(List<DrdaCommand> commands) {
		if (isAdHocSql(commands)) {
			DrdaCommand command = commands.get(2);
			String sqlStatement = command.getParamaters().get(0).getDataAsAsciiOrEbcdic();
			return getSqlOperationName(sqlStatement);
		}
		
		return null;
	}

	public static boolean isAdHocSql(List<DrdaCommand> commands) {
		boolean isAdHocSql = false;
		
		if (commands.size() == 3) {
			DrdaCommand command1 = commands.get(0);
			DrdaCommand command2 = commands.get(1);
			DrdaCommand command3 = commands.get(2);
			
			if (StringUtils.equalsIgnoreCase(command1.getDdm().getCodePointAbbr(), "PRPSQLSTT")) {							
				if (StringUtils.equalsIgnoreCase(command2.getDdm().getCodePointAbbr(), "SQLATTR")) {											
					if (StringUtils.equalsIgnoreCase(command3.getDdm().getCodePointAbbr(), "SQLSTT")) {											
						isAdHocSql = true;
					}										
				}
			}			
		} 
		
		return isAdHocSql;
	}
}
