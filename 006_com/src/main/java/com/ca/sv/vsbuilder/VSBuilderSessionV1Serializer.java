/*
 * Builds a service-virtualization builder session from a version-1 JSON configuration, filling an
 * existing DestroyableSession in place. initFromJSON sets the session's name, dates, description
 * and navigation tolerances. It then builds a transport handler chosen by the config's protocolId
 * and attaches the listed data protocols as request or response protocols. Last, it hands the
 * transport to VSBuilderSessionConverter, which updates the session. Private inner serializers
 * each wrap one protocol object and copy JSON keys into its string-valued "Unparsed" setters. The
 * restoreDPs flag is shared state: reading a configured RestDataProtocol sets it, and after
 * conversion the session's data protocols are replaced by separately built copies.
 */
package com.ca.sv.vsbuilder;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.opaque.ODPTransportProtocolConfiguration;
import com.ca.sv.opaque.OpaqueTransportProtocol;
import com.ca.sv.remote.VSProtocolJSON;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.KeystoreConfig;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.cics.CICSCopybookDataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.cics.CICSProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser.RestUrl;
import com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads only: both output methods throw, so an instance is used once, through initFromJSON, and
 * then getBuilderSession returns the filled session.
 */
class VSBuilderSessionV1Serializer implements JSONSerializer
{

	/**
	 * The session that initFromJSON writes into; getBuilderSession returns this same object.
	 */
	private DestroyableSession builderSession;
	/**
	 * A non-null consumer means a new session is being created: a name is required, both dates are
	 * stamped and the name is passed to the consumer. A null consumer means an existing session is
	 * being updated.
	 */
	private java.util.function.Consumer<String> nameConsumer;
	/**
	 * Passed unchanged to the converter that applies the transport to the session.
	 */
	private TestExec testExec;
	/**
	 * Set to true by addDPsFromV1ConfigToTPH when an appliedDPH entry is a RestDataProtocol with a
	 * non-null config. initFromJSON reads it only after that method has run.
	 */
	private boolean restoreDPs = false;

	VSBuilderSessionV1Serializer (DestroyableSession builderSession, Consumer<String> nameConsumer, TestExec testExec) 
	{
	    this.builderSession = builderSession;
	    this.nameConsumer = nameConsumer;
	    this.testExec = testExec;
	}
	
	@Override
	public void initFromJSON(LisaJSON config) throws IOException {

        // Selects between create mode and update mode; see nameConsumer.
        if(nameConsumer !=null )
        {
            // The lambda supplies the IOException used when the required "name" string cannot be
            // consumed. The method reference stores the name on the session before the dates are
            // set.
            LisaJSON.consumeString(config, "name", this.builderSession::setName, () -> new IOException("Builder session name is required"));
            // Two separate new Date() calls, so the create and modify stamps can differ by a few
            // milliseconds.
            this.builderSession.setCreateDate(new Date());
            this.builderSession.setModifyDate(new Date());

            // Runs after setName, so the consumer receives the value just read from the config.
            nameConsumer.accept(this.builderSession.getName());
        }
        else
        {
            // Update mode keeps the existing name and create date and only refreshes the modify
            // date.
            this.builderSession.setModifyDate(new Date());
        }

        // Description is optional; when the key is absent the session's description is left
        // unchanged.
        LisaJSON.consumeString(config, "description", this.builderSession::setDescription);

        // The nested artifactGeneration object is also read again by getTPFromV1Config for
        // basePath, vsmStyle and allowDupSpecificTxns.
        LisaJSON.consumeLisaJSON(config, "artifactGeneration", artifactGeneration -> {

            LisaJSON.consumeString(artifactGeneration, "defaultLeafNavigation", this.builderSession::setDefaultLeafTolerance);
            LisaJSON.consumeString(artifactGeneration, "defaultNonLeafNavigation", this.builderSession::setDefaultNonLeafTolerance);
        });
        
        // Marks the session as migrated from the version-1 format before the transport is
        // converted.
        this.builderSession.setMigrationSource(VSBuilderSession.MigrationSource.VR2V1);
        // Null when the config has no transportProtocol object or its protocolId is not one of the
        // four handled ids. The whole data-protocol and conversion step is then skipped.
        VSBuilderTransport tp = getTPFromV1Config(config);
        if(tp != null)
        {
        	//Add both the request and response DPs to the transport before it is converted
        	addDPsFromV1ConfigToTPH(tp,config);
        	
        	// Stay null unless restoreDPs is set; they are used only inside the second restoreDPs
        	// block.
        	List<DataProtocol> reqDPs = null;
			List<DataProtocol> rspDPs = null;
			// restoreDPs reflects the call just above, so this check must follow
			// addDPsFromV1ConfigToTPH.
			if (restoreDPs) { //if a RestDataProtocol with settings was configured
				//set the Request and Response DPs aside for updating the builder session
        		VSBuilderTransport copyTp = getTPFromV1Config(config);
        		addDPsFromV1ConfigToTPH(copyTp,config); //don't amend the TP we are using to update the BuilderSession
        		reqDPs = copyTp.getRequestDataProtocols();
        		rspDPs = copyTp.getResponseDataProtocols();
        	}
			
        	//Update the transport and its associated DPs, then the builder session
        	VSBuilderSessionConverter.getInstance(builderSession).updateTransportFromModelThenUpdateSession(tp.toTransportProtocol(), testExec);
        	
        	if (restoreDPs) {
        		//add the Rest Request and Response DPs separately, to Session:
        		//Clear out all Req and Rsp DPs.  Using while condition on getCount:
        		while(builderSession.getDataProtocolCount(0) > 0) {
        			builderSession.removeDataProtocol(0, 0);
        		}
				// Both lists go into group 0, request protocols first and response protocols
				// after, so the session ends up holding them in that order.
				addDPHListToBuilderSession(reqDPs);
        		addDPHListToBuilderSession(rspDPs);
        	}
        }

	}
	
