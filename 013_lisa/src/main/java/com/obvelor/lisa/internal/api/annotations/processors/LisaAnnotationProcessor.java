package com.obvelor.lisa.internal.api.annotations.processors;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.internal.api.annotations.processors.exceptions.LisaAnnotationProcessingException;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessingLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.Name;
import javax.lang.model.element.TypeElement;

/**
 * Abstract implementation of the {@link javax.annotation.processing.Processor}
 * interface which sets up a lot of the basic plumbing for the various Lisa
 * annotation processing needs.
 */
@NonNls
public abstract class LisaAnnotationProcessor extends AbstractProcessor {
        private ProcessingLogger logger;
        private Map<TypeElement, List<Tuple<Element, AnnotationMirror>>> roundMap = new HashMap<TypeElement, List<Tuple<Element, AnnotationMirror>>>();
        private RoundEnvironment roundEnv;

        /**
         * Provides a way to log messages to the underlying Messager instance, but wraps
         * a version of the Messager in this class to insure we can at least deal with it
         * during any early activity.
         */
        protected synchronized ProcessingLogger getLogger() {
                // Created lazily, so a logger requested before init has no Messager; postInit
                // attaches one later.
                if (logger == null) {
                        logger = isInitialized() ? new ProcessingLogger(processingEnv.getMessager())
                                        : new ProcessingLogger();
                }
                return logger;
        }

        private void setRoundEnv(RoundEnvironment roundEnv) {
                this.roundEnv = roundEnv;
        }

        /**
         * Called during the
         * {@link #process(java.util.Set, javax.annotation.processing.RoundEnvironment)}
         * method so we can easily access the RoundEnvironment from over in sub-classes
         */
        protected RoundEnvironment getRoundEnv() {
                return roundEnv;
        }

        /**
         * Final, so subclasses hook in through postInit and the framework init always runs first.
         */
        @Override
        public final synchronized void init(ProcessingEnvironment processingEnv) {
                super.init(processingEnv);
                try {
                        postInit(processingEnv);
                } catch (Exception e) {
                        // Any checked failure from postInit is rethrown unchecked, because init
                        // cannot declare checked exceptions.
                        throw new LisaAnnotationProcessingException(e.getMessage(), e);
                }
        }

        /**
         * Called after the
         * {@link #init(javax.annotation.processing.ProcessingEnvironment)}
         * has been called.
         * <p>
         * This is the place to initialize any of your resources (like the
         * Messager) that require the ProcessingEnvironment.
         * </p>
         *
         * @see #init(javax.annotation.processing.ProcessingEnvironment)
         */
        protected synchronized void postInit(ProcessingEnvironment processingEnv) throws Exception {
                // Only a logger created before init needs its Messager set here; any later one
                // gets it at creation.
                if (logger != null) {
                        logger.setMessager(processingEnv.getMessager());
                }
        }

