package com.obvelor.util.copybook;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.primitives.Bytes;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.EncodingUtils;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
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
import com.obvelor.util.module.ModuleITKOUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main entry point into the class for clients who are looking for
 * Copybook-aware XML to/from raw payload conversions.  There are two main
 * methods, each for converting the payload both ways.
 */
public class PayloadProcessor {
	//The logger for this class.
	private static final Logger log = LoggerFactory.getLogger(PayloadProcessor.class);

	//This is a cache of PayloadProcessor instances, retrieved by their mapping file.
    private static final Map<String,PayloadProcessor> processorMap = new HashMap<String,PayloadProcessor>();

	/**
	 * Retrieves the singleton instance of this class which corresponds to the
	 * provided mapping file.
	 *
	 * @param mappingFile the path to the mac file which contains the mapping
	 *  information.  Must be a full path.
	 * @param copybookFileFolder the copybook folder used for the instance.
	 * 	May be {@code null} if no specific folder is needed.
	 *
	 * @return the PayloadProcessor instance corresponding to the provide mapping file.
	 */
	public static synchronized PayloadProcessor getInstance(String mappingFile, String copybookFileFolder) {
		// The cache key is the mapping file only. Two calls with the same mapping file but
		// different folders share one processor, and only the thread-local folder differs.
		PayloadProcessor processor = processorMap.get(mappingFile);
		if(processor == null) {
			processor = new PayloadProcessor(mappingFile);
			processorMap.put(mappingFile, processor);
		}
		// This sets the copybook folder for the calling thread, and for threads it starts later,
		// not for the returned instance. The folder from the most recent call wins, even when the
		// processor came from the cache.
		PayloadProcessor.copybookFileFolder.set(copybookFileFolder == null ? null : Paths.get(copybookFileFolder).normalize());
		return processor;
	}

	//Whether the last payload defined a response or not.  This is
	//per-thread, since requests can be processed across different threads.
	private static final ThreadLocal<Boolean> lastPayloadDefinedRsp = new ThreadLocal<Boolean>();

	//Saves the last payload def name so we can access it later, if needed.
	private static final ThreadLocal<String> lastPayloadDefName = new ThreadLocal<String>();

	//Whether the processor should pay attention to max length attribute on the
	//fields in order to validate them.  Default is NOT to perform this
	//validation.
	private static final ThreadLocal<Boolean> validateFieldLengths = new InheritableThreadLocal<Boolean>();

	//The encoding to use while processing the payloads.
	private static final ThreadLocal<String> encoding = new InheritableThreadLocal<String>();

	//The operation to use as a filter when looking up a payload definition.
	private static final ThreadLocal<String> operationName = new InheritableThreadLocal<String>();

	//The list of arguments to use as a filter.
	private static final ThreadLocal<ParameterList> arguments = new InheritableThreadLocal<ParameterList>();

	//The list of attributes to use as a filter.
	private static final ThreadLocal<ParameterList> attributes = new InheritableThreadLocal<ParameterList>();

	//The list of metaData to use as a filter.
	private static final ThreadLocal<ParameterList> metaData = new InheritableThreadLocal<ParameterList>();

	//The folder where the copybook files live.  This can be used to have
	//different sets of files live in difference locations while using the same
	//mapping.
	private static final ThreadLocal<Path> copybookFileFolder = new InheritableThreadLocal<Path>();