	/**
	 * Wraps each VSBuilderDataProtocol as a VSProtocolJSON, using its type id and identifiable
	 * JSON, and appends it to group 0 of the session. List entries of any other type are skipped
	 * without error.
	 */
	private void addDPHListToBuilderSession(List<DataProtocol> dphs) throws IOException {
		for(DataProtocol dp : dphs) {
			if(dp instanceof VSBuilderDataProtocol) {
				String typeId = ((VSBuilderDataProtocol)dp).getTypeId();
				LisaJSON dpJson = ((VSBuilderDataProtocol)dp).getIdentifiableJSON();
				VSProtocolJSON dph = new VSProtocolJSON(typeId, dpJson);
				builderSession.addDataProtocol(0, dph);
			}
		}
	}
    
    /**
     * Chooses the transport handler by protocolId, and a missing protocolId is treated as "" so it
     * falls to the default branch and returns null. The matching inner serializer fills the
     * handler from "protocolConfig", and then settings shared by all transports are applied.
     */
    private VSBuilderTransport getTPFromV1Config(LisaJSON config) throws IOException
    {
    	VSBuilderTransport tp = null;
    	if(config.has("transportProtocol")) {
    		JSONObject tpJson = config.optJSONObject("transportProtocol");
    		if(tpJson!= null) {
    			String protoId = null;
    			if(tpJson.has("protocolId")) protoId = tpJson.optString("protocolId");
    			// Case-sensitive match: for example "http_gateway" is not recognised, leaves tp
    			// null and returns null.
    			switch(protoId != null ? protoId : "") {
    				case "HTTP_GATEWAY":
    					tp = new HttpProtocolHandler();
    					new HttpProtocolConfigSerializer((HttpProtocolHandler)tp).initProtocolFromConfig(tpJson.optJSONObject("protocolConfig"));
    					break;
    				case "TCP":
    					tp = new TCPProtocolHandler();
    					new TCPProtocolConfigSerializer((TCPProtocolHandler)tp).initProtocolFromConfig(tpJson.optJSONObject("protocolConfig"));
    					break;
    				case "ODP":
    					tp = new OpaqueTransportProtocol();
    					new OpaqueProtocolConfigSerializer((OpaqueTransportProtocol)tp).initProtocolFromConfig(tpJson.optJSONObject("protocolConfig"));
    					break;
    				case "CICS":
    					tp = new CICSProtocolHandler();
    					new CICSProtocolConfigSerializer((CICSProtocolHandler)tp).initProtocolFromConfig(tpJson.optJSONObject("protocolConfig"));
    					break;
					default: //nothing to do if not one of the above
						break;
    			}
    			
    			// The common settings come from two places: vsmStyle, allowDupSpecificTxns and
    			// basePath from the top-level artifactGeneration, and deidentifyTxn and
    			// statelessTxns from the transportProtocol object itself.
    			if(tp != null) { //if it wasn't null (and thus config was done) process common fields
    				if(config.has("artifactGeneration")) {
    					LisaJSON artifactGeneration = config.getLisaJSON("artifactGeneration");
    					// Base path applies only to the HTTP gateway handler; a missing basePath
    					// sets an empty string rather than leaving the previous value.
    					if("HTTP_GATEWAY".equals(protoId)) {
    						((HttpProtocolHandler)tp).getConfig().setBasePathUnparsed(artifactGeneration.has("basePath")?artifactGeneration.optString("basePath"):"");
    					}
    					// Only "efficient", in any letter case, turns object output on. For
    					// example "EFFICIENT" gives true and "compact" gives false.
    					if(artifactGeneration.has("vsmStyle")) {
    						((TransportProtocol)tp).setOutputAsObject("efficient".equalsIgnoreCase(artifactGeneration.optString("vsmStyle"))); //if efficient use object, else default to none
    					}
    					// The flag is written only when the key is present, so an absent key keeps
    					// the handler's default.
    					if(artifactGeneration.has("allowDupSpecificTxns")) {
    						((TransportProtocol)tp).setAllowingDupeSpecifics(artifactGeneration.optBoolean("allowDupSpecificTxns"));
    					}
    				}
    				// Each flag is written only when its key exists on the transportProtocol
    				// object.
    				if(tpJson.has("deidentifyTxn"))
    					((TransportProtocol)tp).setDesensitize(tpJson.optBoolean("deidentifyTxn"));
    				if(tpJson.has("statelessTxns"))
    					((TransportProtocol)tp).setTreatAllAsStateless(tpJson.optBoolean("statelessTxns"));
    			}	
    		}
    	}
    
    	return tp;
	}
    
