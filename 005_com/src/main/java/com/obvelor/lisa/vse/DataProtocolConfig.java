/*
 * Describes one data protocol entry: its id, name, implementing class name, whether it applies to
 * requests and responses, and whether a user configured it. toJsonObject writes these fields with
 * the protocol-specific settings nested under the config key, and initialize reads them back,
 * passing the nested object to setConfig. Here getConfigJson returns an empty object and setConfig
 * ignores its input, so subclasses supply the settings by overriding both.
 */
package com.obvelor.lisa.vse;

import com.obvelor.util.GUID;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProtocolConfig implements Serializable, RecordingConfigComponent
{
	public DataProtocolConfig()
	{
		super();
	}
	
	@SuppressWarnings("WeakerAccess")
	public DataProtocolConfig(JSONObject json) throws JSONException
	{
		initialize(json);
	}
	
	/**
	 * Only plain setters run, so no id is generated here and a null id or flag is stored as given.
	 */
	@SuppressWarnings("WeakerAccess")
	public DataProtocolConfig(String id, String name, String className, Boolean isRequest, Boolean isResponse)
	{
		setId(id);
		setName(name);
		setClassName(className);
		setIsRequest(isRequest);
		setIsResponse(isResponse);
	}

	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String CLASSNAME = "className";
	public static final String IS_RESPONSE = "isResponse";
	public static final String IS_REQUEST = "isRequest";
	public static final String CONFIG = "config";
	public static final String USER_CONFIGURED = "userConfigured";

	/**
	 * The id starts empty rather than null and the flags start false, so toJsonObject writes them
	 * before any setter runs.
	 */
	protected String id = "";
	protected String name;
	protected String className;
	protected Boolean isRequest = false;
	protected Boolean isResponse = false;
	protected String config;
	protected Boolean userConfigured = false;

	public Boolean getIsRequest()
	{
		return isRequest;
	}

	public void setIsRequest(Boolean isRequest)
	{
		this.isRequest = isRequest;
	}

	public Boolean getIsResponse()
	{
		return isResponse;
	}

	public void setIsResponse(Boolean isResponse)
	{
		this.isResponse = isResponse;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

    public String getId()
    {
        return id;
    }

    public void generateId()
    {
        this.id = GUID.newGUID();
    }

    public void setId(String id)
    {
        this.id = id;
    }

	public String getConfig()
	{
		// Calls the overridable getConfigJson, so a subclass's settings appear here without
		// overriding this method too.
		return getConfigJson().toString();
	}

	public JSONObject getConfigJson()
	{
		return new JSONObject();
	}
	
	/**
	 * Does nothing here; settings text passed in by initialize is dropped unless a subclass
	 * overrides this.
	 */
	public void setConfig(String config)
	{
	}
	
	public Boolean getUserConfigured()
	{
		return userConfigured;
	}

	public void setUserConfigured(Boolean userConfigured)
	{
		this.userConfigured = userConfigured;
	}

	@Override
	public JSONObject toJsonObject(boolean suppressTransient)
			throws JSONException
	{
		// put returns the same object, so the chain fills one object; a null name or class name
		// removes that key instead of storing it.
		return new JSONObject()
				.put(ID,getId())
				.put(NAME,getName())
				.put(CLASSNAME,getClassName())
				.put(IS_REQUEST,getIsRequest())
				.put(IS_RESPONSE,getIsResponse())
				.put(CONFIG,getConfigJson())
				.put(USER_CONFIGURED,getUserConfigured());
	}

	public void initialize(JSONObject json) throws JSONException
	{
		// A null object leaves every field as it is.
		if (json==null)
			return;
		if(json.has(ID) && !json.isNull(ID))
		{
            // special case - an id equal to a protocol type name is replaced
            // with a newly generated id:
            String idString = json.getString(ID);
            // Compared ignoring case, so "soap" or "Rest" also gets a fresh id; any other string
            // becomes the id unchanged.
            if (("REST".equalsIgnoreCase(idString)) ||
            	("JSON".equalsIgnoreCase(idString)) ||
                ("SOAP".equalsIgnoreCase(idString)) ||
                ("XML".equalsIgnoreCase(idString)))
                generateId();
            else
                setId(idString);
		}
		else if (json.isNull(ID)) {
			// Reached when the key is missing or holds JSON null, since isNull is true for both,
			// so such entries also get a generated id.
			generateId();
		}
		if(json.has(NAME) && !json.isNull(NAME))
			setName(json.getString(NAME));
		if(json.has(CLASSNAME) && !json.isNull(CLASSNAME))
			setClassName(json.getString(CLASSNAME));
		// getBoolean accepts a boolean or the words true and false and throws JSONException for
		// anything else, unlike optBoolean in the copybook config.
		if(json.has(IS_RESPONSE) && !json.isNull(IS_RESPONSE))
			setIsResponse(json.getBoolean(IS_RESPONSE));
		if(json.has(IS_REQUEST) && !json.isNull(IS_REQUEST))
			setIsRequest(json.getBoolean(IS_REQUEST));
		// getJSONObject throws if the value is not an object; its text goes to setConfig, which
		// only a subclass acts on.
		if(json.has(CONFIG) && !json.isNull(CONFIG))
			setConfig(json.getJSONObject(CONFIG).toString());
		if(json.has(USER_CONFIGURED) && !json.isNull(USER_CONFIGURED))
			setUserConfigured(json.getBoolean(USER_CONFIGURED));
	}

}
