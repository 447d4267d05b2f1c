/*
 * Compile-time processor for Module-annotated types. For each annotated element it reads key,
 * bundle and depends from the annotation, then checks the type's own fields. The type needs a
 * public static final Resources.Wrapper named resources, a public static final String KEY equal to
 * key, and a non-private static final String BUNDLE equal to bundle. Failures are only logged as
 * errors. A ModuleInfo is then handed to the inherited persister either way, so logging and
 * posting always happen in that order for each pair.
 */
package com.obvelor.lisa.annotations.processors;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.ModuleInfo;
import com.obvelor.lisa.internal.api.annotations.processors.LisaAnnotationProcessor;
import com.obvelor.lisa.internal.api.annotations.processors.LisaExtensionProcessor;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;

@SupportedAnnotationTypes(value = { "com.obvelor.lisa.annotations.Module" })
@NonNls
public class ModuleProcessor extends LisaExtensionProcessor {

	private static final String MODULE_ANNOTATION = Module.class.getName();

	@Override
	public boolean doProcess(Map<TypeElement, List<LisaAnnotationProcessor.Tuple<Element, AnnotationMirror>>> roundMap)
			throws IOException {
		// Only entries whose annotation is Module are handled; any other annotation in the round
		// map is skipped.
		for (TypeElement annotation : roundMap.keySet()) {
			if (MODULE_ANNOTATION.equals(annotation.getQualifiedName().toString())) {
				processPlugin(roundMap.get(annotation));
			}
		}
		return true;
	}

	@Override
	public SourceVersion getSupportedSourceVersion() {
		return SourceVersion.latestSupported();
	}

	private void processPlugin(List<LisaAnnotationProcessor.Tuple<Element, AnnotationMirror>> annotatedPairs)
			throws IOException {
		for (LisaAnnotationProcessor.Tuple<Element, AnnotationMirror> annotatedPair : annotatedPairs) {
			processPluginAnnotatedPair(annotatedPair);
		}
	}

	private void processPluginAnnotatedPair(LisaAnnotationProcessor.Tuple<Element, AnnotationMirror> annotatedPair)
			throws IOException {
		// key and bundle stay null, and depends stays empty, when the values map has no entry for
		// that element.
		String key = null;
		String bundle = null;
		String[] depends = new String[] {};
		Map<String, AnnotationValue> values = ProcessorUtils.getAnnotationValueObjects(annotatedPair.getTwo(),
				this.processingEnv);
		for (Map.Entry<String, AnnotationValue> valueEntry : values.entrySet()) {

			if ("key".equals(valueEntry.getKey())) {
				key = ProcessorUtils.cleanStringValue(valueEntry.getValue());
			} else if ("bundle".equals(valueEntry.getKey())) {
				bundle = ProcessorUtils.cleanStringValue(valueEntry.getValue());
			} else if ("depends".equals(valueEntry.getKey())) {
				depends = ProcessorUtils.getStringArray(valueEntry.getValue());
			}
		}
		// Validation never throws or returns early, so the module info below is posted even after
		// errors have been logged.
		validateResources(annotatedPair, key, bundle, depends);
		postModuleInfos(annotatedPair, key, bundle, depends);

	}

	private void postModuleInfos(LisaAnnotationProcessor.Tuple<Element, AnnotationMirror> annotatedPair, String key,
			String bundle, String[] depends) throws IOException {
		String annotationClass = ProcessorUtils.getAnnotationClass(annotatedPair);

		// moduleKey is set to the module's own key, the same value that test asset annotations
		// carry in their moduleKey element.
		ModuleInfo info = new ModuleInfo(key, bundle, depends);
		info.setAnnotatedClass(annotationClass);
		info.setModuleKey(key);

		// The persister comes from LisaExtensionProcessor and collects infos across all pairs
		// processed.
		getPersister().addInfo(info);
	}