	/**
	 * Walks the appliedDPH array and adds one data protocol per entry to tp, on the request side
	 * when isRequest is true and on the response side otherwise. Entries whose class has no
	 * ProtocolInfo, or whose info lacks the "SCAP" setting, are skipped. A RestDataProtocol with
	 * config also sets restoreDPs.
	 */
	private void addDPsFromV1ConfigToTPH(VSBuilderTransport tp, LisaJSON config) throws IOException
    {
    	if(config.has("appliedDPH")) {
    		JSONArray appliedDPH = config.getJSONArray("appliedDPH");
    		for(int i=0;i<appliedDPH.length();i++) {
				JSONObject jsonObj = appliedDPH.getJSONObject(i);
            	// A missing or null className stays "", which is then passed to the ProtocolInfo
            	// lookup.
            	String className = "";
            	if(jsonObj.has("className") && !jsonObj.isNull("className"))
            		className = jsonObj.getString("className");

            	// A missing or null isRequest defaults to false, so the entry is added as a
            	// response protocol.
            	boolean forRequest = false; 
            	if(jsonObj.has("isRequest") && !jsonObj.isNull("isRequest"))
            		forRequest = jsonObj.getBoolean("isRequest");

            	ProtocolInfo pi = ProtocolInfo.getProtocolInfo(className);
        		VSBuilderDataProtocol dp = null;
            	if(pi != null && pi.isSet("SCAP")) {
            		// Only three class-name suffixes get values from their config object; other
            		// protocols, or entries without config, fall through to the default instance
            		// below.
            		if(jsonObj.has("config") && !jsonObj.isNull("config")) {
                		if (className.endsWith("RestDataProtocol")) {
                			// Makes initFromJSON later replace the session's data protocols with
                			// separately built copies.
                			restoreDPs = true;
            				dp = new RestDataProtocol();
            				new RestDataProtocolConfigSerializer((RestDataProtocol)dp).initProtocolFromConfig(jsonObj.optJSONObject("config"));
            			} else if(className.endsWith("CopybookDataProtocol") && !className.endsWith("CICSCopybookDataProtocol")) {
            				dp = new CopybookDataProtocol();
            				new CopybookDataProtocolConfigSerializer((CopybookDataProtocol)dp).initProtocolFromConfig(jsonObj.optJSONObject("config"));
            			} else if(className.endsWith("CICSCopybookDataProtocol")) {
            				dp = new CICSCopybookDataProtocol();
            				// The CICS copybook protocol is filled by the same copybook serializer
            				// as the plain copybook protocol.
            				new CopybookDataProtocolConfigSerializer((CopybookDataProtocol)dp).initProtocolFromConfig(jsonObj.optJSONObject("config"));
            			} //other DPs use their defaults
            		}
                	// Fallback for protocols not built above: a default instance from
                	// ProtocolInfo, cast to VSBuilderDataProtocol.
                	if(dp == null) dp = (VSBuilderDataProtocol) pi.createDataProtocol();
            		if(dp != null) {
                		// Each protocol is converted with toDataProtocol before being attached, so
                		// tp receives DataProtocol objects.
                		if (forRequest) {
                			tp.addRequestDataProtocol(dp.toDataProtocol());
                		} else {
                			tp.addResponseDataProtocol(dp.toDataProtocol());
                		}
            		}
            	} //if DP was a SCAP
    		}    	
    	}

	}

	/**
	 * Writing version-1 configuration is not supported; this class only reads it.
	 */
	@Override
	public LisaJSON getJSONConfig() {
		throw new UnsupportedOperationException("Version 1 vr2 files are deprecated.");
	}

	/**
	 * No schema is provided for the version-1 format.
	 */
	@Override
	public LisaJSON getJSONSchema() throws IOException {
		throw new UnsupportedOperationException("Version 1 vr2 files are deprecated.");
	}

	/**
	 * Returns the same object given to the constructor, typed as VSBuilderSession, with whatever
	 * initFromJSON has written into it.
	 */
	public VSBuilderSession getBuilderSession() 
	{
		return this.builderSession;
	}
    
    /**
     * Copies copybook settings from a data-protocol config object into the wrapped protocol's
     * configuration.
     */
    private class CopybookDataProtocolConfigSerializer
    {
    	private CopybookDataProtocol copybookDP = null;
    	
    	public CopybookDataProtocolConfigSerializer(CopybookDataProtocol dp)
    	{
    		this.copybookDP = dp;
    	}
    	
