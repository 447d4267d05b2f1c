/*
 * Holds the state shared by every event kind and implements the common behaviour: classification
 * by comparing the type string with the IWebEvent constants, pixel distance to a DOM event, and a
 * backwards search for earlier matching events. Subclasses still supply getShortDesc, getPath and
 * getResponse. The search depends on the bucket set through setBucket, which may in turn sit in a
 * container of buckets.
 */
package com.obvelor.lisa.web20.types;

public abstract class WebEvent implements IWebEvent 
{
	/**
	 * Transient, so it is not serialized; after deserialization it is null until setBucket runs
	 * again, and find then returns null.
	 */
	protected transient IEventBucket Bucket = null;
	protected String      Guid = "";
	protected String      Display = "";
	protected String      Description = "";
	protected int         BrowserId = 0;
    protected String      FramePath = "";
	protected String      FrameId = "";
	/**
	 * Equals IWebEvent.UNKNOWN, so a fresh event matches no predicate.
	 */
	protected String      Type = "unknown";
	protected int         Key = 0;  
	protected int         Modifiers = 0;
	protected int         X = 0;
	protected int         Y = 0;
    protected int         AbsoluteX = 0;
    protected int         AbsoluteY = 0;
	protected long        Think = 0;
	protected String      Request = "";
	protected String      RawResponse = "";

	public WebEvent() 
    { 
        super(); 
    }
    
	public IEventBucket getBucket() 
    { 
        return this.Bucket; 
    }
    
	public void setBucket(IEventBucket b) 
    { 
        this.Bucket = b; 
    }

	public String getGuid() 
    { 
        return this.Guid; 
    }
    
	public void setGuid(String g) 
    { 
        this.Guid = g; 
    }
    
	public String getDescription() 	
    {
        return this.Description; 
    }
    
	public void setDescription(String v) 
	{   
        this.Description = v;
	}

	public String getDisplay() 
    { 
        return this.Display; 
    }
    
	public void setDisplay(String d) 
    { 
        this.Display = d; 
    }
    
	public int getBrowserId() 
    { 
        return this.BrowserId; 
    }
    
	public void setBrowserId(int b) 
    { 
        this.BrowserId = b; 
    }
    
    public String getFramePath() 
    { 
        return this.FramePath; 
    }

	public String getFrameId() 
    { 
        return this.FrameId; 
    }

	public void setFramePath(String f) 
    { 
        this.FramePath = f; 
    }

	public void setFrameId(String f) 
    { 
        this.FrameId = f; 
    }

    public String getType() 
    { 
        return this.Type; 
    }
    
    public void setType(String t) 
    { 
        this.Type = t; 
    }

    public int getKey() 
    { 
        return this.Key; 
    }
    
    public void setKey(int k) 
    { 
        this.Key = k; 
    }

    public int getModifiers() 
    { 
        return this.Modifiers; 
    }
    
    public void setModifiers(int m) 
    { 
        this.Modifiers = m; 
    }

    public int getX() 
    { 
        return this.X; 
    }
    
    public void setX(int x) 
    { 
        this.X = x; 
    }
    
    public int getY() 
    { 
        return this.Y; 
    }
    
    public void setY(int y) 
    { 
        this.Y = y; 
    }

    public int getAbsoluteX() 
    { 
        return this.AbsoluteX; 
    }
    
    public void setAbsoluteX(int x) 
    { 
        this.AbsoluteX = x; 
    }
    
    public int getAbsoluteY() 
    { 
        return this.AbsoluteY; 
    }
    
    public void setAbsoluteY(int y) 
    { 
        this.AbsoluteY = y; 
    }
    
    public long getThink() 
    { 
        return Think; 
    }
    
    public void setThink(long t) 
    { 
        this.Think = t; 
    }

    public String getRequest() 
    { 
        return Request; 
    }
    
    public void setRequest(String r) 
    { 
        this.Request = r; 
    }

    public String getRawResponse() 
    { 
        return RawResponse; 
    }
    
    public void setRawResponse(String r) 
    { 
        this.RawResponse = r; 
    }

    public boolean isNotification() 
    { 
    	// True for alert, confirm and docload types.
    	return this.isPopup() || IWebEvent.DOCLOAD.equals(this.getType());
    }

    public boolean isPopup() 
    { 
    	// Attach and exit are not counted, only alert and confirm.
    	return IWebEvent.ALERT.equals(this.getType()) || IWebEvent.CONFIRM.equals(this.getType());
    }

    public boolean isClick() 
    { 
    	return (IWebEvent.CLICK.equals(this.getType()) || IWebEvent.DBLCLICK.equals(this.getType()));
    }

    public boolean isChange() 
    { 
    	return IWebEvent.CHANGE.equals(this.getType());
    }

    public boolean isOpenClose() 
    {
    	return IWebEvent.OPEN.equals(this.getType()) || IWebEvent.CLOSE.equals(this.getType());
    }

    public boolean isKey() 
    {
    	return IWebEvent.KEYPRESS.equals(this.getType());
    }

    public boolean isArtifact() 
    {
    	return IWebEvent.MOUSEDOWN.equals(this.getType()) || 
		       IWebEvent.MOUSEUP.equals(this.getType()) || 
		       IWebEvent.FOCUS.equals(this.getType());
    }

    public double distance(DOMEvent evt) 
    {
    	double d = 0;
    	if (evt != null)
    		d = Math.sqrt((X - evt.X) * (X - evt.X) + (Y - evt.Y) * (Y - evt.Y));
    	return d;
    }

    public IWebEvent find(SelectionPredicate predicate) 
    {
    	// Without an owning bucket there is nothing to search.
    	if (this.Bucket == null) return null;

    	int start;
    	int i;
    	IWebEvent evt;

    	// search backwards through the earlier events of this bucket
    	start = this.Bucket.getPhysicalEvents().indexOf(this);
    	for(i = start - 1; i > -1; i--) 
    	{
    		evt = this.Bucket.getPhysicalEvents().get(i);
    		if (predicate.evaluate(evt)) 
    			return evt;
    	}
    	
    	
    	// A bucket with no container ends the search after its own events.
    	if (this.Bucket.getContainer() == null) return null;

    	// then through the buckets preceding this one
    	start = this.Bucket.getContainer().indexOf(this.Bucket);
    	IEventBucket bucket;
        for(i = start - 1; i > -1; i--) 
        {
        	bucket = this.Bucket.getContainer().get(i);
        	// Earlier buckets are tried nearest first, each through its own find, and the first
        	// non-null result is returned.
        	evt = bucket.find(predicate);
        	if (evt != null) return evt;    	
        }
    	return null;
    }

    public Object clone()
    {
        // Returns this same instance rather than a copy, so changes made through the result also
        // change the original.
        return this;
    }
}
