package com.obvelor.lisa.vse.swagger.helper.generators;

import io.swagger.models.Model;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.Property;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to easily create swagger {@link Model} parsers
 */
public class ModelParserFactoryImpl implements ModelParserFactory {

    private static final Logger log = LoggerFactory.getLogger(ModelParserFactoryImpl.class);

    /**
     * Registry from lowercase mime type to parser class. It is static and shared by every factory
     * instance, and it starts empty until the first instance is built.
     */
    static Map<String, Class> parsersByMimeType = new HashMap<String, Class>();

    {
        // This is an instance initializer, not a static one, so the map is filled on the first
        // construction. The lock and the isEmpty check mean concurrent or repeated constructions
        // add the two entries only once.
        synchronized (parsersByMimeType) {
            if (parsersByMimeType.isEmpty()) {
                parsersByMimeType.put("application/json", JsonModelParser.class);
                parsersByMimeType.put("application/xml", XmlModelParser.class);
            }
        }
    }

    /**
     * Builds a {@link ModelParser} according to the value in <code>mimeType</code>
     *
     * @param model    - swagger model element to be parsed
     * @param mimeType - mimetype to generate sample for <code>model</code>
     * @return a {@link ModelParser} for <code>model</code> and <code>mimeType</code>
     * @throws {@link java.lang.IllegalArgumentException} if <code>model==null</code> or <code>mimeType==null || mimeType.trim().isEmpty()</code>
     * @throws {@link java.lang.IllegalArgumentException} if <code>mimeType</code> isn't supported
     */
    @Override
    public ModelParser getParser(Model model, String mimeType) {
        // A blank mime type such as "   " is rejected the same way as null, so the support lookup
        // below never sees it.
        if (model == null || mimeType == null || mimeType.trim().isEmpty()) {
            String msg = new StringBuilder("Arguments must be available. Either Model:[").append(model)
                    .append(" and/or ").append("MimeType:[").append(mimeType).append("] aren't available.").toString();
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }

        // Keys in the registry are lowercase, so "Application/JSON" matches "application/json". No
        // other normalisation is done, so a value like "application/json; charset=utf-8" is still
        // rejected.
        mimeType = mimeType.toLowerCase();
        if (!parsersByMimeType.containsKey(mimeType)) {
            String msg = new StringBuilder("MimeType:[").append(mimeType).append("] is not supported.").toString();
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }

        // The helper either returns a parser or throws, so the null branch below is never reached
        // through this path.
        ModelParser parser = getModelParserByMimeType(model, mimeType);
        if (parser != null) {
            return parser;
        }
        return null;
    }

    /**
     * Builds a {@link ModelParser} according to the value in <code>mimeType</code>
     *
     * @param property - swagger property to be parsed
     * @param mimeType - mimetype to generate sample for <code>property</code>
     * @return a {@link ModelParser} for <code>property</code> and <code>mimeType</code>
     * @throws {@link java.lang.IllegalArgumentException} if <code>property==null</code> or <code>mimeType==null || mimeType.trim().isEmpty()</code>
     * @throws {@link java.lang.IllegalArgumentException} if <code>mimeType</code> isn't supported
     */
    @Override
    public ModelParser getParser(Property property, String mimeType) {
        if (property == null || mimeType == null || mimeType.trim().isEmpty()) {
            String msg = new StringBuilder("Arguments must be available. Either Property:[").append(property)
                    .append(" and/or ").append("MimeType:[").append(mimeType).append("] aren't available.").toString();
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }

        // This path normalises the same way as the Model overload. The chosen parser class must
        // also have a one-argument constructor that accepts a Property.
        mimeType = mimeType.toLowerCase();
        if (!parsersByMimeType.containsKey(mimeType)) {
            String msg = new StringBuilder("MimeType:[").append(mimeType).append("] is not supported.").toString();
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }

        ModelParser parser = getModelParserByMimeType(property, mimeType);
        if (parser != null) {
            return parser;
        }
        return null;
    }

    /**
     * Builds a {@link ModelParser} for <code>property</code>
     *
     * @param property - swagger property to be parsed
     * @return a {@link ModelParser} for <code>property</code>
     * @throws {@link java.lang.IllegalArgumentException} if <code>property==null</code>
     */
    @Override
    public ModelParser getParser(Property property) {
        // Properties that go through this overload are handled independently of mime type.
        if (property == null) {
            StringBuilder sb = new StringBuilder("Arguments must be available. Property:[").append(property).append("] isn't available.");
            String msg = sb.toString();
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        ModelParser parser = new PropertyModelParser(property);
        return parser;
    }

    /**
     * Builds a {@link ModelParser} for <code>parameter</code>
     *
     * @param parameter - swagger parameter to be parsed
     * @return a {@link ModelParser} for <code>parameter</code>
     * @throws {@link java.lang.IllegalArgumentException} if <code>parameter==null</code>
     */
    @Override
    public ModelParser getParser(Parameter parameter) {
        if (parameter == null) {
            StringBuilder sb = new StringBuilder("Arguments must be available. Parameter:[").append(parameter).append("] isn't available.");
            String msg = sb.toString();
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        ModelParser parser = new ParameterModelParser(parameter);
        return parser;
    }

    /**
     * Returns the mime types supported by this factory
     *
     * @return a set of strings where each string contains a mime type supported by this factory
     */
    @SuppressWarnings("unchecked")
    @Override
    public Set<String> availableMimeTypes() {
        // This returns the live key set of the shared static map, not a copy.
        return parsersByMimeType.keySet();
    }

    @SuppressWarnings("rawtypes")
    private ModelParser getModelParserByMimeType(Object model, String mimeType) {
        ModelParser modelParser = null;
        // This lookup repeats the containsKey check done by the callers, so it only fails if the
        // map changes in between.
        Class parser = parsersByMimeType.get(mimeType);
        if (parser == null) {
            String msg = new StringBuilder("Couldn't find a ModelParser for MimeType: ").append(mimeType).toString();
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }

        // getDeclaredConstructors includes non-public constructors and never returns null; it
        // gives an empty array if there are none.
        Constructor[] constructors = parser.getDeclaredConstructors();
        if (constructors == null) {
            String msg = new StringBuilder("Couldn't find a Constructor for: ").append(parser.getName()).toString();
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // The first declared one-argument constructor whose parameter type accepts the runtime
        // class of model is used. The order of getDeclaredConstructors is unspecified, so
        // overlapping constructors may resolve differently.
        for (Constructor constructor : constructors) {
            Class[] parameterTypes = constructor.getParameterTypes();
            if (parameterTypes.length == 1) {
                if (parameterTypes[0].isInstance(model)) {
                    try {
                        // Exceptions thrown by the parser constructor arrive wrapped in
                        // InvocationTargetException and are rethrown as IllegalArgumentException
                        // with the original cause kept.
                        modelParser = (ModelParser) constructor.newInstance(model);
                    } catch (InstantiationException
                            | IllegalAccessException
                            | InvocationTargetException e) {
                        String msg = new StringBuilder("Exception trying to instantiate a ModelParser for: ").append(model.getClass().getName()).toString();
                        log.error(msg);
                        throw new IllegalArgumentException(msg, e);
                    }
                    break;
                }
            }
        }

        // This is reached when no one-argument constructor accepts the argument's type, for
        // example when a Property is passed to a parser class that only takes a Model.
        if (modelParser == null) {
            String msg = new StringBuilder("Couldn't instantiate a ModelParser for: ").append(model.getClass().getName()).append(" and MimeType: ").append(mimeType).toString();
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        return modelParser;
    }
}
