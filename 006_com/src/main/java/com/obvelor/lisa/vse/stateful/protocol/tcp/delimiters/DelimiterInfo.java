/*
 * Builds, once at class load, a registry of TCP delimiter descriptions from the configured type
 * map. Callers can filter the registry by request or response use, find the entry for a delimiter
 * instance by class name, and create a delimiter from an entry. Each entry is parsed from a
 * comma-separated definition whose first three fields are a description resource key and two
 * boolean flags.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters;

import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Merupakan Class untuk membuat TCPDELIMITER
 *
 */
public class DelimiterInfo {

	private static final Log log = LogFactory.getLog(DelimiterInfo.class);
	/**
	 * Filled only by the static initializer, in the order the category's nodes are returned; the
	 * filtering methods keep that order.
	 */
	private static List<DelimiterInfo> delimiters = new ArrayList<DelimiterInfo>();

	static {
		Properties typeMap = Intersections.getTypeMap();
		String[] nodes = Intersections.getNodesInCategory("tcpProtocolDelimiters");
		for (String className : nodes) {
			String source = typeMap.getProperty(className);
			if (source == null) {
				// A class missing from the type map can still be defined through a JVM system
				// property of the same name.
				source = System.getProperty(className);
			}
			String[] pieces = StrUtil.makeArrayFromCommas(source);
			// Definitions with fewer than three fields, or with an empty description key or flag,
			// are logged and skipped, so they never enter the registry.
			if ((pieces.length < 3) || StrUtil.isEmpty(pieces[0]) || 
				StrUtil.isEmpty(pieces[1]) || StrUtil.isEmpty(pieces[2])) {
				log.error("Missing or incomplete definition found for TCP delimiter class: " + className);
				continue;
			}
			String description = ModuleVSE.resources.get(pieces[0], (String[]) null);
			boolean canProcessRequest = Boolean.valueOf(pieces[1]).booleanValue();
			boolean canProcessResponses = Boolean.valueOf(pieces[2]).booleanValue();
			// Boolean.valueOf gives true only for "true" in any case, so any other flag text means
			// false; e.g. "Desc.key,true,no,TRUE,Label.key" gives requests true, responses false,
			// text true and one additional field label.
			boolean asText = pieces.length < 4 ? false : Boolean.valueOf(pieces[3]).booleanValue();
			List<String> additionalFields = new ArrayList<String>();
			// Fields from index 4 on are resource keys for extra configuration labels; empty ones
			// are skipped.
			for (int i = 4; i < pieces.length; i++) {
				if (!StrUtil.isEmpty(pieces[i])) {
					additionalFields.add(ModuleVSE.resources.get(pieces[i], (String[]) null));
				}
			}
			DelimiterInfo di = new DelimiterInfo(className, description, canProcessRequest, canProcessResponses, asText,
					additionalFields);

			delimiters.add(di);
		}
	}

	/**
	 * 
	 * @return TCPDelimiter Untuk Request TCP
	 */
	public static DelimiterInfo[] getRequestDelimiters() {
		// Builds a new array on each call, holding only the entries whose request flag is set.
		List<DelimiterInfo> work = new LinkedList<DelimiterInfo>();
		for (DelimiterInfo info : delimiters) {
			if (info.canProcessRequests()) {
				work.add(info);
			}
		}
		DelimiterInfo[] result = new DelimiterInfo[work.size()];
		work.toArray(result);
		return result;
	}

	/**
	 * 
	 * @return TCPDelimiter Untuk Response TCP
	 */
	public static DelimiterInfo[] getResponseDelimiters() {
		List<DelimiterInfo> work = new LinkedList<DelimiterInfo>();
		for (DelimiterInfo info : delimiters) {
			if (info.canProcessResponses()) {
				work.add(info);
			}
		}
		DelimiterInfo[] result = new DelimiterInfo[work.size()];
		work.toArray(result);
		return result;
	}

	/**
	 * Merupakan Method yang mencari info delimiter berdasarkan classname TCPDelimiter
	 * 
	 * @param tcpDelimiter
	 * @return info yang cocok, atau null jika tidak ditemukan
	 */
	public static DelimiterInfo getDelimiterInfo(TCPDelimiter tcpDelimiter) {
		// Matches on the exact runtime class name, so a subclass of a registered delimiter gets
		// null, and the first matching entry wins; tcpDelimiter must not be null.
		for (DelimiterInfo delimInfo : delimiters) {
			if (delimInfo.getClassName().equals(tcpDelimiter.getClass().getName())) {
				return delimInfo;
			}
		}
		return null;
	}

	private String className;
	private boolean processRequests;
	private String description;
	private boolean processResponses;
	private boolean asText;
	private List<String> additionalFields;

	/**
	 * 
	 * Merupakan konstruktor untuk class DelimiterInfo
	 * @param className
	 * @param description
	 * @param processRequests
	 * @param processResponses
	 * @param asText
	 * @param additionalFields
	 */
	public DelimiterInfo(String className, String description, boolean processRequests, boolean processResponses,
			boolean asText, List<String> additionalFields) {
		this.className = className;
		this.description = description;

		this.processRequests = processRequests;
		this.processResponses = processResponses;

		this.asText = asText;
		// The list is kept as passed and is handed back as is by getAdditionalFields.
		this.additionalFields = additionalFields;
	}

	/**
	 * Mengambil Class Name
	 */
	public String getClassName() {
		return className;
	}

	
	/**
	 * Mengambil deskripsi
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return true jika payload diperlakukan sebagai teks
	 */
	public boolean treatAsText() {
		return asText;
	}

	/**
	 * 
	 * @return label field tambahan
	 */
	public List<String> getAdditionalFields() {
		return additionalFields;
	}

	/**
	 * 
	 * @return true untuk proses response
	 */
	boolean canProcessResponses() {
		return processResponses;
	}

	
	/**
	 * 
	 * @return true untuk proses request
	 */
	boolean canProcessRequests() {
		return processRequests;
	}

	
	/**
	 * Metode untuk mengubah ke string
	 */
	@Override
	public String toString() {
		return description;
	}

	
	/**
	 * Method yang melakukan perintah untuk membuat TCPDELIMITER
	 */
	public TCPDelimiter createDelimiter() {
		try {
			// The class is loaded and initialized through the environment's class loader and built
			// with its no-argument constructor, so a registered delimiter needs one.
			Class<?> clazz = Class.forName(getClassName(), true, Environment.getClassLoader());
			return (TCPDelimiter) clazz.newInstance();
		} catch (Throwable th) {
			// Any failure, including errors thrown while loading the class, is rethrown unchecked
			// with a localized message naming the class.
			throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.delimiters.DelimiterInfo.str.0", new String[] { getClassName() }), th);
		}
	}

}
