package com.obvelor.lisa.vse.extensions;

import com.obvelor.lisa.annotations.vse.processors.persistence.DPHInfo;
import com.obvelor.lisa.annotations.vse.processors.persistence.TCPDelimInfo;
import com.obvelor.lisa.annotations.vse.processors.persistence.TPHInfo;
import com.obvelor.lisa.annotations.vse.processors.persistence.VSEObjectInfo;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.extensions.ExtensionMetaData;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.vse.ContentDetectorInfo;
import com.obvelor.lisa.vse.api.internal.provisional.annotations.beans.DetectableDPHInfo;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.lisa.vse.stateful.recorder.NullDataProtocolHandler;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Provides a single point for retrieving metadata about extensions for the VSE.
 */
public final class VseExtensionMetaData {

	/**
	 * Lazily built caches, each guarded by its own lock; once set they are never cleared, so
	 * extensions registered later are not seen.
	 */
	private static List<TPHInfo> allTPHs;

	private static Lock allTPHLock = new ReentrantLock();

	private static List<DPHInfo> allDPHs;

	private static Lock allDPHLock = new ReentrantLock();

	private static List<DPHInfo> detectableDPHs;

	private static Lock detectablesLock = new ReentrantLock();

	/**
	 * Retrieve a list of all TPHs, initializing it if necessary.
	 * 
	 * @return the unmodifiable list of TPHs
	 */
	public static List<TPHInfo> allTPHs() {
		allTPHLock.lock();
		try {
			if (allTPHs == null) {
				// The set from ExtensionMetaData is copied into an unmodifiable list, so callers
				// cannot change the cache.
				allTPHs = Collections.unmodifiableList(new ArrayList<>(emd().getInfosForType(TPHInfo.class)));
			}
		} finally {
			allTPHLock.unlock();
		}
		return allTPHs;
	}

	/**
	 * Retrieve a list of all DPHs, initializing it if necessary.
	 * 
	 * @return the unmodifiable list of DPHs
	 */
	public static List<DPHInfo> allDPHs() {
		allDPHLock.lock();
		try {
			if (allDPHs == null) {
				allDPHs = Collections.unmodifiableList(new ArrayList<>(emd().getInfosForType(DPHInfo.class)));
			}
		} finally {
			allDPHLock.unlock();
		}
		return allDPHs;
	}

	/**
	 * Find the {@link TPHInfo} for the specified {@link TransportProtocol} class
	 * 
	 * @param tphClass TPH class to find
	 * @return {@link TPHInfo} or null
	 */
	public static TPHInfo findTPHByClass(Class<? extends TransportProtocol> tphClass) {
		// Class lookups go straight to ExtensionMetaData each call rather than through the cached
		// lists.
		return emd().getInfoForExtensionClass(TPHInfo.class, tphClass);

	}

	/**
	 * Find the {@link TPHInfo} for the specified TPH ID.
	 * 
	 * @param id of TPH to find
	 * @return {@link TPHInfo} or null
	 */
	public static TPHInfo findTPHById(String id) {
		// Unlike findDPHById, TPH and delimiter ID lookups read ExtensionMetaData each time
		// instead of a cache.
		return filterListForId(emd().getInfosForType(TPHInfo.class), id);
	}

	/**
	 * Find a {@link DPHInfo} for the specified {@link DataProtocol} class.
	 * 
	 * @param dphClass Data Protocol class to find
	 * @return {@link DPHInfo} or null
	 */
	public static DPHInfo findDPHByClass(Class<? extends DataProtocol> dphClass) {
		return emd().getInfoForExtensionClass(DPHInfo.class, dphClass);
	}

	/**
	 * Find a {@link DPHInfo} for the specified DPH ID.
	 * 
	 * @param id of DPH to find
	 * @return {@link DPHInfo} or null
	 */
	public static DPHInfo findDPHById(String id) {
		return filterListForId(allDPHs(), id);
	}

	/**
	 * Find a {@link TCPDelimInfo} for the specified {@link TCPDelimiter} class
	 * 
	 * @param delimClass delimiter class to find
	 * @return {@link TCPDelimInfo} or null
	 */
	public static TCPDelimInfo findTCPDelimByClass(Class<? extends TCPDelimiter> delimClass) {
		return emd().getInfoForExtensionClass(TCPDelimInfo.class, delimClass);
	}

	/**
	 * Find a {@link TCPDelimInfo} for the specified delimiter ID
	 * 
	 * @param id of delimiter to find
	 * @return {@link TCPDelimInfo} or null
	 */
	public static TCPDelimInfo findTCPDelimById(String id) {
		return filterListForId(emd().getInfosForType(TCPDelimInfo.class), id);
	}

