package com.ca.sv.transbundle.strategy.wsdl;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.wsdl.WSDLException;

public class WsdlSpecHelper {

    /**
     * Returns false both when the zip lacks a properties file or a wsdl file and when reading it
     * fails with an IOException.
     */
    public static boolean isStreamWsdlBundle(@NonNls String wsdlFileURL, @NonNls InputStream wsdlStream) {
    	System.out.println("real isStreamWsdlBundle");
    	boolean condition = true;
    	try {
    		ZippedWSDLBundleParts parts = createZippedWSDLBundleParts(wsdlFileURL, wsdlStream);
			if (parts == null || !parts.isValid()) {
				condition = false;
			}
		} catch (IOException ex) {
			condition = false;
		}
		return condition;
	}
    
    private static class ZippedWSDLBundleParts{
    	boolean hasAPropertyFile;
    	boolean hasWsdlFile;
    	public ZippedWSDLBundleParts (boolean hasAPropertyFile, boolean hasWsdlFile) {
    		this.hasAPropertyFile = hasAPropertyFile;
    		this.hasWsdlFile = hasWsdlFile;
    	}
    	
    	/**
    	 * A bundle needs at least one .properties entry and at least one .wsdl entry, in any
    	 * order.
    	 */
    	public boolean isValid() {
    		return hasAPropertyFile && hasWsdlFile;
    	}
    }
    
	private static ZippedWSDLBundleParts createZippedWSDLBundleParts(@NonNls String wsdlURL, @NonNls InputStream wsdlStream) throws IOException {
		//normalize the url
		wsdlURL = normalizeWsdlUrl(wsdlURL);
		
		// Closing the zip stream also closes the caller's stream.
		try (ZipInputStream zis = new ZipInputStream(wsdlStream)) {
			boolean hasAPropertyFile = false;
			boolean hasWsdlFile = false;
			Map<String, ZipEntry> zipEntryToInputStream = new HashMap<String, ZipEntry>();
			
			ZipEntry entry;
			
			//get the wsdl base filename
			URI uri = new URI(wsdlURL);
			// new File(URI) accepts only absolute "file:" URIs; anything else throws
			// IllegalArgumentException, which is not caught here.
			File file = new File(uri);
			String fileName = file.getName();
			// Strips the last four characters, e.g. "Books.zip" becomes "Books"; a name shorter
			// than four characters throws.
			fileName = fileName.substring(0, fileName.length() - 4);

			while ((entry = zis.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}

				String fname = StrUtil.safeString(entry.getName());
				zipEntryToInputStream.put(fname, entry);
				// Entries matching the base name and entries not matching it set the same flags,
				// so the base name does not change the result.
				if( (fname.startsWith(fileName) && fname.endsWith(".properties")) ) {
					hasAPropertyFile = true;
				}
				else if( (fname.startsWith(fileName) && fname.endsWith(".wsdl")) ) {
					hasWsdlFile = true;
				}
				else if(fname.endsWith(".properties")) {
					hasAPropertyFile = true;
				}
				else if(fname.endsWith(".wsdl")) {
					hasWsdlFile = true;
				}
			}

			return new ZippedWSDLBundleParts(hasAPropertyFile, hasWsdlFile);
		} catch (URISyntaxException e) {
			// URI syntax errors are reported as IOException so the caller treats them as "not a
			// bundle".
			throw new IOException(e.getMessage());
		}
	}

    /**
     * Method used to process the URL. A user can enter /wsdl\BookQuotingSoap12Upd.wsdl
     * instead of /wsdl/BookQuotingSoap12Upd.wsdl sometimes.  The java.net.URI then
     * fails when parting the URI.  So, this method normalizes the string.
     * @param wsdlURL
     * @return
     */
    private static String normalizeWsdlUrl(String wsdlURL) {
    	//sometimes we get a path with \ instead of /
    	//This is attempting to fix that problem
    	wsdlURL = wsdlURL.replaceAll("\\\\(\\S)", "/$1")
    			.replace("file://", "file:/");
    	return wsdlURL;
	}

	/**
     * checks the URL connection of an open stream to verify it is a WSDL
     */        
    public static boolean isUrlAWsdl(@NonNls URL url) throws IOException, WSDLException {
    	boolean condition = true;
    	WSUtilities.WSDLResults parts = WSUtilities.processExternalWSDL(url.toString(), false);
		// A null result or a missing definition means the URL is not a WSDL; parse failures throw
		// instead.
		if(parts == null || parts.getDefinition() == null) {
			condition = false;
		}
		return condition;
    }
    
    /**
     * check if the URL is a filebundle wsdl 
     */
    public static boolean isWSDLUrlWSDLBundle(String wsdlURL) {
        return WSUtilities.isWSDLUrlWSDLBundle(wsdlURL);
    }
}
