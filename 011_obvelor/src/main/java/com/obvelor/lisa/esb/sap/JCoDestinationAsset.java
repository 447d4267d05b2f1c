/*
 * Models an SAP JCo destination as a runtime asset: it holds the connection settings and writes
 * them to XML, storing the password in encrypted form. It resolves property references in those
 * settings against a test's state, then builds, pings and releases a JCoDestination. The usual
 * order is readFromXml or the setters, then evaluate, then createInstance, with closeInstance at
 * the end. The key that identifies a destination is rebuilt from the current field values each
 * time by getDestinationKeyName. The fields should therefore stay unchanged between createInstance
 * and closeInstance, because closeInstance removes the destination under the key it computes at
 * that moment.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.Prefixable;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.RuntimePolicy;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;
import com.sap.conn.jco.JCoDestination;

import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * The tag and type given here repeat the TAG and TYPE constants below, so the two must be changed
 * together.
 */
@AssetClass(tag = "SAPJCoDestinationAsset", type = "com.sap.conn.jco.JCoDestination", categoryI18N = "com.obvelor.lisa.esb.ModuleESB#sap.jco.dest.asset.class.category", typeI18N = "com.obvelor.lisa.esb.ModuleESB#sap.jco.dest.asset.class.type", classI18N = "com.obvelor.lisa.esb.ModuleESB#sap.jco.dest.asset.class.name", descriptionI18N = "com.obvelor.lisa.esb.ModuleESB#sap.jco.dest.asset.class.description")
public class JCoDestinationAsset implements RuntimeAsset<JCoDestination>, Prefixable
{
   
    @NonNls
   	public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    @NonNls
    public static final String TAG = "SAPJCoDestinationAsset";
    @NonNls
    public static final String TYPE = "com.sap.conn.jco.JCoDestination";

    private static final String HOST_TAG = "host";
    private static final String SYSNR_TAG = "sysnr";
    private static final String R3NAME_TAG = "r3Name";
    private static final String GROUP_TAG = "group";
    private static final String CLIENT_TAG = "client";    
    private static final String USER_TAG = "sapUser";
    private static final String PWD_TAG = "sapPwd";
    private static final String PWD_ENC_TAG = "sapPwd_enc";
    private static final String ADVCONNINFO_TAG = "advConnInfo";
    /**
     * These delimiters are read from the module's resource bundle when the class loads. The
     * generated name, the destination key and toString all join fields with them.
     */
    private static final String KEY_NAME_DELIMITER = ModuleESB.resources.get("sap.jco.dest.asset.key.name.delimiter");
    private static final String GEN_NAME_DELIMITER_1 = ModuleESB.resources.get("sap.jco.dest.asset.generate.name.delimiter.1");
    private static final String GEN_NAME_DELIMITER_2 = ModuleESB.resources.get("sap.jco.dest.asset.generate.name.delimiter.2");
    private static final String TOSTRING_DELIMITER = ModuleESB.resources.get("sap.jco.dest.asset.to.string.delimiter");
    private static final Logger log = Logger.getLogger("com.obvelor.lisa.esb.sap.JCoDestinationAsset");
    
    private AssetInfo info;
    private String host;
    private String sysnr;
    private String r3Name;
    private String group;
    private String client;
    private String user;
    private String password;
    /**
     * A new asset starts with the default advanced settings, and readFromXml falls back to the
     * same defaults when no advConnInfo element is present.
     */
    private ParameterList advancedConnSettings = SAPUtils.getDefaultClientAdvancedConnectionProperties();
    
    @Override
	public String getType()
    {
        return TYPE;
    }
    
    public AssetInfo getInfo()
    {
        return info;
    }
    
