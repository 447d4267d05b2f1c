/*
 * Holds the CICS virtualization settings, turns them to and from JSON, and decides whether a
 * recording can start. initConfig reads an element list and an optional program-list request from
 * JSON. Each problem it finds is added to the recording details as a validation message; nothing
 * is thrown. miscProcessing then asks CICSProtocolConfigMessaging for the connected regions and
 * sets the status. getConfigProperties writes the elements, regions and status back out.
 * isRecordable is true only when status is OK and both the element list and the region list are
 * non-empty, so miscProcessing has to succeed after initConfig has run.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.MiscConfigProcessing;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingValidationMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CICSProtocolConfig extends TransportProtocolConfig implements MiscConfigProcessing
{
    private static final long serialVersionUID = 1L;
    /**
     * Only the failure path of miscProcessing logs through this.
     */
    private static Logger log = LoggerFactory.getLogger(CICSProtocolConfig.class);
    @NonNls public static final String PROTOCOL_NAME              = "CICS";
    @NonNls public static final String PROTOCOL_VERSION           = "1.0";
    /**
     * Every validation message raised by this class carries this category.
     */
    @NonNls public static final String CICS_CONFIGURATION_CATEGORY = "CICSConfiguration";


    /**
     * Resolved once, when the class loads; each message pairs with one check in initConfig.
     */
    private static final String MSG_INVALID_VIRUALIZATION_TYPE  = ModuleVSE.resources.get("Mainframe.CICSLink.Protocol.Config.Err01");
    private static final String MSG_MISSING_VIRUALIZATION_TYPE  = ModuleVSE.resources.get("Mainframe.CICSLink.Protocol.Config.Err02");
    private static final String MSG_MISSING_VIRUALIZATION_NAME  = ModuleVSE.resources.get("Mainframe.CICSLink.Protocol.Config.Err03");
    private static final String MSG_MISSING_CALLER              = ModuleVSE.resources.get("Mainframe.CICSLink.Protocol.Config.Err04");
    private static final String MSG_MISSING_LPAR                = ModuleVSE.resources.get("Mainframe.CICSLink.Protocol.Config.Err05");
    private static final String MSG_MISSING_LINK                = ModuleVSE.resources.get("Mainframe.CICSLink.Protocol.Config.Err06");
    private static final String MSG_MISSING_REGION              = ModuleVSE.resources.get("Mainframe.CICSLink.Protocol.Config.Err07");
    private static final String MSG_MISSING_PREFIX              = ModuleVSE.resources.get("Mainframe.CICSLink.Protocol.Config.Err08");
    private static final String MSG_MISSING_MAX                 = ModuleVSE.resources.get("Mainframe.CICSLink.Protocol.Config.Err09");

    /**
     * The programList object is optional; prefix and max are read from inside it.
     */
    @NonNls public static final String PROGRAM_LIST               = "programList";
    @NonNls public static final String PROGRAM_LIST_MAX           = "max";
    @NonNls public static final String PROGRAM_LIST_PREFIX        = "prefix";
    /**
     * Used both when reading elements in initConfig and when writing them in getConfigProperties,
     * so the two stay symmetric.
     */
    @NonNls public static final String ELEMENTS                   = "elements";
    @NonNls public static final String VIRTUALIZE_TYPE            = "type";
    @NonNls public static final String VIRTUALIZE_NAME            = "name";
    @NonNls public static final String CALLING_PROGRAM            = "callingProgram";
    @NonNls public static final String REGION_NAME                = "region";
    @NonNls public static final String LPAR_NAME                  = "lpar";
    @NonNls public static final String LINK_ID                    = "linkId";
    @NonNls public static final String FILTERS                    = "filters";
    /**
     * REGIONS and STATUS are written by getConfigProperties but never read by initConfig.
     */
    @NonNls public static final String REGIONS                    = "regions";
    @NonNls public static final String STATUS                     = "status";

    // Filters
    @NonNls public static final  String USER_ID           = "userId";
    /**
     * TRANS_ID and EIB_TRANS_ID are shared by both filter kinds; the others belong to only one
     * kind.
     */
    @NonNls public static final  String SYS_ID            = "sysId";
    @NonNls public static final  String TRANS_ID          = "transId";
    @NonNls public static final  String EIB_TRANS_ID      = "eibTransId";
    @NonNls public static final  String CONNECTION_NAME   = "connectionName";
    @NonNls public static final  String CONNECTION_TYPE   = "connectionType";
    /**
     * initConfig upper-cases the type, so the case-sensitive equals checks in this class still
     * match input such as "link".
     */
    @NonNls private static final String TYPE_LINK         = "LINK";
    @NonNls private static final String TYPE_DTP          = "DTP";

    /**
     * One configured target; initConfig assigns its fields directly rather than through the
     * setters.
     */
    public class Elements implements Serializable
    {
        private String            type;
        private String            name;
        private String            caller;
        private String            region;
        private String            lpar;
        private String            link;
        /**
         * Stays null unless the JSON entry has a filters object and the type is LINK or DTP; its
         * runtime class then follows the type.
         */
        private ElementFilters    filters;

        public String getLink() { return link; }
        public void setLink(String link) { this.link = link; }

        public String getLpar() { return lpar; }
        public void setLpar(String lpar) { this.lpar = lpar; }

        public String getRegion() { return region; }
        public void setRegion(String region) { this.region = region; }

        public String getCaller() { return caller; }
        public void setCaller(String caller) { this.caller = caller; }

        public String getName() { return name; }
        public void setName(String name)  { this.name = name; }

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }

        /**
         * Returns the empty base type, so callers must cast to LinkFilter or DTPFilter according
         * to getType.
         */
        public ElementFilters getElementFilters() { return this.filters; }

        @Override
        public String toString()
        {
            // Filters are left out of this text.
            return "Type: "+ type + " Name: "+ name + " Caller: "+ caller + " Region: "+ region + " LPAR: "+ lpar + " Link: " + link;
        }

    }

    /**
     * Empty base that lets one field hold either filter kind.
     */
    private class ElementFilters implements Serializable
    {

    }

    /**
     * Filled only by initConfig, from the entry's filters object when the type is LINK; it exposes
     * getters only.
     */
    public class LinkFilter extends ElementFilters
    {
        private String userId;
        private String sysId;
        private String transId;
        private String eibTransId;

        public String getUserId() { return userId; }
        public String getSysId() { return sysId; }
        public String getTransId() { return transId; }
        public String getEibTransId() { return eibTransId; }
    }

    /**
     * Filled only by initConfig when the type is DTP; a missing key becomes an empty string
     * through optString.
     */
    public class DTPFilter extends ElementFilters
    {
        private String connectionName;
        private String connectionType;
        private String transId;
        private String eibTransId;

        public String getConnectionName() { return connectionName; }
        public String getConnectionType() { return connectionType; }
        public String getTransId() {return transId; }
        public String getEibTransId() {return eibTransId; }

    }

    /**
     * Replaced as a whole when the input JSON has an elements key and left untouched otherwise.
     */
    private ArrayList<Elements> elements = new ArrayList<Elements>();
    /**
     * Each entry is the text of a JSON object, because getConfigProperties parses every entry with
     * new JSONObject and would fail on anything else.
     */
    private ArrayList<String> regions = new ArrayList<String>();
    /**
     * Starts as Initial; miscProcessing sets OK or Error, and only OK makes the config recordable.
     */
    private enum Status
    {
        OK("OK"),
        Initial("Initial"),
        Error("Error");

        private final String state;

        private Status(String value)
        {
            state = value;
        }

        public String getValue() { return state; }

        /**
         * Exact, case-sensitive match on the stored text; unknown text gives null rather than an
         * exception.
         */
        public static Status getType(String value)
        {
            for (Status v: values())
            {
                if (v.getValue().equals(value))  return v;
            }
            return null;
        }
    }

    private Status status = Status.Initial;
    /**
     * Set again on every initConfig call; miscProcessing passes it on to the region query.
     */
    private boolean getProgramList = false;
    /**
     * Prefix and max keep their previous values (first "" and 10) when programList omits them.
     */
    private String programListPrefix = "";
    private int programListMax = 10;

    public CICSProtocolConfig()
    {
    }

    public List<Elements> getElements()
    {
        return elements;
    }

    public void addRegion(String region)
    {
        regions.add(region);
    }

    /**
     * A null json returns without changing anything. Invalid entries are still added to the list;
     * their problems go into details as ERROR messages.
     */
    protected void initConfig(JSONObject json, VSRecordingDetails details) throws JSONException
    {
        if ( json == null )
        {
            return ;
        }

        if ( json.has("elements") )
        {
            elements.clear();
            JSONArray el = json.optJSONArray("elements");
            for (int i = 0; i < el.length(); i++)
            {
                JSONObject jsonObj = el.getJSONObject(i);

                Elements e = new Elements();
                // trimToEmpty turns a missing key (optString gives "") or blank text into "", so
                // type is never null in later checks.
                e.type = StringUtils.trimToEmpty(jsonObj.optString(VIRTUALIZE_TYPE)).toUpperCase();
                if ( !e.type.isEmpty() )
                {
                    // Anything other than LINK or DTP is reported as invalid but still stored.
                    if ( !e.type.equalsIgnoreCase(TYPE_DTP) && !e.type.equalsIgnoreCase(TYPE_LINK) )
                    {
                        details.addMessage(new VSRecordingValidationMessage("ERROR", CICS_CONFIGURATION_CATEGORY, MSG_INVALID_VIRUALIZATION_TYPE));
                    }
                }
                else
                {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", CICS_CONFIGURATION_CATEGORY, MSG_MISSING_VIRUALIZATION_TYPE));
                }

                // LINK entries must name the program; DTP entries must name the calling program
                // instead.
                e.name = jsonObj.optString(VIRTUALIZE_NAME);
                if (e.type.equalsIgnoreCase(TYPE_LINK) && StringUtils.trimToEmpty(e.name).isEmpty() )
                {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", CICS_CONFIGURATION_CATEGORY, MSG_MISSING_VIRUALIZATION_NAME));
                }

                e.caller = jsonObj.optString(CALLING_PROGRAM);
                if (e.type.equalsIgnoreCase(TYPE_DTP) && StringUtils.trimToEmpty(e.caller).isEmpty() )
                {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", CICS_CONFIGURATION_CATEGORY, MSG_MISSING_CALLER));
                }

                // LPAR and link ID are required for every type.
                e.lpar = jsonObj.optString(LPAR_NAME);
                if( StringUtils.trimToEmpty(e.lpar).isEmpty())
                {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", CICS_CONFIGURATION_CATEGORY, MSG_MISSING_LPAR));
                }

                e.link = jsonObj.optString(LINK_ID);
                if( StringUtils.trimToEmpty(e.link).isEmpty())
                {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", CICS_CONFIGURATION_CATEGORY, MSG_MISSING_LINK));
                }

                e.region = jsonObj.optString(REGION_NAME);
                // This fires only when LPAR is blank as well, so an entry missing both LPAR and
                // region gets two messages, LPAR first; a region given alone is not checked.
                if( StringUtils.trimToEmpty(e.lpar).isEmpty() && StringUtils.trimToEmpty(e.region).isEmpty())
                {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", CICS_CONFIGURATION_CATEGORY, MSG_MISSING_REGION));
                }

                // getJSONObject throws JSONException if filters is not an object. An invalid type
                // leaves filters null.
                if ( jsonObj.has(FILTERS) )
                {
                    JSONObject child = jsonObj.getJSONObject(FILTERS);
                    if (e.type.equals(TYPE_LINK))
                    {
                        LinkFilter linkFilter = new LinkFilter();
                        linkFilter.userId = child.optString(USER_ID);
                        linkFilter.sysId = child.optString(SYS_ID);
                        linkFilter.transId = child.optString(TRANS_ID);
                        linkFilter.eibTransId = child.optString(EIB_TRANS_ID);
                        e.filters = linkFilter;
                    }
                    else
                    if (e.type.equals(TYPE_DTP))
                    {
                        DTPFilter dtpFilter = new DTPFilter();
                        dtpFilter.connectionName = child.optString(CONNECTION_NAME);
                        dtpFilter.connectionType = child.optString(CONNECTION_TYPE);
                        dtpFilter.transId = child.optString(TRANS_ID);
                        dtpFilter.eibTransId = child.optString(EIB_TRANS_ID);
                        e.filters = dtpFilter;
                    }
                }

                elements.add(e);
            }
        }
        // Reset first, so input without programList turns program listing off even if an earlier
        // call turned it on.
        getProgramList = false;
        if (json.has(PROGRAM_LIST))
        {
            getProgramList = true;
            JSONObject pl = json.getJSONObject(PROGRAM_LIST);
            if ( pl.has(PROGRAM_LIST_PREFIX))
            {
                programListPrefix = pl.optString(PROGRAM_LIST_PREFIX);
            }
            else
            {
                details.addMessage(new VSRecordingValidationMessage("ERROR", CICS_CONFIGURATION_CATEGORY, MSG_MISSING_PREFIX));
            }
            if ( pl.has(PROGRAM_LIST_MAX))
            {
                // optInt gives 0 when the value is not numeric.
                programListMax = pl.optInt(PROGRAM_LIST_MAX);
            }
            else
            {
                details.addMessage(new VSRecordingValidationMessage("ERROR", CICS_CONFIGURATION_CATEGORY, MSG_MISSING_MAX));
            }
        }
    }

    /**
     * Every element gets a filters object, written empty when it has no filter; regions and status
     * come from the last miscProcessing.
     */
    protected JSONObject getConfigProperties(boolean includeTransientFields, String toVersion) throws JSONException
    {
        JSONArray arr = new JSONArray();
        JSONObject json = new JSONObject();
        for ( Elements element : elements )
        {
            JSONObject jsonObject = new JSONObject();
            JSONObject filter = new JSONObject();
            jsonObject.put(VIRTUALIZE_TYPE, element.type);
            jsonObject.put(VIRTUALIZE_NAME, element.name);
            jsonObject.put(CALLING_PROGRAM, element.caller);
            jsonObject.put(REGION_NAME, element.region);
            jsonObject.put(LPAR_NAME, element.lpar);
            jsonObject.put(LINK_ID, element.link);

            // The cast below holds because initConfig picked the filter class with these same
            // equals checks on the upper-cased type.
            if ( element.type.equals(TYPE_LINK))
            {
                if ( element.filters != null )
                {
                    LinkFilter linkFilter = (LinkFilter)element.filters;
                    filter.put(USER_ID, linkFilter.userId);
                    filter.put(SYS_ID, linkFilter.sysId);
                    filter.put(TRANS_ID, linkFilter.transId);
                    filter.put(EIB_TRANS_ID, linkFilter.eibTransId);
                }
            }
            else
            if ( element.type.equals(TYPE_DTP) )
            {
                if ( element.filters != null )
                {
                    DTPFilter dtpFilter = (DTPFilter)element.filters;
                    filter.put(CONNECTION_NAME, dtpFilter.connectionName);
                    filter.put(CONNECTION_TYPE, dtpFilter.connectionType);
                    filter.put(TRANS_ID, dtpFilter.transId);
                    filter.put(EIB_TRANS_ID, dtpFilter.eibTransId);
                }
            }
            // Reading this back with initConfig gives a LINK or DTP element a filter made of empty
            // strings instead of null.
            jsonObject.put(FILTERS, filter);
            arr.put(jsonObject);
        }

        json.put(ELEMENTS, arr);

        JSONArray rgns = new JSONArray();
        for ( String rgn : regions )
        {
            // Each stored region string is parsed back into an object, such as the JSON text built
            // by getAgents.
            JSONObject rgnJson = new JSONObject(rgn);
            rgns.put(rgnJson);
        }
        json.put(REGIONS, rgns);
        // Written as its text, for example "OK".
        json.put(STATUS, status.getValue());
        return json;
    }

    /**
     * Fails fast on status, then on an empty element list, then on an empty region list.
     */
    public boolean isRecordable()
    {
        if ( status != Status.OK )
        {
            return false;
        }
        if (elements.size() == 0)
        {
            return false;
        }
        if ( regions.size() == 0 )
        {
            return false;
        }
        return true;
    }

    /**
     * Describes the first configured element by type, program, region and LPAR.
     */
    @Override
    public String getResource()
    {
        // Empty when there are no elements; for example, LINK with name PGM1, region R1 and LPAR
        // L1 gives "LINK PGM1 R1 L1", and an unknown type leaves the name empty, giving two
        // spaces.
        String ret = "";
        if (elements.size() > 0)
        {
            Elements el0 = elements.get(0);
            String name = "";
            if ( el0.type.equalsIgnoreCase(TYPE_LINK))
            {
                name = el0.name;
            }
            else
            if ( el0.type.equalsIgnoreCase(TYPE_DTP))
            {
                name = el0.caller;
            }
            ret += el0.type + " " + name + " " + el0.region  + " " + el0.lpar;
        }
        return ret;
    }

    @Override
    public void miscProcessing(VSRecordingDetails details)
    {
        // A new messaging object for each call, always released in finally.
        CICSProtocolConfigMessaging configMessaging = new CICSProtocolConfigMessaging();

        // Cleared before the query, so a failure leaves no regions and isRecordable returns false.
        regions.clear();
        // get the region information
        try
        {
            // Uses the program-list settings from the last initConfig.
            List<String> regionList = configMessaging.getAgents(getProgramList, programListPrefix, programListMax);
            for ( String region: regionList)
            {
                addRegion(region);
            }
            status = Status.OK;
        }
        catch (TimeoutException | InterruptedException | ExecutionException e)
        {
            // Restores the interrupt flag that was consumed by the blocking wait.
            if ( e instanceof InterruptedException )
            {
                Thread.currentThread().interrupt();
            }
            log.info(e.getMessage(), e);
            // The exception text is also shown to the user as an ERROR validation message.
            details.addMessage(new VSRecordingValidationMessage("ERROR", CICS_CONFIGURATION_CATEGORY, e.getMessage()));
            status = Status.Error;
            return;
        }
        finally
        {
            // Runs on success and on the early return from the catch block.
            configMessaging.cleanup();
        }
    }

    /**
     * Creates its own messaging object when none is given and cleans up only one it created; a
     * caller-supplied one is left for the caller.
     */
    private List<String> checkForDuplicates(CICSProtocolConfigMessaging configMessaging )
    {
        boolean cleanupRequired = false;
        if ( configMessaging == null )
        {
            configMessaging = new CICSProtocolConfigMessaging();
            cleanupRequired = true;
        }

        List<String> errors = configMessaging.checkForDuplicates(elements);

        if ( cleanupRequired )
        {
            configMessaging.cleanup();
        }
        return errors;
    }
}
