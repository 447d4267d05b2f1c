/*
 * Handles the root serviceImage element. Reading turns its attributes into a new stored Traffic
 * record and passes its contents to a TrafficContext built from the new id. The static writers
 * emit an XML header and leave the rest to TrafficContext. A clash with an existing image name is
 * resolved by deleting the old image or by stopping the parse, depending on replaceExisting, and
 * callers then read getServiceImageId or isNameInUse.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.LegacySIManager;
import com.obvelor.lisa.vse.stateful.jpamodel.Traffic;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;

public final class ServiceImageContext extends DocumentParser.Context {

	static final String SERVICE_IMAGE_TAG = "serviceImage";
	@NonNls
	static final String SERVICE_INFO_ATTR = "serviceInfo";
	@NonNls
	static final String CREATED_ATTR = "created";
	@NonNls
	static final String LAST_MODIFIED_ATTR = "lastModified";
	@NonNls
	static final String VERSION_ATTR = "version";

	/**
	 * The date pattern comes from the module resources with undoPseudoL10N applied; getDate parses
	 * created and lastModified with it.
	 */
	public static final String DATE_FORMAT = ResourceLoader.undoPseudoL10N(
			ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.ServiceImageContext.str.4", new String[0]));

	public static final void writeXML(PrintWriter out, Traffic serviceImage) {
		writeXML(out, serviceImage, true);
	}

	/**
	 * closeIt lets a caller keep the writer open for more output, while the two-argument form
	 * closes it. When closeIt is set, closing happens in finally, so it also happens when writing
	 * fails.
	 */
	public static final void writeXML(PrintWriter out, Traffic serviceImage, boolean closeIt) {
		try {
			XMLUtils.streamXMLHeader(out);
			TrafficContext.writeXML(out, serviceImage.getId(), 0, false);
		} finally {
			if (closeIt)
				out.close();
		}
	}


	/**
	 * Closes the writer in finally with no option to keep it open; writeRawTrafficXML does the
	 * same.
	 */
	public static final void writeVerboseXML(PrintWriter out, Traffic serviceImage) {
		try {
			XMLUtils.streamXMLHeader(out);
			TrafficContext.writeXML(out, serviceImage.getId(), 0, true);
		} finally {
			out.close();
		}
	}
	
	public static void writeRawTrafficXML(PrintWriter out, Traffic serviceImage) {
		try {
			XMLUtils.streamXMLHeader(out);
			TrafficContext.writeRawTrafficXML(out, serviceImage.getId());
		} finally {
			out.close();
		}
	}

	/**
	 * When forcedName is set, it replaces the serviceInfo attribute as the image name. nameInUse
	 * and serviceImageId are results read after parsing.
	 */
	private String forcedName;
	private boolean replaceExisting;
	private boolean nameInUse;
	private Long serviceImageId;

	public ServiceImageContext(String forcedName, boolean replaceExisting) {
		this.forcedName = forcedName;
		this.replaceExisting = replaceExisting;
	}

	/**
	 * The tag and all attributes are checked before storage is touched. A missing serviceInfo
	 * (with no forcedName), a missing created, or a malformed date throws before any delete or
	 * insert. The new Traffic is committed in its own transaction and the manager cleared, and the
	 * TrafficContext receives only the id.
	 */
	@Override
	protected DocumentParser.Context getNextContext(String name, Attributes atts) throws Exception {
		ensureTrafficTag(name);

		String serviceImageName = forcedName == null ? getServiceInfo(atts) : forcedName;
		Date created = getDate(atts, CREATED_ATTR, true);
		Date lastModified = getDate(atts, LAST_MODIFIED_ATTR, false);
		String version = getVersion(atts);

		Traffic oldServiceImage = LegacySIManager.getServiceImage(serviceImageName);
		if (oldServiceImage != null) {
			if (replaceExisting) {
				LegacySIManager.deleteServiceImage(serviceImageName);
				JpaUtil.getVSEUtil().getEm().clear();
				JpaUtil.getVSEUtil().getEm().close();
			} else {
				nameInUse = true;
				// Marks the name as taken for isNameInUse and stops the parser; stopParsing throws,
				// so the new image is not persisted.
				stopParsing();
			}
		}

		Traffic newServiceImage = new Traffic();

		newServiceImage.setServiceInfo(serviceImageName);
		newServiceImage.setCreated(created);
		// With no lastModified, the new record keeps whatever value Traffic gives it.
		if (lastModified != null)
			newServiceImage.setLastModified(lastModified);
		newServiceImage.setVersion(version);
		JpaUtil.getVSEUtil().getEm().getTransaction().begin();
		JpaUtil.getVSEUtil().getEm().persist(newServiceImage);
		JpaUtil.getVSEUtil().getEm().getTransaction().commit();
		JpaUtil.getVSEUtil().getEm().clear();
		serviceImageId =newServiceImage.getId();
		return new TrafficContext(serviceImageId);
	}

	public Long getServiceImageId() {
		return serviceImageId;
	}

	public boolean isNameInUse() {
		return nameInUse;
	}

	static final void ensureTrafficTag(String name) {
		if (!SERVICE_IMAGE_TAG.equals(name))
			throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.ServiceImageContext.str.5",
					new String[] { SERVICE_IMAGE_TAG, name }));
	}

	static final String getServiceInfo(Attributes atts) {
		String serviceImageName = atts.getValue(SERVICE_INFO_ATTR);
		if (StrUtil.isEmpty(serviceImageName))
			throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.ServiceImageContext.str.6",
					new String[] { SERVICE_IMAGE_TAG, SERVICE_INFO_ATTR }));

		return serviceImageName;
	}

	/**
	 * A missing or empty version attribute yields "4.0".
	 */
	static final String getVersion(Attributes atts) {
		String versionText = atts.getValue(VERSION_ATTR);

		return StrUtil.isEmpty(versionText) ? "4.0" : versionText;
	}

	/**
	 * Missing or empty text throws only when req is true, and otherwise returns null. Non-lenient
	 * parsing rejects out-of-range fields, such as a thirteenth month, instead of rolling them
	 * over. A ParseException becomes IllegalArgumentException naming the attribute and the text. A
	 * new SimpleDateFormat per call means no formatter state is shared, since that class is not
	 * thread-safe.
	 */
	private static final Date getDate(Attributes atts, String attrName, boolean req) {
		String dateText = atts.getValue(attrName);

		if (StrUtil.isEmpty(dateText)) {
			if (req)
				throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.ServiceImageContext.str.6",
						new String[] { SERVICE_IMAGE_TAG, attrName }));

			return null;
		}

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			sdf.setLenient(false);
			return sdf.parse(dateText);
		} catch (ParseException pe) {
			throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.ServiceImageContext.str.8",
					new String[] { attrName, SERVICE_IMAGE_TAG, dateText }));
		}
	}

}
