package com.obvelor.lisa.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.util.swing.controls.ITKOJTable;

/**
 * The web service simulator step's editor as the user drives it: a test case file is named, the
 * editor is left and shown again. The step names it reads are the ones its method tables offer,
 * beside each operation's default step name.
 */
class WebServiceSimulatorEditorTest {

    private static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'"
            + " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:tns='urn:quotes'"
            + " targetNamespace='urn:quotes'>"
            + "<message name='empty'/>"
            + "<portType name='QuotesPort'><operation name='getQuote'>"
            + "<input message='tns:empty'/><output message='tns:empty'/></operation></portType>"
            + "<binding name='QuotesBinding' type='tns:QuotesPort'>"
            + "<soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
            + "<operation name='getQuote'><soap:operation soapAction=''/>"
            + "<input><soap:body use='literal'/></input><output><soap:body use='literal'/></output>"
            + "</operation></binding>"
            + "<service name='Quotes'><port name='QuotesSoap' binding='tns:QuotesBinding'>"
            + "<soap:address location='http://localhost:8080/quotes'/></port></service>"
            + "</definitions>";

    @TempDir
    Path dir;

    private Path testCase(String name, String step) throws Exception {
        Path p = dir.resolve(name);
        Files.write(p, ("<TestCase name='" + name + "'><Node name='" + step + "' type='x'/>"
                + "<Node name='end' type='x'/></TestCase>").getBytes(StandardCharsets.UTF_8));
        return p;
    }

    @Test
    void anotherTestCaseFileOffersItsStepsWhenTheEditorIsShownAgain() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        Path wsdl = dir.resolve("quotes.wsdl");
        Files.write(wsdl, WSDL.getBytes(StandardCharsets.UTF_8));
        Path first = testCase("first.tst", "firstStep");
        Path second = testCase("second.tst", "secondStep");

        WebServiceSimulatorController controller = new WebServiceSimulatorController();
        controller.setTestCaseInfo(new TestCaseInfo("t"));
        controller.getStep().setWSDLFileName(wsdl.toUri().toString());
        controller.getStep().setTestCaseFileName(first.toString());
        controller.getStep().setWebServiceName("quotes");

        List<List<Object>> offered = new ArrayList<List<Object>>();
        EventQueue.invokeAndWait(() -> {
            // The editor tells once that the step is deprecated; the message is closed.
            Timer closer = new Timer(100, e -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        w.dispose();
                    }
                }
            });
            closer.start();
            try {
                WebServiceSimulatorEditor editor = new WebServiceSimulatorEditor();
                editor.setController(controller);
                editor.display();
                offered.add(new ArrayList<Object>(editor.testStepList));
                // The method table gives the operation its default step name: the prefix, then the row.
                JTable table = (JTable) editor.tableMap.values().iterator().next();
                offered.add(List.of(ITKOJTable.getUnwrappedModel(table.getModel()).getValueAt(0, 1)));

                // The user names the other test case file, leaves the step and comes back.
                editor.testcaseTF.setText(second.toString());
                editor.save();
                editor.display();
                offered.add(new ArrayList<Object>(editor.testStepList));
            } finally {
                closer.stop();
            }
        });

        assertEquals(List.of("", "firstStep"), offered.get(0));
        assertEquals(List.of("1"), offered.get(1));
        assertEquals(List.of("", "secondStep"), offered.get(2));
    }
}