	// Checks only fields declared directly in the annotated type, as returned by
	// getEnclosedElements; inherited fields are not seen.
	private void validateResources(LisaAnnotationProcessor.Tuple<Element, AnnotationMirror> annotatedPair, String key,
			String bundle, String[] depends) {
		boolean foundResources = false;
		boolean foundKey = false;
		boolean matchKey = false;
		boolean foundBundle = false;
		boolean matchBundle = false;
		// Hold the constants' text for mismatch messages and stay empty when the field is never
		// found.
		String BUNDLE = "";
		String KEY = "";

		List<? extends Element> enclosedElements = annotatedPair.getOne().getEnclosedElements();
		// The scan stops early once all three required fields have been found, whichever of them
		// comes last. A field with the right name but the wrong modifiers or type does not count
		// as found, and scanning continues.
		for (Element element : enclosedElements) {
			if (element.getKind() == ElementKind.FIELD && element.getSimpleName().contentEquals("resources")) {
				Set<Modifier> mods = element.getModifiers();
				if (mods.contains(Modifier.PUBLIC) && mods.contains(Modifier.FINAL) && mods.contains(Modifier.STATIC)
						&& "com.obvelor.lisa.app.Resources.Wrapper".equals(element.asType().toString())) {
					foundResources = true;
					if (foundBundle && foundKey) {
						break;
					}
				}
			}

			if (element.getKind() == ElementKind.FIELD && element.getSimpleName().contentEquals("KEY")) {
				Set<Modifier> mods = element.getModifiers();
				if (mods.contains(Modifier.PUBLIC) && mods.contains(Modifier.FINAL) && mods.contains(Modifier.STATIC)
						&& "java.lang.String".equals(element.asType().toString())) {
					foundKey = true;
					if (element instanceof VariableElement) {
						VariableElement v = (VariableElement) element;
						// getConstantValue is non-null only for compile-time constants. For
						// example, KEY = "core" with key "core" matches, while a KEY set by a
						// method call yields null, no match, and the text "null".
						matchKey = v.getConstantValue() != null && v.getConstantValue().toString().equals(key);
						KEY = String.valueOf(v.getConstantValue());
					}
					if (foundBundle && foundResources) {
						break;
					}
				}
			}

			if (element.getKind() == ElementKind.FIELD && element.getSimpleName().contentEquals("BUNDLE")) {
				Set<Modifier> mods = element.getModifiers();

				// BUNDLE is accepted with any visibility other than private
				if (!(mods.contains(Modifier.PRIVATE)) && mods.contains(Modifier.FINAL) && mods.contains(Modifier.STATIC)
						&& "java.lang.String".equals(element.asType().toString())) {
					foundBundle = true;
					if (element instanceof VariableElement) {
						VariableElement v = (VariableElement) element;
						matchBundle = v.getConstantValue() != null && v.getConstantValue().toString().equals(bundle);
						BUNDLE = String.valueOf(v.getConstantValue());
					}
					if (foundKey && foundResources) {
						break;
					}
				}
			}
		}
		// Each missing or mismatched field is reported as a separate error on the annotated
		// element, so one type can produce up to three errors.
		if (!foundResources) {
			getLogger().error(
					"Couldn't find 'public static final com.obvelor.lisa.app..Resources.Wrapper resources' in Module definition",
					annotatedPair);
		}
		if (!foundKey) {
			getLogger().error("Couldn't find 'public static final String KEY' in Module definition", annotatedPair);
		} else if (!matchKey) {
			getLogger().error(
					"Couldn't match KEY [" + KEY + "]" + " and key [" + key + "] in Module definition", annotatedPair);
		}
		if (!foundBundle) {
			getLogger().error("Couldn't find 'private static final String BUNDLE' in Module definition", annotatedPair);
		} else if (!matchBundle) {
			getLogger().error("Couldn't match BUNDLE [" + BUNDLE + "]" + " and bundle [" + bundle + "] in Module definition", annotatedPair);
		}
	}
}
