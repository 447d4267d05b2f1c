package com.obvelor.lisa.uddi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.uddi4j.datatype.binding.TModelInstanceInfo;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A tModel from a registry reply whose overview document holds descriptions but no overview URL.
 */
class TModelTest {

    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    @Test
    void overviewDocWithOnlyDescriptionsGivesAnEmptyURLAndItsDescriptions() throws Exception {
        String overviewDoc = "<overviewDoc><description>The interface</description></overviewDoc>";
        TModel tModel = new TModel("http://localhost/inquiry", new org.uddi4j.datatype.tmodel.TModel(
                parse("<tModel tModelKey='uuid:1'><name>Quotes</name>" + overviewDoc + "</tModel>")));
        TModel instance = new TModel("http://localhost/inquiry", new TModelInstanceInfo(
                parse("<tModelInstanceInfo tModelKey='uuid:1'><instanceDetails>" + overviewDoc
                        + "</instanceDetails></tModelInstanceInfo>")));

        for (TModel t : new TModel[] { tModel, instance }) {
            assertEquals("", t.getOverviewURL().getValue());
            assertEquals(1, t.getOverviewDescriptions().length);
            assertEquals("The interface", t.getOverviewDescriptions()[0].getValue());
        }
    }
}