    	/**
    	 * Each key is copied only when it is present and not JSON null, always as a string through
    	 * optString. Absent keys leave the configuration's current values.
    	 */
    	public void initProtocolFromConfig(JSONObject dpJson)
    	{ 
            if(dpJson.has("bundleName") && !dpJson.isNull("bundleName"))
	        	this.copybookDP.getConfig().setBundleNameUnparsed(dpJson.optString("bundleName"));
			if(dpJson.has("mapping") && !dpJson.isNull("mapping"))
	        	this.copybookDP.getConfig().setMappingUnparsed(dpJson.optString("mapping"));
            if(dpJson.has("copybooks") && !dpJson.isNull("copybooks"))
	        	this.copybookDP.getConfig().setCopybookTextUnparsed(dpJson.optString("copybooks"));
            if(dpJson.has("copybookFileDefinitionFolder") && !dpJson.isNull("copybookFileDefinitionFolder"))
	        	this.copybookDP.getConfig().setCopybookFileDefinitionFolderUnparsed(dpJson.optString("copybookFileDefinitionFolder"));
            if(dpJson.has("fileDefinitionMapPath") && !dpJson.isNull("fileDefinitionMapPath"))
	        	this.copybookDP.getConfig().setFileDefinitionMapPathUnparsed(dpJson.optString("fileDefinitionMapPath"));
            if(dpJson.has("encoding") && !dpJson.isNull("encoding"))
	        	this.copybookDP.getConfig().setEncodingUnparsed(dpJson.optString("encoding"));
            if(dpJson.has("copybookCacheTTL") && !dpJson.isNull("copybookCacheTTL"))
	        	this.copybookDP.getConfig().setCopybookCacheTTLUnparsed(dpJson.optString("copybookCacheTTL"));
            if(dpJson.has("cb2XmlColumnStart") && !dpJson.isNull("cb2XmlColumnStart"))
	        	this.copybookDP.getConfig().setCb2XmlColumnStartUnparsed(dpJson.optString("cb2XmlColumnStart"));
            if(dpJson.has("cb2XmlColumnEnd") && !dpJson.isNull("cb2XmlColumnEnd"))
	        	this.copybookDP.getConfig().setCb2XmlColumnEndUnparsed(dpJson.optString("cb2XmlColumnEnd"));
            if(dpJson.has("validateFieldLengths") && !dpJson.isNull("validateFieldLengths"))
	        	this.copybookDP.getConfig().setValidateFieldLengthsUnparsed(dpJson.optString("validateFieldLengths"));
            if(dpJson.has("xmlElementsToRequestArgs") && !dpJson.isNull("xmlElementsToRequestArgs"))
	        	this.copybookDP.getConfig().setXmlElementsToRequestArgsUnparsed(dpJson.optString("xmlElementsToRequestArgs"));

    	}
    }
    
	/**
	 * Fills a RestDataProtocol from its config: URI rules are added to the analyser and four
	 * analyser properties are set.
	 */
	private class RestDataProtocolConfigSerializer
    {
    	private RestDataProtocol restDP = null;
    	
    	public RestDataProtocolConfigSerializer(RestDataProtocol dp)
    	{
    		this.restDP = dp;
    	}
    	
    	public void initProtocolFromConfig(JSONObject dpJson)
    	{
    		// Each rule object contributes its "uri" string to RestUrl.createRule. The new rules
    		// are appended to the analyser's existing rule list, which is not cleared first.
    		if(dpJson.has("rules") && !dpJson.isNull("rules")) {
                final JSONArray jsonRules = dpJson.getJSONArray("rules"); 
        		for (int i = 0; i < jsonRules.length(); i++) {
        			JSONObject jsonObj = jsonRules.getJSONObject(i);
        			// A rule without "uri" passes the empty string that org.json's optString
        			// returns for a missing key.
        			this.restDP.getConfig().getRestAnalyser().getRules().add(RestUrl.createRule(jsonObj.optString("uri")));
        		}
    		}

    		// Once analyzerProperties exists, all four setters run; any key missing inside it is
    		// set to "" rather than skipped.
    		if(dpJson.has("analyzerProperties") && !dpJson.isNull("analyzerProperties")) {
				JSONObject analyzerPropertiesJsonObject = dpJson.getJSONObject("analyzerProperties");
           		this.restDP.getConfig().setMaxChangesUnparsed(analyzerPropertiesJsonObject.optString("maxChanges"));

           		this.restDP.getConfig().setStartPositionUnparsed(analyzerPropertiesJsonObject.optString("startPosition"));
           		this.restDP.getConfig().setIdRegexUnparsed(analyzerPropertiesJsonObject.optString("idRegex"));
           		this.restDP.getConfig().setUrlParamPrefixUnparsed(analyzerPropertiesJsonObject.optString("urlParamPrefix"));

    		}
    		
    		
    	}
    }
    
    /**
     * Reads a CICS transport's state and its list of programs to virtualize.
     */
    private class CICSProtocolConfigSerializer 
    {
    	private CICSProtocolHandler cicsTP;
    	
    	CICSProtocolConfigSerializer (CICSProtocolHandler tp)
    	{
    		this.cicsTP = tp;
    	}
    	
    	/**
    	 * "status" is mapped through CICSProtocolHandler.State.getType.
    	 */
    	public void initProtocolFromConfig(JSONObject tpJson)
    	{
			if (tpJson.has("status")) {
    			cicsTP.setState(CICSProtocolHandler.State.getType(tpJson.optString("status")));
			}
			// The program list is replaced only when "elements" is a non-empty array; an empty or
			// non-array value leaves the handler's current programs unchanged.
			if (tpJson.has("elements")) {
    			ArrayList<ArrayList<Object>> programs = new ArrayList<ArrayList<Object>>();
    			JSONArray programsToVirtualize = tpJson.optJSONArray("elements");
    			if ((programsToVirtualize != null) && (programsToVirtualize.length() > 0)) {
	    			for (int i = 0; i < programsToVirtualize.length(); i++)	{
						programs.add(initProgramFromConfig(programsToVirtualize.optJSONObject(i)));
	   				}
	    			cicsTP.setProgramsToVirtualize(programs);
    			}
			}
    	}
    	
