/*
 * Annotation processor that, for each element carrying Detectable in a round, reads the
 * annotation's weight and its list of detector types, then records one ContentDetectorInfo per
 * detector, pairing that detector with the annotated class and weight. doProcess picks the
 * Detectable entries out of the round map, processDetectable walks each element/mirror pair, and
 * postContentDetectorInfos hands the results to the persister.
 */
package com.obvelor.lisa.internal.api.annotations.processors.vse.protocol.data;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.vse.protocol.data.Detectable;
import com.obvelor.lisa.internal.api.annotations.processors.LisaAnnotationProcessor;
import com.obvelor.lisa.internal.api.annotations.processors.LisaExtensionProcessor;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.vse.ContentDetectorInfo;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;

@SupportedAnnotationTypes({"com.obvelor.lisa.api.annotations.vse.protocol.data.Detectable"})
@NonNls
public class DetectableProcessor extends LisaExtensionProcessor
{
   // Matched against each round key's qualified name in doProcess, so keys for other annotations
   // are skipped.
   private static final String DETECTABLE_ANNOTATION = Detectable.class.getName();

   @Override
   public boolean doProcess(Map<TypeElement, List<LisaAnnotationProcessor.Tuple<Element, AnnotationMirror>>> roundMap) throws Exception
   {
      for (TypeElement annotation : roundMap.keySet())
      {
         if (DETECTABLE_ANNOTATION.equals(annotation.getQualifiedName().toString()))
         {
            processDetectable(roundMap.get(annotation));
         }
      }

      // Returns true whether or not any Detectable element was present in this round.
      return true;
   }

   private void processDetectable(List<LisaAnnotationProcessor.Tuple<Element, AnnotationMirror>> annotatedPairs) throws IOException
   {
      for (LisaAnnotationProcessor.Tuple<Element, AnnotationMirror> annotatedPair : annotatedPairs)
      {
         processDetectableAnnotatedPair(annotatedPair);
      }
   }

   private void processDetectableAnnotatedPair(LisaAnnotationProcessor.Tuple<Element, AnnotationMirror> annotatedPair) throws IOException
   {
      // This value becomes the DPH class of every entry posted for this annotation.
      String dphClass = ProcessorUtils.getAnnotationClass(annotatedPair);

      Map<String, AnnotationValue> values = ProcessorUtils.getAnnotationValueObjects(annotatedPair.getTwo(), processingEnv);

      // Defaults for members missing from the map: weight stays 0 and detectors stays null, and a
      // null list means nothing is posted.
      int weight = 0;
      String[] detectors = null;

      for (String valueName : values.keySet())
      {
         switch (valueName)
         {
            case "weight":
               weight = (Integer)values.get(valueName).getValue();
               break;
            // An array-of-classes member arrives as a list of AnnotationValue, each wrapping a
            // TypeMirror, because Class objects can't be loaded during compilation.
            case "value": {
               @SuppressWarnings("unchecked")
               List<? extends AnnotationValue> valueList = (List<? extends AnnotationValue>) values.get(valueName).getValue();
               detectors = new String[valueList.size()];

               for (int i = 0; i < valueList.size(); i++)
               {
                  TypeMirror mirror = (TypeMirror)valueList.get(i).getValue();
                  // Each mirror is turned into a string name, stored in the same order as the
                  // annotation lists the detectors.
                  detectors[i] = ProcessorUtils.cleanStringValue(mirror);
               }

               break;
            }
            default:
               // FIXME - i18n
               getLogger().warn("Unrecognized AnnotationValue present: ",
                                       annotatedPair, values.get(valueName));
         }
      }

      postContentDetectorInfos(detectors, dphClass, weight);
   }

   private void postContentDetectorInfos(String[] detectors, String dphClass, int weight) throws IOException
   {
      // Null means the "value" member was not in the map; an empty array likewise yields no
      // entries.
      if (detectors == null || detectors.length == 0)
      {
         return;
      }

      for (String detector : detectors)
      {
         // A fresh info for each detector, so an annotation listing three detectors posts three
         // entries that share one weight and DPH class.
         ContentDetectorInfo detectorInfo = new ContentDetectorInfo();
         detectorInfo.setAnnotatedClass(detector);
         detectorInfo.addWeightAndDPH(weight, dphClass);
         getPersister().addInfo(detectorInfo);
      }
   }
}
