/*
 * Compile-time processor for TempFix markers. For each annotated element it parses dueDate as a US
 * short-style date and reads author. It then compares the date with the current clock when
 * compilation runs. Every marker produces a diagnostic: an error when no date could be obtained,
 * otherwise a warning saying either that it has expired or when it will expire.
 */
package com.obvelor.lisa.annotations.processors;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.TempFix;
import com.obvelor.lisa.internal.api.annotations.processors.LisaAnnotationProcessor;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

@SupportedAnnotationTypes(value = { "com.obvelor.lisa.annotations.TempFix" })
@NonNls
public class TempFixProcessor extends LisaAnnotationProcessor {

	private static final String TEMP_FIX_ANNOTATION = TempFix.class.getName();

	@Override
	public boolean doProcess(Map<TypeElement, List<Tuple<Element, AnnotationMirror>>> roundMap) {
		for (TypeElement annotation : roundMap.keySet()) {
			if (TEMP_FIX_ANNOTATION.equals(annotation.getQualifiedName().toString())) {
				processTempFix(roundMap.get(annotation));
			}
		}
		return true;
	}

	private void processTempFix(List<Tuple<Element, AnnotationMirror>> annotatedPairs) {
		for (Tuple<Element, AnnotationMirror> annotatedPair : annotatedPairs) {
			processTempFixAnnotatedPair(annotatedPair);
		}
	}

	private void processTempFixAnnotatedPair(Tuple<Element, AnnotationMirror> annotatedPair) {
		Date dueDate = null;
		// author stays empty when the annotation lacks it, so the messages then show ''.
		String author = "";
		Map<String, AnnotationValue> values = ProcessorUtils.getAnnotationValueObjects(annotatedPair.getTwo(),
				this.processingEnv);
		for (Map.Entry<String, AnnotationValue> valueEntry : values.entrySet()) {

			if ("dueDate".equals(valueEntry.getKey())) {
				ParsePosition parsePosition = new ParsePosition(0);
				// Locale.US fixes the short date pattern to month/day/year regardless of the build
				// machine's locale.
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
				dueDate = df.parse(ProcessorUtils.cleanStringValue(valueEntry.getValue()), parsePosition);
				// A failed parse returns null and leaves the index at 0. Only a zero index is
				// checked, so text after a successfully parsed prefix is not rejected.
				if (dueDate == null || parsePosition.getIndex() == 0) {
					String message = MessageFormat.format("Couldn''t parse date ''{0}'' at index {1}",
							ProcessorUtils.cleanStringValue(valueEntry.getValue()), parsePosition.getErrorIndex());
					// After this parse error dueDate is null, so validateDate also logs the
					// missing-date error for the same pair.
					getLogger().error(message, annotatedPair, valueEntry.getValue());
				}
			} else if ("author".equals(valueEntry.getKey())) {
				author = ProcessorUtils.cleanStringValue(valueEntry.getValue());
			}
		}
		// Validation runs after the loop, so the author is known even if it appears after dueDate
		// in the values map.
		validateDate(annotatedPair, dueDate, author);
	}

	private void validateDate(Tuple<Element, AnnotationMirror> annotatedPair, Date dueDate, String author) {
		if (dueDate == null) {
			getLogger().error("Couldn't find due date.", annotatedPair);
		} else if (dueDate.before(new Date())) {
			String message = "Temporary fix authored by '" + author + "' has expired.";
			getLogger().warn(message, annotatedPair.getOne());
		} else {
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
			String message = "Temporary fix authored by '" + author + "' will expire after '" + df.format(dueDate) + "'";
			getLogger().warn(message, annotatedPair.getOne());
		}
	}

}
