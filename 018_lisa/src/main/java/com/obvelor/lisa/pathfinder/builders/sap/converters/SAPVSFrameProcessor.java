package com.obvelor.lisa.pathfinder.builders.sap.converters;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SAPInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps the registered FrameConverters and finds the one that can convert a given TransactionFrame.
 */
public class SAPVSFrameProcessor {
	
	/**
	 * Held in a HashSet, so findConverterFor visits converters in no fixed order; if two
	 * converters accept the same frame, either may be returned.
	 */
	private static final Set<FrameConverter> frameConverters = new HashSet<FrameConverter>();
	/**
	 * Guards frameConverters, so registration can run while lookups iterate without a
	 * ConcurrentModificationException.
	 */
	private static final ReadWriteLock frameConvertersLock = new ReentrantReadWriteLock();
	
	static {
		// Runs once at class load, so these converters are present before the first lookup; adding
		// the same instance twice has no effect.
		registerFrameConverter(new JCoDestinationGetAttributesConverter());
		registerFrameConverter(new JCoRepositoryGetFunctionConverter());
		registerFrameConverter(new JCoFunctionExecuteConverter());
		registerFrameConverter(new NCoFunctionExecuteConverter());
		registerFrameConverter(new NCoR3ConnectionCreateConverter());
		registerFrameConverter(new IDocXMLProcessorParseConverter());
		registerFrameConverter(new JCoIDocGetIDocRepositoryConverter());
		registerFrameConverter(new JCoIDocSendConverter());
		registerFrameConverter(new JCoContextConverter());
	}
	
	/**
	 * Registers a FrameConverter.
	 * 
	 * @param converter the FrameConverter to add.
	 */
	public static void registerFrameConverter(FrameConverter converter) {
		frameConvertersLock.writeLock().lock();
		try {
			frameConverters.add(converter);
		} finally {
			frameConvertersLock.writeLock().unlock();
		}
	}
	
	/**
	 * Determines whether the supplied TransactionFrame has the expected category and a converter for it exists.
	 * 
	 * @param candidate the TransactionFrame to check
	 * @param userSelectedTemplate the TransactionFrame selected by the user; currently not used.
	 * @return whether the supplied frame will be converted.
	 */
	public static boolean willConvert(TransactionFrame candidate, TransactionFrame userSelectedTemplate) {
		// The cheap category check runs first, so the converter scan is skipped for frames of
		// other categories; userSelectedTemplate is ignored.
		return isCorrectCategory(candidate) && haveConverterFor(candidate);
	}
	
	private static boolean isCorrectCategory(TransactionFrame frame) {
		return frame.getCategory() == TransactionFrame.CATEGORY_SAP;
	}
	
	@SuppressWarnings("unused")
	private static boolean isCorrectDestination(TransactionFrame candidate, TransactionFrame userSelectedTemplate) {
		// Returns false when either frame has no state, since no SAPInfo can be parsed from it.
		if ((candidate.getState() == null) || (userSelectedTemplate.getState() == null)) return false;
		SAPInfo templateInfo = new SAPInfo().fromXML(userSelectedTemplate.getState());
		SAPInfo candidateInfo = new SAPInfo().fromXML(candidate.getState());
		// One matching field among destination name, connection string or host is enough; fields
		// that are empty on either side never count as a match.
		return (
				 sameNonEmptyString(templateInfo.getDestinationName(), candidateInfo.getDestinationName())
				 || sameNonEmptyString(templateInfo.getConnectionString(), candidateInfo.getConnectionString())
				 || sameNonEmptyString(templateInfo.getHost(), candidateInfo.getHost())
				);
	}
	
	private static boolean sameNonEmptyString(String one, String two) {
		// Null, empty and whitespace-only values all become null, so "  " never equals "  ", while
		// " a " equals "a".
		String oneTrim = Strings.emptyToNull(CharMatcher.WHITESPACE.trimFrom(Strings.nullToEmpty(one)));
		String twoTrim = Strings.emptyToNull(CharMatcher.WHITESPACE.trimFrom(Strings.nullToEmpty(two)));
		return ((oneTrim != null) && (twoTrim != null) && (oneTrim.equals(twoTrim)));
	}
	
	private static boolean haveConverterFor(TransactionFrame candidate) {
		return findConverterFor(candidate) != null;
	}
	
	/**
	 * Obtains the converter for the supplied TransactionFrame.
	 * 
	 * @param candidate the TransactionFrame to find a converter for.
	 * @return the first registered converter that can convert the frame, or null if there is none.
	 */
	public static FrameConverter findConverterFor(TransactionFrame candidate) {
		// The read lock is held for the whole loop and released in finally, even when a converter
		// returns early or canConvert throws.
		frameConvertersLock.readLock().lock();
		try {
			for (FrameConverter frameConverter : frameConverters) {
				if (frameConverter.canConvert(candidate)) return frameConverter;
			}
		} finally {
			frameConvertersLock.readLock().unlock();
		}
		return null;
	}
	
}
