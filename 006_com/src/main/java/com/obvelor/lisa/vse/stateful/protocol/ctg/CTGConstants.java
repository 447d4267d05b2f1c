package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.versioneddata.DataItems;
import com.obvelor.util.versioneddata.OrdinalField;

/**
 * Holds the wire-level codes and the field-name keys shared by the CTG protocol classes;
 * package-private and final, so it is only a namespace and is never instantiated.
 */
final class CTGConstants {

    // eye-catcher value ("Gate" in ASCII)
    static final int EYE_CATCHER_VALUE = 0x47617465;

    // --------------------------------------------------------------------
    // Work flow types
    // --------------------------------------------------------------------

    static final int FLOW_REQUEST = 0x00000001; // client request data to flow to
                                                // the gateway
    static final int FLOW_CONFIRM = 0x00000002; // confirmation request data to
                                                // flow to client
    static final int FLOW_REPLY = 0x00000003; // reply data to flow to client
    /**
     * Flow types run 1 through 0x0B with no gaps; a new type must not reuse a value, since the
     * flow type field is compared against these numbers.
     */
    static final int FLOW_ERROR = 0x00000004; // gateway has detected error while
                                                // processing an inbound message
    static final int FLOW_HANDSHAKE = 0x00000005;
    /**
     * Kept distinct from FLOW_ERROR so a reader can tell a gateway-internal failure apart from a
     * rejected inbound message.
     */
    static final int FLOW_EXCEPTION = 0x00000006; // gateway has detected internal
                                                // error while processing an
                                                // inbound message
    static final int FLOW_PING = 0x00000007; // client should answer with FLOW_PONG
    /**
     * A pong carries only the protocol version, so a parser for this flow must not expect any
     * further payload.
     */
    static final int FLOW_PONG = 0x00000008; // from client on receipt of FLOW_PING;
                                                // protocol version only
    static final int FLOW_CONFIRM_CALLBACK = 0x00000009; // confirmation request
                                                            // data to flow to client
                                                            // with callback stream
                                                            // id
    static final int FLOW_CLOSE = 0x0000000A;
    /**
     * Same as FLOW_REQUEST but carrying a userid, so a reader must accept an extra field that
     * plain requests lack.
     */
    static final int FLOW_REQUEST_AUTHORIZED = 0x0000000B; // client request data,
                                                            // with a userid for
                                                            // authorization

    // --------------------------------------------------------------------
    // ECI Call Type values
    // --------------------------------------------------------------------

    static final int CALL_TYPE_SYNC = 0x00000001; // synchronous
    /**
     * Call types are numbered 1 through 0x0D; the pairs below differ only in whether the caller
     * blocks for the reply.
     */
    static final int CALL_TYPE_ASYNC = 0x00000002; // asynchronous
    static final int CALL_TYPE_GET_REPLY = 0x00000003; // get reply immediate
    static final int CALL_TYPE_GET_REPLY_WAIT = 0x00000004; // get reply wait
    static final int CALL_TYPE_GET_SPECIFIC_REPLY = 0x00000005; // get specific reply
                                                                // immediate
    static final int CALL_TYPE_GET_SPECIFIC_REPLY_WAIT = 0x00000006; // get specific
                                                                        // reply wait
    static final int CALL_TYPE_STATE_SYNC = 0x00000007; // synchronous request for
                                                        // link reply
    static final int CALL_TYPE_STATE_ASYNC = 0x00000008; // asynchronous request
                                                            // for link reply
    static final int CALL_TYPE_LIST_SYSTEMS = 0x00000009; // list servers
    /**
     * The Java-daemon variants use separate codes from CALL_TYPE_STATE_SYNC and
     * CALL_TYPE_STATE_ASYNC, so both sets must be handled where link replies are recognised.
     */
    static final int CALL_TYPE_STATE_SYNC_JAVA = 0x0000000A; // synchronous request
                                                                // for link reply
                                                                // for Java Gateway
                                                                // Daemon
    static final int CALL_TYPE_STATE_ASYNC_JAVA = 0x0000000B; // asynchronous
                                                                // request for link
                                                                // reply for Java
                                                                // Gateway Daemon
    static final int CALL_TYPE_SYNC_TPN = 0x0000000C; // synchronous
    static final int CALL_TYPE_ASYNC_TPN = 0x0000000D; // asynchronous