    	// Fields are stored by position: name, type, region, lpar, destination, filters
    	private ArrayList<Object> initProgramFromConfig(JSONObject programToVirtualize)
    	{
    		// ArrayList.add(index, value) needs index no greater than the current size, so each
    		// positional insert depends on the keys before it being present. For example, a
    		// program with "type" but no "name" calls add(1, …) on an empty list and throws
    		// IndexOutOfBoundsException.
    		ArrayList<Object> program = new ArrayList<Object>();
    		// Stays "" when the program has no type, which makes initFilterFromConfig return "".
    		String type = "";
    		if (programToVirtualize.has("name")) {
    			program.add(0, programToVirtualize.optString("name"));
			}
    		if (programToVirtualize.has("type")) {
    			type = programToVirtualize.optString("type");
    			program.add(1, type);
			}
    		if (programToVirtualize.has("region")) {
    			program.add(2, programToVirtualize.optString("region"));
			}
			if (programToVirtualize.has("lpar")) {
    			program.add(3, programToVirtualize.optString("lpar"));
    			// Position 4 is always the literal "LPAR" and is written only when an lpar value
    			// is present.
    			program.add(4, "LPAR");
			}
			if (programToVirtualize.has("filters")) {
    			program.add(5, initFilterFromConfig(programToVirtualize.optJSONObject("filters"), type));
			}
    		
    		return program;
    	}
    	/**
    	 * Builds the filter string for a program from its filters object. LINK programs use
    	 * transId, sysId, eibTransId and userId; DTP programs use connection name and type,
    	 * transId and eibTransId. Any other type yields "".
    	 */
    	private String initFilterFromConfig(JSONObject filtersJson, String type)
    	{
    		String filterStr = "";
    		// Type comparison is an exact, case-sensitive match against the ProgramType enum's
    		// toString value.
    		if (type.equals(ProgramUpdate.Programs.ProgramType.LINK.toString())) {
				String transId = null;
				String sysId = null;
    		    String eibTransId = null;
    		    String userId = null;
    			if (filtersJson.has("userId")) {
	    			userId = StrUtil.safeString(filtersJson.optString("userId"));
				}
    			if (filtersJson.has("sysId")) {
	    			sysId = StrUtil.safeString(filtersJson.optString("sysId"));
    			}
    			if (filtersJson.has("transId")) {
	    			transId = StrUtil.safeString(filtersJson.optString("transId"));
				}
    			if (filtersJson.has("eibTransId")) {
	    			eibTransId = StrUtil.safeString(filtersJson.optString("eibTransId"));
				}
    			// Filters missing from the JSON are passed to the constructor as null;
    			// toFormatString produces the stored string.
    			ProgramUpdate.Programs.LinkProgramFilters filter = new ProgramUpdate.Programs.LinkProgramFilters(transId, sysId, eibTransId, userId);
    			filterStr = filter.toFormatString();
    		} else if (type.equals(ProgramUpdate.Programs.ProgramType.DTP.toString())) {
    			String connName = null;
    			ProgramUpdate.Programs.DTPProgramFilters.ConnectionType connType = null;
    			String transId = null;
    		    String eibTransId = null;
    			if (filtersJson.has("connectionName")) {
	    			connName = StrUtil.safeString(filtersJson.optString("connectionName"));
				}
    			if (filtersJson.has("connectionType")) {
	    			String dtpType = StrUtil.safeString(filtersJson.optString("connectionType"));
    				connType = ProgramUpdate.Programs.DTPProgramFilters.ConnectionType.getType(dtpType);
    			}
    			if (filtersJson.has("transId")) {
	    			transId = StrUtil.safeString(filtersJson.optString("transId"));
				}
    			if (filtersJson.has("eibTransId")) {
	    			eibTransId = StrUtil.safeString(filtersJson.optString("eibTransId"));
				}
    			// A missing connectionType, or one that getType does not map, falls back to
    			// ConnectionType.NONE.
    			ProgramUpdate.Programs.DTPProgramFilters filter = new ProgramUpdate.Programs.DTPProgramFilters(connName, connType != null ? connType : ProgramUpdate.Programs.DTPProgramFilters.ConnectionType.NONE, transId, eibTransId);
    			filterStr = filter.toFormatString();
    			}
    		return filterStr;
    	}
    }

    /**
     * Handles opaque-data transports: the TCP settings are applied first through the superclass,
     * then the ODP-specific keys, all read from the same JSON object.
     */
    private class OpaqueProtocolConfigSerializer extends TCPProtocolConfigSerializer
    {
    	/**
    	 * Holds the same object as the superclass's tcpTP, but typed as OpaqueTransportProtocol
    	 * for the ODP-only setters.
    	 */
    	private OpaqueTransportProtocol odpTP;
    	
    	OpaqueProtocolConfigSerializer (OpaqueTransportProtocol tp)
    	{
    		super(tp);
    		this.odpTP = tp;
    	}
    	
