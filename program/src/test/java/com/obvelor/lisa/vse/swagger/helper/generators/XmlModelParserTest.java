package com.obvelor.lisa.vse.swagger.helper.generators;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.swagger.models.ModelImpl;
import io.swagger.models.Xml;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.StringProperty;

import org.junit.jupiter.api.Test;

/** XML samples made from Swagger schemas. */
class XmlModelParserTest {

    @Test
    void wrappedArrayTakesItsXmlNameOnTheWrapper() {
        ArrayProperty animals = new ArrayProperty(new StringProperty());
        animals.setXml(new Xml().name("aliens").wrapped(true));
        ModelImpl model = new ModelImpl();
        model.addProperty("animals", animals);
        String xml = new XmlModelParser(model).generate();
        assertTrue(xml.replaceAll("\\s", "").contains("<aliens><animals>"), xml);
    }
}
