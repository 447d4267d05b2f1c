package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStep;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * The Class DrdaLiveInvocationStep.
 */
@Step (nameKey				  = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaLiveInvocationStep.name",
       descriptionKey		  = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaLiveInvocationStep.description",
       moduleKey			  = "com.obvelor.lisa.vse.ModuleVSE",
       category				  = "virtServEnvNodes",
       controller			  = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaLiveInvocationStepController",
       editor				  = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaLiveInvocationStepEditor",
       iconSmall              = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
       iconLarge              = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public class DrdaLiveInvocationStep extends TCPLiveInvocationStep
{
	
	/** The Constant log. */
	private static final Log log = LogFactory.getLog(DrdaLiveInvocationStep.class) ;

	/** The Constant TYPE_NAME. */
	private static final String TYPE_NAME = ModuleLegacy.resources.get("vse.drda.live.invocation.node.name", new String[0]);
	
	/** The Constant STORED_PROC_PARAM_DELIMITER_TAG. */
	private static final String STORED_PROC_PARAM_DELIMITER_TAG = "storedProcParamDelimiter" ;
	
	/** The Constant LISA_IP_ADDRESS_TAG. */
	private static final String LISA_IP_ADDRESS_TAG = "lisaIpAddress" ;
	
	/** The Constant DB2_IP_ADDRESS_TAG. */
	private static final String DB2_IP_ADDRESS_TAG = "db2IpAddress" ;
	
	/** The db2 ip address. */
	private String db2IpAddress ;
	
	/** The lisa ip address. */
	private String lisaIpAddress ;
	
	/** The stored proc param delimiter. */
	private String storedProcParamDelimiter ;


	/**
	 * Instantiates a new drda live invocation step.
	 */
	public DrdaLiveInvocationStep()
	{
	}


	/**
	 * Instantiates a new drda live invocation step.
	 *
	 * @param targetServer the target server
	 * @param targetPort the target port
	 * @param treatResponseAsText the treat response as text
	 * @param db2IpAddress the db2 ip address
	 * @param lisaIpAddress the lisa ip address
	 * @param storedProcParamDelimiter the stored proc param delimiter
	 */
	public DrdaLiveInvocationStep(String targetServer , String targetPort ,
	                              boolean treatResponseAsText ,
	                              String db2IpAddress ,
	                              String lisaIpAddress ,
	                              String storedProcParamDelimiter)
	{
		// The base step holds target server, port and text treatment; the DRDA strings are stored
		// as given, null included.
		super(targetServer, targetPort, treatResponseAsText);
		this.db2IpAddress = db2IpAddress ;
		this.lisaIpAddress = lisaIpAddress ;
		this.storedProcParamDelimiter = storedProcParamDelimiter ;
	}


	@Override
	public void initialize(TestCase tc , Element fromXML)
	{
		// The base reads its children first, then the three DRDA values come from child elements
		// of the same step element.
		super.initialize(tc, fromXML) ;
		setDb2IpAddress(XMLUtils.findChildGetItsText(fromXML, DB2_IP_ADDRESS_TAG)) ;
		setLisaIpAddress(XMLUtils.findChildGetItsText(fromXML, LISA_IP_ADDRESS_TAG)) ;
		setStoredProcParamDelimiter(XMLUtils.findChildGetItsText(fromXML, STORED_PROC_PARAM_DELIMITER_TAG)) ;
	}
	
	
	@Override
	public void writeSubXML(PrintWriter out)
	{
		// The DRDA tags follow the base output and use the same names initialize reads, so a saved
		// step round-trips.
		super.writeSubXML(out) ;
		// These tag names match DrdaListenStep, so both step kinds store the DRDA settings under
		// the same element names.
		XMLUtils.streamTagAndChild(out, DB2_IP_ADDRESS_TAG, getDb2IpAddress()) ;
		XMLUtils.streamTagAndChild(out, LISA_IP_ADDRESS_TAG, getLisaIpAddress()) ;
		XMLUtils.streamTagAndChild(out, STORED_PROC_PARAM_DELIMITER_TAG, getStoredProcParamDelimiter()) ;
	}


	// The display name is resolved once at class load and shared by all instances.
	@Override
	public String getTypeName()
		throws Exception
	{
		return TYPE_NAME;
	}
	
	
	/**
	 * Gets the db2 ip address.
	 *
	 * @return the db2 ip address
	 */
	public String getDb2IpAddress()
	{
		return db2IpAddress;
	}


	/**
	 * Sets the db2 ip address.
	 *
	 * @param db2IpAddress the new db2 ip address
	 */
	public void setDb2IpAddress(String db2IpAddress)
	{
		this.db2IpAddress = db2IpAddress;
	}


	/**
	 * Gets the lisa ip address.
	 *
	 * @return the lisa ip address
	 */
	public String getLisaIpAddress()
	{
		return lisaIpAddress;
	}


	/**
	 * Sets the lisa ip address.
	 *
	 * @param lisaIpAddress the new lisa ip address
	 */
	public void setLisaIpAddress(String lisaIpAddress)
	{
		this.lisaIpAddress = lisaIpAddress;
	}


	/**
	 * Gets the stored proc param delimiter.
	 *
	 * @return the stored proc param delimiter
	 */
	public String getStoredProcParamDelimiter()
	{
		return storedProcParamDelimiter;
	}


	/**
	 * Sets the stored proc param delimiter.
	 *
	 * @param storedProcParamDelimiter the new stored proc param delimiter
	 */
	public void setStoredProcParamDelimiter(String storedProcParamDelimiter)
	{
		this.storedProcParamDelimiter = storedProcParamDelimiter;
	}

}
