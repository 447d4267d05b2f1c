/*
 * Holds date and time formatters for web service values. Each is built once, at class load, from a
 * pattern read from the module's resource bundle and passed through ResourceLoader.undoPseudoL10N.
 */
package com.obvelor.lisa.ws.nx;

import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.ws.ModuleWS;

import java.text.SimpleDateFormat;

/**
 * Helper class for WS Date parsing and formatting.
 */
public class WSDateUtils
{
    
    /**
     * The instances are static and shared. SimpleDateFormat keeps its parse and format state
     * inside the object, so code using one from several threads must synchronize on it.
     */
    public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleWS.resources.get("autogen.ws.nx.WSDateUtils.str.0")));
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleWS.resources.get("autogen.ws.nx.WSDateUtils.str.1")));
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleWS.resources.get("autogen.ws.nx.WSDateUtils.str.2")));
    public static final SimpleDateFormat GYEARMONTH_FORMAT = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleWS.resources.get("autogen.ws.nx.WSDateUtils.str.3"))); 
    public static final SimpleDateFormat GYEAR_FORMAT = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleWS.resources.get("autogen.ws.nx.WSDateUtils.str.4")));
    public static final SimpleDateFormat GMONTHDAY_FORMAT = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleWS.resources.get("autogen.ws.nx.WSDateUtils.str.5")));
    public static final SimpleDateFormat GDAY_FORMAT = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleWS.resources.get("autogen.ws.nx.WSDateUtils.str.6")));
    public static final SimpleDateFormat GMONTH_FORMAT = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleWS.resources.get("autogen.ws.nx.WSDateUtils.str.7")));
	/**
	 * Its pattern comes from a resource key under the WsseClientHandler prefix rather than one of
	 * this class's own autogen keys.
	 */
	public static final SimpleDateFormat DATETIMESTAMP_FORMAT = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleWS.resources.get("autogen.dynexec.axis.WsseClientHandler.str.12")));
	
}//class WSDateUtils
