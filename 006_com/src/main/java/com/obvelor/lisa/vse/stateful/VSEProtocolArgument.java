package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.util.CmdLineArgument;

import java.util.ArrayList;
import java.util.List;

/**
 * VSE Global protocol specifier for the command line
 */
public class VSEProtocolArgument extends CmdLineArgument<ProtocolInfo> {
    @NonNls
    private static final String DESC_PREFIX="vsi.manager.";
    @NonNls
    private static final String BAD_ARG_PREFIX="vsi.manager.bad.";

    /**
     * Starts as every protocol of the subclass's types; Data may replace it with a narrower copy
     * after super() returns, so getDescription and validate read whichever array is current.
     */
    protected ProtocolInfo[] infos;
    private String badArgMessage;

    /**
     * The resource prefix picks both the usage text and the rejection message, so a new switch
     * needs both keys under its prefix.
     */
    VSEProtocolArgument(String rezDefPrefix, char shortSwitch, String longSwitch, ProtocolInfo[] p) {
        super(shortSwitch, longSwitch, "protocol", ModuleLegacy.resources.get(DESC_PREFIX+rezDefPrefix, new String[0]));
        infos=p;
        badArgMessage=ModuleLegacy.resources.get(BAD_ARG_PREFIX+rezDefPrefix, new String[0]);
    }

    /**
     * Get a formatted description of valid values, using the argument description
     *
     * @return the formatted value description
     */
    @Override
    public String getDescription() {
        StringBuilder buffer = new StringBuilder(super.getDescription());
        buffer.append(ModuleVSE.resources.get("autogen.vse.stateful.VSEProtocolArgument.str.0", new String[0])); //$NON-NLS-1$
        // One indented line per allowed protocol name, in array order; an empty array leaves only
        // the header text.
        for(ProtocolInfo info : infos) {
            buffer.append("\n                   ").append(info.getName());
        }
        return buffer.toString();
    }

    /**
     * validate the arg
     *
     * @param arg the arg to validate
     * @return null if valid, else a string describing the problem and how to correct it
     */
    public String validate(String arg) {
        // Exact, case-sensitive match on the name; a null arg matches nothing and gets the
        // rejection message.
        for(ProtocolInfo info : infos) {
            if(info.getName().equals(arg)) {
                return null;
            }
        }
        return badArgMessage;
    }

    /**
     * convert the arg to object form
     *
     * @param arg the arg to convert
     * @return the object form
     */
    @Override
    public ProtocolInfo asObject(String arg) {
        // Looks the name up again across all protocols, not just this switch's array, so it should
        // only be called after validate accepts the arg.
        return ProtocolInfo.getProtocolInfoByProtocolName(arg);
    }

    /**
     * Types which interact with transport protocols
     */
    private static final ProtocolInfo.Type[] TRANSPORTS=new ProtocolInfo.Type[] {
        ProtocolInfo.Type.TRANSPORT, ProtocolInfo.Type.HYBRID, ProtocolInfo.Type.STANDALONE
    };

    /**
     * -t switch
     */
    public static final class Transport extends VSEProtocolArgument {
        public Transport() {
            super("transport", 't', "transport", ProtocolInfo.getProtocolInfos(false, TRANSPORTS));
        }
    }

    /**
     * Data protocols
     */
    static class Data extends VSEProtocolArgument {
        public Data(String rezDefString, char shortArg, String longArg, String reqOrRespFlag) {
            super(rezDefString, shortArg, longArg, ProtocolInfo.getProtocolInfos(false, ProtocolInfo.Type.DATA));
            // A null flag keeps every data protocol; otherwise only those with the flag set
            // survive, and if none do the switch accepts no value.
            if(reqOrRespFlag!=null) {
                // boil down desired types
                List<ProtocolInfo> work=new ArrayList<ProtocolInfo>(infos.length);
                for(ProtocolInfo info : infos) {
                    if(info.isSet(reqOrRespFlag)) {
                        work.add(info);
                    }
                }
                // Replaces the inherited array only after the filter has finished, so a partly
                // filtered list is never visible.
                infos=work.toArray(new ProtocolInfo[work.size()]);
            }
        }
    }

    /**
     * Data protocols of type REQ
     */
    public static final class RequestData extends Data {
        public RequestData() {
            super("request.data", 'r', "request-data", "REQ");
        }
    }

    /**
     * Data protocols of type RESP
     */
    public static final class ResponseData extends Data {
        public ResponseData() {
            super("response.data", 'R', "response-data", "RESP");
        }
    }
}
