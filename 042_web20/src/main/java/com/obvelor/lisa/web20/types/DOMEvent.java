package com.obvelor.lisa.web20.types;

import com.obvelor.lisa.web20.ModuleWeb20;

public class DOMEvent extends WebEvent implements IDOMEvent{

	// identity
	protected String Url = "";
	
	// DOM specific
	protected String XPath = "";
	protected String XPathLong = "";
	protected String Tag = "";
	protected String SubTag = "";
	protected String Value = "";
	
	
	/**
	 * Constructor
	 */
	public DOMEvent(){}
	

	
	//+---------------------------+
	//| NON XStream Serialization |
	//+---------------------------+
	
	/* (non-Javadoc)
	 * Clear the XPathLong and FrameId strings after deserialization
	 * @return
	 */
	private Object readResolve(){
		
		XPathLong = "";
		FrameId = "";
		
		return this;
	}
	

	
	//+------------------------+
	//| Accessors/Modifiers    |
	//+------------------------+
	
	/**
	 * @return the Url
	 */
	public String getUrl() {
		return Url;
	}
	/**
	 * @param url
	 */
	public void setUrl(String url) {
		this.Url = url;
	}

	
	/**
	 * @return the XPath
	 */
	public String getXPath() {
		return XPath;
	}
	/**
	 * @param arg Path
	 */
	public void setXPath(String arg) {
		this.XPath = arg;
	}
	

	
	/**
	 * @return the long xpath
	 */
	public String getXPathLong() {
		return XPathLong;
	}
	/**
	 * the long xpath, which is cleared again on deserialization
	 */
	public void setXPathLong(String arg) {
		this.XPathLong = arg;
	}

	
	/**
	 * @return the Tag
	 */
	public String getTag() {
		return Tag;
	}
	/**
	 * @param arg Tag
	 */
	public void setTag(String arg) {
		this.Tag = arg;
	}

	
	/**
	 * @return the SubTag
	 */
	public String getSubTag() {
		return SubTag;
	}
	/**
	 * @param arg SubTag
	 */
	public void setSubTag(String arg) {
		this.SubTag = arg;
	}
	
	
	/**
	 * @return the Value
	 */
	public String getValue() {
		return Value;
	}
	/**
	 * @param value
	 */
	public void setValue(String value) {
		this.Value = value;
	}

	

	
	//+--------------------+
	//| IWebEvent abstract |
	//+--------------------+
	
	public String toString() {
		
		StringBuffer sb = new StringBuffer();
		sb.append("{BID: ").append(BrowserId).append("}");
		sb.append("{FID: ").append(FramePath).append("}");
		sb.append("{FID2: ").append(FrameId).append("}");
		sb.append("{TYPE: ").append(Type).append("}");
		sb.append("{URL: ").append(Url).append("}");
		sb.append("{XPATH: ").append(XPath).append("}");
		sb.append("{XPATHLONG: ").append(XPathLong).append("}");
		sb.append("{TAG: ").append(Tag).append("}");
		sb.append("{SUBTAG: ").append(SubTag).append("}");
		sb.append("{VALUE: ").append(Value).append("}");
		sb.append("{LOC: ").append(X).append(", ").append(Y).append("}");
		sb.append("{ABSLOC: ").append(AbsoluteX).append(", ").append(AbsoluteY).append("}");
		sb.append("{THINK: ").append(Think).append("}");
		
		return sb.toString();
	}
	
	
	/**
	 * @return a short but unique description of this event
	 */
	public String getShortDesc(){
		
		if (Display!=null && Display.length()>0)
			return Display;
		
		if (("navigate".equals(Type)) || ("docload".equals(Type))) {
			
			return Type + ("".equals(Value)?"":(" " +Value+ " ")) + " (" + Url + ")";
		}
		else if("keypress".equals(Type))
		{
			return Type + " (" + Value+")"; 
		}
		else if(("alert".equals(Type)) || ("confirm".equals(Type)))
		{
			return Type + " (" + ("1".equals(Value)? "Ok":"Cancel")+")"; 
		}
		else if(("open".equals(Type)) || ("close".equals(Type)))
		{
			return Type + " (" + Url +")"; 
		}
		
		
		return ModuleWeb20.resources.get("autogen.web20.types.ActiveXEvent.str.0", new String[] { Type, Tag, ("INPUT".equals(Tag)?(" type="+SubTag+" "):""), ("".equals(Value)?"":(" (" +Value+ ")")) });		
	}
	
	

	
	//+--------------------+
	//| Hash EQ            |
	//+--------------------+
	
