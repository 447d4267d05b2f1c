/*
 * Produces a sample value for a single Swagger parameter. It tries a fixed list of type-specific
 * generators and returns the result of the first one that claims the parameter. A generator claims
 * only an AbstractSerializableParameter whose type string matches its own: number, integer,
 * boolean, string or array. Scalar generators return the parameter's default (for strings, the
 * first enum value when there is no default) and otherwise a "{{=[:type:pattern]}}" placeholder.
 * Array parameters hand their items property to PrimitiveModelParser.
 */
package com.obvelor.lisa.vse.swagger.helper.generators;

import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.Property;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It generates sample of a primitive parameter. It must be used with primitive type parameters.
 */
class ParameterModelParser implements ModelParser {

    private static final Logger log = LoggerFactory.getLogger(ParameterModelParser.class);

    /**
     * Assigned in the constructor after the null check, so generate can rely on it being non-null.
     */
    private Parameter parameter;

    private static final String SWAGGER_ARRAY_TYPE = "array";
    private static final String SWAGGER_STRING_TYPE = "string";
    private static final String SWAGGER_INTEGER_TYPE = "integer";
    private static final String SWAGGER_NUMBER_TYPE = "number";
    private static final String SWAGGER_BOOLEAN_TYPE = "boolean";

    /**
     * The five type strings are all different, so at most one generator claims a given parameter
     * and the list order does not change the result.
     */
    private List<GenerateFromParameter> mParameterGenerators = new ArrayList<ParameterModelParser.GenerateFromParameter>();

    public ParameterModelParser(Parameter parameter) {
        if (parameter == null) {
            String msg = "Parameter can't be null";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        init();

        this.parameter = parameter;
    }

    /**
     * Returns null when no generator claims the parameter, for example a parameter that is not an
     * AbstractSerializableParameter or whose type is outside the five handled.
     */
    @Override
    public String generate() {

        for (GenerateFromParameter generator : mParameterGenerators) {
            if (generator.isClaimed(parameter)) {
                return generator.generate(parameter);
            }
        }
        return null;
    }

    /**
     * Example: an integer parameter with no default gets "{{=[:integer:1]}}", and one with default
     * 7 gets "7".
     */
    private void init() {
        mParameterGenerators.add(new GenerateFromParameterImpl(SWAGGER_NUMBER_TYPE, "D*(1-3)\\.D*(1-2)"));
        mParameterGenerators.add(new GenerateFromParameterImpl(SWAGGER_INTEGER_TYPE, "1"));
        mParameterGenerators.add(new GenerateFromParameterImpl(SWAGGER_BOOLEAN_TYPE, "true"));
        mParameterGenerators.add(new GenerateFromParameterTypeString());
        mParameterGenerators.add(new GenerateFromParameterTypeArray());
    }

    private interface GenerateFromParameter {
        boolean isClaimed(Parameter parameter);

        String generate(Parameter parameter);
    }

    private abstract class GenerateFromParameterBase implements GenerateFromParameter {
        private String type;

        public GenerateFromParameterBase(String type) {
            this.type = type;
        }

        /**
         * Matching uses String.equals, so it is exact and case-sensitive against the parameter's
         * declared type.
         */
        @Override
        public boolean isClaimed(Parameter parameter) {

            if (parameter instanceof AbstractSerializableParameter) {
                if (((AbstractSerializableParameter) parameter).getType().equals(getType())) {
                    return true;
                }
            }
            return false;
        }

        public String getType() {
            return type;
        }

        @Override
        public String generate(Parameter parameter) {
            return null;
        }

        /**
         * A literal that is null, empty or only whitespace is treated as absent. Example: name
         * "integer", pattern "1" and no literal give "{{=[:integer:1]}}", while the literal "abc"
         * is returned unchanged.
         */
        protected String buildPattern(String name, String pattern, String literal) {
            if (!(literal == null || literal.trim().isEmpty())) {
                return literal;
            }
            StringBuilder b = new StringBuilder("{{=[:").append(name).append(":").append(pattern).append("]}}");
            return b.toString();
        }
    }

    /**
     * Handles the number, integer and boolean types, each with one fixed placeholder pattern that
     * the parameter's default overrides.
     */
    private class GenerateFromParameterImpl extends GenerateFromParameterBase {

        private String mSamplePattern;

        public GenerateFromParameterImpl(String type, String samplePattern) {
            super(type);
            mSamplePattern = samplePattern;
        }

        @Override
        public String generate(Parameter parameter) {
            if (!isClaimed(parameter)) {
                throw new IllegalArgumentException("Wrong type");
            }
            // The default is turned into text with toString, so a numeric default of 42 becomes
            // the literal "42".
            Object defaultValue = ((AbstractSerializableParameter) parameter).getDefault();
            String literalValue = null;
            if (defaultValue != null) {
                literalValue = defaultValue.toString();
            }
            String sample = buildPattern(getType(), mSamplePattern, literalValue);
            return sample;
        }
    }

    private class GenerateFromParameterTypeString extends GenerateFromParameterBase {

        public GenerateFromParameterTypeString() {
            super(SWAGGER_STRING_TYPE);
        }

        @Override
        public String generate(Parameter parameter) {
            if (!isClaimed(parameter)) {
                throw new IllegalArgumentException("Wrong type");
            }

            // The length bounds are fixed here, so the placeholder pattern is always "A*(5-15)"
            // and any length limits declared on the parameter are not read.
            int restrictionMinLength = 5;
            int restrictionMaxLength = 15;
            // Both the default value and the enum entries are cast to String; the first enum entry
            // is used only when the default is null or empty.
            String literalValue = (String) ((AbstractSerializableParameter) parameter).getDefaultValue();
            if (StringUtils.isEmpty(literalValue)) {
                if (((AbstractSerializableParameter) parameter).getEnum() != null && !((AbstractSerializableParameter) parameter).getEnum().isEmpty()) {
                    literalValue = (String) ((AbstractSerializableParameter) parameter).getEnum().get(0);
                }
            }
            String restrictionPattern = new StringBuilder("A*(").append(restrictionMinLength).append("-").append(restrictionMaxLength).append(")").toString();
            String sample = buildPattern(getType(), restrictionPattern, literalValue);
            return sample;
        }
    }

    private class GenerateFromParameterTypeArray extends GenerateFromParameterBase {

        public GenerateFromParameterTypeArray() {
            super(SWAGGER_ARRAY_TYPE);
        }

        @Override
        public String generate(Parameter parameter) {
            if (!isClaimed(parameter)) {
                throw new IllegalArgumentException("Wrong type");
            }

            // The parameter's items property describes one element, and that element alone is used
            // for the sample; with no items property the result is null.
            Property property = ((AbstractSerializableParameter) parameter).getItems();
            String sample = null;
            if (property != null) {
                PrimitiveModelParser primitiveModelParser = new PrimitiveModelParser(property);
                // The sample stays null when the items property is not one of the primitive
                // kinds that PrimitiveModelParser handles, because generate then returns null.
                sample = java.util.Objects.toString(primitiveModelParser.generate(), null);
            }
            return sample;
        }
    }
}