	/**
	 * Find the {@link VSEObjectInfo} for the specified {@link TransportProtocol},
	 * {@link TCPDelimiter} or {@link DataProtocol} class.
	 * 
	 * @param vseObjectClass class to find
	 * @return {@link VSEObjectInfo}, one of ProtocolInfo, TCPDelimInfo or TPHInfo,
	 *         or null
	 */
	public static VSEObjectInfo findVSEObjectInfoByClass(Class<?> vseObjectClass) {
		if (TransportProtocol.class.isAssignableFrom(vseObjectClass)) {
			return findTPHByClass(vseObjectClass.asSubclass(TransportProtocol.class));
		}
		if (DataProtocol.class.isAssignableFrom(vseObjectClass)) {
			return findDPHByClass(vseObjectClass.asSubclass(DataProtocol.class));
		}
		if (TCPDelimiter.class.isAssignableFrom(vseObjectClass)) {
			return findTCPDelimByClass(vseObjectClass.asSubclass(TCPDelimiter.class));
		}
		return null;
	}

	/**
	 * Find the {@link VSEObjectInfo} for the specified TPH, DPH, or Delimiter ID.
	 * 
	 * @param id of object to find
	 * @return {@link VSEObjectInfo}, one of ProtocolInfo, TCPDelimInfo or TPHInfo,
	 *         or null
	 */
	public static VSEObjectInfo findVSEObjectInfoById(String id) {
		// IDs are tried in order TPH, delimiter, then DPH; the first match wins when IDs collide
		// across kinds.
		VSEObjectInfo info = findTPHById(id);
		if (info == null) {
			info = findTCPDelimById(id);
		}
		if (info == null) {
			info = findDPHById(id);
		}
		return info;
	}

	/**
	 * Retrieve a list of {@link DPHInfo} protocol handlers and detectors that are
	 * valid for requests.
	 * 
	 * @return a list of all
	 */
	public static List<DPHInfo> findRequestSideDetectableDPHs() {
		return findDetectableDPHs().stream().filter(DPHInfo::getForRequests).collect(Collectors.toList());
	}

	/**
	 * Retrieve a list of {@link DPHInfo} protocol handlers and detectors that are
	 * valid for responses.
	 * 
	 * @return a list of all
	 */
	public static List<DPHInfo> findResponseSideDetectableDPHs() {
		// A DPH counts as response-side if it handles either normal or transient responses.
		return findDetectableDPHs().stream().filter((d) -> d.getForResponses() || d.getForTransientResponses())
				.collect(Collectors.toList());
	}

	/**
	 * Find the request side detectable {@link DPHInfo} for the specified
	 * {@link ProtocolInfo}.
	 * 
	 * @param pi ProtocolInfo to find DPHs for
	 * @return {@link DPHInfo} or null
	 */
	public static DPHInfo findRequestSideDetectableDPHForProtocolInfo(ProtocolInfo pi) {
		return filterListForClass(findRequestSideDetectableDPHs(), pi.getClassName());
	}

	/**
	 * Find the response side detectable {@link DPHInfo} for the specified
	 * {@link ProtocolInfo}.
	 * 
	 * @param pi ProtocolInfo to find DPHs for
	 * @return {@link DPHInfo} or null
	 */
	public static DPHInfo findResponseSideDetectableDPHForProtocolInfo(ProtocolInfo pi) {
		return filterListForClass(findResponseSideDetectableDPHs(), pi.getClassName());
	}

	/**
	 * Filter the list for an item with the specified id using VSEObjectInfo methods
	 * @param <T> Object List Element type
	 * @param list List being searched
	 * @param id ID to search for
	 * @return element in list that matches, or null
	 */
	private static <T extends VSEObjectInfo> T filterListForId(Collection<T> list, String id) {
		// Objects.equals lets a null id match an entry whose id is null.
		return filterList(list, (item) -> Objects.equals(item.getId(), id));
	}

	/**
	 * Filter the list for an item with the specified annotated class using ExtensionInfo methods
	 * @param <T> Object List Element type
	 * @param list List being searched
	 * @param className Class to search for
	 * @return element in list that matches, or null
	 */
	private static <T extends ExtensionInfo> T filterListForClass(Collection<T> list, String className) {
		return filterList(list, (item) -> Objects.equals(item.getAnnotatedClass(), className));
	}

	/**
	 * Filter List for specified predicate
	 * @param <T> Initial List Type
	 * @param list the list to search
	 * @param predicate predicate for finding the list item
	 * @return first element for which predicate is true, or null
	 */
	private static <T> T filterList(Collection<T> list, Predicate<? super T> predicate) {
		// Returns the first match in iteration order; for sets that order is unspecified, so
		// duplicate IDs give an arbitrary winner.
		Optional<T> match = list.stream().filter(predicate).findFirst();
		return match.isPresent() ? match.get() : null;
	}