		@Override 
    	public void initProtocolFromConfig(JSONObject tpJson)
    	{
			// Must run first so the TCP endpoint, encoding and delimiter settings are in place;
			// any RuntimeException from delimiter validation propagates before the ODP keys are
			// read.
			super.initProtocolFromConfig(tpJson);
			
			if(tpJson.has("isClustering")) {
				odpTP.getConfig().setIsClusteringUnparsed(tpJson.optString("isClustering"));
			}
			if(tpJson.has("numberOfClusters")) {
				odpTP.getConfig().setNumberOfClustersUnparsed(tpJson.optString("numberOfClusters"));
			}
			if(tpJson.has("clusterDistanceMethod")) {
				String jsonObj = tpJson.optString("clusterDistanceMethod");
				if(jsonObj != null) {
					try {
						// A blank or whitespace-only clusterDistanceMethod becomes "Request
						// Matching"; any other value is stored as given. Exceptions from the
						// setter are swallowed, leaving the previous value.
						if(StringUtils.trimToEmpty(jsonObj).equals("")) {
							odpTP.getConfig().setClusterDistanceMethodUnparsed("Request Matching");
						} else {
							odpTP.getConfig().setClusterDistanceMethodUnparsed(jsonObj);
						}
					} catch (Throwable t) {
						//ignore
					}
				}
			}
			if(tpJson.has("scalingLevel")) {
				odpTP.getConfig().setScalingLevelUnparsed(tpJson.optString("scalingLevel"));
			}
			if(tpJson.has("profileSelection")) {
				// Only the four lowercase literals are recognised, and each is stored as the value
				// of the matching Profile. For example "Binary" matches no case and leaves the
				// selection unchanged.
				switch (tpJson.optString("profileSelection")) {
				case "binary":
					odpTP.getConfig().setProfileSelectionUnparsed(ODPTransportProtocolConfiguration.Profile.getProfile("binary").getValue());
					break;
				case "fixed":
					odpTP.getConfig().setProfileSelectionUnparsed(ODPTransportProtocolConfiguration.Profile.getProfile("fixed").getValue());
					break;
				case "textual":
					odpTP.getConfig().setProfileSelectionUnparsed(ODPTransportProtocolConfiguration.Profile.getProfile("textual").getValue());
					break;
				case "custom":
					odpTP.getConfig().setProfileSelectionUnparsed(ODPTransportProtocolConfiguration.Profile.getProfile("custom").getValue());
					break;
				}
			}
			if(tpJson.has("useFixedWidth")) {
				odpTP.getConfig().setUseFixedWidthUnparsed(tpJson.optString("useFixedWidth"));
			}
			if(tpJson.has("isBinaryTransactions")) {
				odpTP.getConfig().setIsBinaryTransactionsUnparsed(tpJson.optString("isBinaryTransactions"));
			}
			if(tpJson.has("useMagicStrings")) {
				odpTP.getConfig().setUseMagicStringsUnparsed(tpJson.optString("useMagicStrings"));
			}
			if(tpJson.has("magicStringDelimiter")) {
				String jsonObj = tpJson.optString("magicStringDelimiter");
				if(jsonObj != null) {
					try {
						// Whitespace-only delimiters are stored as "", while other values are
						// stored untrimmed.
						if(StringUtils.trimToEmpty(jsonObj).equals("")) {
							odpTP.getConfig().setMagicStringDelimiterUnparsed("");
						} else {
							odpTP.getConfig().setMagicStringDelimiterUnparsed(jsonObj);
						}
					} catch (Throwable t) {
						//ignore
					}
				}
			}
			if(tpJson.has("magicStringMinLength")) {
				odpTP.getConfig().setMagicStringMinLengthUnparsed(tpJson.optString("magicStringMinLength"));
			}
			if(tpJson.has("magicStringPaddingChar")) {
				String jsonObj = tpJson.optString("magicStringPaddingChar");
				if(jsonObj != null) {
					try {
						// Stored as given: unlike the delimiter and charset, whitespace is not
						// reduced to "".
						odpTP.getConfig().setMagicStringPaddingCharUnparsed(jsonObj);
					} catch (Throwable t) {
						//ignore
					}
				}
			}
			if(tpJson.has("selectedCharset")) {
				String jsonObj = tpJson.optString("selectedCharset");
				if(jsonObj != null) {
					try {
						// A blank charset name is stored as ""; setter failures are swallowed.
						if(StringUtils.trimToEmpty(jsonObj).equals("")) {
							odpTP.getConfig().setSelectedCharsetUnparsed("");
						} else {
							odpTP.getConfig().setSelectedCharsetUnparsed(jsonObj);
						}
					} catch (Throwable t) {
						//ignore
					}
				}
			}
			if(tpJson.has("matchOnSpecificTransactions")) {
				odpTP.getConfig().setMatchOnSpecificTransactionsUnparsed(tpJson.optString("matchOnSpecificTransactions"));
			}
			if(tpJson.has("clustersSaved")) {
				// These two flags are set on the protocol itself rather than on its configuration.
				odpTP.setClustersSaved(tpJson.optBoolean("clustersSaved"));
			}
			if(tpJson.has("playbackOptionsSaved")) {
				odpTP.setPlaybackOptionsSaved(tpJson.optBoolean("playbackOptionsSaved"));
			}
	    }	
    }
    
    /**
     * Applies TCP transport settings from JSON: charsets, request and response delimiters, and the
     * recording and target endpoints, including the target's keystore.
     */
    private class TCPProtocolConfigSerializer
    {
    	private TCPProtocolHandler tcpTP;
    	
    	TCPProtocolConfigSerializer (TCPProtocolHandler tp)
    	{
    		this.tcpTP = tp;
    	}
    	
