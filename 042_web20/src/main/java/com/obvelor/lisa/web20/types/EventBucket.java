/*
 * Groups recorded web events: the physical list keeps each event in arrival order, and the one
 * picked by the logical index stands for the whole bucket in descriptions, guid and equality. A
 * recorder asks belongs whether an event fits, then calls add, which may move the event into the
 * previous bucket instead. find scans newest first and backs getResponse, which unpacks the latest
 * docload response from Base64 and gzip. The bucket is written to and read from XML with XStream
 * under names from EventConstants, and can be deep-cloned or have its event URLs pointed at other
 * servers.
 */
package com.obvelor.lisa.web20.types;

import com.obvelor.util.StrUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;


public class EventBucket implements IEventBucket, Serializable{
	
	// state
	private transient IEventsList  m_container = null;
	/**
	 * Events in arrival order; m_logicalIndex points into this list, so reordering or removing
	 * entries without updating the index makes getLogicalEvent return a different event.
	 */
	private List<IWebEvent>        m_physicalEvents = new ArrayList<IWebEvent>();	 // Filtered events
	private List<IEventFilter>     m_filters = new ArrayList<IEventFilter>();        // EventFilters
	private List<IEventAssertion>  m_assertions = new ArrayList<IEventAssertion>();  // EventAssertions
	/**
	 * -1 means no logical event yet; getLogicalEvent, getGuid, toString, isExternal, isSwing and
	 * isSWT treat that as absent.
	 */
	private int                    m_logicalIndex = -1;                              // what is the index of the "presentation" event in the physicalEvents
	private int                    m_uniqueIndex  = -1;                              // what is my unique index

	/**
	 * m_container is transient, so a bucket read back through Java serialization has a null
	 * container until setContainer is called.
	 */
	private final static long serialVersionUID = -7043262230254792332L;
	
	//+----------------------------+
	//| Accessors                  |
	//+----------------------------+  
	
	/**
	 * @see com.obvelor.lisa.web20.types.IEventBucket#getGuid()
	 */
	public String getGuid() {
		// An empty string when there is no logical event, so all such buckets share one guid and
		// compare equal in equals.
		return getLogicalEvent()!=null ? getLogicalEvent().getGuid() : "";
	}
	
	 
	/**
	 * @see IEventBucket#getContainer()
	 */
	public IEventsList getContainer(){
		return m_container;
	}
	 
	/**
	 * @see IEventBucket#setContainer(IEventsList)
	 */
	public void setContainer(IEventsList container){
		m_container = container;
	}

	
	/**
	 * @see IEventBucket#getLogicalIndex()
	 */
	public int getLogicalIndex() {
		return m_logicalIndex;
	}
	/**
	 * @see IEventBucket#setLogicalIndex(int)
	 */
	public void setLogicalIndex(int logicalIndex) {
		m_logicalIndex = logicalIndex;
	}
	
	/**
	 * @see IEventBucket#getLogicalEvent()
	 */
	public IWebEvent getLogicalEvent() {
		// Precondition: any index given to setLogicalIndex must be below size(), or getEvent
		// throws IndexOutOfBoundsException.
		return m_logicalIndex>-1 ? getEvent(m_logicalIndex) : null;
	}
	/**
	 * @see IEventBucket#setLogicalEvent(IWebEvent)
	 */
	public void setLogicalEvent(IWebEvent evt) {
		// Looks the event up by equals, so an event not in the list gives -1 and clears the
		// logical event, and of two equal events the first one wins.
		m_logicalIndex = m_physicalEvents.indexOf(evt);
	}
	
	
	/**
	 * @see IEventBucket#getPhysicalEvents()
	 */
	public List<IWebEvent> getPhysicalEvents(){
		return m_physicalEvents;
	}
	
	
	/**
	 * @see IEventBucket#getFilters()
	 */
	public List<IEventFilter> getFilters() {
		return m_filters;
	}
	/**
	 * @see IEventBucket#getAssertions()
	 */
	public List<IEventAssertion> getAssertions() {
		return m_assertions;
	}
	 
	
	/**
	 * @see IEventBucket#getUniqueIndex()
	 */
	public int getUniqueIndex() {
		return m_uniqueIndex;
	}
	/**
	 * @see IEventBucket#setUniqueIndex(int)
	 */
	public void setUniqueIndex(int uniqueIndex) {
		m_uniqueIndex = uniqueIndex;
	}
	
	
	
