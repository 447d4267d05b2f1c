package com.obvelor.util.copybook;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.obvelor.util.ParameterList;
import com.obvelor.util.copybook.beans.definition.CopybookDef;
import com.obvelor.util.copybook.beans.definition.ItemDef;
import com.obvelor.util.copybook.beans.mapping.CopybookMapping;
import com.obvelor.util.copybook.beans.mapping.PayloadMapping;
import com.obvelor.util.copybook.beans.mapping.SectionMapping;
import com.obvelor.util.copybook.beans.payload.Copybook;
import com.obvelor.util.copybook.beans.payload.Item;
import com.obvelor.util.copybook.beans.payload.Payload;
import com.obvelor.util.copybook.beans.payload.Section;
import com.obvelor.util.copybook.xstream.XStreamer;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Conversion of payloads between raw (copybook style) and XML versions of the
 * same data.
 */
public class PayloadProcessor {
	/**
	 * All logging here checks the level first, because most messages build encoded copies of whole
	 * payloads.
	 */
	private static final Log log = LogFactory.getLog(PayloadProcessor.class);

	/**
	 * One processor per mapping file path; the key is the path string as given, so two spellings
	 * of the same file get two processors.
	 */
	private static final Map<String, PayloadProcessor> processorMap = new HashMap<String, PayloadProcessor>();

	/**
	 * Insures that only one payload processor exists for each mapping file.
	 * 
	 * @param mappingFile The mapping file to associate the processor with.
	 * @param copybookFileFolder The root folder where copybooks can be found.
	 * @return A new or existing PayloadProcessor instance.
	 */
	public static synchronized PayloadProcessor
			getInstance(final String mappingFile, final String copybookFileFolder) {
		// The method is synchronized because a HashMap is not safe under concurrent put. The
		// folder argument only counts on the first call for a mapping file; later calls get the
		// existing processor even with a different folder.
		if (!processorMap.containsKey(mappingFile)) {
			processorMap.put(mappingFile, new PayloadProcessor(mappingFile, copybookFileFolder));
		}

		return processorMap.get(mappingFile);
	};

	private final String mappingFile;
	private final String copybookFileFolder;

	private final PayloadHelper payloadHelper;

	/**
	 * Per-thread results of the last conversion, so threads sharing one processor never see each
	 * other's outcome. These are not inherited by child threads.
	 */
	private final ThreadLocal<Boolean> lastPayloadDefinedRsp = new ThreadLocal<Boolean>();
	private final ThreadLocal<String> lastPayloadDefName = new ThreadLocal<String>();

	/**
	 * Settings are inheritable so that threads started by a configured thread see the same
	 * encoding, validation and request context.
	 */
	private final ThreadLocal<Boolean> validateFieldLengths = new InheritableThreadLocal<Boolean>();
	private final ThreadLocal<String> encoding = new InheritableThreadLocal<String>();

	private final ThreadLocal<String> operationName = new InheritableThreadLocal<String>();
	private final ThreadLocal<ParameterList> arguments = new InheritableThreadLocal<ParameterList>();
	private final ThreadLocal<ParameterList> attributes = new InheritableThreadLocal<ParameterList>();
	private final ThreadLocal<ParameterList> metaData = new InheritableThreadLocal<ParameterList>();