    public void setInfo(AssetInfo info)
    {
        this.info = info;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getSysnr()
    {
        return sysnr;
    }

    public void setSysnr(String sysnr)
    {
        this.sysnr = sysnr;
    }

    public String getR3Name()
    {
        return r3Name;
    }

    public void setR3Name(String r3Name)
    {
        this.r3Name = r3Name;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public String getClient()
    {
        return client;
    }

    public void setClient(String client)
    {
        this.client = client;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * With toUI set, the result is a new list sorted by key, in which empty values are replaced by
     * the placeholder text. Otherwise the held list itself is returned, not a copy, so changes
     * made by the caller affect this asset.
     */
    public ParameterList getAdvancedConnSettings(boolean toUI) {
    	ParameterList advConnSettings = this.advancedConnSettings;
    	if (toUI && advancedConnSettings != null && advancedConnSettings.size() > 0) {
    		advConnSettings = substAdvConnSettingVals(advancedConnSettings, "", ModuleESB.resources.get("sap.jco.conn.adv.opt.default"));
    	}
        return advConnSettings;
    }

    // When fromUI is set, values equal to the default placeholder text are
    // stored as empty values.
    public void setAdvancedConnSettings(ParameterList advancedConnSettings,
			boolean fromUI) {
    	// Without fromUI, the given list is stored by reference, with no copy and no sorting.
    	ParameterList advConnSettings = advancedConnSettings;
    	if (fromUI && advancedConnSettings != null && advancedConnSettings.size() > 0) {
    		advConnSettings = substAdvConnSettingVals(advancedConnSettings, ModuleESB.resources.get("sap.jco.conn.adv.opt.default"), "");
    	}
		this.advancedConnSettings = advConnSettings;
	}
    
    /**
     * Builds a fresh list, so the input list is never modified. A value is replaced only when it
     * equals origVal exactly. Because the result is sorted by key, settings can come back from a
     * UI round trip in a different order from the one they were given in.
     */
    private static ParameterList substAdvConnSettingVals(ParameterList advancedConnSettings, String origVal, String newVal) {
    	ParameterList newAdvConnSettings = new ParameterList();
    	Iterator<Parameter> settingsIter = advancedConnSettings.iterator();
    	while (settingsIter.hasNext()) {
    		Parameter setting = settingsIter.next();
    		String val = setting.getValue();
    		if (val.equals(origVal)) val = newVal;
    		Parameter param = new Parameter(setting.getName(), setting.getKey(), val);
    		newAdvConnSettings.addParameter(param);
    	}
		newAdvConnSettings.sortOnKeys();
		return newAdvConnSettings;
	}

	/**
	 * The String fields are immutable, so sharing them is harmless. The AssetInfo is shared,
	 * however, and since getAdvancedConnSettings(false) and setAdvancedConnSettings(..., false)
	 * pass the list straight through, the clone holds the same ParameterList object as the
	 * original.
	 */
	@Override
	public Asset<JCoDestination> deepClone()
    {
        JCoDestinationAsset clone = new JCoDestinationAsset();
        clone.setInfo(getInfo());
        clone.setHost(getHost());
        clone.setSysnr(getSysnr());
        clone.setR3Name(getR3Name());
        clone.setGroup(getGroup());
        clone.setClient(getClient());
        clone.setUser(getUser());
        clone.setPassword(getPassword());
        clone.setAdvancedConnSettings(getAdvancedConnSettings(false), false);
        return clone;
    }
    
    /**
     * Message-server destinations are named by user, host, r3Name and group; all others by user,
     * host and sysnr. For example, when isMSHostType(r3Name) is true the result reads user,
     * delimiter 1, host, delimiter 2, r3Name, delimiter 2, group.
     */
    @Override
	public String generateName(AssetContext context)
    {
    	return user + GEN_NAME_DELIMITER_1 + host + GEN_NAME_DELIMITER_2 
    	           + (JCoStepBase.isMSHostType(r3Name) ? (r3Name + GEN_NAME_DELIMITER_2 + group) : sysnr);
    }
    
    /**
     * The asset exposes no parameters to the visitor.
     */
    @Override
	public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {}
    
    
    /**
     * Each field is overwritten in place with its resolved value, so the original property
     * references are lost. A second call therefore resolves text that has already been resolved.
     */
    @Override
	public void evaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException
    {
        host = testExec.parseInState(host);
        sysnr = testExec.parseInState(sysnr);
        r3Name = testExec.parseInState(r3Name);
        group = testExec.parseInState(group);
        client = testExec.parseInState(client);
        user = testExec.parseInState(user);
        password = testExec.parseInState(password);
        advancedConnSettings = resolvePropInParamList(testExec, advancedConnSettings);
    }

    @Override
	public JCoDestination createInstance(AssetContext context, @Nullable ProgressCallback progress) throws LisaException
    {
    	JCoDestination destination = null;
    	boolean instanceOK = false;
		try 
		{
			// SAPUtils builds the destination from this asset's settings, and isInstanceOpen then
			// pings it to check that it works.
			destination = SAPUtils.getDestination(this);
			instanceOK = isInstanceOpen(context, destination, null);
		} catch (Exception e) {
			throw new LisaException(e.getMessage(), e);
		} finally {
	        // This runs on the exception path as well as when the check fails, so a destination
	        // that was created but is not usable has its provider entry removed before the method
	        // exits.
	        if (!instanceOK) {
	        	if (destination != null) closeInstance(context, destination, null);
	        }
		}
		// This is reached when isInstanceOpen returned false without throwing, which means the
		// destination was reported as invalid.
		if (!instanceOK) throw new LisaException("The destination is not valid.", null);
        return destination;
    }

    /**
     * Returns false for a null or invalid instance. For a valid one it pings, and a failed ping is
     * thrown as a LisaException rather than returned as false, so true is returned only after a
     * successful ping.
     */
    @Override
	public boolean isInstanceOpen(AssetContext context, JCoDestination instance, ProgressCallback progress) throws LisaException
    {
    	boolean isOpen = true;
    	if (instance == null || !instance.isValid()) {
            isOpen = false;
        }
    	else {
	    	try 
			{
				instance.ping();
			} catch (Exception e) {
				throw new LisaException(e.getMessage(), e);
			} 
    	}
        return isOpen;
    }

    @Override
	public void closeInstance(AssetContext context, JCoDestination instance, @Nullable ProgressCallback progress) throws LisaException
    {
        // The instance argument is ignored; the entry is removed under the key built from this
        // asset's current fields.
        LISAJCoDestinationDataProvider.removeDestination(getDestinationKeyName());
    }

    public void verifyEnvironment(AssetContext context, @Nullable ProgressCallback progress) throws LisaException
    {
		try
		{
			// Loads and initialises the JCoDestination class through the environment's class
			// loader. Any failure, such as the library being absent from the class path, is
			// rethrown as a LisaException.
			Class.forName(TYPE, true, Environment.getClassLoader());
		}
		catch (Exception e)
		{
			throw new LisaException(e.getMessage(), e);
		}
    }

    public RuntimeScope getDefaultRuntimeScope()
    {
        // One runtime instance of this asset is shared at global scope.
        return RuntimeScope.GLOBAL;
    }
    
    @Override
    public RuntimePolicy getRuntimePolicy()
    {
    	return null;
    }
    
	public void readFromXml(AssetContext context, Element element) throws LisaException
    {
        host = XMLUtils.findChildGetItsText(element, HOST_TAG);
        sysnr = XMLUtils.findChildGetItsText(element, SYSNR_TAG);
        r3Name = XMLUtils.findChildGetItsText(element, R3NAME_TAG);
        group = XMLUtils.findChildGetItsText(element, GROUP_TAG);
        user = XMLUtils.findChildGetItsText(element, USER_TAG);
        // The password is read through both the encrypted and the plain password tags, which are
        // the same pair of tags that writeToXml passes when writing.
        password = XMLUtils.findEncryptedChildGetItsText(element, PWD_ENC_TAG, PWD_TAG);
        client = XMLUtils.findChildGetItsText(element, CLIENT_TAG);
        Element e = XMLUtils.findChildElement(element, ADVCONNINFO_TAG);
        if (e != null) advancedConnSettings = new ParameterList(e);
        else advancedConnSettings = SAPUtils.getDefaultClientAdvancedConnectionProperties();
     }

    /**
     * Child elements are written in the same set of tags that readFromXml reads, with the password
     * encrypted. The advConnInfo element is always written, even when the list is null, so on
     * reading it is found and the ParameterList(e) branch is taken rather than the defaults.
     */
    @Override
	public void writeToXml(AssetContext context, PrintWriter ps)
    {
        XMLUtils.streamTagAndChild(ps, HOST_TAG, host);
        XMLUtils.streamTagAndChild(ps, SYSNR_TAG, sysnr);
        XMLUtils.streamTagAndChild(ps, R3NAME_TAG, r3Name);
        XMLUtils.streamTagAndChild(ps, GROUP_TAG, group);
        XMLUtils.streamTagAndChild(ps, USER_TAG, user);
        XMLUtils.streamTagAndEncryptedChild(ps, PWD_ENC_TAG, PWD_TAG, password);
        XMLUtils.streamTagAndChild(ps, CLIENT_TAG, client);
        XMLUtils.streamOpenTag(ps, ADVCONNINFO_TAG);
        if (advancedConnSettings != null) advancedConnSettings.writeXML(ps, 4);
        XMLUtils.streamCloseTag(ps, ADVCONNINFO_TAG);
    }

	public PayloadEditorPlugin getEditorPlugin(AssetContext context)
	{
		// The editor and the viewer use the same plugin class; the flag is true only for the
		// viewer.
		return new JCoDestinationAssetEditorPlugin(this, false);
	}    

	public PayloadViewerPlugin getViewerPlugin(AssetContext context)
	{
		return new JCoDestinationAssetEditorPlugin(this, true);
	}
	
    /**
     * Compares all eight connection fields, including the plain password, but not the AssetInfo.
     * Two assets that differ only in their info are therefore equal.
     */
    @Override
    public boolean equals(Object o)
    {
    	if (this == o) return true;
    	if (o == null || getClass() != o.getClass()) return false;
    	JCoDestinationAsset obj = (JCoDestinationAsset) o;
		return (host == null ? obj.getHost() == null : host.equals(obj.getHost()))
			&& (sysnr == null ? obj.getSysnr() == null : sysnr.equals(obj.getSysnr()))
			&& (r3Name == null ? obj.getR3Name() == null : r3Name.equals(obj.getR3Name()))
			&& (group == null ? obj.getGroup() == null : group.equals(obj.getGroup()))
			&& (client == null ? obj.getClient() == null : client.equals(obj.getClient())) 
			&& (user == null ? obj.getUser() == null : user.equals(obj.getUser())) 
			&& (password == null ? obj.getPassword() == null : password.equals(obj.getPassword())) 
			&& (advancedConnSettings == null ? obj.getAdvancedConnSettings(false) == null : advancedConnSettings.equals(obj.getAdvancedConnSettings(false)));
    }
    
    @Override
    public int hashCode()
    {
         // Hashes exactly the fields that equals compares, keeping hashCode consistent with
         // equals.
         final int prime = 31;
         int result = 1;
         result = prime * result + ((host == null) ? 0 : host.hashCode());
         result = prime * result + ((sysnr == null) ? 0 : sysnr.hashCode());
         result = prime * result + ((r3Name == null) ? 0 : r3Name.hashCode());
         result = prime * result + ((group == null) ? 0 : group.hashCode());
         result = prime * result + ((client == null) ? 0 : client.hashCode());
         result = prime * result + ((user == null) ? 0 : user.hashCode());
         result = prime * result + ((password == null) ? 0 : password.hashCode());
         result = prime * result + ((advancedConnSettings == null) ? 0 : advancedConnSettings.hashCode());
         return result;	
    }
    
    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
        String encPassword;
		try 
		{
			// The password is encrypted so that it never appears in plain text here. Any of the
			// listed crypto errors makes the method fall back to a fixed marker instead of
			// throwing.
			encPassword = AESCrypto.encrypt(getPassword());
		} catch (IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException
				| NoSuchAlgorithmException | InvalidKeyException e) {
			encPassword = "Unencryptable";
		}
        // The output order is user, password, host, sysnr, r3Name, group, client, then the
        // advanced settings. The destination key differs: it puts client before r3Name and adds
        // the message-server flag.
        sb.append(getUser()).append(GEN_NAME_DELIMITER_2).append(encPassword)
        	.append(GEN_NAME_DELIMITER_1).append(getHost()).append(TOSTRING_DELIMITER)
        	.append(getSysnr()).append(TOSTRING_DELIMITER).append(getR3Name()).append(TOSTRING_DELIMITER)
        	.append(getGroup()).append(TOSTRING_DELIMITER)
        	.append(getClient()).append(TOSTRING_DELIMITER)
        	.append(SAPUtils.getClientAdvancedConnectionPropertiesString(getAdvancedConnSettings(false)));
        return sb.toString();
    }
    
	public String getPrefix(AssetContext context)
	{
		return "sap.jco.dest.asset";
	}
	
    private static ParameterList resolvePropInParamList(TestExec ts, ParameterList origParamList)
	{
    	// A null TestExec returns the original list as it is, and a null list yields null.
    	// Otherwise a new list is built, which is empty when the input has no entries.
    	if (ts == null) return origParamList;
    	ParameterList resolvedParamList = null;
    	if (origParamList != null) {
    		resolvedParamList = new ParameterList();
            Map<String, Object> paramMap = origParamList.getAllKeyValuePairs();
            if (!paramMap.isEmpty())
            {
            	Iterator<Map.Entry<String, Object>> paramIter = paramMap.entrySet().iterator();
            	while (paramIter.hasNext()) 
                {
            		Map.Entry<String, Object> paramEntry = paramIter.next();
            		// Each value is cast to String before it is resolved, and the new Parameter is
            		// built from the entry's key and the resolved value only.
            		Parameter param = new Parameter(paramEntry.getKey(), ts.parseInState((String) paramEntry.getValue()));
            		resolvedParamList.addParameter(param);
            	}
            }
    	}
		return resolvedParamList;
	}
	/**
	 * Builds the key from the user, the encrypted password and the host, followed by sysnr,
	 * client, r3Name, group and the message-server flag, each ending with the key delimiter, and
	 * then the non-empty advanced settings. The same destination maps to the same key across calls
	 * only if AESCrypto.encrypt gives the same output for the same password.
	 */
	public String getDestinationKeyName()
	{
         String encPwd = "";
         try {
        	 encPwd = AESCrypto.encrypt(password);
        	 }
         catch (Exception e) {
        	 log.error("Couldn't encrypt SAP password.", e);
         }
         
         StringBuffer sb = new StringBuffer();
         String del = KEY_NAME_DELIMITER;
         sb.append(user);
         sb.append(GEN_NAME_DELIMITER_2);
         sb.append(encPwd);
         sb.append(GEN_NAME_DELIMITER_1);
         sb.append(host);
         sb.append(del);
         sb.append(sysnr);
         sb.append(del);
         sb.append(client);              	 
         sb.append(del);
         sb.append(r3Name);
         sb.append(del);
         sb.append(group);
         sb.append(del);
         // This appends the boolean as the text true or false, so the same fields give a different
         // key for message-server and direct-host destinations.
         sb.append(JCoStepBase.isMSHostType(r3Name));
         sb.append(del);
         // A null or empty list adds nothing after the trailing delimiter.
         if (advancedConnSettings != null && advancedConnSettings.size() > 0) sb.append(getAdvSettingsForKeyName(advancedConnSettings));
         return sb.toString();	 
	}

	/**
	 * Sorts a clone so the caller's list keeps its order, while equal settings held in any order
	 * give the same key. Only non-empty values are appended, each preceded by its setting key and
	 * followed by the delimiter.
	 */
	private static String getAdvSettingsForKeyName(ParameterList advancedConnSettings)
	{
		StringBuffer sb = new StringBuffer();
        String del = KEY_NAME_DELIMITER;
        ParameterList advConnSettingsClone = (ParameterList) advancedConnSettings.clone();
        advConnSettingsClone.sortOnKeys();
        Iterator<Parameter> prmIter = advConnSettingsClone.iterator();
        while (prmIter.hasNext()) {
        	Parameter prm = prmIter.next();
        	String val = prm.getValue();
        	// A setting with a blank value adds nothing, so it gives the same key as a setting
        	// that is absent. For example, the settings b="" and a="x" produce only a, delimiter,
        	// x, delimiter.
        	if (!StringUtils.isEmpty(val)) {
	        	sb.append(prm.getKey());
	        	sb.append(del);
	        	sb.append(prm.getValue());              	 
	            sb.append(del);
        	}
        }
		return sb.toString();
	}
}