    	public void initProtocolFromConfig(JSONObject tpJson)
    	{
			// A blank encoding sets the charset to null. An unknown name makes Charset.forName
			// throw, which is caught and leaves the charset unchanged.
			if (tpJson.has("requestEncoding")) {
				String jsonObj = tpJson.optString("requestEncoding");
				if(jsonObj != null) {
					try {
						tcpTP.setRequestCharset(StringUtils.trimToEmpty(jsonObj).equals("")?null:Charset.forName(jsonObj));
					} catch (Throwable t) {
						//ignore, unsupported charset
					}
				}
			}
			if (tpJson.has("responseEncoding")) {
				String jsonObj = tpJson.optString("responseEncoding");
				if(jsonObj != null) {
					try {
						tcpTP.setResponseCharset(StringUtils.trimToEmpty(jsonObj).equals("")?null:Charset.forName(jsonObj));
					} catch (Throwable t) {
						//ignore, unsupported charset
					}
				}
			}
			
			// Auto-detect set to true wins over any requestDelimiter class name. When auto-detect
			// is false or absent, the class name is used.
			if (tpJson.has("requestDelimiterAutoDetect") && tpJson.optBoolean("requestDelimiterAutoDetect")) { 
				tcpTP.setRequestDelimiter(null); //null = auto detect delimiter
			} else if (tpJson.has("requestDelimiter")) {
				String jsonObj = tpJson.optString("requestDelimiter");
				if(jsonObj != null) {
					TCPDelimiter requestDelimiterInstance = null;
					try {
						// A failed delimiter creation is caught, leaving the handler's request
						// delimiter unchanged and the instance null, so the extra-field step below
						// is skipped.
						requestDelimiterInstance = generateDelimiter(jsonObj);
						tcpTP.setRequestDelimiter(requestDelimiterInstance); //should never be null
					} catch (RuntimeException e) {
						//ignore, instantiation error
					}
					// The extra field configures the new delimiter; a non-null validate() result
					// is thrown as an unchecked RuntimeException, which is not caught here and
					// ends initFromJSON.
					if (tpJson.has("extraFieldRequestDelimiter") && requestDelimiterInstance != null) { 
						String jsonSubObj = tpJson.optString("extraFieldRequestDelimiter");
						if(jsonSubObj != null) {
							requestDelimiterInstance.configure(jsonSubObj);
							String msg;
							if((msg = requestDelimiterInstance.validate()) != null) {
								throw new RuntimeException(msg);
							}
						}
					}
				}
			}

			// Same precedence and error handling as the request delimiter above.
			if (tpJson.has("responseDelimiterAutoDetect") && tpJson.optBoolean("responseDelimiterAutoDetect")) { 
				tcpTP.setResponseDelimiter(null); //null = auto detect delimiter
			} else if (tpJson.has("responseDelimiter")) {
				String jsonObj = tpJson.optString("responseDelimiter");
				if(jsonObj != null) {
					TCPDelimiter responseDelimiterInstance = null;
					try {
						responseDelimiterInstance = generateDelimiter(jsonObj);
						tcpTP.setResponseDelimiter(responseDelimiterInstance); //should never be null
					} catch (RuntimeException e) {
						//ignore, instantiation error
					}
					if (tpJson.has("extraFieldResponseDelimiter") && responseDelimiterInstance != null) { 
						String jsonSubObj = tpJson.optString("extraFieldResponseDelimiter");
						if(jsonSubObj != null) {
							responseDelimiterInstance.configure(jsonSubObj);
							String msg;
							if((msg = responseDelimiterInstance.validate()) != null) {
								throw new RuntimeException(msg);
							}
						}
					}
				}
			}
			
			// Port is read with optInt, so a non-numeric port becomes 0 and is stored as the
			// string "0". useSSL is stored as "true" or "false".
			if(tpJson.has("recordingEndpoint")) {
				JSONObject recEndPointJson = tpJson.optJSONObject("recordingEndpoint");
				if(recEndPointJson != null) {
					if(recEndPointJson.has("host")) {
						tcpTP.getConfig().setListenHostUnparsed(recEndPointJson.optString("host"));
					}
					if(recEndPointJson.has("port")) {
	        			tcpTP.getConfig().setListenPortUnparsed(String.valueOf(recEndPointJson.optInt("port")));
					}
					if(recEndPointJson.has("useSSL")) {
	        			tcpTP.getConfig().setUseSslToClientUnparsed(String.valueOf(recEndPointJson.optBoolean("useSSL")));
					}
				}
			}

			// The target endpoint also carries keystore settings; the recording endpoint here has
			// none.
			if(tpJson.has("targetEndpoint")) {
				JSONObject targetEndPointJson = tpJson.optJSONObject("targetEndpoint");
				if(targetEndPointJson != null) {
					if(targetEndPointJson.has("host")) {
						tcpTP.getConfig().setTargetHostUnparsed(targetEndPointJson.optString("host"));
					}
					if(targetEndPointJson.has("port")) {
						tcpTP.getConfig().setTargetPortUnparsed(String.valueOf(targetEndPointJson.optInt("port")));
					}
					if(targetEndPointJson.has("useSSL")) {
						tcpTP.getConfig().setUseSslToServerUnparsed(String.valueOf(targetEndPointJson.optBoolean("useSSL")));
					}
					// The keystore file path is converted to a project-relative path before
					// storing; password and alias are copied from the KeystoreConfig.
					if(targetEndPointJson.has("sslConfig")) {
	        			KeystoreConfig keystoreConfig = new KeystoreConfig();
	        			keystoreConfig.initialize(targetEndPointJson.optJSONObject("sslConfig"));
	        			tcpTP.getConfig().setKeystoreFileUnparsed(ProjectManager.convertFileToUseRelativeProjectPath(keystoreConfig.getLocalFilename()));
	        			tcpTP.getConfig().setKeystorePasswordUnparsed(keystoreConfig.getPassword());
	        			tcpTP.getConfig().setAliasUnparsed(keystoreConfig.getAlias());
	        		}
				}
			}
    	}
    	
