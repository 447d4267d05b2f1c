package com.obvelor.lisa.api.annotations.vse.protocol.data;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Adding this annotation to a class that implements
 * {@link com.obvelor.lisa.vse.protocol.data.ProtocolDecoder} allows you to specify
 * functionality used by the auto-decoding algorithm for easily determining what
 * if any protocol decoder it can use to decode the incoming request or
 * response.
 * <p>
 * The algorithm for determining decoders follows: First all Detectable
 * decoders are tried. The classes who have the Detectable.value() as an empty
 * array are attempted at last. Next the decoders that returned a level greater
 * than zero are sorted according to their absolute weight (Detectable.weight()
 * value). Lastly each revovered decoder is called with "request deocder" the
 * sorted decoders until one that can decode the request
 * </p>
 */
@Documented
@Target(ElementType.TYPE)
public @interface Detectable {
        /**
         * Defines the array of ProtocolTypes that this ProtocolDecoder is capable of
         * decoding
         */
        Class[] value();

        /**
         * Defines the weight that will be used to sort this decoder against others when
         * looking for a matching decoder.
         */
        int weight();
}