        @Override
        public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
                // Order matters: the round environment must be set before preProcess reads it, and
                // it is cleared only after postProcess, which subclasses may use to check
                // processingOver.
                try {
                        setRoundEnv(roundEnv);
                        // handle any prep work
                        boolean allSupported = preProcess(annotations);

                        // do the actual work
                        boolean claim = doProcess(roundMap);

                        // handle any post work
                        postProcess();

                        // reset the round env so we can garbage collect it
                        setRoundEnv(null);

                        // return the minimum requirement for claim
                        // TODO a check when allSupported is false and the claim is true for the annotation then
                        // we should show a big problem of some sort.
                        return allSupported && claim;
                } catch (Exception e) {
                        // Failures are wrapped unchecked because process cannot throw checked
                        // exceptions.
                        throw new LisaAnnotationProcessingException(e.getMessage(), e);
                }
        }

        /**
         * Makes necessary round prep work for further processing and validates that the
         * {@link #getSupportedAnnotationTypes()} annotations are being handled. This can
         * be overridden as long as this method is called prior to any prep work being
         * done in the subclass.
         *
         * @param annotations the annotations passed in from
         *                    {@link #process(java.util.Set, javax.annotation.processing.RoundEnvironment)}
         *                    which are the result of which annotations are currently
         *                    being handled.
         * @return whether or not this processor supports annotations (refer to
         * {@link #getSupportedAnnotationTypes()}.
         */
        public boolean preProcess(Set<? extends TypeElement> annotations) {
                // establish our process round, determine all the classes and their associated
                // elements for all the annotation types
                for (TypeElement annotation : annotations) {
                        // each of these is a unique annotation...
                        List<Tuple<Element, AnnotationMirror>> elements = new ArrayList<Tuple<Element, AnnotationMirror>>();
                        // One element may carry several mirrors, and only the ones whose type
                        // matches this annotation's qualified name are kept.
                        for (Element element : roundEnv.getElementsAnnotatedWith(annotation)) {
                                // now we have to go through the AnnotationMirror associations that was used to
                                // create them and save those...
                                // there is no good way to map the AnnotationMirror to the AnnotationType so
                                // you just match on having the same canonical class binding...
                                for (AnnotationMirror annotationMirror : element.getAnnotationMirrors()) {
                                        if (annotation.getQualifiedName().toString().equals(annotationMirror.getAnnotationType()
                                                        .toString())) {
                                                elements.add(new Tuple<Element, AnnotationMirror>(element, annotationMirror));
                                        }
                                }
                        }
                        // Annotations with no matching element get no map entry, so doProcess
                        // never sees empty lists.
                        if (elements.size() > 0) {
                                roundMap.put(annotation, elements);
                        }
                }

                // now we need to make sure we have support for all the annotations found
                return ensureAllSupportedAnnotations();
        }

        /**
         * Returns false if any annotation in roundMap matches no supported entry, and each
         * unmatched annotation is logged as a warning.
         */
        private boolean ensureAllSupportedAnnotations() {
                Set<String> supportedAnnotationTypes = getSupportedAnnotationTypes();
                // go ahead and short-cut this if we support any annotation, no need
                // to compare further
                if (supportedAnnotationTypes.contains("*")) { // $NON-NLS-1$
                        return true;
                }

                // we don't support all by default, so reset the flag here...
                boolean allSupported = true;
                // Only annotations that actually produced elements this round are checked.
                for (TypeElement annotation : roundMap.keySet()) {
                        boolean foundMatch = false;
                        for (String supportedAnnotationType : supportedAnnotationTypes) {
                                if (compareNameToSupportedAnnotationEntry(annotation.getQualifiedName(),
                                                supportedAnnotationType)) {
                                        foundMatch = true;
                                        break;
                                }
                        }

                        // did we match anything?
                        if (!foundMatch) {
                                // warn about the problem and mark as not all supported.
                                getLogger().warn(
                                                "Asked to process annotation '" + annotation.getSimpleName() + "' but don't know how to.");
                                allSupported = false;
                        }
                }

                return allSupported;
        }

        /**
         * Matches exact names, "*", or a trailing-wildcard prefix: "com.obvelor.*" matches
         * "com.obvelor.lisa.Foo". Null on either side never matches.
         */
        private boolean compareNameToSupportedAnnotationEntry(Name annotationName, String supportedEntry) {
                // nothing to compare
                if (annotationName == null || supportedEntry == null) {
                        return false;
                }
                String nameStr = annotationName.toString();
                return nameStr.equals(supportedEntry) || "*".equals(supportedEntry)
                                || (supportedEntry.endsWith("*") && nameStr.startsWith(supportedEntry.substring(0, supportedEntry
                                                .length() - 1)));
        }

        /**
         * Does the underlying work for the instance. This method has to return true in
         * order for this processor instance to claim ownership of the given annotations
         * or else other processors won't get a chance to respond.
         *
         * @param roundMap the map of {@link javax.lang.model.element.TypeElement} to
         *                 List{@link Tuple<Element,AnnotationMirror> AnnotationMirrors}
         *                 for responding to.
         * @return true if we handled the annotations and they should be "claimed" by
         * this processor, or false otherwise.
         */
        public abstract boolean doProcess(Map<TypeElement, List<Tuple<Element, AnnotationMirror>>> roundMap) throws Exception;

        /**
         * Does any post-processing necessary before the next round
         *
         * @throws Exception
         */
        public void postProcess() throws Exception {
                // nothing to do except clear the roundMap if we are being reused.
                if (roundMap != null) {
                        // Cleared every round so entries from earlier rounds are not processed
                        // again.
                        roundMap.clear();
                }
        }

        @Override
        public SourceVersion getSupportedSourceVersion() {
                return SourceVersion.latestSupported();
        }

        /**
         * Class to help hold the simpler pairing of two objects when needed in the
         * process. This does not implement {@link java.lang.Comparable} so we have to
         * assume it is just a best-effort type class.
         */
        public static class Tuple<T, S> {
                private final T one;
                private final S two;

                Tuple(T one, S two) {
                        this.one = one;
                        this.two = two;
                }

                public T getOne() {
                        return one;
                }

                public S getTwo() {
                        return two;
                }

                @Override
                public boolean equals(Object o) {
                        if (this == o) {
                                return true;
                        }
                        if (o == null || getClass() != o.getClass()) {
                                return false;
                        }

                        Tuple tuple = (Tuple) o;

                        // Null-safe equality: both members must match, and two nulls count as a
                        // match.
                        return !(one == null ? tuple.one != null : !one.equals(tuple.one))
                                        && !(two == null ? tuple.two != null : !two.equals(tuple.two));

                }

                @Override
                public int hashCode() {
                        int result = (one != null ? one.hashCode() : 0);
                        // The standard 31-multiplier combine, with null contributing 0. For
                        // example, one hashing to 1 and two to 2 gives 33.
                        result = 31 * result + (two != null ? two.hashCode() : 0);
                        return result;
                }
        }
}