    // --------------------------------------------------------------------
    // ECI Extend Mode values
    // --------------------------------------------------------------------

    static final int EXTEND_MODE_OFF = 0; // No ECI extend mode
    /**
     * Only 0 and 1 are defined; any other extend-mode value has no named meaning here.
     */
    static final int EXTEND_MODE_ON = 1; // ECI extend mode

    // --------------------------------------------------------------------
    // ECI Data type
    // --------------------------------------------------------------------

    static final int DATA_TYPE_BIT = 1;
    /**
     * Data-type codes describe how a container's bytes are read: 1 for bit data, 2 for character
     * data.
     */
    static final int DATA_TYPE_CHAR = 2;

    // --------------------------------------------------------------------
    // ECI Error values
    // --------------------------------------------------------------------

    static final int ERROR_BASE = 0xF000;
    /**
     * Error codes are ERROR_BASE plus a small offset, e.g. 0xF000 + 3 = 0xF003 for a reply
     * mismatch, so a new code continues from 0xF00C.
     */
    static final int ERROR_CONNECTION_FAILED = 0xF001;
    static final int ERROR_UNKNOWN_REQUEST_TYPE = 0xF002;
    static final int ERROR_REPLY_MISMATCH = 0xF003;
    static final int ERROR_GATEWAY_CLOSED = 0xF004;
    static final int ERROR_WORK_WAS_REFUSED = 0xF005;
    static final int ERROR_GATEWAY_EXCEPTION = 0xF006;
    static final int ERROR_NOT_AUTHORIZED = 0xF007;
    static final int ERROR_NOT_SUPPORTED = 0xF008;
    static final int ERROR_XA_SUPPORT_NOT_ENABLED = 0xF009;
    static final int ERROR_GATEWAY_BACK_LEVEL = 0xF00A;
    static final int ERROR_INVALID_REQUEST_TYPE = 0xF00B;

    // --------------------------------------------------------------------
    // other constants
    // --------------------------------------------------------------------

    @NonNls static final DataItems FACTORY = new DataItems(CTGConstants.class, "ctg.format"); //$NON-NLS-1$

    /**
     * Name of the leading field in the format definition; the static block below looks up this
     * name and fixes its value.
     */
    @NonNls static final String EYE_CATCHER_NAME = "EyeCatcher"; //$NON-NLS-1$

    /**
     * Structure and field names below are keys into the "ctg.format" data definitions, so renaming
     * one breaks the lookup of that field.
     */
    @NonNls static final String GATEWAY = "Gateway"; //$NON-NLS-1$
    @NonNls static final String HANDSHAKE = "Handshake"; //$NON-NLS-1$
    @NonNls static final String ECI_REQUEST = "ECI_Request"; //$NON-NLS-1$
    @NonNls static final String LIST_SYSTEMS_REQUEST = "List_Request"; //$NON-NLS-1$
    @NonNls static final String LINK_REQUEST = "Link_Request"; //$NON-NLS-1$
    @NonNls static final String ECI_REPLY = "ECI_Reply"; //$NON-NLS-1$
    @NonNls static final String LIST_SYSTEMS_REPLY = "List_Reply"; //$NON-NLS-1$
    @NonNls static final String LINK_REPLY = "Link_Reply"; //$NON-NLS-1$
    @NonNls static final String TERMINATING = "Terminating"; //$NON-NLS-1$

    // general
    @NonNls static final String VERSION = "Version"; //$NON-NLS-1$
    /**
     * Field keys shared by every message kind.
     */
    @NonNls static final String FLOW_TYPE = "FlowType"; //$NON-NLS-1$
    @NonNls static final String MESSAGE_ID = "MessageId"; //$NON-NLS-1$
    @NonNls static final String RETURN_CODE = "ReturnCode"; //$NON-NLS-1$
    @NonNls static final String TYPE = "Type"; //$NON-NLS-1$

    // handshake
    @NonNls static final String HAS_SECURITY = "HasSecurity"; //$NON-NLS-1$
    @NonNls static final String PAYLOAD = "Payload"; //$NON-NLS-1$
    @NonNls static final String LANGUAGE = "Language"; //$NON-NLS-1$
    @NonNls static final String COUNTRY = "Country"; //$NON-NLS-1$
    @NonNls static final String JVM_TEXT = "JVMText"; //$NON-NLS-1$
    @NonNls static final String SERVER_CLASS = "ServerClass"; //$NON-NLS-1$

