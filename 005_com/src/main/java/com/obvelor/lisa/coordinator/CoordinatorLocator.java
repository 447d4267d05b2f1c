package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * Utility class to locate a Coordinator.
 *
 */
public final class CoordinatorLocator implements Serializable {
	public static enum Place {LOCAL, CS, VSE};
	
    @NonNls
    private static final String MARKER = "\u001F";
    
    private Place place;
    private String stagingId;
    private String[] names;
    private String encoded;
    
    /**
     * Helper forcing use.
     *  
     * @param stagingId the staging id
     * @return coordinator locator
     */
    public static CoordinatorLocator createLocalLocator(String stagingId){
        return new CoordinatorLocator(Place.LOCAL, stagingId);
    }
    
    /**
     * Helper forcing use.
     *  
     * @param stagingId the staging id
     * @param csName the coordinator name
     * @return coordinator locator
     */
    public static CoordinatorLocator createCSLocator(String csName, String stagingId){
        return new CoordinatorLocator(Place.CS, stagingId, csName);
    }
    
    /**
     * Helper forcing use.
     *  
     * @param stagingId the staging id
     * @param vseName the vse name
     * @param luName the virtual service name
     * @return coordinator locator
     */
    public static CoordinatorLocator createVSELocator(String vseName, String luName, String stagingId){
        return new CoordinatorLocator(Place.VSE, stagingId, vseName, luName);
    }
    
    /**
     * Helper forcing use.
     *  
     * @param place where
     * @param stagingId the staging id
     * @param names names
     */
    private CoordinatorLocator(Place place, String stagingId, String... names){
    	this.place = place;
    	this.stagingId = stagingId;
    	// An empty varargs array is stored as null, so LOCAL locators report null names, as
    	// getNames documents.
    	this.names = ((names==null || names.length==0) ? null : names);
    }
    
    /**
     * Ctor from string.
     * 
     * @param encodedStr the encoded string
     */
	public CoordinatorLocator(String encodedStr){
		// The input string is kept as the encoded form so toString returns exactly what was parsed
		// and does not re-encode it.
		this.encoded = encodedStr;
		try {
			encodedStr = URLDecoder.decode(encodedStr, "ASCII");
		}
		catch(UnsupportedEncodingException uee) {
			// ASCII is always supported
		}
		
		// This decodes with decodeAndUnzip, while toString encodes with plain encodeBytes.
		// Round-tripping therefore depends on Base64 recognising uncompressed data.
		String decoded = new String(Base64.decodeAndUnzip(encodedStr), StandardCharsets.UTF_8);
		String[] toks = decoded.split(MARKER, -1);
		// The first token must be a Place name and the second the staging id. A missing token
		// throws ArrayIndexOutOfBoundsException.
		this.place=Place.valueOf(toks[0]);
		this.stagingId=toks[1];
    	this.names = null;
		int cs=toks.length-2;
		if(cs>0){
			this.names=new String[cs];
			for(int i=0;i<cs; i++){
				this.names[i]=toks[i+2];
			}
		}
	}
	
	/**
	 * @return the place
	 */
	public Place getPlace() {
		return place;
	} 

	/**
	 * @return the stagingId
	 */
	public String getStagingId() {
		return stagingId;
	}

	/**
	 * @return the names (null if place was local)
	 */
	public String[] getNames() {
		return names;
	
	}
	@Override
	public String toString() {
		// The encoding is computed lazily and cached. The fields never change after construction,
		// so the cached value stays valid.
		if(encoded==null){
			StringBuilder sb = new StringBuilder();
			sb.append(place.name()).append(MARKER).append(stagingId);
			if(names!=null)
				for(String s:names) sb.append(MARKER).append(s);
			this.encoded=Base64.encodeBytes(sb.toString().getBytes(StandardCharsets.UTF_8));
			try {
				this.encoded=URLEncoder.encode(encoded, "ASCII");
			}
			catch(UnsupportedEncodingException uee) {
				// ASCII is always supported
			}
		}
		return encoded; 
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and the hash are both based on the encoded string, so two locators are equal
		// exactly when their encodings match.
		return (obj instanceof CoordinatorLocator) ? this.toString().equals(obj.toString()) : false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

}
