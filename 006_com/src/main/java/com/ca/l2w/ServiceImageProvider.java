/*
 * Loads a service image from the first ".vsi" entry of a model archive, keeps it as the current
 * image, and writes edits back through the builder session as XML. Each load or save also wraps
 * the image in an UpdatedSI, and revertServiceImage later reads from it to replace the current
 * image.
 */
package com.ca.l2w;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.UpdatedSI;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ServiceImageProvider{

	private final LocalBundleServiceWrapper.LocalBuilderSessionWrapper builder;

	private String siEntry = null;
	
	private ServiceImage si;
	
	private UpdatedSI vsi;

	public ServiceImageProvider(File marFile, LocalBundleServiceWrapper.LocalBuilderSessionWrapper builder) {
		setModelArchive(marFile);
		this.builder = builder;
	}

	public ServiceImage getServiceImage() {
		return this.si;
	}

	public ServiceImage revertServiceImage() {
		si = vsi.getServiceImage();

		return si;
	}

	/**
	 * Serializes img to XML and sends it to the builder first. If writeXML or updateServiceImage
	 * throws, the current image and the revert source stay unchanged.
	 */
	public void saveServiceImage(ServiceImage img) throws LisaException {

		StringWriter siXML = new StringWriter();
		
		img.writeXML(new PrintWriter(siXML));
		
		builder.updateServiceImage(siXML.toString());
		
		this.si = img;
		
		vsi = new UpdatedSI("vsi", si);
	}

	/**
	 * Uses the first entry ending in ".vsi"; with none, si and vsi keep their earlier values, and
	 * siEntry is reset for each archive.
	 */
	public void setModelArchive(File marFile) {
		
		ModelArchive mar = new ModelArchive(marFile);
		siEntry = null;
		
		for (String entry : mar.getEntryNames()) {

			if (entry.endsWith(".vsi")) {
				siEntry = entry;
				break;
			}
		}

		if (siEntry != null) {
			si = ServiceImageContext.readServiceImage(mar.openEntry(siEntry));
			vsi = new UpdatedSI("vsi", si);
		}
	}
}