    // request
    @NonNls static final String CLIENT_APPL_ID = "CApplId"; //$NON-NLS-1$
    @NonNls static final String CALL_TYPE = "CallType"; //$NON-NLS-1$
    @NonNls static final String SWITCH_1 = "switch_1"; //$NON-NLS-1$

    // list systems
    @NonNls static final String SYSTEM_COUNT = "SystemCount"; //$NON-NLS-1$

    // reply
    @NonNls static final String CICSRC = "CICSRC"; //$NON-NLS-1$
    @NonNls static final String ABEND_CODE = "ABENDCode"; //$NON-NLS-1$
    /**
     * Property key rather than a wire field name, used to pad the ABEND code.
     */
    @NonNls static final String ABEND_CODE_PAD = "lisa.vse.ctg.pad.ABENDCode"; //$NON-NLS-1$
    @NonNls static final String ENTRIES = "Entries"; //$NON-NLS-1$
    @NonNls static final String NAME = "Name"; //$NON-NLS-1$
    @NonNls static final String DESCRIPTION = "Description"; //$NON-NLS-1$
    @NonNls static final String EXTEND_MODE = "ExtendMode"; //$NON-NLS-1$
    @NonNls static final String LUW_TOKEN = "LUWToken"; //$NON-NLS-1$
    @NonNls static final String MESSAGE_QUALIFIER = "MessageQualifier"; //$NON-NLS-1$
    @NonNls static final String USE_CALLBACK = "UseCallback"; //$NON-NLS-1$
    @NonNls static final String OLD_REGION = "OldRegion"; //$NON-NLS-1$

    // ECI request
    @NonNls static final String CICS_REGION = "CICSRegion"; //$NON-NLS-1$
    @NonNls static final String CICS_USER = "CICSUser"; //$NON-NLS-1$
    @NonNls static final String CICS_PASSWORD = "CICSPassword"; //$NON-NLS-1$
    @NonNls static final String CICS_PROGRAM = "CICSProgram"; //$NON-NLS-1$
    @NonNls static final String CICS_TRANS_ID = "CICSTransID"; //$NON-NLS-1$
    @NonNls static final String ECI_TIMEOUT = "ECITimeout"; //$NON-NLS-1$
    @NonNls static final String AUTO_MSG_QUALIFIER = "AutoMsgQualifier"; //$NON-NLS-1$
    @NonNls static final String COMMAREA = "COMMAREA"; //$NON-NLS-1$

    // link request
    @NonNls static final String CHANNEL = "Channel"; //$NON-NLS-1$
    @NonNls static final String CONTAINER = "Container"; //$NON-NLS-1$
    @NonNls static final String READ_ONLY = "ReadOnly"; //$NON-NLS-1$

    // link reply
    @NonNls static final String CCSID = "CCSID"; //$NON-NLS-1$
    @NonNls static final String DATA_TYPE = "DataType"; //$NON-NLS-1$
    @NonNls static final String DATA = "Data"; //$NON-NLS-1$
    @NonNls static final String RESERVED_1 = "Reserved_1"; //$NON-NLS-1$

    // default values
    @NonNls static final String OK = "OK"; //$NON-NLS-1$
    /**
     * Fallback text used when a value cannot be determined.
     */
    @NonNls static final String UNKNOWN = "(unknown)"; //$NON-NLS-1$

    @NonNls static final String BASE_TYPE = "BASE"; //$NON-NLS-1$
    @NonNls static final String ECI_TYPE = "ECI"; //$NON-NLS-1$

    /**
     * Operation name for list-systems requests; the copybook protocol skips payload conversion for
     * it.
     */
    @NonNls static final String LIST_SYSTEMS_OPERATION = "ListSystems"; //$NON-NLS-1$

    /**
     * Built once when the class loads and shared by every user; it always carries
     * EYE_CATCHER_VALUE.
     */
    static final OrdinalField EYE_CATCHER_FIELD;

    static {
        // The cast assumes the format definition declares EyeCatcher as an ordinal field; any
        // other type fails class initialisation with a ClassCastException.
        EYE_CATCHER_FIELD = (OrdinalField) FACTORY.createDataItem(EYE_CATCHER_NAME);
        EYE_CATCHER_FIELD.setValue(EYE_CATCHER_VALUE);
    }
}
