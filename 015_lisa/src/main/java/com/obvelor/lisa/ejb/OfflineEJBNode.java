package com.obvelor.lisa.ejb;

import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

/**
 * An EJB step that keeps its home call and EJB objects for writing out as XML.
 */
public class OfflineEJBNode extends EJBNode
{
    private Call homeCall;
    private ComplexObj ejb;
    private Call localHomeProxyCall;
    private ComplexObj localProxyEjb;

	/**
	 * @return the homeCall
	 */
	public Call getHomeCall() {
		return homeCall;
	}

	/**
	 * @param homeCall the homeCall to set
	 */
	public void setHomeCall(Call homeCall) {
		this.homeCall = homeCall;
	}

	/**
	 * @return the ejb
	 */
	public ComplexObj getEjb() {
		return ejb;
	}

	/**
	 * @param ejb the ejb to set
	 */
	public void setEjb(ComplexObj ejb) {
		this.ejb = ejb;
	}

	/**
	 * @return the localHomeProxyCall
	 */
	public Call getLocalHomeProxyCall() {
		return localHomeProxyCall;
	}

	/**
	 * @param localHomeProxyCall the localHomeProxyCall to set
	 */
	public void setLocalHomeProxyCall(Call localHomeProxyCall) {
		this.localHomeProxyCall = localHomeProxyCall;
	}

	/**
	 * @return the localProxyEjb
	 */
	public ComplexObj getLocalProxyEjb() {
		return localProxyEjb;
	}

	/**
	 * @param localProxyEjb the localProxyEjb to set
	 */
	public void setLocalProxyEjb(ComplexObj localProxyEjb) {
		this.localProxyEjb = localProxyEjb;
	}

	/**
	 * Write out some type-specific internal info.
	 */
	@Override
	protected void writeHomeAndEJB(PrintWriter out)
	{
		// Each section is written only when its object is set, so a node with no home call or EJB
		// writes no element for it.
		if(homeCall !=null)
		{
			XMLUtils.streamOpenTag(out, "homeCall");
			homeCall.writeXML(out);
			XMLUtils.streamCloseTag(out, "homeCall");
		}
		if(ejb!=null)
		{
			XMLUtils.streamOpenTag(out, "ejbCallStream");
			ejb.writeXML(out);
			XMLUtils.streamCloseTag(out, "ejbCallStream");
		}
	}

	/**
	 * Write local EJB ref information
	 */
	@Override
	protected void writeLocalHomeAndEJB(PrintWriter out) 
	{
		// Local-interface proxies are written under their own tags, separate from the remote home
		// and EJB sections.
		if(localHomeProxyCall!=null)
		{
			XMLUtils.streamOpenTag(out, "ejbLocalHomeProxyCall");
			localHomeProxyCall.writeXML(out);
			XMLUtils.streamCloseTag(out, "ejbLocalHomeProxyCall");
		}
		if(localProxyEjb!=null)
		{
			XMLUtils.streamOpenTag(out, "ejbLocalObjectProxyComplexObj");
			localProxyEjb.writeXML(out);
			XMLUtils.streamCloseTag(out, "ejbLocalObjectProxyComplexObj");
		}
	}	

	protected String getStepTypeForXML() {
		// Reports the parent step class so XML written from this offline node reads back as an
		// ordinary EJB step.
		return this.getClass().getSuperclass().getName();
	}
	
}
