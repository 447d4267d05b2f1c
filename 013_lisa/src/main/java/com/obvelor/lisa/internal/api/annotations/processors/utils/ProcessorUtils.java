/*
 * Static helpers turn annotation mirrors from the javax.lang.model API into plain Java values:
 * maps from attribute name to value, strings with their surrounding quotes removed, class-name
 * arrays and enum constants. getAnnotationValueObjects is the base the map helpers build on, and
 * cleanStringValue strips quotes from a value's source text. An element visitor builds class names
 * with '$' between nested types.
 */
package com.obvelor.lisa.internal.api.annotations.processors.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.internal.api.annotations.processors.LisaAnnotationProcessor;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementVisitor;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.SimpleElementVisitor7;

@NonNls
public class ProcessorUtils {

    public static Map<String, AnnotationValue> getAnnotationValueObjects(AnnotationMirror annotationMirror, ProcessingEnvironment processingEnv) {
        Map<String, AnnotationValue> values = new HashMap<String, AnnotationValue>();
        // getElementValuesWithDefaults also includes attributes left at their default, so every
        // attribute of the annotation type gets an entry, keyed by the attribute method's simple
        // name.
        for (Map.Entry<? extends ExecutableElement,? extends AnnotationValue> entry : processingEnv.getElementUtils().getElementValuesWithDefaults(annotationMirror).entrySet()) {
            values.put(entry.getKey().getSimpleName().toString(), entry.getValue());
        }
        return values;
    }

    public static Map<String, Object> getAnnotationValuesAsObjects(AnnotationMirror annotationMirror, ProcessingEnvironment processingEnv) {
        Map<String, Object> values = new HashMap<String, Object>();
        Map<String, AnnotationValue> annotationValueMap = getAnnotationValueObjects(annotationMirror, processingEnv);
        for (String attribute : annotationValueMap.keySet()) {
            // getValue yields the value's Java form, such as a boxed primitive, a String, a
            // TypeMirror, an enum constant's VariableElement, or a List of AnnotationValue for
            // arrays.
            values.put(attribute, annotationValueMap.get(attribute).getValue());
        }
        return values;
    }

    public static Map<String, String> getAnnotationValuesAsStrings(AnnotationMirror annotationMirror, ProcessingEnvironment processingEnv) {
        Map<String, String> values = new HashMap<String, String>();
        Map<String, AnnotationValue> annotationValueMap = getAnnotationValueObjects(annotationMirror, processingEnv);
        for (String attribute : annotationValueMap.keySet()) {
            // This uses the value's source text, so a string attribute abc, shown with quotes, is
            // stored as abc; other kinds keep their source text.
            values.put(attribute, cleanStringValue(annotationValueMap.get(attribute)));
        }
        return values;
    }

    public static String cleanStringValue(AnnotationValue valueObj) {
        return cleanStringValue(valueObj.toString());
    }

    public static String cleanStringValue(TypeMirror typeMirror) {
        return cleanStringValue(typeMirror.toString());
    }

    /**
     * This removes one leading and one trailing double quote if present. Traces: the five
     * characters "abc" with quotes give start 1 and end 4, so abc; two quotes give start 1 and end
     * 1, so an empty string; a lone quote gives start 1 and end 0 and is returned as it came; an
     * empty input stays empty.
     */
    private static String cleanStringValue(String quotedValue) {
        int start = 0;
        int end = quotedValue.length();
        if (end > 0) {
            if (quotedValue.charAt(0) == '"') {
                start = 1;
            }
            if (quotedValue.charAt(end - 1) == '"') {
                --end;
            }
        }
        if (end > start) {
            return quotedValue.substring(start, end);
        } else if (start == end) {
            return "";
        } else {
            return quotedValue;
        }
    }

    public static String[] getClassStringArray(AnnotationValue value) {
        // The cast assumes an array attribute, whose value is a List of AnnotationValue; any other
        // kind throws ClassCastException.
        List<? extends AnnotationValue> list = (List<? extends AnnotationValue>) value.getValue();
        String[] strings = new String[list.size()];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = getClassName(list.get(i));
        }
        return strings;
    }

    public static String[] getStringArray(AnnotationValue value) {
        List<? extends AnnotationValue> list = (List<? extends AnnotationValue>) value.getValue();
        String[] strings = new String[list.size()];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = cleanStringValue(list.get(i));
        }
        return strings;
    }

    public static <E extends Enum<E>> E[] getEnumArray(AnnotationValue value, Class<E> enumClass) {
        //noinspection unchecked
        List<? extends AnnotationValue> list = (List<? extends AnnotationValue>) value.getValue();
        //noinspection unchecked
        E[] enums = (E[]) Array.newInstance(enumClass, list.size());
        for (int i = 0; i < enums.length; ++i) {
            enums[i] = getEnum(enumClass, list.get(i));
        }
        return enums;
    }

    public static <E extends Enum<E>> E getEnum(Class<E> enumClass, AnnotationValue av) {
        // An enum attribute's value is the constant's element, so its simple name is the
        // constant's name. Enum.valueOf throws IllegalArgumentException if enumClass has no
        // constant of that name.
        Element element = (Element) av.getValue();
        String enumName = element.getSimpleName().toString();
        return Enum.valueOf(enumClass, enumName);
    }

    public static String getAnnotationClass(LisaAnnotationProcessor.Tuple<Element, AnnotationMirror> annotatedPair) {
        return getClassName(annotatedPair.getOne());
    }

    private static String getClassName(Element element) {
        // The element must be a type or a package, the only two cases the visitor handles.
        // Example: class B nested in A in package com.x gives "com.x.A$B$" before the trim.
        StringBuilder buffer = element.accept(CLASS_NAME_BUILDING_VISITOR, new StringBuilder());
        // This drops the trailing '$' or '.' that the last visit appended, so "com.x.A$B$" becomes
        // com.x.A$B.
        buffer.setLength(buffer.length() - 1);
        return buffer.toString();
    }

    private static final ElementVisitor<StringBuilder, StringBuilder> CLASS_NAME_BUILDING_VISITOR = new SimpleElementVisitor7<StringBuilder, StringBuilder>() {
        @Override
        public StringBuilder visitType(TypeElement e, StringBuilder buffer) {
            if (e.getEnclosingElement() != null) {
                // Enclosing types and then the package are visited first, so the names appear
                // outermost first.
                buffer =  e.getEnclosingElement().accept(this, buffer);
            }
            buffer.append(e.getSimpleName()).append("$");
            return buffer;
        }

        @Override
        public StringBuilder visitPackage(PackageElement e, StringBuilder buffer) {
            buffer.append(e.getQualifiedName()).append(".");
            return buffer;
        }
    };

    private static String getClassName(AnnotationValue value) {
        String className = cleanStringValue(value);
        // A class literal's source text ends in .class; for example, java.lang.String.class
        // becomes java.lang.String.
        if (className.endsWith(".class")) {
            className = className.substring(0, className.length() - ".class".length());
        }
        return className;
    }
}
