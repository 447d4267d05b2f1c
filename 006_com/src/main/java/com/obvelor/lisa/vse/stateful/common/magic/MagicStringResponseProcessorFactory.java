/*
 * Holds one fixed set of magic-string settings (minimum value length, exclusions, word-boundary
 * mode, XML tag and pretty-print flags) and hands each caller a new MagicStringResponseProcessor
 * built from them, so the transaction, argument and naming choices set on one processor don't
 * carry over to another.
 */
package com.obvelor.lisa.vse.stateful.common.magic;

import java.util.Collection;

@SuppressWarnings({"UnqualifiedStaticUsage", "UnqualifiedMethodAccess"})
public class MagicStringResponseProcessorFactory {
	private int minLength;
	private Collection<String> exclusions;
	private String wordBoundary;
	private boolean magicStringXmlTags;
	private boolean prettyPrintXmlResponses;

	public MagicStringResponseProcessorFactory(int minLength, Collection<String> exclusions, String wordBoundary,
			boolean magicStringXmlTags, boolean prettyPrintXmlResponses) {
		this.minLength = minLength;
		this.exclusions = exclusions;
		this.wordBoundary = wordBoundary;
		this.magicStringXmlTags = magicStringXmlTags;
		this.prettyPrintXmlResponses = prettyPrintXmlResponses;
	}

	// The exclusions collection is passed through as the same reference to every processor made
	// here.
	public MagicStringResponseProcessor getNew(){
		return new MagicStringResponseProcessor(minLength, exclusions, wordBoundary, magicStringXmlTags, prettyPrintXmlResponses);
	}
}
