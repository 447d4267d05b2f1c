/*
 * Produces a sample for a scalar Swagger property: either a literal taken from the property (its
 * example, default or first enum value) or a "{{=[:Name:pattern]}}" placeholder, where Name is the
 * simple class name of the property type. generate checks the runtime property class and calls one
 * overload per kind; any other kind yields null. An optional sign string, set with assignSign
 * before generate, is put around the placeholders for integer, decimal and boolean kinds, but
 * never around literals or string and date placeholders. The result is an Object because a literal
 * keeps its own type, such as Integer or Float.
 */
package com.obvelor.lisa.vse.swagger.helper.generators;

import io.swagger.models.properties.BaseIntegerProperty;
import io.swagger.models.properties.BooleanProperty;
import io.swagger.models.properties.DateProperty;
import io.swagger.models.properties.DateTimeProperty;
import io.swagger.models.properties.DecimalProperty;
import io.swagger.models.properties.DoubleProperty;
import io.swagger.models.properties.FloatProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.LongProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It generates sample of a primitive model. It must be used with primitive type model.
 */
class PrimitiveModelParser implements ModelParser {

    private static final Logger log = LoggerFactory.getLogger(PrimitiveModelParser.class);

    private Property property;
    /**
     * Starts empty, so placeholders come out unchanged unless assignSign is called.
     */
    private String sign = "";

