package com.obvelor.lisa.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.annotations.processors.persistence.CompanionInfo;
import com.obvelor.lisa.annotations.processors.persistence.DataSetInfo;
import com.obvelor.lisa.annotations.processors.persistence.FilterInfo;
import com.obvelor.lisa.annotations.processors.persistence.StepInfo;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectInfo;
import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.asset.PayloadClassRegistryImpl;
import com.obvelor.lisa.asset.payload.PayloadClassEntry;
import com.obvelor.lisa.core.helpers.BaselineHelper;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.editor.TCWizardsXMLReader;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.VSEMariBuilder;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.vse.stateful.ServiceImageManagerTest;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

    @Test
    @SuppressWarnings("unchecked")
    void everyHelperModuleUtilsNamesResolves() throws Exception {
        for (String helper : new String[] { "com.obvelor.lisa.app.helpers.LisaCoreHelper", "com.obvelor.util.helpers.UtilsHelper",
                "com.obvelor.lisa.core.helpers.JEEHelper", "com.obvelor.lisa.core.helpers.ESBHelper",
                "com.obvelor.lisa.core.helpers.HttpWebHelper", "com.obvelor.lisa.xml.xmldiff.internal.helpers.XMLDiffHelper",
                "com.obvelor.lisa.app.helpers.WSXMLHelper", "com.obvelor.lisa.core.helpers.WSXMLHelper2",
                "com.obvelor.lisa.acl.internal.api.ACLHelper", "com.obvelor.lisa.core.helpers.VSEHelper",
                "com.obvelor.util.module.internal.helpers.ITKOUtilsHelper", "com.obvelor.lisa.core.helpers.SeleniumHelper",
                "com.obvelor.lisa.core.helpers.MobileHelper", "com.obvelor.lisa.core.helpers.MobileCapacityValidatorHelper",
                "com.obvelor.lisa.core.helpers.BaselineHelper" }) {
            Class<? extends ModuleHelper> type = (Class<? extends ModuleHelper>) Class.forName(helper);
            assertTrue(type.isInstance(ModuleUtils.getModuleHelper(type)), helper);
        }
    }

    @Test
    void baselineHelperTurnsAVirtualServiceArchiveIntoABaselineSuite(@TempDir File dir) throws Exception {
        File vsm = ServiceImageManagerTest.importImage(new File(dir, "h"), "hello", "http.vrs", "hello-raw.xml", "HTTP_PORT=1\n");
        Project project = Project.loadProject(vsm.getParentFile().getParentFile());
        ModelArchive vsMar = new ModelArchive(project,
                VSEMariBuilder.newBuilder().configFile(project.getDefaultConfigFile()).build(vsm.getPath()));

        ModelArchive mar = ModuleUtils.getModuleHelper(BaselineHelper.class).convertVsMarToBaselineMar(vsMar);
        assertEquals(ModelArchiveInfoType.SUITE, mar.getMARInfo().getType());
        File out = new File(dir, "out");
        out.mkdirs();
        mar.extractTo(out);
        String tst = mar.findEntry(".tst");
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDoc(new File(out, tst).getPath()), null);
        assertTrue(tc.getNodes().size() > 0, tst);
        // the recorded request is replayed and its recorded response is what the step compares against
        String xml = new String(Files.readAllBytes(new File(out, tst).toPath()));
        assertTrue(xml.contains("/hello</url>") && xml.contains("Hello from VSE"), xml);
    }
}
