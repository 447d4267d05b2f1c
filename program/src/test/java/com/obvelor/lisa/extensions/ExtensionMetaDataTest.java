package com.obvelor.lisa.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.annotations.processors.persistence.CompanionInfo;
import com.obvelor.lisa.annotations.processors.persistence.DataSetInfo;
import com.obvelor.lisa.annotations.processors.persistence.FilterInfo;
import com.obvelor.lisa.annotations.processors.persistence.StepInfo;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectInfo;
import com.obvelor.lisa.asset.PayloadClassRegistryImpl;
import com.obvelor.lisa.asset.payload.PayloadClassEntry;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.editor.TCWizardsXMLReader;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Plug-ins of different parts are found through the program's own lookup and resolved by class name. */
class ExtensionMetaDataTest {

    private static void resolves(String kind, Class<? extends TestObjectInfo> infoType, String type) throws Exception {
        TestObjectInfo info = ExtensionMetaData.getExtensionMetaData().getInfoForExtensionClass(infoType, Class.forName(type));
        assertNotNull(info, type);
        Intersections ints = new Intersections(kind);
        assertEquals(info.getController(), ints.makeControllerForTcClass(type).getClass().getName());
        assertEquals(info.getEditor(), ints.makeViewerForTcClass(type).getClass().getName());
    }

    private static List<String> types(List<FullTypeExplain> ftes) {
        List<String> l = new ArrayList<>();
        for (FullTypeExplain fte : ftes)
            l.add(fte.getType());
        return l;
    }

    @Test
    void stepFilterCompanionAndDataSetResolveToTheirControllerAndEditor() throws Exception {
        resolves("nodes", StepInfo.class, "com.obvelor.lisa.ext.trilead.SSHStep");
        resolves("filters", FilterInfo.class, "com.obvelor.lisa.test.FilterGetHTTPHeader");
        resolves("companions", CompanionInfo.class, "com.obvelor.lisa.vse.ThinkScaleCompanion");
        resolves("datasets", DataSetInfo.class, "com.obvelor.lisa.test.DataFile");
        assertTrue(types(new Intersections("filters").getFullyTypeExplainListForCustomEntries())
                .contains("com.obvelor.excel.filter.FilterSaveResultSettoExcelFile"));
        assertEquals("com.obvelor.lisa.editor.FilterController", new Intersections("filters")
                .makeControllerForTcClass("com.obvelor.excel.filter.FilterSaveResultSettoExcelFile").getClass().getName());
    }

    @Test
    void assertionsAndDataSetsAreListedInTheirChoosers() {
        assertTrue(types(TCWizardsXMLReader.getFTExplainDetails("assert", "xml")).contains("com.obvelor.lisa.xml.AssertXMLXPath"));
        assertTrue(types(TCWizardsXMLReader.getFTExplainDetails("assert", "jdbc")).contains("com.obvelor.lisa.resultset.AssertResultSet"));
        assertTrue(types(new Intersections("asserts").getFullyTypeExplainListForCustomEntries())
                .contains("com.obvelor.lisa.customAssert.AssertJDBCWithExcel"));
        assertTrue(types(DataSetController.getDataSetDetails().get("dataset")).contains("com.obvelor.lisa.xml.dataset.XMLDataSet"));
    }

    @Test
    void payloadAndVseProtocolsAreFound() {
        List<String> payloads = new ArrayList<>();
        for (PayloadClassEntry e : new PayloadClassRegistryImpl().getRegisteredEntriesForType("java.lang.String"))
            payloads.add(e.getClassName());
        int xml = payloads.indexOf("com.obvelor.lisa.xml.payload.XmlPayload");
        assertTrue(xml >= 0 && xml < payloads.indexOf("com.obvelor.lisa.asset.payload.generic.StringPayload"), payloads.toString());
        assertEquals(ProtocolInfo.Type.HYBRID,
                ProtocolInfo.getProtocolInfo("com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler").getType());
        assertTrue(ProtocolInfo.getProtocolInfo("com.obvelor.lisa.ext.vse.VoltageDataProtocol").isSet(ProtocolInfo.PROCESSES_RESPONSE_SIDE));
    }
}