	//Whether the copybook parser should convert copybooks.
	private static final ThreadLocal<Boolean> convertCopybooks = new InheritableThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			// Threads convert copybooks unless they set otherwise. A child thread inherits its
			// parent's value instead of this default.
			return true;
		}
	};

	//The copybook parser which is able to cache copybook definitions.
	private static final ThreadLocal<CachingCopybookParser> copybookParser = new ThreadLocal<CachingCopybookParser>() {
		@Override
		protected CachingCopybookParser initialValue() {
			// Each thread builds its own parser on first use, with a cache TTL of 0. It reads the
			// thread's convertCopybooks value at that moment, so a later setConvertCopybooks must
			// also reach the existing parser.
			return new CachingCopybookParser(0l, convertCopybooks.get());
		}
	};

	//this mapping file we're using for the current processor
	private final String mappingFile;

	//Helper for dealing with other layers of payload conversion
	private final PayloadHelper payloadHelper;

	//The flag for whether we should deal with unknown payloads by returning
	//them w/o parsing.  If this is true, then rawPayloadToXML will return null
	//when no payload mapping is found.
	private boolean passthroughUnknownCopybook = false;

	/**
	 * Constructs a new instance of this class with the provided mapping file.
	 * Also creates a {@link PayloadHelper} instance that's tied to the
	 * per-thread encoding and field length validation settings.
	 *
	 * @param mappingFile the path to the mac file which contains the mapping
	 *  information.  Must be a full path.
	 */
	private PayloadProcessor(String mappingFile) {
		this.mappingFile = mappingFile;
		// The helper receives the ThreadLocal holders themselves, so each call reads the current
		// thread's encoding and validation flag.
		payloadHelper = new PayloadHelper(encoding, validateFieldLengths);
	}

	/**
	 * Converts the provided full payload to a well-formed, pretty XML.  This
	 * will look for the appropriate mapping based on the payload definition
	 * to accomplish this conversion.  If no appropriate mapping is found, then
	 * the payload is returned as a generic XML payload, with no other mapping.
	 *
	 * @param fullPayload the raw payload, including header and footer.
	 * @param isResponse whether this payload is a response or not.
	 * @return a well-formed, pretty XML of the payload
	 * @throws Exception if any problems occur performing the conversion
	 * @see {@link #rawPayloadToXML(byte[], String, boolean)}
	 */
	public String rawPayloadToXML(byte[] fullPayload, boolean isResponse) throws Exception {
		return rawPayloadToXML(fullPayload, null, isResponse);
	}

	/**
	 * Converts the provided full payload to a well-formed, pretty XML. This
	 * method allows users to find and use a specific PayloadDefinition by
	 * providing the payloadDefName parameter.
	 *
	 * @param fullPayload the raw payload, including header and footer.
	 * @param payloadDefName the named PayloadDefinition to use for the
	 *  conversion.  Can be {@code null}, in which case the PayloadDefinition
	 * 	to use will be located just like in {@link #rawPayloadToXML(byte[], boolean)}
	 * @param isResponse whether this payload is a response or not.
	 * @return the well-formed, pretty XML of the payload
	 * @throws Exception if any problems occur performing the conversion
	 * @see {@link #rawPayloadToXML(byte[], boolean)}
	 */
	public String rawPayloadToXML(byte[] fullPayload, String payloadDefName, boolean isResponse) throws Exception {
		PayloadMapping payloadMapping = getPayloadMapping(fullPayload, payloadDefName, isResponse);
		// A null mapping happens when no definition matches, when the name is unknown, or when
		// there is no name and the payload is empty. The warning is logged in every case, even
		// under passthrough.
		if(payloadMapping == null) {
			try {
				if(log.isWarnEnabled()) {
					log.warn("Couldn't find a payload mapping, falling back to generic XML structure for this {}: [{}]", isResponse ? "response" : "request", new String(fullPayload, getEncoding()));
				}
				// Under passthrough the caller gets null and must keep the raw bytes itself.
				if(passthroughUnknownCopybook) {
					return null;
				} else {
					return unknownRawToXML(fullPayload);
				}
			} catch(Exception ex) {
				throw new RuntimeException(ModuleITKOUtils.resources.get("util.copybook.PayloadProcessor.EX_cannot_convert_to_xml",
						new String[]{ new String(fullPayload, getEncoding()), ex.getMessage() }), ex);
			}
		} else {
			return rawPayloadToXML(fullPayload, payloadMapping);
		}
	}

	/**
	 * Converts the provided full payload to a well-formed, pretty XML. This
	 * method allows users to use a specific {@link PayloadMapping} by providing
	 * the payloadMapping parameter.
	 *
	 * @param fullPayload the raw payload, including header and footer.
	 * @param payloadMapping the PayloadMapping to use for the conversion.
	 *  Must not be {@code null}.
	 * @return the well-formed, pretty XML of the payload
	 * @throws Exception if any problems occur performing the conversion
	 * @see {@link #rawPayloadToXML(byte[], boolean)}
	 */
	public String rawPayloadToXML(byte[] fullPayload, PayloadMapping payloadMapping) throws Exception {
		if(payloadMapping == null) {
			throw new IllegalArgumentException(ModuleITKOUtils.resources.get("util.copybook.PayloadProcessor.IAE_bad_payload_def",
					new String[]{ new String(fullPayload, getEncoding()) }));
		}
		int headerLength = payloadMapping.getHeaderLength();
		int footerLength = payloadMapping.getFooterLength();
		byte[] header = null;
		byte[] footer = null;

		//Get the header and footer byte arrays if we're saving those fields
		if(payloadMapping.isSaveHeaderFooter() && fullPayload != null) {
			// The header is clamped to the payload length. The footer start is clamped at zero, so a
			// footer longer than the payload takes the whole payload.
			header = Arrays.copyOfRange(fullPayload, 0, headerLength > fullPayload.length ? fullPayload.length : headerLength);
			footer = Arrays.copyOfRange(fullPayload, footerLength > fullPayload.length ? 0 : fullPayload.length - footerLength, fullPayload.length);
		}

		byte[] payload;
		if(fullPayload == null) {
			payload = new byte[0];
		} else {
			//Obtain the piece of the payload between the header and the footer, which
			//is all that remains that we care about.
			int payloadEnd = footerLength > fullPayload.length ? 0 : fullPayload.length - footerLength;
			// The body start is clamped to the body end, so a header that overlaps the footer
			// gives an empty body. For example, with 10 bytes, header 4 and footer 2, the body is
			// bytes 4 to 8. With header 9 and footer 2, the body is empty.
			int payloadStart = headerLength > payloadEnd ? payloadEnd : headerLength;
			payload = Arrays.copyOfRange(fullPayload, payloadStart, payloadEnd);
		}

		// Header and footer stay null when the mapping does not save them, and the XML then has no
		// raw header or footer.
		return rawPayloadToXML(header, payload, footer, payloadMapping);
	}

	/**
	 * Converts the provided payload components to a well-formed, pretty XML.
	 * This method allows users to use a specific {@link PayloadMapping} by
	 * providing the payloadMapping parameter.
	 *
	 * @param header the raw payload's header, provided separately.
	 * @param payload the raw payload's body, which can be further split into
	 *  sections by the payloadMapping.
	 * @param footer the raw payload's footer, provided separately.
	 * @return the well-formed, pretty XML of the payload
	 * @throws Exception if any problems occur performing the conversion
	 * @see {@link #rawPayloadToXML(byte[], boolean)}
	 */
	public String rawPayloadToXML(byte[] header, byte[] payload, byte[] footer, PayloadMapping payloadMapping) throws Exception {
		//Working payload to remove parsed sections from
		byte[] payloadSub = payload.clone();
		//The object representation that will be eventually turned to pretty XML.
		Payload payloadObj = new Payload();
		String rawHeaderStr;
		String rawFooterStr;
		if(header != null) {
			rawHeaderStr = BinaryUtil.toHex(header);
			payloadObj.setRawHeader(rawHeaderStr);
			log.trace("Raw header: [{}]", rawHeaderStr);
		}

		//Convert the remaining chunk into its various copybook sub-components.
		List<SectionMapping> sectionMappings = payloadMapping.getSectionMappings();
		// Sections consume the body in mapping order. Each one gets whatever bytes the previous
		// sections left over.
		for(SectionMapping sectionMapping : sectionMappings) {
			if(log.isTraceEnabled()) {
				log.trace("Payload body: [{}]", new String(payloadSub, getEncoding()));
			}
			Section section = new Section();
			section.setName(sectionMapping.getName());
			payloadObj.addSection(section);
			payloadSub = convertRawSectionToXML(payloadSub, section, sectionMapping);
		}

		//If the last payload section has non-empty contents, then we were unable
		//to map them to something.  Log the remaining payload as a warning.
		if(log.isWarnEnabled() && payloadSub.length > 0) {
			log.warn("Finished parsing payload, but have {} bytes left over.", payloadSub.length);
			log.debug("Bytes remaining: [{}]", new String(payloadSub, getEncoding()));
		}

		if(footer != null) {
			rawFooterStr = BinaryUtil.toHex(footer);
			payloadObj.setRawFooter(rawFooterStr);
			log.trace("Raw footer: [{}]", rawFooterStr);
		}

		// Serialization happens before the thread state below is updated. A failure here leaves
		// the previous payload's response info and operation filter in place.
		String formattedXml = XStreamer.getInstance().toXML(payloadObj);

		// This records the mapping for lastPayloadDefinedResponse and getLastPayloadDefinitionName
		// on this thread.
		setLastPayloadDefinedRspInfo(payloadMapping);
		// The operation filter is cleared after every conversion so it cannot steer the next
		// lookup on this thread. Callers must set it again for each payload.
		setOperationName(null);

		return formattedXml;
	}

	/**
	 * This method will handle converting a section into an XML representation
	 * that's section-specific.
	 *
	 * @param payload the section payload to be converted.
	 * @param section the section object which will have each of its
	 *  copybook objects added to it.
	 * @param sectionMapping the mapping of the section this object should be
	 *  mapped to.
	 * @return a subset of the payload which has none of the data represented
	 *  by the sectionDef copybooks
	 * @throws Exception if an error occurs while performing the conversion
	 */
	private byte[] convertRawSectionToXML(byte[] payload, Section section, SectionMapping sectionMapping) throws Exception {
		//Local working variables
		byte[] payloadSub = payload.clone();
		CopybookDef copybookDef;
		String payloadStr = new String(payloadSub, getEncoding());
		AtomicInteger lengthAdj = new AtomicInteger(0);
		String lengthNodeName;
		Item lengthNode;
		String lengthStr;
		int length;
		String cpyPath;

		//A section is constructed of a list of groups.
		//Groups imply an order to the copybooks that may be present.
		List<List<CopybookMapping>> orderedCopybooks = sectionMapping.getCopybookGroups();
		for(List<CopybookMapping> copybookList : orderedCopybooks) {
			CopybookMapping copybookMapping;
			//Each copybook is derived by finding the first-occurring copybook
			//from the group of copybooks.
			while((copybookMapping = findEarliestCopybook(copybookList, payloadStr)) != null && payloadSub.length != 0) {
				log.debug("Earliest copybook: {}", (copybookMapping.getName() == null ? copybookMapping.getFile() : copybookMapping.getName()));
				cpyPath = copybookMapping.getFile();
				// Copybook paths resolve against the folder set for this thread through getInstance,
				// when one was given.
				copybookDef = getCopybookParser().getCopybookDef(resolveCopybookPath(cpyPath));
				ItemDef copybookDefRoot = copybookDef.getRootNode();
				// Without a storage-length, the copybook is given everything that remains.
				if(StrUtil.isEmpty(copybookDefRoot.getAttribute("storage-length"))) {
					length = payloadSub.length;
					log.debug("Couldn't determine storage length, using all of it.  Length: {}", length);
				} else {
					length = Integer.parseInt(copybookDefRoot.getAttribute("storage-length"));
					log.debug("Storage length of the payload: {}",  length);
				}

				//Get the content for just this copybook.
				//We're cutting up the payload as we go.
				byte[] payloadChunk = Arrays.copyOfRange(payloadSub, 0, length > payloadSub.length ? payloadSub.length : length);
				if(log.isTraceEnabled()) {
					log.trace("Payload chunk: [{}]", new String(payloadChunk, getEncoding()));
				}

				//Actually get the copybook parsed out.
				lengthAdj.set(0);
				Copybook copybook = payloadHelper.convertRawCopybookPayloadToObject(payloadChunk, copybookDef, lengthAdj);
				length += lengthAdj.get();

				//Adjust the copybook name if it was provided by the copybook mapping
				String overrideName = copybookMapping.getName();
				if(!StrUtil.isEmpty(overrideName) && !Objects.equal(overrideName, copybook.getName())) {
					log.debug("Copybook name overridden.  '{}' replaced with '{}'", copybook.getName(), overrideName);
					copybook.setName(overrideName);
				}

				//The one instance where we would NOT want to process the entire piece
				//of the message is when there is a length field that should be used.
				//In this case, a second translation of the copybook to an object must be
				//made, but using a smaller chunk of the payload this time (since we now
				//have a length)
				if(copybookMapping.isLimitLength()) {
					log.debug("There is a length field which limits the length we should use.  Field: {}", copybookMapping.getLengthField());
					lengthNodeName = copybookMapping.getLengthField();
					lengthNode = copybook.findChild(lengthNodeName);
					// A binary length field is ignored. The first parse and the adjusted length
					// stand.
					if(!lengthNode.isBinary()) {
						lengthStr = lengthNode.getValue();
						// The text length field replaces the adjusted storage length. The second
						// parse uses a fresh adjustment that is discarded, so exactly this many
						// bytes are consumed.
						length = Integer.parseInt(lengthStr);
						log.debug("Length field isn't binary, so using it.  Length: {}", length);
						payloadChunk = Arrays.copyOfRange(payloadSub, 0, length > payloadSub.length ? payloadSub.length : length);
						if(log.isTraceEnabled()) {
							log.trace("New Payload Chunk: {}", new String(payloadChunk, getEncoding()));
						}
						// The second parse returns a new object, so the name override above does
						// not carry over to it.
						copybook = payloadHelper.convertRawCopybookPayloadToObject(payloadChunk, copybookDef, new AtomicInteger(0));
					}
				}

				section.addCopybook(copybook);

				//pop the processed copybook from the payload since we're keeping track
				//of the payload
				payloadSub = Arrays.copyOfRange(payloadSub, length > payloadSub.length ? payloadSub.length : length, payloadSub.length);
				// The text form is rebuilt because key searches must only look at the unconsumed
				// bytes.
				payloadStr = new String(payloadSub, getEncoding());
				// A copybook with no maximum that consumed no bytes would be found again at the
				// same place.
				if(length <= 0 && copybookMapping.getMaxTimes() <= 0) {
					break;
				}
			}
		}

		//Reset the seen counts so all the same copybooks are still available
		//for subsequent payloads.
		resetSeenCounts(sectionMapping);

		//return the remaining bytes
		return payloadSub;
	}

	/**
	 * This method will handle converting a payload to XML when no appropriate
	 * PayloadDefinition can be found for doing so.  The payload body is stored
	 * as hex in a generic payload marked as unknown.
	 *
	 * @param payload the payload (with header and footer) to convert to XML
	 * @return the XML which represents this payload
	 * @throws Exception if any error occurs during conversion
	 */
	protected String unknownRawToXML(byte[] payload) throws Exception {
		log.debug("Found unknown payload.");
		if(log.isTraceEnabled()) {
			log.trace("Unknown payload: [{}]", new String(payload, getEncoding()));
		}

		Payload payloadObj = new Payload();
		payloadObj.setUnknown(true);
		// The whole payload, including any header and footer, is kept as hex so unknownXMLToRaw
		// can restore it byte for byte.
		payloadObj.setBody(BinaryUtil.toHex(payload));

		String formattedXml = XStreamer.getInstance().toXML(payloadObj);
		// A null mapping makes lastPayloadDefinedResponse return false and clears the last
		// definition name.
		setLastPayloadDefinedRspInfo(null);
		setOperationName(null);
		return formattedXml;
	}

	/**
	 * Without a matching definition, the XML must be in the unknown form, or the conversion fails
	 * with the wrapped error.
	 */
	public byte[] XMLToRawPayload(String xmlPayload, String payloadDefName, boolean isResponse) throws Exception {
		PayloadMapping payloadDef = getPayloadMapping(payloadDefName, isResponse);
		if(payloadDef == null) {
			try {
				return unknownXMLToRaw(xmlPayload);
			} catch(Exception e) {
				throw new RuntimeException(ModuleITKOUtils.resources.get("util.copybook.PayloadProcessor.EX_cannot_convert_to_raw",
						new String[]{ xmlPayload, e.getMessage() }), e);
			}
		} else {
			return XMLToRawPayload(xmlPayload, payloadDef);
		}
	}

	/**
	 * Converts the provided xmlPayload from its well-formed, pretty XML format
	 * back to a raw byte array.
	 *
	 * @param xmlPayload the stringified version of the XML document.
	 * @param payloadMapping the PayloadMapping to use for the conversion.  This
	 * 	must not be {@code null} in order for the conversion to succeed.
	 * @return a raw byte array representing the payload
	 * @throws Exception if any error occurs during conversion.
	 * @see {@link #rawPayloadToXML(byte[], String, boolean)}
	 */
	public byte[] XMLToRawPayload(String xmlPayload, PayloadMapping payloadMapping) throws Exception {
		if(payloadMapping == null) {
			throw new IllegalArgumentException(ModuleITKOUtils.resources.get("util.copybook.PayloadProcessor.IAE_bad_payload_def",
					new String[]{ xmlPayload }));
		}

		//Local working variables
		byte[] payload;
		String rawHeaderString;
		String rawFooterString;
		String sectionName;
		byte[] rawHeaderBytes;
		byte[] rawFooterBytes;

		//The list that will store each byte as we convert back to a byte array
		List<Byte> rawPayload = new ArrayList<Byte>();

		log.trace("Converting payload back to raw: {}", xmlPayload);

		//turn the XML document into a Java object representation so we can
		//manipulate it more easily.
		Payload copybookPayload = (Payload) XStreamer.getInstance().fromXML(xmlPayload);

		// Header and footer presence is decided by the XML itself, not by the mapping's save
		// setting.
		if(copybookPayload.hasHeaderFooter()) {
			//Add in the payload header as raw bytes.  This needs to happen at the beginning.
			rawHeaderBytes = BinaryUtil.fromHex(Strings.nullToEmpty(copybookPayload.getRawHeader()));
			if(log.isTraceEnabled()) {
				rawHeaderString = new String(rawHeaderBytes, getEncoding());
				log.trace("Appending raw header: [{}]",  rawHeaderString);
			}
			rawPayload.addAll(Bytes.asList(rawHeaderBytes));
		}

		//Turn the remaining sections back into the byte array.  We need the
		//mapping to reconstruct the byte[] as the XML is missing the data
		//which is normally split by use of the copybook and length info
		List<SectionMapping> sectionMappings = payloadMapping.getSectionMappings();
		List<Section> payloadSections = copybookPayload.getSections();
		// Sections are matched by position, so the XML must have exactly as many sections as the
		// mapping.
		if(sectionMappings.size() != payloadSections.size()) {
			throw new RuntimeException(ModuleITKOUtils.resources.get("util.copybook.PayloadProcessor.EX_bad_payload_mapping",
					new String[]{ xmlPayload }));
		}

		ListIterator<Section> sectionListIterator = copybookPayload.getSections().listIterator();
		for(ListIterator<SectionMapping> sectionMappingIterator = sectionMappings.listIterator();
			sectionMappingIterator.hasNext();) {
			SectionMapping sectionMapping = sectionMappingIterator.next();
			Section payloadSection = sectionListIterator.next();

			sectionName = Strings.nullToEmpty(sectionMapping.getName());
			// Section names must also agree at each position, compared without regard to case. A
			// missing mapping name counts as empty.
			if(!sectionName.equalsIgnoreCase(payloadSection.getName())) {
				throw new RuntimeException(ModuleITKOUtils.resources.get("util.copybook.PayloadProcessor.EX_mismatched_section_name",
						new String[]{ sectionName, payloadSection.getName(), xmlPayload }));
			}

			rawPayload.addAll(convertXmlSectionToRaw(payloadSection, sectionMapping));
		}

		if(copybookPayload.hasHeaderFooter()) {
			//Add in the payload footer as raw bytes.  This needs to happen at the end.
			rawFooterBytes = BinaryUtil.fromHex(Strings.nullToEmpty(copybookPayload.getRawFooter()));
			if(log.isTraceEnabled()) {
				rawFooterString = new String(rawFooterBytes, getEncoding());
				log.trace("Appending raw footer: [{}]", rawFooterString);
			}
			rawPayload.addAll(Bytes.asList(rawFooterBytes));
		}

		//Finally transform this Guava list<byte> into a primitive array
		payload = Bytes.toArray(rawPayload);

		return payload;
	}

	private List<Byte> convertXmlSectionToRaw(Section section, SectionMapping sectionMapping) throws Exception {
		List<Byte> rawSection = new ArrayList<Byte>();
		//Retrieve the copybooks in the section.  This is a flat list which can be
		//jumbled in order.
		List<Copybook> copybooks = section.getCopybooks();
		// Copybooks are written in the order they appear in the XML and looked up by name, not by
		// the mapping's group order.
		for(Copybook copybook : copybooks) {
			CopybookMapping copybookMapping = getCopybookByName(copybook.getName(), sectionMapping);

			String cpyPath = copybookMapping.getFile();
			CopybookDef copybookDef = getCopybookParser().getCopybookDef(resolveCopybookPath(cpyPath));

			log.trace("Converting '{}' back to raw", copybook.getName());

			rawSection.addAll(payloadHelper.convertCopybookObjectToRawPayload(copybook, copybookDef));
		}
		return rawSection;
	}

	protected byte[] unknownXMLToRaw(String xmlPayload) throws Exception {
		log.debug("Converting unknown XML payload back to raw.");
		log.trace("Unknown payload: {}", xmlPayload);

		Payload payload = (Payload) XStreamer.getInstance().fromXML(xmlPayload);

		// Only XML produced by unknownRawToXML is accepted here.
		if(!payload.isUnknown()) {
			throw new RuntimeException(ModuleITKOUtils.resources.get("util.copybook.PayloadProcessor.EX_not_unknown",
					new String[]{ xmlPayload }));
		}
		return BinaryUtil.fromHex(payload.getBody());
	}

	/**
	 * Retrieves the {@link PayloadMapping} instance that matches the provided
	 * payload.
	 *
	 * @param paylaod the full payload body
	 * @param isResponse whether this is a response or not.
	 * @return the first matching mapping from the mapping file for us.  If
	 * 	none can be found, {@code null} is returned.
	 */
	public PayloadMapping getPayloadMapping(byte[] paylaod, boolean isResponse) throws Exception {
		return getPayloadMapping(paylaod, null, isResponse);
	}

	/**
	 * Retrieves the {@link PayloadMapping} instance with the provided
	 * payload definition name.
	 *
	 * @param payloadDefName the name of the PayloadDefinition to find
	 * @param isResponse whether this is a response or not.
	 * @return the matching mapping from the mapping file for us.  If
	 * 	none can be found, {@code null} is returned.
	 * @throws Exception if any error occurs while attempting the search
	 */
	public PayloadMapping getPayloadMapping(String payloadDefName, boolean isResponse) throws Exception {
		return getPayloadMapping(null, payloadDefName, isResponse);
	}

	/**
	 * Retrieves the {@link PayloadMapping} instance based on the provided
	 * payload definition name or, if no name is given, the payload itself.
	 *
	 * @param payload the full payload body.  If no name is given and this is
	 *  not empty, the first matching mapping from the mapping file is used.
	 * @param payloadDefName the name of the PayloadDefinition to find.  May
	 * 	be {@code null} or empty.
	 * @param isResponse whether this is a response or not.
	 * @return the first matching mapping from the mapping file for us.  If
	 * 	none can be found, {@code null} is returned.
	 */
	private PayloadMapping getPayloadMapping(byte[] payload, String payloadDefName, boolean isResponse) throws Exception {
		PayloadMapping payloadDef = null;

		//If a name was given, the definition is looked up by that name only.
		if(!StrUtil.isEmpty(payloadDefName)) {
			payloadDef = MappingHelper.getInstance(mappingFile).getPayloadDefinitionByName(payloadDefName, isResponse);
		} else {
			//In the typical case, we'll want to find the first payload definition
			//which matches this payload.
			if(payload != null && payload.length > 0) {
				// Matching works on the payload decoded with the thread's encoding, plus this
				// thread's operation, argument, attribute and metaData filters.
				payloadDef = MappingHelper.getInstance(mappingFile).findPayloadDefinition(new String(payload, getEncoding()), getOperationName(), getArguments(), getAttributes(), getMetaData(), isResponse);
			}
		}
		log.debug("Found payload mapping: {}", payloadDef != null ? payloadDef.getName() : "none found");
		return payloadDef;
	}

	/**
	 * Find the copybook in the provided list which occurs first, by position,
	 * in the payloadStr.  This is done by finding which copybook has the
	 * earliest-occurring "key" value, if present.  If there is no key, then we
	 * assume that it is the earliest copybook since it's at the beginning of
	 * the payload.
	 *
	 * @return the CopybookMapping in the list which appears earliest in the
	 *  provided payloadStr
	 */
	private CopybookMapping findEarliestCopybook(List<CopybookMapping> copybooks, String payloadStr) throws Exception {
		//Defaults
		CopybookMapping earliest = null;
		// This starts above any real index so the first usable copybook always replaces it.
		int index = Integer.MAX_VALUE;

		//Local working variables
		int foundIndex;
		String key;
		int max;
		int seen;

		for (CopybookMapping copybook : copybooks) {
			max = copybook.getMaxTimes();
			seen = copybook.getSeenCount();

			//If this copybook has a max and we've already seen it the max amount
			//of times, then skip it
			if(max > 0 && seen >= max) {
				continue;
			}

			//Default is 0 for no key, which will always occur at the beginning
			foundIndex = 0;
			if(!StrUtil.isEmpty(copybook.getKey())) {
				key = copybook.getKey();
				//Keys are considered case-insensitive, since some mainframers
				//use lower case keys, while others use uppercase.. no way to
				//know either way from the outside.
				foundIndex = Strings.nullToEmpty(payloadStr).toUpperCase().indexOf(key.toUpperCase());
			}

			//Use this copybook if its key was found earlier than any so far.
			if(foundIndex >= 0 && foundIndex < index) {
				index = foundIndex;
				earliest = copybook;
			}
		}
		//Keep track of how many times we've seen this copybook
		if(earliest != null) {
			// Only the chosen copybook counts toward its max for this section pass.
			earliest.incrementSeenCount();
		}
		return earliest;
	}

	private void resetSeenCounts(SectionMapping sectionDef) {
		List<List<CopybookMapping>> copybooks = sectionDef.getCopybookGroups();
		for(List<CopybookMapping> copybookList : copybooks) {
			for(CopybookMapping copybook : copybookList) {
				copybook.resetSeenCount();
			}
		}
	}

	public CopybookMapping getCopybookByName(String copybookName, SectionMapping sectionMapping) throws Exception {
		if(StrUtil.isEmpty(copybookName)) {
			throw new IllegalArgumentException(ModuleITKOUtils.resources.get("util.copybook.PayloadProcessor.IAE_getCopybookByName",
					new String[0]));
		}
		List<List<CopybookMapping>> copybookGroups = sectionMapping.getCopybookGroups();
		for(List<CopybookMapping> copybookGroup : copybookGroups) {
			for(CopybookMapping copybook : copybookGroup) {
				// When a mapping has a name, only that name is compared. Its file is never loaded.
				if(!StrUtil.isEmpty(copybook.getName())) {
					if(copybookName.equalsIgnoreCase(copybook.getName())) {
						return copybook;
					}
					//We won't do any further processing when the name exists
					continue;
				}

				//If the name of this copybook is not defined in the mapping,
				//let's determine it from the copybook itself.
				String cpyPath = copybook.getFile();
				// Unnamed mappings load their copybook here, through the thread's parser and
				// folder, to compare against the record's name attribute.
				CopybookDef copybookDef = getCopybookParser().getCopybookDef(resolveCopybookPath(cpyPath));
				String recordName = copybookDef.getRootNode().getAttribute("name");
				if(copybookName.equalsIgnoreCase(recordName)) {
					return copybook;
				}
			}
		}
		// Callers receive null when nothing matches.
		return null;
	}

	/**
	 * Set whether the last payload defined a response or not, along with the
	 * last payload definition name.
	 *
	 * @param payloadDef the payload mapping last used, or {@code null} if none
	 */
	private void setLastPayloadDefinedRspInfo(PayloadMapping payloadDef) {
		// This defaults to false, so response mappings always report false. Only request mappings
		// pass their definesResponse flag through.
		lastPayloadDefinedRsp.set(false);
		if(payloadDef != null) {
			if(!payloadDef.isResponse()) {
				lastPayloadDefinedRsp.set(payloadDef.isDefinesResponse());
			}
			lastPayloadDefName.set(payloadDef.getName());
		} else {
			lastPayloadDefName.set(null);
		}
	}

	/**
	 * Get whether the last payload defined a response or not.
	 *
	 * @return whether the last payload defined a response or not
	 * @throws Exception if no payload has been processed on this thread yet
	 */
	public boolean lastPayloadDefinedResponse() throws Exception {
		Boolean didDefineResponse = lastPayloadDefinedRsp.get();
		// Null means no payload has been converted on this thread yet.
		if(didDefineResponse == null) {
			throw new Exception(ModuleITKOUtils.resources.get("util.copybook.PayloadProcessor.EX_no_previous",
					new String[0]));
		}
		return didDefineResponse;
	}

	public String getLastPayloadDefinitionName() {
		return lastPayloadDefName.get();
	}

	/**
	 * @param validateFieldLengths whether to validate that all copybook fields
	 * 	are within their maximum lengths before writing the data
	 * @see #validateFieldLengths
	 */
	public void setValidateFieldLengths(boolean validateFieldLengths) {
		PayloadProcessor.validateFieldLengths.set(validateFieldLengths);
		if(payloadHelper != null) {
			// The helper is given the holder again, not the value, so it keeps reading per-thread
			// state.
			payloadHelper.setValidateFieldLengths(PayloadProcessor.validateFieldLengths);
		}
	}

	public boolean isValidateFieldLengths() {
		Boolean validate = validateFieldLengths.get();
		return validate == null ? false : validate.booleanValue();
	}

	public void setConvertCopybooks(boolean convertCopybooks) {
		PayloadProcessor.convertCopybooks.set(convertCopybooks);
		// The current parser is updated in place so its cache follows the new setting.
		if(getCopybookParser() != null) {
			getCopybookParser().setConvertCopybooks(convertCopybooks);
		}
	}

	public void setEncoding(String encoding) {
		PayloadProcessor.encoding.set(encoding);
		if(payloadHelper != null) {
			payloadHelper.setEncoding(PayloadProcessor.encoding);
		}
	}

	public void setCopybookDefCacheTTL(long seconds) {
		// A new parser is created only when the TTL changes. Doing so discards this thread's
		// cached copybook definitions.
		if(seconds != getCopybookParser().getExpireSeconds()) {
			copybookParser.set(new CachingCopybookParser(seconds, isConvertCopybooks()));
		}
	}

	public long getCopybookDefCacheTTL() {
		return getCopybookParser().getExpireSeconds();
	}

	private CachingCopybookParser getCopybookParser() {
		return copybookParser.get();
	}

	private Path resolveCopybookPath(String cpyPath) {
		Path folder = copybookFileFolder.get();
		return folder == null ? Paths.get(cpyPath) : folder.resolve(cpyPath);
	}

	public boolean isConvertCopybooks() {
		Boolean convert = convertCopybooks.get();
		// Unlike convertCopybooks' initial value, this reports false when the thread value was set
		// to null.
		return convert == null ? false : convert.booleanValue();
	}

	//Safer than using encoding directly
	public String getEncoding() {
		// The charset is resolved through EncodingUtils rather than used raw, so an unset encoding
		// still yields a usable name.
		return EncodingUtils.safeCharsetValue(encoding.get()).name();
	}

	/**
	 * @param operationName the operation name to use as a filter
	 * @see #operationName
	 */
	public void setOperationName(String operationName) {
		PayloadProcessor.operationName.set(operationName);
	}

	/**
	 * @return the operation name to use as a filter
	 * @see #operationName
	 */
	public String getOperationName() {
		return operationName.get();
	}

	/**
	 * @param arguments the ParameterList that we want to use
	 * @see #arguments
	 */
	public void setArguments(ParameterList arguments) {
		PayloadProcessor.arguments.set(arguments);
	}

	/**
	 * @return the ParameterList for the arguments filter
	 * @see #arguments
	 */
	public ParameterList getArguments() {
		return arguments.get();
	}

	/**
	 * @param attributes the ParameterList that we want to use
	 * @see #attributes
	 */
	public void setAttributes(ParameterList attributes) {
		PayloadProcessor.attributes.set(attributes);
	}

	/**
	 * @return the ParameterList for the attributes filter
	 * @see #attributes
	 */
	public ParameterList getAttributes() {
		return attributes.get();
	}

	/**
	 * @param metaData the ParameterList that we want to use
	 * @see #metaData
	 */
	public void setMetaData(ParameterList metaData) {
		PayloadProcessor.metaData.set(metaData);
	}

	/**
	 * @return the ParameterList for the metaData filter
	 * @see #metaData
	 */
	public ParameterList getMetaData() {
		return metaData.get();
	}

	/**
	 * @param passthroughUnknownCopybook whether rawPayloadToXML should return
	 * 	{@code null} instead of a generic XML payload when no mapping is found.
	 */
	public void setPassthroughUnknownCopybook(boolean passthroughUnknownCopybook) {
		// This is per instance and shared by all threads that use this mapping file, unlike the
		// thread-local settings.
		this.passthroughUnknownCopybook = passthroughUnknownCopybook;
	}
}