    	/**
    	 * Loads the named class with this class's loader without running its static
    	 * initialisation. It checks that the class is a TCPDelimiter and creates it through its
    	 * public no-argument constructor. Every failure is wrapped in one RuntimeException. For
    	 * example "java.lang.String" fails the subtype check and surfaces as "Unable to create
    	 * delimiter: Class is not a TCP delimiter: java.lang.String".
    	 */
    	private TCPDelimiter generateDelimiter(String delimiterClassName) {
    		Class<?> clazz=null;
    		try {
    			clazz = Class.forName(delimiterClassName, false, VSBuilderSessionV1Serializer.class.getClassLoader());
    			if(clazz == null) {
    				throw new RuntimeException("Unable to find class for: " + delimiterClassName);
    			}
    			if(!TCPDelimiter.class.isAssignableFrom(clazz)) {
    				throw new RuntimeException("Class is not a TCP delimiter: " + delimiterClassName);
    			}
    			Constructor<? extends TCPDelimiter> ctor = clazz.asSubclass(TCPDelimiter.class).getConstructor();
    			return ctor.newInstance();
    		} catch(Throwable t) {
    			throw new RuntimeException("Unable to create delimiter: " + t.getMessage());
    		}	
    	}
    	
    	
    }
    
    /**
     * Applies HTTP gateway settings from JSON: host-header pass-through, and the recording and
     * target endpoints with their keystores.
     */
    private class HttpProtocolConfigSerializer
    {
    	private HttpProtocolHandler httpTP;
    	
    	HttpProtocolConfigSerializer(HttpProtocolHandler tp)
    	{
    		this.httpTP = tp;
    	}
    	private void initProtocolFromConfig(JSONObject tpJson)
    	{
    		// The boolean is stored as the string "true" or "false".
    		if(tpJson.has("allowModifyHostHeader")) {
    			httpTP.getConfig().setHostHeaderPassThroughUnparsed(String.valueOf(tpJson.optBoolean("allowModifyHostHeader")));
    		}
    		if(tpJson.has("recordingEndpoint")) {
    			JSONObject recEndPointJson = tpJson.optJSONObject("recordingEndpoint");
    			if(recEndPointJson != null) {
            		if(recEndPointJson.has("host")) {
            			httpTP.getConfig().setListenHostUnparsed(recEndPointJson.optString("host"));
            		}
            		if(recEndPointJson.has("port")) {
            			// optInt turns a non-numeric port into 0, stored as "0".
            			httpTP.getConfig().setListenPortUnparsed(String.valueOf(recEndPointJson.optInt("port")));
            		}
            		if(recEndPointJson.has("useSSL")) {
            			httpTP.getConfig().setExpectSSLFromClientsUnparsed(String.valueOf(recEndPointJson.optBoolean("useSSL")));
            		}
            		// The client-facing keystore, alias and client-auth type come from the
            		// recording endpoint's sslConfig. A missing sslClientAuthType is stored as "".
            		if(recEndPointJson.has("sslConfig")) {
	        			KeystoreConfig keystoreConfig = new KeystoreConfig();
	        			keystoreConfig.initialize(recEndPointJson.optJSONObject("sslConfig"));
	        			httpTP.getConfig().setClientFacingKeyStoreFileUnparsed(ProjectManager.convertFileToUseRelativeProjectPath(keystoreConfig.getLocalFilename()));
	        			httpTP.getConfig().setClientFacingKeyStorePasswordUnparsed(keystoreConfig.getPassword());
	        			httpTP.getConfig().setAliasUnparsed(keystoreConfig.getAlias());
	        			httpTP.getConfig().setSSLClientAuthTypeUnparsed(recEndPointJson.optString("sslClientAuthType"));
	        		}
    			}
    		}
    		if(tpJson.has("targetEndpoint")) {
    			JSONObject targetEndPointJson = tpJson.optJSONObject("targetEndpoint");
    			if(targetEndPointJson != null) {
            		if(targetEndPointJson.has("host")) {
            			httpTP.getConfig().setTargetHostUnparsed(targetEndPointJson.optString("host"));
            		}
            		if(targetEndPointJson.has("port")) {
            			httpTP.getConfig().setTargetPortUnparsed(String.valueOf(targetEndPointJson.optInt("port")));
            		}
            		if(targetEndPointJson.has("useSSL")) {
            			httpTP.getConfig().setInitiateSSLToServerUnparsed(String.valueOf(targetEndPointJson.optBoolean("useSSL")));
            		}
            		// The server-facing keystore and alias come from the target endpoint. The path
            		// is made project-relative in the same way as on the recording side.
            		if(targetEndPointJson.has("sslConfig")) {
	        			KeystoreConfig keystoreConfig = new KeystoreConfig();
	        			keystoreConfig.initialize(targetEndPointJson.optJSONObject("sslConfig"));
	        			httpTP.getConfig().setServerFacingKeyStoreFileUnparsed(ProjectManager.convertFileToUseRelativeProjectPath(keystoreConfig.getLocalFilename()));
	        			httpTP.getConfig().setServerFacingKeyStorePasswordUnparsed(keystoreConfig.getPassword());
	        			httpTP.getConfig().setServerFacingAliasUnparsed(keystoreConfig.getAlias());
	        			// This writes the same client-auth setting as the recording endpoint, so it
	        			// is written here only when the recording endpoint carries no sslConfig.
	        			JSONObject recJson = tpJson.optJSONObject("recordingEndpoint");
	        			if(recJson == null || !recJson.has("sslConfig"))
	        				httpTP.getConfig().setSSLClientAuthTypeUnparsed(targetEndPointJson.optString("sslClientAuthType"));
	        		}
    			}
    		}
    	}
    }

}