	/**
	 * Retrieve a list of {@link DPHInfo} Detectors, initializing it if necessary.
	 * Combines DPHInfo records that declare detectors with those converted from
	 * the older DetectableDPHInfo format.
	 * 
	 * @return the unmodifiable list of all detectable DPHInfo objects
	 */
	private static List<DPHInfo> findDetectableDPHs() {
		detectablesLock.lock();
		try {
			if (detectableDPHs == null) {
				// Called for its side effect so the allDPHs field is set before being read
				// directly; the two locks are taken in detectables-then-DPH order.
				allDPHs();
				List<DPHInfo> detectables = new ArrayList<>();
				// Only DPHs declaring at least one detector are kept; a null or empty detector
				// array excludes the DPH.
				allDPHs.forEach((d) -> {
					String[] detectors = d.getDetectors();
					if (detectors != null && detectors.length > 0) {
						detectables.add(d);
					}
				});
				convertOldDetectablesToDPHInfos(detectables);
				// The list is built fully before publication so readers never see a partial list.
				detectableDPHs = Collections.unmodifiableList(detectables);
			}
		} finally {
			detectablesLock.unlock();
		}
		return detectableDPHs;
	}

	/**
	 * Convert the old detectables to DPHInfos and add them to the detectables list.
	 * Detectors of the Null DPH are merged into the Null DPH, which is added if not
	 * already present.
	 * 
	 * @param detectables list of all detectables
	 */
	@Deprecated
	private static void convertOldDetectablesToDPHInfos(List<DPHInfo> detectables) {
		List<DetectableDPHInfo> oldDetectables = findOldDetectableDPHs();
		List<String> nullDetectors = new ArrayList<>();
		oldDetectables.forEach((od) -> {
			// Legacy detectors targeting the Null DPH are collected rather than converted, so they
			// end up on a single Null DPH entry.
			if (od.getDph().getClassName().equals(NullDataProtocolHandler.class.getName())) {
				Arrays.stream(od.getDetectors()).forEach((cdi) -> {
					nullDetectors.add(cdi.getAnnotatedClass());
				});
			} else {
				detectables.add(buildDPHInfoFromDetectableDPHInfo(od));
			}
		});
		// This runs even with no null detectors and throws IllegalStateException if no Null DPH is
		// registered at all.
		DPHInfo nullDPH = mergeNullDetectorsIntoNullDPH(nullDetectors);
		Optional<DPHInfo> knownNullDPH = detectables.stream().filter(nullDph()).findFirst();
		// The merged Null DPH is appended only if it is not already in the list, avoiding a
		// duplicate entry.
		if (!knownNullDPH.isPresent()) {
			detectables.add(nullDPH);
		}
	}

	/**
	 * Merge in the null Detectors
	 * 
	 * @return NullDataProtocolHandler with Detectors set
	 */
	@Deprecated
	private static DPHInfo mergeNullDetectorsIntoNullDPH(List<String> detectors) {
		Optional<DPHInfo> nullDph = allDPHs().stream().filter(nullDph()).findFirst().map((found) -> {
			List<String> knownDetectors = Arrays.asList(found.getDetectors());
			// Detectors are added to the cached DPHInfo object itself, so the entry in allDPHs is
			// changed too; known detectors are skipped to avoid duplicates.
			detectors.stream().filter((s) -> !knownDetectors.contains(s)).forEach(found::addDetector);
			return found;
		});
		if (nullDph.isPresent()) {
			return nullDph.get();
		}
		throw new IllegalStateException("Failed to find NullDataProtocolHandler");
	}

	/**
	 * Null DPH Predicate
	 * 
	 * @param <T> DPHInfo Subclass
	 * @return Predicate to find a NullDataProtocolHandler
	 */
	@Deprecated
	private static <T extends DPHInfo> Predicate<T> nullDph() {
		return (candidate) -> Objects.equals(candidate.getAnnotatedClass(), NullDataProtocolHandler.class.getName());
	}

	/**
	 * Create a detectable aware DPHInfo from the older DetectableDPHInfo format
	 * 
	 * @param ddi DetectableDPHInfo to translate
	 * @return conversion of DetectableDPHInfo to DPHInfo
	 */
	@Deprecated
	private static DPHInfo buildDPHInfoFromDetectableDPHInfo(DetectableDPHInfo ddi) {
		DPHInfo newDPH = new DPHInfo();
		newDPH.setAnnotatedClass(ddi.getDph().getClassName());
		newDPH.setDetectedWeight(ddi.getWeight());
		Arrays.stream(ddi.getDetectors()).forEach((cdi) -> {
			newDPH.addDetector(cdi.getAnnotatedClass());
		});
		DetectableDPHInfo.Side side = ddi.getSide();
		// Side BOTH enables all three flags; REQ enables only requests; RSP enables responses and
		// transient responses.
		newDPH.setForRequests(DetectableDPHInfo.Side.REQ == side || DetectableDPHInfo.Side.BOTH == side);
		newDPH.setForResponses(DetectableDPHInfo.Side.RSP == side || DetectableDPHInfo.Side.BOTH == side);
		newDPH.setForTransientResponses(DetectableDPHInfo.Side.RSP == side || DetectableDPHInfo.Side.BOTH == side);
		return newDPH;
	}

