package com.obvelor.lisa.vse.observed.apm;

import com.obvelor.lisa.vse.observed.AbstractMappingStrategy;
import com.obvelor.lisa.vse.observed.Sample;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import java.util.Collection;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * Convenience class for any Observed System model which deals with matching a
 * specific pattern.
 * 
 */
public abstract class APMMappingStrategy extends AbstractMappingStrategy 
{
	/**
	 * Compiled patterns are cached by their expression text; weak keys let entries be dropped once
	 * a key string is no longer referenced elsewhere.
	 */
	protected WeakHashMap<String,Pattern> patternMap = new WeakHashMap<String,Pattern>();

	/**
	 * Removes every sample whose id does not fully match the pattern
	 * returned by {@link #getPattern}.
	 */
	@Override
	protected void filter(Request request,TransientResponse previousResponse, Collection<Sample> availableSamples) 
	{
		Pattern pattern = getPattern(request, previousResponse);

		// iterate all the samples to remove ones that are out of pattern
		Iterator<Sample> iterator = availableSamples.iterator();
		// The match must cover the whole sample id, and removal goes through the iterator so the
		// collection can be changed while it is being walked.
		while (iterator.hasNext()) {
			final Sample sample = iterator.next();
			if (!pattern.matcher(sample.getId()).matches()) {
				iterator.remove();
			}
		}
	}

	/**
	 * Determines which regex pattern should be used to filter samples
	 * per inbound request.
	 * 
	 * @param request The inbound request (only per stateful service model).
	 * @param previousResponse The best previous response found during matching for the incoming request.
	 * @return The pattern to be used by {@link #filter}.
	 */
	protected abstract Pattern getPattern(Request request, TransientResponse previousResponse);
}
