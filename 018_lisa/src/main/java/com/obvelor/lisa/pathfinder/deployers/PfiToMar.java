/*
 * Repackages a pfi zip archive as a model archive. Each pfi entry is copied under a top-level
 * folder named after the archive. Generated .marinfo and .maraudit entries follow, then a
 * Configs/project.config if the pfi lacks one, and finally a lisa.project. Templates are read from
 * classpath resources next to this class and filled in by replacing @...@ placeholders. The audit
 * entry carries the current user's XML, encrypted when encryption succeeds.
 */
package com.obvelor.lisa.pathfinder.deployers;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.pathfinder.builders.PfiFile;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.network.NetworkUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class PfiToMar {

	/**
	 * Used only to create a default author when no user is logged in.
	 */
	protected final static ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);
	
	public static ModelArchive convertPfiToMar(PfiFile pfi) throws IOException {
		byte[] pfiBytes = pfi.toByteArray();
		// Concatenating with an empty string turns a null name into "null", and a trailing ".pfi"
		// is removed, so "orders.pfi" becomes "orders".
		String marFileName=""+pfi.getName();
		if(marFileName.endsWith(".pfi")) marFileName = marFileName.substring(0, marFileName.length() - 4);
		ModelArchive mar = new ModelArchive(convertPfiToMar(pfiBytes, marFileName));
		return mar;
	}
	
	public static byte[] convertPfiToMar(byte[] pfiBytes, String name) throws IOException {
		
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(pfiBytes));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zo = new ZipOutputStream(baos);
		
		String configurationName = "";
		byte[] configurationFile = null;
		boolean projectConfigPresent = false;
		
		for(ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()){
			
			// Every entry, directories included, is placed under name/, so "Configs/a.config" in
			// archive "orders" becomes "orders/Configs/a.config".
			ZipEntry prefixedEntry = new ZipEntry(name + "/" + ze.getName());
			zo.putNextEntry(prefixedEntry);
			if(!ze.isDirectory()) {
				
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				
				// The bytes are buffered because they are written out and, for the chosen config
				// entry, also kept as configurationFile.
				IOUtils.copy(zin, byteStream);
				IOUtils.copy(new ByteArrayInputStream(byteStream.toByteArray()), zo);
				
				String entryName = ze.getName();
				if ("Configs/project.config".equals(entryName)) projectConfigPresent = true;
				
				// configurationName is set once and is non-empty afterwards, so only the first
				// Configs...config entry in zip order is chosen.
				if (entryName != null && configurationName.isEmpty() && entryName.startsWith("Configs") && entryName.endsWith(".config")) {
					
					configurationName = entryName;
					configurationFile = byteStream.toByteArray();
					
				}
			}
			zo.closeEntry();
		}	
		
		String marinfoTemplate = convertStreamToString(PfiToMar.class.getResourceAsStream("marinfoTemplate.xml"));
		// replace inserts the name literally, so a name containing '$' or '\' is kept as is.
		marinfoTemplate = marinfoTemplate.replace("@NAME@", name);
		
		// Without any config entry, marinfo names Configs/project.config, which is then written
		// from the template below.
		if (configurationFile != null) {
			
			marinfoTemplate = marinfoTemplate.replace("@CONFIGURATION@", configurationName);
			
		} else {
			
			marinfoTemplate = marinfoTemplate.replaceAll("@CONFIGURATION@", "Configs/project.config");
			
		}
		
		ZipEntry marinfoEntry = new ZipEntry(".marinfo");
		zo.putNextEntry(marinfoEntry);
		zo.write(marinfoTemplate.getBytes());
		zo.closeEntry();
		
		String marauditTemplate = convertStreamToString(PfiToMar.class.getResourceAsStream("marauditTemplate.xml"));
		marauditTemplate = marauditTemplate.replaceAll("@DATE@", (new Date()).toString());
		marauditTemplate = marauditTemplate.replaceAll("@HOST@", NetworkUtil.retrieveLocalHostName());
		marauditTemplate = marauditTemplate.replaceAll("@PROJECT_ROOT@", "");

		User author = LisaSecurityManager.getCurrentUser();
		if (author == null) {
			author = ACL_HELPER.createDefaultUser();
		}

		String encryptedUserData = packAndEncryptUserData(author);			
		marauditTemplate = marauditTemplate.replaceAll("@USER_INFO@", encryptedUserData);
		
		ZipEntry marauditEntry = new ZipEntry(".maraudit");
		zo.putNextEntry(marauditEntry);
		zo.write(marauditTemplate.getBytes());
		zo.closeEntry();
		
		// Written unless the pfi already holds Configs/project.config (copied above), either as a
		// copy of the chosen config or from the template.
		if (!projectConfigPresent) {
			ZipEntry projectConfigEntry = new ZipEntry(name+"/Configs/project.config");
			zo.putNextEntry(projectConfigEntry);
			
			if (configurationFile != null) {
				
				IOUtils.copy(new ByteArrayInputStream(configurationFile), zo);
				
			} else {
				
				String projectConfigTemplate = convertStreamToString(PfiToMar.class.getResourceAsStream("projectConfigTemplate.txt"));
				zo.write(projectConfigTemplate.getBytes());
				
			}
			
			zo.closeEntry();
		}
		
		String lisaProjectTemplate = convertStreamToString(PfiToMar.class.getResourceAsStream("lisaProjectTemplate.xml"));
		lisaProjectTemplate = lisaProjectTemplate.replace("@NAME@", name);
		
		ZipEntry lisaProjectEntry = new ZipEntry(name+"/lisa.project");
		zo.putNextEntry(lisaProjectEntry);
		zo.write(lisaProjectTemplate.getBytes());
		zo.closeEntry();
		
		// Closing writes the zip central directory, so baos is read only afterwards to return a
		// complete archive.
		zo.close();
		
		return baos.toByteArray();		
	
	}
	
	/**
	 * Serializes the user with writeXML and encrypts that XML, and if encryption throws, the plain
	 * XML is returned instead.
	 */
	protected static String packAndEncryptUserData(User author) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		author.writeXML(printWriter);
		printWriter.flush();
		printWriter.close();

		String userXML = stringWriter.toString();
		String encryptedUserData = "";
		try {
			encryptedUserData = AESCrypto.encrypt(userXML);
		}
		catch (Exception i_e) {
			encryptedUserData = userXML;
		}
		
		return encryptedUserData;
	}
	
	protected static String convertStreamToString(InputStream is) {
		// The \A delimiter matches only at input start, so next returns the whole stream as one
		// token, and an empty stream yields "".
		try (Scanner s = new Scanner(is).useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

}