	/**
	 * Retrieve a list of {@link DetectableDPHInfo}s older legacy annotation bean
	 * format
	 * 
	 * @return the list of detectable DPHInfo objects in DetectableDPHInfo format
	 */
	@Deprecated
	private static List<DetectableDPHInfo> findOldDetectableDPHs() {
		Set<ContentDetectorInfo> cdiSet = emd().getInfosForType(ContentDetectorInfo.class);
		List<DetectableDPHInfo> extDetectableDPHs = convertBeans(cdiSet);

		// we need to manually find the Content Detectors that are mapped to the Null DPH
		List<DetectableDPHInfo> nullDetectableDPHs = findNullDPHMappedContentDetectors();
		// Null-mapped detectors are merged into the extension-derived list, which is then
		// returned.
		combineDetectableDPHLists(nullDetectableDPHs, extDetectableDPHs);
		return extDetectableDPHs;
	}

	/**
	 * Merge each entry of from into the matching entry of into, adding missing
	 * detectors; entries without a match are appended.
	 */
	@Deprecated
	private static void combineDetectableDPHLists(List<DetectableDPHInfo> from, List<DetectableDPHInfo> into) {
		for (DetectableDPHInfo source : from) {
			// Matching relies on DetectableDPHInfo.equals; a missing detector is added to the
			// existing entry instead of appending a second entry.
			if (into.contains(source)) {
				DetectableDPHInfo target = into.get(into.indexOf(source));
				for (ContentDetectorInfo cdi : source.getDetectors()) {
					if (!Arrays.asList(target.getDetectors()).contains(cdi)) {
						target.addDetector(cdi);
					}
				}
			} else {
				into.add(source);
			}
		}
	}

	/**
	 * Transfer the Bean Annotations to the cached format.
	 * 
	 * @param contentDetectorInfos list of found {@link ContentDetectorInfo}
	 * @return list of {@link DetectableDPHInfo}s for each found DPH
	 */
	@Deprecated
	private static List<DetectableDPHInfo> convertBeans(Set<ContentDetectorInfo> contentDetectorInfos) {
		Map<String, DetectableDPHInfo> dphInfoMap = new HashMap<>();
		for (ContentDetectorInfo cdi : contentDetectorInfos) {
			for (String dphClass : cdi.getApplicableDPHs()) {
				DetectableDPHInfo dphInfo = dphInfoMap.get(dphClass);
				if (dphInfo == null) {
					// One DetectableDPHInfo per DPH class name; a detector naming several DPHs is
					// added to each.
					dphInfo = new DetectableDPHInfo(ProtocolInfo.getProtocolInfo(dphClass));
					dphInfoMap.put(dphClass, dphInfo);
				}
				dphInfo.addDetector(cdi);
			}
		}
		return new ArrayList<>(dphInfoMap.values());
	}

	/**
	 * Build content detectors mapped to the Null DPH from the comma separated
	 * nullDPHMappedContentDetectors type map property.
	 * 
	 * @return {@link DetectableDPHInfo}s for the Null DPH
	 */
	@Deprecated
	private static List<DetectableDPHInfo> findNullDPHMappedContentDetectors() {
		List<DetectableDPHInfo> detectables = new ArrayList<>();

		String value = Intersections.getTypeMap().getProperty("nullDPHMappedContentDetectors");
		if (!StrUtil.isEmpty(value)) {
			// The property is split on commas with no trimming, so spaces around names stay part
			// of the class name.
			String[] detectorClasses = value.split(",");
			List<ContentDetectorInfo> detectorsList = new ArrayList<>();
			for (String detectorClass : detectorClasses) {
				ContentDetectorInfo cdi = new ContentDetectorInfo();
				cdi.setAnnotatedClass(detectorClass);
				// Weight 0 is given to every detector mapped this way to the Null DPH.
				cdi.addWeightAndDPH(0, NullDataProtocolHandler.class.getName());
				detectorsList.add(cdi);
			}
			// Passing through a HashSet removes detectors that compare equal before conversion.
			detectables.addAll(convertBeans(new HashSet<>(detectorsList)));
		}

		return detectables;
	}

	/**
	 * Shortcut to get the ExtensionMetaData singleton instance.
	 * 
	 * @return singleton EMD
	 */
	private static ExtensionMetaData emd() {
		return ExtensionMetaData.getExtensionMetaData();
	}
}