	/**
	 * Defaults to false so the lazily built parser below always gets a non-null flag.
	 */
	private final ThreadLocal<Boolean> convertCopybooks = new InheritableThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};
	/*
	 * The CachingCopybookParser is created lazily for each thread.
	 */
	private final ThreadLocal<CachingCopybookParser> copybookParser =
			new InheritableThreadLocal<CachingCopybookParser>() {
				// Built on first use in each thread with a TTL of 0 and the thread's current
				// convert flag. A child thread inherits the parent's parser instance, not a new
				// one.
				@Override
				protected CachingCopybookParser initialValue() {
					return new CachingCopybookParser(0L, convertCopybooks.get());
				}
			};

	/**
	 * Protect constructor access.
	 * 
	 * @param mappingFile The mapping file to associate the processor with.
	 * @param copybookFileFolder The root folder where copybooks can be found.
	 */
	private PayloadProcessor(final String mappingFile, final String copybookFileFolder) {
		this.mappingFile = mappingFile;
		// Any trailing separator is dropped and "/" added, so copybook file names can be appended
		// directly, e.g. "books/" or "books" both become "books/".
		this.copybookFileFolder = FilenameUtils.normalizeNoEndSeparator(copybookFileFolder) + "/";

		// The helper gets the ThreadLocal objects themselves, not their values, so later
		// per-thread changes to encoding and validation reach it without rebuilding it.
		payloadHelper = new PayloadHelper(encoding, validateFieldLengths);
	}

	/**
	 * Convert a raw payload to XML.
	 * 
	 * @param fullPayload
	 *            The payload as a byte array.
	 * @param isResponse Whether the payload to be converted is a response.
	 * @return The XML version of the payload.
	 * @throws Exception if any errors occur during conversion.
	 */
	public String rawPayloadToXML(final byte[] fullPayload, final boolean isResponse) throws Exception {
		return rawPayloadToXML(fullPayload, null, isResponse);
	};

	/**
	 * Convert a raw payload to XML.
	 * 
	 * @param fullPayload The payload as a byte array.
	 * @param payloadDefName The name of the payload definition to use for this conversion.
	 * @param isResponse Whether the payload to be converted is a response.
	 * @return The XML version of the payload.
	 * @throws Exception if any errors occur during conversion.
	 */
	public String rawPayloadToXML(final byte[] fullPayload,
			final String payloadDefName,
			final boolean isResponse)
			throws Exception {
		// With no name given, the mapping is found from the payload content and the thread's
		// operation name, arguments, attributes and metadata.
		PayloadMapping payloadMapping = getPayloadMapping(fullPayload, payloadDefName, isResponse);

		// With no mapping, the payload is kept as a hex body so it can still round-trip through
		// unknownXMLToRaw.
		if (payloadMapping == null) {
			try {
				log.warn("Couldn't find a payload mapping, falling back to generic XML structure for this request:" +
						StrUtils.encodedString(fullPayload, encoding));

				return unknownRawToXML(fullPayload);
			}
			catch (Exception ex) {
				throw new RuntimeException("Unable to construct an XML version of this request: " +
						StrUtils.encodedString(fullPayload, encoding) +
						"\n" + ex.getMessage(), ex);
			}
		}

		return rawPayloadToXML(fullPayload, payloadMapping);
	}

	/**
	 * Convert a raw payload to XML.
	 * 
	 * @param fullPayload The payload as a byte array.
	 * @param payloadMapping The payload mapping to use for conversion.
	 * @return The XML version of the payload.
	 * @throws Exception if any errors occur during conversion.
	 */
	public String rawPayloadToXML(final byte[] fullPayload, final PayloadMapping payloadMapping)
			throws Exception {
		if (payloadMapping == null) {
			throw new RuntimeException("Valid payload definition must be provided for this request: " +
					StrUtils.encodedString(fullPayload, encoding));
		}

		/*
		 * Break the payload down into components, disregarding the header or
		 * footer if that's how it was configured.
		 */
		int headerLength = payloadMapping.getHeaderLength();
		// Header and footer bytes are always cut off the body, but they are only kept when the
		// mapping says to save them.
		int footerLength = payloadMapping.getFooterLength();
		byte[] header = null;
		byte[] footer = null;

		if (payloadMapping.isSaveHeaderFooter()) {
			header = ArrayUtils.subarray(fullPayload, 0, headerLength);
			// If footerLength is 0 this is an empty array, not null, so the footer is still
			// recorded as present.
			footer = ArrayUtils.subarray(fullPayload, fullPayload.length - footerLength, fullPayload.length);
		}

		// For a 100-byte payload with header 10 and footer 4, the body is bytes 10 to 95. subarray
		// clamps out-of-range indexes instead of throwing.
		byte[] payload = ArrayUtils.subarray(fullPayload, headerLength, fullPayload.length - footerLength);

		return rawPayloadToXML(header, payload, footer, payloadMapping);
	}

	/**
	 * Separate the payload into multiple pieces.  This allows us to strip off
	 * headers/footers before parsing, as well as isolate repeating sections
	 * within the payload.
	 * 
	 * @param header
	 *            The header portion of the payload (note that if the header is
	 *            ignored, this may be null) as a byte array.
	 * @param payload
	 *            The payload as a byte array.
	 * @param footer
	 *            The footer portion of the payload (note that if the footer is
	 *            ignored, this may be null) as a byte array.
	 * @param payloadMapping The payload mapping to use for conversion.
	 * @return The XML version of the payload.
	 * @throws Exception if any errors occur during conversion.
	 */
	public String rawPayloadToXML(final byte[] header, final byte[] payload, final byte[] footer,
			final PayloadMapping payloadMapping)
			throws Exception {
		// Each section consumes bytes from the front of this copy and hands back what is left for
		// the next section.
		byte[] payloadSub = payload.clone();
		Payload payloadObj = new Payload();

		/*
		 * Stash away the header bytes for later.
		 */
		if (header != null) {
			String rawHeaderStr = StrUtils.byteArrayToHexString(header);
			payloadObj.setRawHeader(rawHeaderStr);
			if (log.isTraceEnabled()) {
				log.trace("Raw header: " + rawHeaderStr);
			}
		}

		/*
		 * Convert all the copybooks that make up the payload to XML
		 * notation.
		 */
		List<SectionMapping> sectionMappings = payloadMapping.getSectionMappings();

		for (SectionMapping sectionMapping : sectionMappings) {
			if (log.isTraceEnabled()) {
				log.trace("Payload body: " + StrUtils.encodedString(payloadSub, encoding));
			}

			// Section element
			Section section = new Section();
			section.setName(sectionMapping.getName());
			payloadObj.addSection(section);
			// populate section
			payloadSub = convertRawSectionToXML(payloadSub, section, sectionMapping);
		}

		/*
		 * Log a warning if we have any left over bytes in the payload
		 * (indicates that something is wrong).
		 */
		if (log.isWarnEnabled() && payloadSub.length > 0) {
			log.warn("Finished parsing payload, but have " + payloadSub.length + " bytes left over.");

			if (log.isDebugEnabled()) {
				log.debug("Bytes remaining: " + StrUtils.encodedString(payloadSub, encoding));
			}
		}

		/*
		 * Stash away the footer bytes for later.
		 */
		if (footer != null) {
			String rawFooterStr = StrUtils.byteArrayToHexString(footer);
			payloadObj.setRawFooter(rawFooterStr);
			if (log.isTraceEnabled()) {
				log.trace("Raw footer: " + rawFooterStr);
			}
		}

		String formattedXml = XStreamer.getInstance().toXML(payloadObj);

		// Recorded only after serialization succeeds, so a failed conversion leaves the previous
		// thread result in place.
		setLastPayloadDefinedRspInfo(payloadMapping);
		// The operation name is cleared after each conversion, so it must be set again before each
		// payload that needs it for mapping lookup.
		setOperationName(null);// one time use

		return (formattedXml);
	}

	/**
	 * Take a section of raw payload and convert it to XML.  This will compose
	 * the resulting payload section out of copybooks which make up the whole
	 * payload.
	 * 
	 * @param payload The contents of the payload in byte array form.
	 * @param section The piece of the payload to which the resulting XML will be attached.
	 * @param sectionMapping The piece of the mapping to use for parsing.
	 * @return Any payload remaining (which was not part of this section) as a byte array.
	 * @throws Exception if any errors occur during parsing.
	 */
	private byte[] convertRawSectionToXML(byte[] payload, Section section, SectionMapping sectionMapping)
			throws Exception {
		// payloadStr is a decoded copy used only to search for copybook keys; all cutting is done
		// on the bytes.
		byte[] payloadSub = payload.clone();
		String payloadStr = StrUtils.encodedString(payloadSub, encoding);

		List<List<CopybookMapping>> orderedCopybooks = sectionMapping.getCopybookGroups();

		// Groups are handled in order. Within a group, copybooks keep matching until none fits or
		// the bytes run out.
		for (List<CopybookMapping> copybookList : orderedCopybooks) {
			CopybookMapping copybookMapping;

			/*
			 * Figure out which copybook occurs first in the payload.
			 */
			while ((copybookMapping = findEarliestCopybook(copybookList, payloadStr)) != null) {
				if (payloadSub.length == 0) {
					break;
				}

				if (log.isDebugEnabled()) {
					log.debug("Earliest copybook: " + copybookMapping.getName());
				}
				CopybookDef copybookDef =
						getCopybookParser().getCopybookDef(copybookFileFolder + copybookMapping.getFile());
				ItemDef copybookDefRoot = copybookDef.getRootNode();

				/*
				 * Figure out how long this copybook is.  If we can't find a
				 * storage-length, then just hurl the entire payload at it.
				 */
				int length;
				if (!StrUtils.isEmpty(copybookDefRoot.getAttribute("storage-length"))) {
					// storage-length is the fixed byte size of the record from the copybook
					// definition.
					length = Integer.parseInt(copybookDefRoot.getAttribute("storage-length"));

					if (log.isDebugEnabled()) {
						log.debug("Storage length of the payload: " + length);
					}
				}
				else {
					// With no storage-length, the copybook takes all remaining bytes, so nothing
					// is left for later copybooks in the section.
					length = payloadSub.length;

					if (log.isDebugEnabled()) {
						log.debug("Couldn't determine storage length, using all of it.  Length: " + length);
					}
				}

				/*
				 * Figure out what the payload chunk would look like.
				 */
				byte[] payloadChunk;
				payloadChunk = ArrayUtils.subarray(payloadSub, 0, length);

				if (log.isTraceEnabled()) {
					log.trace("Payload chunk: " + StrUtils.encodedString(payloadChunk, encoding));
				}

				Copybook copybook =
						payloadHelper.convertRawCopybookPayloadToObject(payloadChunk, copybookDef);

				// A mapping name, when set, replaces the record name, so convertXmlSectionToRaw
				// can find the mapping again by that name.
				String overrideName = copybookMapping.getName();
				if (StrUtils.isEmpty(overrideName) == false
						&& StringUtils.equals(overrideName, copybook.getName()) == false) {
					if (log.isDebugEnabled()) {
						log.debug("Copybook name overridden.  '" + copybook.getName() + "' replaced with '"
								+ overrideName + "'");
					}

					copybook.setName(overrideName);
				}

				/*
				 * If the copybook was configured to be limited by a length
				 * field, then we'll need to re-parse the payload with the
				 * correct length.
				 */
				if (copybookMapping.isLimitLength()) {
					if (log.isDebugEnabled()) {
						log.debug("There is a length field which limits the length we should use.  Field: "
								+ copybookMapping.getLengthField());
					}

					// findChild is assumed to return the field. A missing field or a non-numeric
					// value ends the conversion with an exception.
					String lengthNodeName = copybookMapping.getLengthField();
					Item lengthNode = copybook.findChild(lengthNodeName);

					/*
					 * If the length field is binary, then we can't really be
					 * sure about the values that have been parsed.
					 */
					if (lengthNode.isBinary() == false) {
						String lengthStr = lengthNode.getValue();

						length = Integer.parseInt(lengthStr);

						if (log.isDebugEnabled()) {
							log.debug("Length field isn't binary, so using it.  Length: " + length);
						}

						// The record is parsed again on the shorter chunk, e.g. storage-length 200
						// and length field "120" gives a 120-byte record, and only 120 bytes are
						// consumed.
						payloadChunk = ArrayUtils.subarray(payloadSub, 0, length);

						if (log.isTraceEnabled()) {
							log.trace("New Payload Chunk: " +
									StrUtils.encodedString(payloadChunk, encoding));
						}

						copybook = payloadHelper.
								convertRawCopybookPayloadToObject(payloadChunk, copybookDef);
					}
				}

				section.addCopybook(copybook);

				/*
				 * Strip the portion we used off and keep iterating through.
				 */
				payloadSub =
						ArrayUtils.subarray(payloadSub, length, payloadSub.length);
				payloadStr = StrUtils.encodedString(payloadSub, encoding);
			}
		}

		// Seen counts live on the shared mapping objects, so they must return to zero before the
		// next section or payload is parsed.
		resetSeenCounts(sectionMapping);

		return (payloadSub);
	}

	/**
	 * Get the payload as a hex string when no definition is known.
	 * 
	 * @param payload The payload to convert to hex string.
	 * @return The hex string representation of the payload.
	 * @throws Exception if any errors occur during conversion.
	 */
	protected String unknownRawToXML(final byte[] payload)
			throws Exception {

		if (log.isDebugEnabled()) {
			log.debug("Found unknown payload.");
		}

		if (log.isTraceEnabled()) {
			log.trace("Unknown payload: " + StrUtils.encodedString(payload, encoding));
		}

		Payload payloadObj = new Payload();
		payloadObj.setUnknown(true);
		payloadObj.setBody(StrUtils.byteArrayToHexString(payload));

		String formattedXml = XStreamer.getInstance().toXML(payloadObj);

		setLastPayloadDefinedRspInfo(null);
		// A null mapping sets the last-defined-response flag to false and clears the last
		// definition name.
		setOperationName(null);// one time use

		return (formattedXml);
	}

	/**
	 * Convert an XML payload (from a copybook mapping) to raw.
	 * 
	 * @param xmlPayload The XML payload as a string.
	 * @param payloadDefName The name of the payload definition to use for mapping.
	 * @param isResponse Whether this payload is intended to be a response.  This supports
	 *            the fact that there can be multiple definitions of the same payload with
	 *            the same name, but representative of request/response pairs.
	 * @return The raw version of the payload.
	 * @throws Exception if any errors occur during conversion.
	 */
	public String XMLToRawPayload(final String xmlPayload, final String payloadDefName,
			final boolean isResponse) throws Exception {
		// No raw bytes exist on this path, so the mapping can only be found by name. A blank name
		// always leads to the unknown-payload path.
		PayloadMapping payloadDef = getPayloadMapping(null, payloadDefName, isResponse);

		if (payloadDef == null) {
			try {
				return (unknownXMLToRaw(xmlPayload));
			}
			catch (Exception ex) {
				throw new RuntimeException("Unable to convert the generic XML version of this response back to raw: "
						+ xmlPayload + "\n" + ex.getMessage(), ex);
			}
		}

		return (XMLToRawPayload(xmlPayload, payloadDef));
	}

	/**
	 * Convert an XML payload (from a copybook mapping) to raw.
	 * 
	 * @param xmlPayload The XML payload as a string.
	 * @param payloadMapping The payload mapping to use for this conversion.
	 * @return The raw version of the payload.
	 * @throws Exception if any errors occur during conversion.
	 */
	public String XMLToRawPayload(final String xmlPayload, final PayloadMapping payloadMapping)
			throws Exception {
		if (payloadMapping == null) {
			throw new RuntimeException("Valid payload definition must be provided for this response: " + xmlPayload);
		}

		if (log.isTraceEnabled()) {
			log.trace("Converting payload back to raw: " + xmlPayload);
		}

		StringBuilder rawPayload = new StringBuilder();
		Payload copybookPayload = (Payload) XStreamer.getInstance().fromXML(xmlPayload);

		// Header and footer are written back only when the XML carries them, so a mapping that
		// discarded them gives a body-only result.
		if (copybookPayload.hasHeaderFooter()) {
			byte[] rawHeaderBytes = StrUtils.hexStringToByteArray(Strings.nullToEmpty(copybookPayload.getRawHeader()));

			if (log.isTraceEnabled()) {
				log.trace("Appending raw header: " + StrUtils.encodedString(rawHeaderBytes, encoding));
			}

			// Raw bytes are turned into a String with the thread encoding, so the result is only
			// byte-exact if that encoding maps every byte one to one.
			rawPayload.append(StrUtils.encodedString(rawHeaderBytes, encoding));
		}

		List<SectionMapping> sectionMappings = payloadMapping.getSectionMappings();
		List<Section> payloadSections = copybookPayload.getSections();

		// Sections are matched by position, with names compared ignoring case, so the XML must
		// list the same sections in the same order as the mapping.
		if (sectionMappings.size() != payloadSections.size()) {
			throw new RuntimeException("Payload mapping does not match the actual payload for this response: "
					+ xmlPayload);
		}

		ListIterator<SectionMapping> sectionMappingIterator = sectionMappings.listIterator();
		ListIterator<Section> sectionListIterator = copybookPayload.getSections().listIterator();

		while (sectionMappingIterator.hasNext()) {
			SectionMapping sectionMapping = sectionMappingIterator.next();
			Section payloadSection = sectionListIterator.next();

			String sectionName = Strings.nullToEmpty(sectionMapping.getName());

			if (!sectionName.equalsIgnoreCase(payloadSection.getName()))
				throw new RuntimeException("Expected to find section '" + sectionName +
						"' in payload, but found '" + payloadSection.getName() + "' instead.  Response: "
						+ xmlPayload);

			rawPayload.append(convertXmlSectionToRaw(payloadSection, sectionMapping));
		}

		if (copybookPayload.hasHeaderFooter()) {
			byte[] rawFooterBytes = StrUtils.hexStringToByteArray(Strings.nullToEmpty(copybookPayload.getRawFooter()));

			if (log.isTraceEnabled()) {
				log.trace("Appending raw footer: " + StrUtils.encodedString(rawFooterBytes, encoding));
			}

			rawPayload.append(StrUtils.encodedString(rawFooterBytes, encoding));
		}

		return (rawPayload.toString());
	}

	/**
	 * Convert a section of a payload back to raw.
	 * 
	 * @param section The section of the XML payload that maps to the section
	 *            passed in.
	 * @param sectionMapping The mapping to use for the section.
	 * @return The raw version of the payload section.
	 * @throws Exception if any errors occur during conversion.
	 */
	private String convertXmlSectionToRaw(Section section, SectionMapping sectionMapping)
			throws Exception {
		StringBuilder rawSection = new StringBuilder();
		List<Copybook> copybooks = section.getCopybooks();

		for (Copybook copybook : copybooks) {
			// If no mapping matches the copybook name, the null result fails on the next line.
			CopybookMapping copybookMapping = getCopybookByName(copybook.getName(), sectionMapping);
			CopybookDef copybookDef = getCopybookParser().getCopybookDef(copybookFileFolder + copybookMapping.getFile());

			if (log.isTraceEnabled()) {
				log.trace("Converting '" + copybook.getName() + "' back to raw");
			}

			rawSection.append(payloadHelper.convertCopybookObjectToRawPayload(copybook, copybookDef));
		}

		return (rawSection.toString());
	}

	/**
	 * Convert an unknown XML payload, whose body is a hex string, back to its
	 * raw representation as a string.
	 * 
	 * @param xmlPayload The XML payload containing the hex string body.
	 * @return The raw payload as a string.
	 * @throws Exception if any errors occur during conversion.
	 */
	protected String unknownXMLToRaw(final String xmlPayload)
			throws Exception {

		if (log.isDebugEnabled()) {
			log.debug("Converting unknown XML payload back to raw.");
		}

		if (log.isTraceEnabled()) {
			log.trace("Unknown payload: " + xmlPayload);
		}

		Payload payload = (Payload) XStreamer.getInstance().fromXML(xmlPayload);

		if (!payload.isUnknown()) {
			throw new RuntimeException("Tried to process payload as unknown, but it isn't as expected.  XML: "
					+ xmlPayload);
		}


		// The body hex is decoded and the bytes turned into a String with the thread encoding.
		return (StrUtils.encodedString(StrUtils.hexStringToByteArray(payload.getBody()), encoding));
	}

	/**
	 * Get the appropriate payload mapping for a payload.  This uses
	 * user-defined rules but also may use defined parameters.
	 * 
	 * @param payload The raw payload as a byte array.
	 * @param payloadDefName The name of the payload definition to find.
	 * @param isResponse Whether the expected payload mapping should define a response.
	 * @return The PayloadMapping object, if found, or null if not found.
	 * @throws Exception if any errors occur locating the payload definition.
	 */
	private PayloadMapping getPayloadMapping(final byte[] payload, final String payloadDefName, final boolean isResponse)
			throws Exception {
		PayloadMapping payloadDef = null;

		// A name takes priority over content matching. With neither a name nor bytes, the result
		// is null.
		if (StringUtils.isNotBlank(payloadDefName)) {
			payloadDef = MappingHelper.getInstance(mappingFile).getPayloadDefinitionByName(payloadDefName, isResponse);
		} else if (!ArrayUtils.isEmpty(payload)) {
			payloadDef =
					MappingHelper.getInstance(mappingFile).findPayloadDefinition(
							StrUtils.encodedString(payload, encoding),
							getOperationName(), getArguments(), getAttributes(), getMetaData(),
							isResponse);
		}

		if (log.isDebugEnabled()) {
			log.debug("Found payload mapping: " + (payloadDef != null ? payloadDef.getName() : "none found"));
		}

		return payloadDef;
	}

	/**
	 * Find the copybook that appears first in the payload.  This is relevant
	 * when there are multiple options for what copybook the payload might match.
	 * 
	 * @param copybooks The list of candidate copybooks for this position.
	 * @param payloadStr The payload as a string.
	 * @return The copybook mapping to use for parsing (or null if none can be found).
	 * @throws Exception if any errors occur during parsing.
	 */
	private CopybookMapping findEarliestCopybook(List<CopybookMapping> copybooks, String payloadStr)
			throws Exception {
		CopybookMapping earliest = null;
		// When keys tie, the first candidate in list order wins because the comparison is strict.
		int index = Integer.MAX_VALUE;

		for (CopybookMapping copybook : copybooks) {
			int max = copybook.getMaxTimes();
			int seen = copybook.getSeenCount();
			// A max of 0 or less means no repeat limit.
			if ((max > 0) && (seen >= max)) {
				continue; // allowed max times repeated exceeded
			}
			int foundIndex;
			if (StrUtils.isEmpty(copybook.getKey())) {
				// A copybook with no key matches at position 0, so it beats any keyed copybook
				// that appears later in the payload.
				foundIndex = 0; // simple
			}
			else {
				String key = copybook.getKey();
				// The key is searched anywhere in the remaining text, ignoring case, not only at
				// its start.
				foundIndex = StringUtils.indexOf(
						StringUtils.upperCase(payloadStr),
						StringUtils.upperCase(key));
			}
			if ((foundIndex >= 0) && (foundIndex < index)) {
				index = foundIndex;
				earliest = copybook;
			}
		}

		if (earliest != null) {
			// Only the chosen copybook is counted, and the count stays on the shared mapping
			// object until resetSeenCounts.
			earliest.incrementSeenCount();
		}

		return (earliest);
	}

	/**
	 * Resets the seen count back to zero for all copybooks in this section.
	 */
	private void resetSeenCounts(SectionMapping sectionDef) {
		List<List<CopybookMapping>> copybooks = sectionDef.getCopybookGroups();
		for (List<CopybookMapping> copybookList : copybooks)
			for (CopybookMapping copybook : copybookList)
				copybook.resetSeenCount();
	}

	/**
	 * @return The CopybookMapping instance which matches name or null if not found.
	 */
	public CopybookMapping getCopybookByName(final String copybookName, final SectionMapping sectionMapping)
			throws Exception {

		List<List<CopybookMapping>> copybookGroups = sectionMapping.getCopybookGroups();
		for (List<CopybookMapping> copybookGroup : copybookGroups) {
			doCopybook: for (CopybookMapping copybook : copybookGroup) {

				// A mapping without a name is matched on the record name from its copybook file,
				// which has to be loaded for the check.
				if (StrUtils.isEmpty(copybook.getName())) {
					// name might be null or empty; match on the record name from the file
					CopybookDef copybookDef =
							getCopybookParser().getCopybookDef(copybookFileFolder + copybook.getFile());
					String recordName = copybookDef.getRootNode().getAttribute("name");
					if (StringUtils.equalsIgnoreCase(copybookName, recordName)) {
						return (copybook);
					}
					continue doCopybook;
				}
				else {
					if (StringUtils.equalsIgnoreCase(copybookName, copybook.getName())) {
						return (copybook);
					}
					continue doCopybook;
				}
			}
		}

		return (null);
	}

	private void setLastPayloadDefinedRspInfo(PayloadMapping payloadDef) {
		// Only request mappings can set the flag to true. Response mappings and unknown payloads
		// leave it false.
		lastPayloadDefinedRsp.set(false); // default

		if (payloadDef != null) {
			if (!payloadDef.isResponse()) {
				lastPayloadDefinedRsp.set(payloadDef.isDefinesResponse());
			}

			lastPayloadDefName.set(payloadDef.getName());
		}
		else {
			lastPayloadDefName.set(null);
		}
	}

	/**
	 * Whether the last payload parsed determined the response.  This is
	 * useful whenever a payload is actually both a request and a response.
	 * 
	 * @return Whether the last payload parsed determined the response.
	 * @throws Exception if any errors occur during check (or if called before
	 *             payload parsed).
	 */
	public boolean lastPayloadDefinedResponse() throws Exception {
		Boolean didDefineResponse = lastPayloadDefinedRsp.get();

		// Null only happens before the current thread has converted anything, because every
		// conversion sets a value.
		if (didDefineResponse == null) {
			throw new Exception("Cannot determine whether last payload defined the response as no payload has been parsed yet.");
		}

		return (didDefineResponse);
	}

	/**
	 * @return The name of the last payload definition used.
	 */
	public String getLastPayloadDefinitionName() {
		return (lastPayloadDefName.get());
	}

	/**
	 * Set whether field lengths should be validated.
	 * 
	 * @param validateFieldLengths Whether field lengths should be validated.
	 */
	public void setValidateFieldLengths(boolean validateFieldLengths) {
		this.validateFieldLengths.set(validateFieldLengths);

		// The helper already holds this ThreadLocal, so passing it again only matters if the
		// helper keeps its own reference.
		if (payloadHelper != null) {
			payloadHelper.setValidateFieldLengths(this.validateFieldLengths);
		}
	}

	/**
	 * Whether field lengths are currently being validated.
	 * 
	 * @return Whether field lengths are validated.
	 */
	public boolean isValidateFieldLengths() {
		Boolean validate = validateFieldLengths.get();

		return (validate == null) ? false : validate;
	}

	/**
	 * Set whether copybooks should be converted, and pass the setting on to
	 * the current CachingCopybookParser.
	 * 
	 * @param convertCopybooks Whether copybooks should be converted.
	 */
	public void setConvertCopybooks(final boolean convertCopybooks) {
		this.convertCopybooks.set(convertCopybooks);

		// The parser is created on demand in the current thread, so this check never sees null.
		// Only this thread's parser is updated.
		if (getCopybookParser() != null) {
			getCopybookParser().setConvertCopybooks(convertCopybooks);
		}
	}

	/**
	 * @param encoding the encoding to set
	 */
	public void setEncoding(String encoding) {
		this.encoding.set(encoding);
	}

	/**
	 * If called with a value different from the current TTL, constructs a new
	 * CachingCopybookParser with the given TTL. Subsequent calls to
	 * setConvertCopybooks() and getCopybookParser() will use this new
	 * CachingCopybookParser.
	 * 
	 * @param seconds The number of seconds to retain in the cache.
	 */
	public void setCopybookDefCacheTTL(final long seconds) {
		// Reading the TTL may create the default parser first. A new parser replaces the old one
		// only in this thread and starts with an empty cache.
		if (seconds != getCopybookParser().getExpireSeconds()) {
			copybookParser.set(new CachingCopybookParser(seconds, isConvertCopybooks()));
		}
	}

	/**
	 * @return TTL of CachingCopybookParser in seconds
	 */
	public long getCopybookDefCacheTTL() {
		return (getCopybookParser().getExpireSeconds());
	}

	/**
	 * @return the current CachingCopybookParser.
	 */
	private CachingCopybookParser getCopybookParser() {
		return (copybookParser.get());
	}

	/**
	 * @return the convertCopybooks
	 */
	public boolean isConvertCopybooks() {
		Boolean convert = convertCopybooks.get();

		return (convert == null) ? false : convert;
	}

	/**
	 * @return the encoding
	 */
	public String getEncoding() {
		return encoding.get();
	}

	/**
	 * @param operationName the operationName to set
	 */
	public void setOperationName(final String operationName) {
		this.operationName.set(operationName);
	}

	/**
	 * @return the operationName
	 */
	public String getOperationName() {
		return (operationName.get());
	}

	/**
	 * @param arguments the arguments to set
	 */
	public void setArguments(final ParameterList arguments) {
		this.arguments.set(arguments);
	}

	/**
	 * @return the arguments
	 */
	public ParameterList getArguments() {
		return (arguments.get());
	}

	/**
	 * @param attributes the attributes to set
	 */
	public void setAttributes(final ParameterList attributes) {
		this.attributes.set(attributes);
	}

	/**
	 * @return the attributes
	 */
	public ParameterList getAttributes() {
		return (attributes.get());
	}

	/**
	 * @param metaData the metaData to set
	 */
	public void setMetaData(final ParameterList metaData) {
		this.metaData.set(metaData);
	}

	/**
	 * @return the metaData
	 */
	public ParameterList getMetaData() {
		return (metaData.get());
	}
}