	/**
	 * Overridden
	 */
	public boolean equals(Object o){

		if (o==null)
			return false;
		if (o == this)
			return true;
		
		if (o instanceof IDOMEvent){
			
			DOMEvent evt = (DOMEvent)o;

			return getType().equals(evt.getType()) &&
			       getBrowserId() == evt.getBrowserId() &&
		               getFramePath().equals(evt.getFramePath()) &&
			       getFrameId().equals(evt.getFrameId()) &&
			       getUrl().equals(evt.getUrl()) &&
			       getXPath().equals(evt.getXPath()) &&
			       getXPathLong().equals(evt.getXPathLong()) ;		
		}
		
		return false;
	}
	
	/**
	 * Overridden
	 */
	public int hashCode(){
		return getType().hashCode() +
		       getBrowserId() +
		       getFramePath().hashCode() +
		       getFrameId().hashCode() +
		       getUrl().hashCode() +
		       getXPath().hashCode();
	}
	
	
	
	//+-------------+
	//| Clone       |
	//+-------------+
	
	/**
	 * @return the cloned event 
	 */
	public Object clone(){
		
		DOMEvent clone = new DOMEvent();
		
		clone.setBucket(getBucket());
		clone.setGuid(getGuid());
		clone.setDisplay(getDisplay());
		clone.setDescription(getDescription());
		clone.setType(getType());
		clone.setBrowserId(getBrowserId());
		clone.setFramePath(getFramePath());
		clone.setFrameId(getFrameId());

		clone.setUrl(getUrl());
		
		clone.setXPath(getXPath());
		clone.setXPathLong(getXPathLong());
		clone.setTag(getTag());
		clone.setSubTag(getSubTag());
		clone.setValue(getValue());
		
		clone.setKey(getKey());
		clone.setX(getX());
		clone.setY(getY());
		clone.setAbsoluteX(getAbsoluteX());
		clone.setAbsoluteY(getAbsoluteY());
		clone.setModifiers(getModifiers());
		
		clone.setRequest(getRequest());
		clone.setRawResponse(getRawResponse());
		clone.setThink(getThink());
		
		return clone;
	}
	
	

	
	
	//+---------------------------------+
	//| Utility methods                 |
	//+---------------------------------+

	
	/**
	 * @return true if this is a trigger event
	 */
	public boolean isTriggerEvent(){
		
		return "docload".equals(Type)  ||
		       "click".equals(Type)    ||
		       "dblclick".equals(Type) ||
		       "change".equals(Type);
	}

	
	
	/**
	 * @return the latest doc-load event that has the same source frame
	 */
	public IDOMEvent getLoadEvent() {
		
		IDOMEvent evt = (IDOMEvent)find( new SelectionPredicate(){
			public boolean evaluate(IWebEvent evt) {

				if (evt instanceof IDOMEvent){

					DOMEvent devt = (DOMEvent) evt;
					return "docload".equals(devt.Type) &&
						   devt.BrowserId==BrowserId &&
					       devt.FramePath.equals(FramePath) &&
						   devt.FrameId.equals(FrameId) &&
						   devt.Url.equals(Url);
				}
				return false;
			}
		});

		return evt;
	}

	
	/**
	 * @return the latest docload,click,dblclick,change event that has the same source document
	 */
	public DOMEvent getTriggerEvent() {

		DOMEvent evt = (DOMEvent)find( new SelectionPredicate(){
			public boolean evaluate(IWebEvent evt) {

				if (evt instanceof IDOMEvent){

					DOMEvent devt = (DOMEvent) evt;
					return devt.isTriggerEvent() &&
						   devt.BrowserId==BrowserId &&
				       	   devt.FramePath.equals(FramePath) &&
				       	   devt.FrameId.equals(FrameId) &&
				       	   devt.Url.equals(Url);
				}
				
				return false;
			}
		});
		
		return evt;
	}

	
	
	/**
	 * @see IWebEvent#getPath()
	 */
	public String getPath(){
		return getXPath();
	}
	
	
	/**
	 * @return the response for this event
	 */
	public String getResponse() {

		// if we are a docload, just go and get it
		if (("docload".equals(Type)))
			return RawResponse;
		
		// if we are a trigger, find the doc load in our frame
		if (isTriggerEvent()) {
			IDOMEvent loadEvt = getLoadEvent();
			if (loadEvt != null)
				return loadEvt.getResponse();
		} else {

			// otherwise go get the trigger and return its response
			DOMEvent triggerEvent = getTriggerEvent();
			if (triggerEvent != null) {
				return triggerEvent.getResponse();
			}
		}

		// nothing better found, fall back to our own response
		return RawResponse;
	}

}