	//+-----------------------------+
	//| Indexing                    |
	//+-----------------------------+
	
	
	/**
	 * @see IEventBucket#size()
	 */
	public int size(){
		return m_physicalEvents.size();
	}
	
	/**
	 * @see IEventBucket#isExternal()
	 */
	public boolean isExternal() {
		// instanceof on null is false, so a bucket without a logical event is never external.
		return getLogicalEvent() instanceof IExternalEvent;
	}
	
	/**
	 * @see com.obvelor.lisa.web20.types.IEventBucket#getEvent(int)
	 * @param i
	 * @return
	 */
	public IWebEvent getEvent(int i){
		return m_physicalEvents.get(i);
	}
	
	
	/**
	 * @see com.obvelor.lisa.web20.types.IEventBucket#getLast()
	 */
	public IWebEvent getLast() {
		// Null for an empty bucket; belongs checks for that before reading the last event's type
		// and key.
		return m_physicalEvents.isEmpty() ? null : getEvent(size()-1);
	}
	
	
	/**
	 * @return the decompressed response of the latest docload event, as XML
	 */
	public String getResponse() {
		
		// The newest docload wins because find scans from the end of the list.
		IWebEvent le = find(new SelectionPredicate(){
			public boolean evaluate(IWebEvent evt){
				return "docload".equals(evt.getType());
			}
		});
		
		// With no docload the caller still gets a bare XML declaration rather than null.
		if (le==null)
			return "<?xml version=\"1.0\" ?>";
		
		
		String decompressed = le.getRawResponse();
		
		try{
		
			// The raw response must be MIME Base64 of gzip data; the MIME decoder tolerates line
			// breaks in the encoded text.
			byte[] abc = java.util.Base64.getMimeDecoder().decode(decompressed);
			
			try (GZIPInputStream gis  = new GZIPInputStream(new ByteArrayInputStream(abc))) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] bytes = new byte[256];
			// Reads in 256-byte chunks until read returns -1 at end of stream.
			int i = gis.read(bytes);
			
			while (i!=-1){
				baos.write(bytes, 0, i);
				i = gis.read(bytes);
			}
			
			decompressed = baos.toString("UTF-8");
			}
		
		}catch(IOException iex){
			// On an IOException decompressed still holds the undecoded raw response, and that text
			// is what follows the declaration.
			iex.printStackTrace();
		}
		
		return "<?xml version=\"1.0\" ?>" + decompressed + "";
	}
	
	
	
	//+-----------------------------+
	//| Other methods               |
	//+-----------------------------+
	 
	
	/**
	 * delegates
	 */
	public String getShortDesc(){
		// Precondition: the bucket has a logical event to delegate to.
		return getLogicalEvent().getShortDesc();
	}
	
	
	/**
	 * @return the short description prefixed with the unique index
	 */
	public String getIndexedName() {
		// Example: unique index 3 with short description click gives 3) click.
		return getUniqueIndex() + ") " + getShortDesc();
	}
	
	
	/**
	 * @return if this is a swing applet event or not
	 */
	public boolean isSwing(){
		IWebEvent lev = getLogicalEvent();
		return lev!=null && lev instanceof AppletEvent && ((AppletEvent)lev).isSwing();
	}
	
	/**
	 * @return if this is an SWT applet event or not
	 */
	public boolean isSWT(){
		IWebEvent lev = getLogicalEvent();
		return lev!=null && lev instanceof AppletEvent && ((AppletEvent)lev).isSWT();
	}
	 
	/**
	 * @see com.obvelor.lisa.web20.types.IEventBucket#belongs(com.obvelor.lisa.web20.types.IWebEvent)
	 * @param evt
	 * @return
	 */
	public boolean belongs(IWebEvent evt){

		// Each type listed below joins any bucket unconditionally, keypress joins only an ongoing
		// run, and every other type, external or not, is rejected.
		String type = evt.getType();

		// take all of these
		if ("dblclick".equals(type))
			return true;

		if ("click".equals(type))
			return true;
		
		if ("change".equals(type))
			return true;

		if ("action".equals(type))
			return true;

		if ("selectstart".equals(type))
			return true;
		
		if ("selectionchange".equals(type))
			return true;
		
		if ("docload".equals(type))
			return true;
		
		if ("appletload".equals(type))
			return true;
		
		if ("focusin".equals(type))
			return true;
		
		if ("mouseup".equals(type))
			return true;


		// keys only join a run of keypresses not ended by [ENTER]
		if ("keypress".equals(type))
			return getLast()!=null && "keypress".equals(getLast().getType()) && getLast().getKey() != 13  /*[ENTER]*/;

		
		// external events never belong
		if (evt instanceof IExternalEvent)
			return false;

		// otherwise we are out
		return false;
	}
	
	
	 
	/**
	 * @see com.obvelor.lisa.web20.types.IEventBucket#add(com.obvelor.lisa.web20.types.IWebEvent, com.obvelor.lisa.web20.types.IEventBucket)
	 * @param evt
	 * @param previous
	 */
	@SuppressWarnings("deprecation")
	public void add(IWebEvent evt, IEventBucket previous) {

		// early ref
		IWebEvent  last = size()==0  ? new DOMEvent() : getLast();
		
		// remap change events to previous buckets if
		boolean invertChange = previous!=null &&
		                       evt.isChange() &&
		                       !last.isKey() &&
		                       !last.isPopup() &&
		                       !StrUtil.sameStringInstance(last.getPath(), evt.getPath());
		
		// remap popups to their triggered parents
		boolean invertPopup = previous!=null &&
		                      evt.isClick() &&
		                      last.isPopup();                       
		                   
		// remap clicks following open/close events
		boolean invertWindow = previous!=null &&
				evt.isClick() &&
				last.isOpenClose();
		                      
		// remap it
		if (invertChange || invertPopup || invertWindow){
			
			// add this event to the previous bucket
			evt.setBucket(previous);
			// Reached when previous is non-null and either a change event follows a non-key,
			// non-popup event whose path StrUtil.sameStringInstance does not match, or a click
			// follows a popup or an open/close event; the event then goes to the previous bucket
			// instead of this one.
			previous.getPhysicalEvents().add(evt);
			// The moved event becomes the previous bucket's logical event, and this bucket is left
			// unchanged.
			previous.setLogicalEvent(evt);
			
			return;
		}
		 
		// add it to this
		evt.setBucket(this);
		// Appending keeps any index already held in m_logicalIndex pointing at the same event.
		m_physicalEvents.add(evt);
		
		// the first thing added becomes us, defering to a change event
		IWebEvent lEvt = getLogicalEvent();
		// The first event kept in a bucket always becomes its logical event.
		if (lEvt==null){
			setLogicalEvent(evt);
		}
		else {
			// A later non-artifact event takes over, except that a change or popup event, once
			// logical, keeps the role: change then click leaves the change logical, while click
			// then a non-artifact change makes the change logical.
			if (!evt.isArtifact() && !lEvt.isChange() && !lEvt.isPopup()){
				setLogicalEvent(evt);
			}
		}
	}
	
	
	/**
	 * find the latest event matching the predicate
	 * @param predicate
	 * @return
	 */
	public IWebEvent find(SelectionPredicate predicate){
		
		// Scans from newest to oldest and returns the first match, or null when the bucket is
		// empty or nothing matches.
		for(int j=size()-1; j>-1; j--){

    		IWebEvent evt = getEvent(j);
    		
    		if (predicate.evaluate(evt))
				return evt;
    	}
		
		return null;
	}
	
	
	//+-----------------------+
	//| Persistence           |
	//+-----------------------+
	
	
	/**
	 * overridden
	 */
	public String toXML() {
		
		// A new XStream per call; these aliases must stay identical to those in fromXML so written
		// XML reads back.
		XStream xs = new XStream();
		xs.alias(EventConstants.WEB_EVENTS, com.obvelor.lisa.web20.types.EventBucket.class);
		
		xs.alias(EventConstants.DOM_EVENT, com.obvelor.lisa.web20.types.DOMEvent.class);
		xs.alias(EventConstants.APPLET_EVENT, com.obvelor.lisa.web20.types.AppletEvent.class);
		xs.alias(EventConstants.NATIVE_EVENT, com.obvelor.lisa.web20.types.NativeEvent.class);
		xs.alias(EventConstants.ACTIVEX_EVENT, com.obvelor.lisa.web20.types.ActiveXEvent.class);
		xs.alias(EventConstants.EXTERNAL_EVENT, com.obvelor.lisa.web20.types.ExternalEvent.class);
		xs.alias(EventConstants.FLEX_EVENT, com.obvelor.lisa.web20.types.FlexEvent.class);
		xs.alias(EventConstants.EVENT_FILTER, com.obvelor.lisa.web20.types.EventFilter.class);
		xs.alias(EventConstants.EVENT_ASSERTION, com.obvelor.lisa.web20.types.EventAssertion.class);
		
		// Field aliases replace the private m_ field names with element names; m_container is
		// transient and XStream leaves it out.
		xs.aliasField(EventConstants.PHYSICAL_EVENTS, com.obvelor.lisa.web20.types.EventBucket.class, "m_physicalEvents");
		xs.aliasField(EventConstants.LOGICAL_INDEX, com.obvelor.lisa.web20.types.EventBucket.class, "m_logicalIndex");
		xs.aliasField(EventConstants.UNIQUE_INDEX, com.obvelor.lisa.web20.types.EventBucket.class, "m_uniqueIndex");
		xs.aliasField(EventConstants.EVENT_FILTERS, com.obvelor.lisa.web20.types.EventBucket.class, "m_filters");
		xs.aliasField(EventConstants.EVENT_ASSERTIONS, com.obvelor.lisa.web20.types.EventBucket.class, "m_assertions");
		
		return xs.toXML(this);
	}
	
	
	/**
	 * overridden
	 */
	public EventBucket fromXML(String asXml) {
		
		// create our backdoor handle
		XStream xs = new XStream(){
			
			// skip members that are declared neither on the class nor on its direct superclass
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				// While reading, a field found on neither the class it is defined in nor that
				// class's direct superclass is skipped rather than mapped, so XML carrying fields
				// these classes lack can still be read.
				return new MapperWrapper(next) {
					
					public boolean shouldSerializeMember(Class definedIn, String fieldName) {
				         
						try{
							definedIn.getDeclaredField(fieldName);
						}catch (NoSuchFieldException nsfe){
							
							// look in superclass
							if (definedIn.getSuperclass() != null)
								try{
									definedIn.getSuperclass().getDeclaredField(fieldName);
								} catch (NoSuchFieldException insfe){
									return false;
								}
						}
				         
						return super.shouldSerializeMember(definedIn, fieldName);
					}
				};
			}
		};  
		
		xs.alias(EventConstants.WEB_EVENTS, com.obvelor.lisa.web20.types.EventBucket.class);
		
		xs.alias(EventConstants.DOM_EVENT, com.obvelor.lisa.web20.types.DOMEvent.class);
		xs.alias(EventConstants.APPLET_EVENT, com.obvelor.lisa.web20.types.AppletEvent.class);
		xs.alias(EventConstants.NATIVE_EVENT, com.obvelor.lisa.web20.types.NativeEvent.class);
		xs.alias(EventConstants.ACTIVEX_EVENT, com.obvelor.lisa.web20.types.ActiveXEvent.class);
		xs.alias(EventConstants.EXTERNAL_EVENT, com.obvelor.lisa.web20.types.ExternalEvent.class);
		xs.alias(EventConstants.FLEX_EVENT, com.obvelor.lisa.web20.types.FlexEvent.class);
		xs.alias(EventConstants.EVENT_FILTER, com.obvelor.lisa.web20.types.EventFilter.class);
		xs.alias(EventConstants.EVENT_ASSERTION, com.obvelor.lisa.web20.types.EventAssertion.class);
		
		xs.aliasField(EventConstants.PHYSICAL_EVENTS, com.obvelor.lisa.web20.types.EventBucket.class, "m_physicalEvents");
		xs.aliasField(EventConstants.LOGICAL_INDEX, com.obvelor.lisa.web20.types.EventBucket.class, "m_logicalIndex");
		xs.aliasField(EventConstants.UNIQUE_INDEX, com.obvelor.lisa.web20.types.EventBucket.class, "m_uniqueIndex");
		xs.aliasField(EventConstants.EVENT_FILTERS, com.obvelor.lisa.web20.types.EventBucket.class, "m_filters");
		xs.aliasField(EventConstants.EVENT_ASSERTIONS, com.obvelor.lisa.web20.types.EventBucket.class, "m_assertions");
		
		
		// Parses into a separate bucket, then adopts its lists into this instance; this instance's
		// container is kept as it was.
		EventBucket bucket = (com.obvelor.lisa.web20.types.EventBucket) xs.fromXML(asXml);
		m_physicalEvents = bucket.getPhysicalEvents();
		m_filters = bucket.getFilters();
		m_assertions = bucket.getAssertions();
		
		// Recomputes the logical index against the adopted list instead of copying the number, so
		// it resolves by equals as in setLogicalEvent.
		setLogicalEvent(bucket.getLogicalEvent());
		setUniqueIndex(bucket.getUniqueIndex());
		
		return this;
	}



	//+------------------------+
	//| URL mapping            |
	//+------------------------+

	/**
	 * overridden
	 */
	public void pushURLMap(Map map) {
		
		for (Object anEvt : this.getPhysicalEvents()) {
			IWebEvent evt = (IWebEvent) anEvt;
			if (evt instanceof IDOMEvent) {
				IDOMEvent devt = (IDOMEvent) evt;
				String templateurl = devt.getUrl();

				// A URL that does not parse leaves the event unchanged and the loop moves on.
				try {
					URL url = new URL(templateurl);

					// The map is keyed by host alone; a mapped value replaces host and port
					// together, otherwise the host keeps an explicit port, since getPort is -1
					// when none is given.
					String serverKey = url.getHost();
					String server;
					if (map.containsKey(serverKey)) {
						server = (String) map.get(serverKey);
					} else {
						server = serverKey;
						if (url.getPort() > 0)
							server = server + ":" + url.getPort();
					}

					String actualUrl = "" + url.getProtocol() + "://" + (url.getUserInfo() != null ? (url.getUserInfo() + "@") : "") + server + "" + url.getFile() + ""
							+ (url.getRef() != null ? ("#" + url.getRef()) : "") + "";

					devt.setUrl(actualUrl);

				} catch (MalformedURLException e) {
				}
			}
		}
	}
	
	
	
	//+------------------------+
	//| Hash Ex                |
	//+------------------------+
	
	/**
	 * overridden
	 */
	public String toString(){
		IWebEvent levt = getLogicalEvent();
		// Without a logical event this falls back to Object.toString.
		return levt!=null ? levt.toString() : super.toString();
	}
	
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 * @param o
	 * @return
	 */
	public boolean equals(Object o){
		
		if (this == o)
			return true;
		
		if (o==null)
			return false;
		
		if (o instanceof EventBucket){

			EventBucket bucket = (EventBucket)o;
			// Identity is the logical event's guid alone, matching hashCode, so buckets with
			// different events but the same logical guid are equal.
			return getGuid().equals(bucket.getGuid());
		}
		
		return false;
	}
	
	/**
	 * overridden
	 */
	public int hashCode(){
		return getGuid().hashCode();
	}
	
	
	 
	//+-------------------------+
	//| Clone                   |
	//+-------------------------+
	
	/**
	 * @see com.obvelor.lisa.web20.types.IEventBucket#clone()
	 * @return
	 */
	public Object clone(){
		
		// instantiate it
		EventBucket bucket = new EventBucket();
		// Copying the index as a number stays valid because the events are cloned in the same
		// order.
		bucket.setLogicalIndex(getLogicalIndex());
		bucket.setUniqueIndex(getUniqueIndex());
		// The container is shared with the original, not copied.
		bucket.setContainer(getContainer());
		
		// go clone the events
		for(IWebEvent evt : getPhysicalEvents()){
			// Each event clones itself; DOMEvent.clone copies the bucket reference, so cloned DOM
			// events still refer to this bucket.
			bucket.getPhysicalEvents().add( (IWebEvent)evt.clone() );
		}
		
		// go clone the filters
		for (IEventFilter filter : getFilters() ){
			bucket.getFilters().add( (IEventFilter)filter.clone() );
		}
		
		// go clone the assertions
		for (IEventAssertion assertion : getAssertions()){
			bucket.getAssertions().add( (IEventAssertion)assertion.clone() );
		}
		
		return bucket;
	}
}
