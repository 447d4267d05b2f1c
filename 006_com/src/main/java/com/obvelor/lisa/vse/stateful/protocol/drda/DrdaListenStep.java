package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.listen.TCPListenStep;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * The Class DrdaListenStep.
 */
@Step (nameKey             = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaListenStep.name",
       descriptionKey      = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaListenStep.description",
       moduleKey           = "com.obvelor.lisa.vse.ModuleVSE",
       category            = "virtServEnvNodes",
       controller          = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaListenStepController",
       editor              = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaListenStepEditor",
       iconSmall           = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
       iconLarge           = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public class DrdaListenStep extends TCPListenStep {

	/** The Constant DB2_IP_KEY. */
	public static final String DB2_IP_KEY = "vse.tcp.recorder.DrdaConnectionPanel.db2Ip";

	/** The Constant LISA_IP_KEY. */
	public static final String LISA_IP_KEY = "vse.tcp.recorder.DrdaConnectionPanel.lisaIp";

	/** The Constant STORED_PROC_PARAM_DELIMITER_KEY. */
	public static final String STORED_PROC_PARAM_DELIMITER_KEY = "vse.tcp.recorder.DrdaConnectionPanel.delimiter";

	/** The Constant STORED_PROC_PARAM_DELIMITER_TAG. */
	private static final String STORED_PROC_PARAM_DELIMITER_TAG = "storedProcParamDelimiter";

	/** The Constant LISA_IP_ADDRESS_TAG. */
	private static final String LISA_IP_ADDRESS_TAG = "lisaIpAddress";

	/** The Constant DB2_IP_ADDRESS_TAG. */
	private static final String DB2_IP_ADDRESS_TAG = "db2IpAddress";

	/** The Constant TYPE_NAME. */
	private static final String TYPE_NAME = ModuleLegacy.resources.get("vse.drda.listen.step.name", new String[0]);

	/** The db2 ip address. */
	private String db2IpAddress;

	/** The lisa ip address. */
	private String lisaIpAddress;

	/** The stored proc param delimiter. */
	private String storedProcParamDelimiter;


	/**
	 * Instantiates a new drda listen step.
	 *
	 * @param listenPort the listen port
	 * @param treatRequestAsText the treat request as text
	 * @param delimiter the delimiter
	 * @param db2IpAddress the db2 ip address
	 * @param lisaIpAddress the lisa ip address
	 * @param storedProcParamDelimiter the stored proc param delimiter
	 */
	public DrdaListenStep(final String listenPort , final boolean treatRequestAsText ,
	                      final TCPDelimiter delimiter ,
	                      String db2IpAddress ,
	                      String lisaIpAddress ,
	                      String storedProcParamDelimiter)
	{
		// The base step keeps the listen port, text treatment and delimiter; only the three DRDA
		// strings are held here, and they are stored as given, null included.
		super(listenPort, treatRequestAsText, delimiter);

		this.db2IpAddress = db2IpAddress ;
		this.lisaIpAddress = lisaIpAddress ;
		this.storedProcParamDelimiter = storedProcParamDelimiter ;
	}


	/**
	 * Instantiates a new drda listen step.
	 */
	public DrdaListenStep()
	{

	}


	// The display name is looked up once when the class loads and reused for every instance.
	@Override
	public String getTypeName()
		throws Exception
	{
		return TYPE_NAME;
	}


	@Override
	public void initialize(TestCase tc , Element fromXML)
	{
		// The base reads its own children first; the three DRDA values are then read from child
		// elements of the same step element.
		super.initialize(tc, fromXML) ;
		// A child missing from the XML is read through XMLUtils.findChildGetItsText, so the field
		// takes whatever it returns for an absent tag.
		setDb2IpAddress(XMLUtils.findChildGetItsText(fromXML, DB2_IP_ADDRESS_TAG)) ;
		setLisaIpAddress(XMLUtils.findChildGetItsText(fromXML, LISA_IP_ADDRESS_TAG)) ;
		setStoredProcParamDelimiter(XMLUtils.findChildGetItsText(fromXML, STORED_PROC_PARAM_DELIMITER_TAG)) ;
	}


	@Override
	public void writeSubXML(PrintWriter out)
	{
		// The base children are written first and the DRDA tags follow, using the same tag names
		// initialize reads, so a saved step loads back into the same fields.
		super.writeSubXML(out) ;
		// Tag names must match those in DrdaLiveInvocationStep and initialize; renaming one here
		// alone would stop old step XML from loading this value.
		XMLUtils.streamTagAndChild(out, DB2_IP_ADDRESS_TAG, getDb2IpAddress()) ;
		XMLUtils.streamTagAndChild(out, LISA_IP_ADDRESS_TAG, getLisaIpAddress()) ;
		XMLUtils.streamTagAndChild(out, STORED_PROC_PARAM_DELIMITER_TAG, getStoredProcParamDelimiter()) ;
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
