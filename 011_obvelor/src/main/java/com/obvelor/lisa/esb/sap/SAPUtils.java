/*
 * Builds SAP JCo client connection settings and resolves JCo destinations for the ESB steps.
 * Connection fields from a JCoDestinationAsset become a Properties object keyed by jco.client
 * names, and any non-empty advanced settings are then laid over them. getDestination registers
 * that result with LISAJCoDestinationDataProvider under the asset's key before asking
 * JCoDestinationManager for the destination. The default advanced-settings list defines which
 * advanced keys exist and, once sorted, the order used to build a compact string of their values.
 * IDoc status numbers are mapped to text through a table loaded once from the module resources.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;

import java.util.Properties;

import org.apache.log4j.Logger;

public class SAPUtils {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    public static final String TRANSACTION_ID = "lisa." + "SAP_TRANSACTION_ID";
    private static final Logger log = Logger.getLogger(SAPUtils.class);

	/**
	 * Filled once at class load from every resource whose key starts with the status-code prefix.
	 * getIDocStatusDescription indexes it directly by the numeric status, so each array position
	 * must equal its status number.
	 */
	private static final String[] STATUS_CODES = ModuleESB.resources.getAll ("sap.jco.conn.idoc.status.code.");  
	    
    /**
     * Only non-empty arguments become properties, so a blank value leaves its key absent rather
     * than set to an empty string. The host goes under exactly one key: jco.client.mshost when
     * isMsHost is true, jco.client.ashost otherwise. For example, isMsHost=true with host "h1"
     * yields jco.client.mshost=h1 and no ashost entry. extraProps is merged last, so its non-empty
     * values replace any of these base settings. A new Properties object is returned on every
     * call.
     */
    public static Properties buildDestinationConnectionProperties(
                                                                  String host,
                                                                  String sysnr,
                                                                  String user,
                                                                  String password,
                                                                  boolean isMsHost,
                                                                  String client,
                                                                  String group,
                                                                  String r3Name,
                                                                  ParameterList extraProps) {
                        
        Properties props = new Properties();          
                    
        if(isMsHost) {
            if (!StrUtil.isEmpty(host)) {
                props.setProperty("jco.client.mshost", host);
            }             
        } else {
            if (!StrUtil.isEmpty(host)) {
                props.setProperty("jco.client.ashost", host);
            }               
        }

        if (!StrUtil.isEmpty(sysnr)) {
            props.setProperty("jco.client.sysnr", sysnr);
        }

        if (!StrUtil.isEmpty(client)) {
            props.setProperty("jco.client.client", client);
        }

        if (!StrUtil.isEmpty(user)) {
            props.setProperty("jco.client.user", user);
        }

        if (!StrUtil.isEmpty(password)) {
            props.setProperty("jco.client.passwd", password);
        }

        if (!StrUtil.isEmpty(group)) {
            props.setProperty("jco.client.group", group);
        }

        if (!StrUtil.isEmpty(r3Name)) {
            props.setProperty("jco.client.r3name", r3Name);
        }   
       
        // Merging after the base keys lets an advanced setting with the same key, such as
        // jco.client.client, win over the field set above.
        mergeOverrideJcoProperties(props, extraProps);
        
        return props;                    
    }

    /**
     * Returns null for a null asset. Whether the host is treated as a message server is decided by
     * JCoStepBase.isMSHostType from the asset's r3 name, not by a separate field. The asset's
     * advanced settings are passed through as the override list.
     */
    public static Properties buildDestinationConnectionProperties(JCoDestinationAsset destAsset) { 
        if(destAsset != null) {
            return buildDestinationConnectionProperties(destAsset.getHost(), destAsset.getSysnr(),
                                                         destAsset.getUser(), destAsset.getPassword(),
                                                         JCoStepBase.isMSHostType(destAsset.getR3Name()),
                                                         destAsset.getClient(), destAsset.getGroup(),
                                                         destAsset.getR3Name(), destAsset.getAdvancedConnSettings(false));
        }
        return null;
    }
    
    /**
     * Appends one entry per supported advanced JCo setting, each pairing a label text read from
     * the ModuleESB resources with a jco.client or jco.destination property name. Every default
     * value is empty except jco.client.lang, which defaults to "en". When such a list is the
     * override list for buildDestinationConnectionProperties, the merge skips the empty entries,
     * so only filled-in values and the language default reach the properties. Adding or removing
     * an entry here also changes the layout of getClientAdvancedConnectionPropertiesString.
     */
    public static void addDefaultClientAdvancedConnectionProperties(ParameterList params) {
        //alias user
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.alias.user"), "jco.client.alias_user", ""));
        //language
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.lang"), "jco.client.lang", "en"));
        //sap router String
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.client.sap.router"), "jco.client.saprouter", ""));

        //start of string parms
        //message server port
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.msg.server.port"), "jco.client.msserv", ""));
        //gateway host
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.gateway.host"), "jco.client.gwhost", ""));
        //gateway service
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.gateway.service"), "jco.client.gwserv", ""));
        //external program id
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.prog.id"), "jco.client.tpname", ""));
        //external program host
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.ext.prog.host"), "jco.client.tphost", ""));
        //host type
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.host.type"), "jco.client.type", ""));
        //enable client trace
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.enable.client.trace"), "jco.client.trace", ""));
        //enable cpic trace
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.enable.cpic.trace"), "jco.client.cpic_trace", ""));
        //code page
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.codepage"), "jco.client.codepage", ""));
         //use single sign-on ticket
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.use.sso.ticket"), "jco.client.getsso2", ""));
        //logon ticket cookie
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.logon.ticket.cookie"), "jco.client.mysapsso2", ""));
        //logon ticket x509 cert
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.logon.ticket.x509cert"), "jco.client.x509cert", ""));        
        //check if logon connections are open
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.logon.check.open"), "jco.client.lcheck", ""));

        //client snc mode
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.client.snc.mode"), "jco.client.snc_mode", ""));
        //snc partner name
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.snc.partner.name"), "jco.client.snc_partnername", ""));
        //snc quality of protection level
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.client.snc.level"), "jco.client.snc_qop", ""));
        //snc name
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.client.snc.name"), "jco.client.snc_myname", ""));
        //snc lib
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.client.snc.lib"), "jco.client.snc_lib", ""));
        
        //end string parms
        //start of numeric parms
        //max number of active connections
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.max.active.conn"), "jco.destination.peak_limit", ""));
        //pool capacity
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.pool.capacity"), "jco.destination.pool_capacity", ""));
        //connection expiration time
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.conn.expire.time"), "jco.destination.expiration_time", ""));
        //expiration check period
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.released.conn.check.period"), "jco.destination.expiration_check_period", ""));
        //max get time
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.max.conn.wait.time"), "jco.destination.max_get_client_time", ""));        
        
        //end numeric parms
        
        //start client repository parms
        //client repository destination
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.client.repository.dest"), "jco.destination.repository_destination", ""));        
        //repository user
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.repository.user"), "jco.destination.repository.user", ""));        
        //repository password
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.repository.password"), "jco.destination.repository.passwd", ""));        
        //repository snc mode
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.repository.sync.mode"), "jco.destination.repository.snc_mode", ""));        
        //end client repository parms   
        
        //start logon parms
        //auth type
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.auth.type"), "jco.destination.auth_type", ""));
        //user id
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.user.id"), "jco.destination.user_id", ""));
        //external id
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.ext.id"), "jco.client.extid_data", ""));
        //external id type
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.ext.id.type"), "jco.client.extid_type", ""));
        
        //end logon parms 
        
        //start properties
        //start sap ui
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.start.sap.ui"), "jco.client.use_sapgui", ""));
        //enable table management
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.enable.table.param.mgmt"), "jco.client.delta", ""));
        //deny password use
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.deny.password.use"), "jco.client.deny_initial_password", ""));
        //turn off single sign on access
        params.addParameter(new Parameter(ModuleESB.resources.get("sap.jco.conn.adv.opt.turnoff.sso"), "jco.client.snc_sso", ""));
        
        //end properties
    }
    
    /**
     * Sorting on keys gives a fixed, name-based order that does not depend on the insertion order
     * above. getClientAdvancedConnectionPropertiesString relies on that order.
     */
    public static ParameterList getDefaultClientAdvancedConnectionProperties() {
        ParameterList params = new ParameterList();
        addDefaultClientAdvancedConnectionProperties(params);
        params.sortOnKeys();
        return params;
    }
        
    /**
     * Walks the sorted default keys and appends pl's value for each, followed by an underscore.
     * The output therefore has one underscore-terminated slot per default key, even when values
     * are empty. For example, with only the keys jco.client.lang and jco.client.saprouter, the
     * values "en" and "" produce "en__". Keys in pl that are not in the default list are ignored,
     * and a null pl fails with a NullPointerException.
     */
    public static String getClientAdvancedConnectionPropertiesString(ParameterList pl) {
        StringBuffer sb = new StringBuffer();
        
        ParameterList plDefault = getDefaultClientAdvancedConnectionProperties();
        String[] keys = plDefault.getKeyArray();
        for(String key : keys) {
            sb.append(pl.getParameterValue(key)).append("_");
        }
        return sb.toString();
    }
    
    /**
     * Copies each override whose value is non-empty into props, replacing any existing value for
     * that key. Empty values are skipped, so an override can never clear a base property. A null
     * or empty list leaves props unchanged. If the same key appears twice with non-empty values,
     * the later entry wins because the list is walked in order.
     */
    private static void mergeOverrideJcoProperties(Properties props, ParameterList extraProps) {
        if(extraProps != null && extraProps.size() > 0) {
            String key = null;
            String val = null;
            for(Parameter prm : extraProps) {
                key = prm.getKey();
                val = prm.getValue();
                if(!StrUtil.isEmpty(val)) {
                    if(props.containsKey(key)) {
                        props.remove(key);
                    }
                    props.put(key, val);
                }
            }
        }
    }    
            
    /**
     * The status string must parse as a decimal integer, otherwise Integer.valueOf throws
     * NumberFormatException. A number below zero, or at or beyond the table length, throws
     * ArrayIndexOutOfBoundsException. For example, status "3" returns STATUS_CODES[3].
     */
    public static String getIDocStatusDescription(String status) {
        return STATUS_CODES[ Integer.valueOf(status).intValue() ];
    }
    
    /**
     * Registers the asset's connection properties with LISAJCoDestinationDataProvider only when
     * its key is not already present. Once a key is registered, later calls with the same key
     * reuse what was registered first rather than rebuilding from the asset. A null asset throws a
     * NullPointerException at the key lookup. Registration has to come before
     * JCoDestinationManager.getDestination, which resolves the destination by that key name.
     */
    public static JCoDestination getDestination(JCoDestinationAsset destAsset) throws JCoException {        
        String destinationKey = destAsset.getDestinationKeyName();
        if(!LISAJCoDestinationDataProvider.contains(destinationKey)) {
            Properties props = buildDestinationConnectionProperties(destAsset);
            LISAJCoDestinationDataProvider.addDestination(destinationKey, props);
        }     
        
        JCoDestination destination =  JCoDestinationManager.getDestination(destinationKey);
        
        // The attribute dump is fetched only when debug logging is on, which keeps the call off
        // the normal path.
        if (log.isDebugEnabled()) {
            log.debug("SAP Connection Details: ");
            log.debug(destination.getAttributes());
        }
        
        return destination;        
    }
}