    public PrimitiveModelParser(Property property) {
        if (property == null) {
            String msg = "Property can't be null";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        this.property = property;
    }

    /**
     * Only affects later generate calls; a null sign is concatenated as the text "null".
     */
    public void assignSign(String sign) {
        this.sign = sign;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object generate() {

        // A new helper is made on each call, so it picks up whatever sign is set at that moment.
        GenerateAsPrimitive generateAsPrimitive = new GenerateAsPrimitive(sign);
        return generateAsPrimitive.generate(property);
    }

    private class GenerateAsPrimitive {

        private String sign;

        GenerateAsPrimitive(String sign) {
            this.sign = sign;
        }

        /**
         * Integer and long properties reach the BaseIntegerProperty overload, and float and double
         * properties reach the DecimalProperty overload, each of which branches further by
         * subclass.
         */
        public Object generate(Property property) {
            if (property instanceof StringProperty) {
                return generate((StringProperty) property);
            }

            if (property instanceof DateProperty) {
                return generate((DateProperty) property);
            }

            if (property instanceof DateTimeProperty) {
                return generate((DateTimeProperty) property);
            }

            if (property instanceof BaseIntegerProperty) {
                return generate((BaseIntegerProperty) property);
            }

            if (property instanceof DecimalProperty) {
                return generate((DecimalProperty) property);
            }

            if (property instanceof BooleanProperty) {
                return generate((BooleanProperty) property);
            }

            // Array, map, object and other non-scalar properties end here, which is why an array
            // parameter whose items are not scalar gets no sample.
            return null;
        }

        /**
         * A String example has priority; without it, the default is used, and when an enum is
         * present and the default is null the first enum value is used. An example that is not a
         * String is ignored.
         */
        @SuppressWarnings("unchecked")
        public Object generate(StringProperty property) {
            int restrictionMinLength = 5;
            int restrictionMaxLength = 15;
            String literalValue = null;
            if (property.getExample() != null && property.getExample() instanceof String) {
                literalValue = (String) property.getExample();
            } else {
                if (property.getEnum() != null && !property.getEnum().isEmpty()) {
                    literalValue = property.getDefault();
                    if (literalValue == null) {
                        literalValue = property.getEnum().get(0);
                    }
                } else {
                    literalValue = property.getDefault();
                }
            }
            // A declared minimum of zero or less is raised to 1, and the maximum is taken as
            // declared. Example: minLength 0 and maxLength 8 give
            // "{{=[:StringProperty:A*(1-8)]}}".
            if (property.getMinLength() != null) {
                restrictionMinLength = property.getMinLength();
                if (restrictionMinLength <= 0) {
                    restrictionMinLength = 1;
                }
            }
            if (property.getMaxLength() != null) {
                restrictionMaxLength = property.getMaxLength();
            }
            String restrictionPattern = new StringBuilder("A*(").append(restrictionMinLength).append("-").append(restrictionMaxLength).append(")").toString();
            return buildPattern(StringProperty.class.getSimpleName(), restrictionPattern, literalValue);
        }

        @SuppressWarnings("unchecked")
        public Object generate(DateProperty property) {
            String literalValue = null;
            if (property.getExample() != null && property.getExample() instanceof String) {
                literalValue = (String) property.getExample();
            } else {
                if (property.getEnum() != null && !property.getEnum().isEmpty()) {
                    literalValue = property.getEnum().get(0);
                }
            }
            return buildPattern(DateProperty.class.getSimpleName(), "2000-01-01", literalValue);
        }

        @SuppressWarnings("unchecked")
        public Object generate(DateTimeProperty property) {
            String literalValue = null;
            if (property.getExample() != null && property.getExample() instanceof String) {
                literalValue = (String) property.getExample();
            } else {
                if (property.getEnum() != null && !property.getEnum().isEmpty()) {
                    literalValue = property.getEnum().get(0);
                }
            }
            // The provider string is fetched and escaped even when a literal will be returned
            // instead.
            String dtString = dateTimeProvider.get();
            // Each colon and each dot gets a backslash in front, so "12:30.5" becomes "12\:30\.5"
            // inside the placeholder.
            dtString = dtString.replaceAll(":", "\\\\:").replaceAll("\\.", "\\\\.");
            return buildPattern(DateTimeProperty.class.getSimpleName(), dtString, literalValue);
        }

        /**
         * For integer and long properties the example comes first, then the default; when an enum
         * is present and there is no default, the first enum entry is used. Example: enum [3, 5]
         * with no default gives the Integer 3, with no sign added. Any other BaseIntegerProperty
         * uses only its example.
         */
        @SuppressWarnings("unchecked")
        public Object generate(BaseIntegerProperty property) {
            Object sample = null;
            Object literalValue = null;
            if (property instanceof IntegerProperty) {
                if (property.getExample() != null) {
                    literalValue = property.getExample();
                } else {
                    if (((IntegerProperty) property).getEnum() != null && !((IntegerProperty) property).getEnum().isEmpty()) {
                        Integer enumDefault = ((IntegerProperty) property).getDefault();
                        if (enumDefault == null) {
                            enumDefault = ((IntegerProperty) property).getEnum().get(0);
                        }
                        literalValue = enumDefault;
                    } else {
                        if (((IntegerProperty) property).getDefault() != null) {
                            literalValue = ((IntegerProperty) property).getDefault();
                        }
                    }
                }
                sample = buildPatternAddSign(IntegerProperty.class.getSimpleName(), "1", literalValue);
            } else {
                if (property instanceof LongProperty) {
                    if (property.getExample() != null) {
                        literalValue = property.getExample();
                    } else {
                        if (((LongProperty) property).getEnum() != null && !((LongProperty) property).getEnum().isEmpty()) {
                            Long enumDefault = ((LongProperty) property).getDefault();
                            if (enumDefault == null) {
                                enumDefault = ((LongProperty) property).getEnum().get(0);
                            }
                            literalValue = enumDefault;
                        } else {
                            if (((LongProperty) property).getDefault() != null) {
                                literalValue = ((LongProperty) property).getDefault();
                            }
                        }
                    }
                    sample = buildPatternAddSign(LongProperty.class.getSimpleName(), "1", literalValue);
                } else {
                    if (property instanceof BaseIntegerProperty) {
                        if (property.getExample() != null) {
                            literalValue = property.getExample();
                        }
                        sample = buildPatternAddSign(BaseIntegerProperty.class.getSimpleName(), "1", literalValue);
                    }
                }
            }
            return sample;
        }

        /**
         * Same order as the integer overload: example, then default, then first enum entry when
         * there is no default, for float and double properties; other DecimalProperty types use
         * only their example, and all of them share one decimal placeholder pattern.
         */
        @SuppressWarnings("unchecked")
        public Object generate(DecimalProperty property) {
            Object sample = null;
            Object literalValue = null;
            if (property instanceof FloatProperty) {
                if (property.getExample() != null) {
                    literalValue = property.getExample();
                } else {
                    if (((FloatProperty) property).getEnum() != null && !((FloatProperty) property).getEnum().isEmpty()) {
                        Float enumDefault = ((FloatProperty) property).getDefault();
                        if (enumDefault == null) {
                            enumDefault = ((FloatProperty) property).getEnum().get(0);
                        }
                        literalValue = enumDefault;
                    } else {
                        if (((FloatProperty) property).getDefault() != null) {
                            literalValue = ((FloatProperty) property).getDefault();
                        }
                    }

                }
                sample = buildPatternAddSign(FloatProperty.class.getSimpleName(), "D*(1-3)\\.D*(1-2)", literalValue);
            } else {
                if (property instanceof DoubleProperty) {
                    if (property.getExample() != null) {
                        literalValue = property.getExample();
                    } else {
                        if (((DoubleProperty) property).getEnum() != null && !((DoubleProperty) property).getEnum().isEmpty()) {
                            Double enumDefault = ((DoubleProperty) property).getDefault();
                            if (enumDefault == null) {
                                enumDefault = ((DoubleProperty) property).getEnum().get(0);
                            }
                            literalValue = enumDefault;
                        } else {
                            if (((DoubleProperty) property).getDefault() != null) {
                                literalValue = ((DoubleProperty) property).getDefault();
                            }
                        }
                    }
                    sample = buildPatternAddSign(DoubleProperty.class.getSimpleName(), "D*(1-3)\\.D*(1-2)", literalValue);
                } else {
                    if (property instanceof DecimalProperty) {
                        if (property.getExample() != null) {
                            literalValue = property.getExample();
                        }
                        sample = buildPatternAddSign(DecimalProperty.class.getSimpleName(), "D*(1-3)\\.D*(1-2)", literalValue);
                    }
                }

            }
            return sample;
        }

        /**
         * Only the default is read; with no default the result is the sign-wrapped
         * "{{=[:BooleanProperty:true]}}".
         */
        public Object generate(BooleanProperty property) {
            return buildPatternAddSign(BooleanProperty.class.getSimpleName(), "true", property.getDefault());
        }

        /**
         * Unlike the string-only check in ParameterModelParser, any non-null literal is returned
         * as it is, including an empty string, and it keeps its original type.
         */
        private Object buildPattern(String name, String pattern, Object literal) {
            if (literal != null) {
                return literal;
            }
            StringBuilder b = new StringBuilder("{{=[:").append(name).append(":").append(pattern).append("]}}");
            return b.toString();
        }

        /**
         * The sign is added only to String values that start with the placeholder prefix, so a
         * literal String that happens to start with "{{=[:" is wrapped as well. Example: sign "'"
         * gives "'{{=[:IntegerProperty:1]}}'".
         */
        private Object buildPatternAddSign(String name, String pattern, Object literal) {
            Object value = buildPattern(name, pattern, literal);
            if (value instanceof String && ((String) value).startsWith("{{=[:")) {
                value = sign + value + sign;
            }
            return value;
        }
    }
}
