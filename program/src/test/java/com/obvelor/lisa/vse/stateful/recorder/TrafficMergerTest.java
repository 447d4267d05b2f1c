package com.obvelor.lisa.vse.stateful.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler;
import com.obvelor.util.swing.controls.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The recorder wizard's last page (BuildProgressPanel) stores the recorded HTTP traffic through the
 * session's TrafficMerger into the service image file and writes the virtual service model.
 */
class TrafficMergerTest {

    private static Transaction http(String method, String uri, String reply) {
        Transaction t = new Transaction();
        t.getRequest().setOperation(method + " " + uri);
        t.getRequest().getMetaData().put("HTTP-Method", method);
        t.getRequest().getMetaData().put("HTTP-URI", uri);
        Response r = new Response();
        r.getMetaData().put("HTTP-Response-Code", "200");
        r.setBody(reply.getBytes());
        t.addResponse(r);
        return t;
    }

    @Test
    void buildsTheImageAndModelFromRecordedTransactions(@TempDir File dir) throws Exception {
        File project = new File(dir, "P");
        new File(project, "VirtualServices/Images").mkdirs();
        new File(project, "Data").mkdirs();
        Files.write(new File(project, "lisa.project").toPath(), "<Project><Version>V2</Version></Project>".getBytes());
        HttpProtocolHandler tp = new HttpProtocolHandler(false);
        RecordingSession session = RecordingSession.createRecordingSession("rec", tp, null);
        session.setTestExec(ProjectUtils.createTestExec());
        File vsi = new File(project, "VirtualServices/Images/rec.vsi"), vsm = new File(project, "VirtualServices/rec.vsm");
        session.setServiceImageFileName(vsi.getPath());
        session.setModelFileName(vsm.getPath());
        for (Transaction t : new Transaction[] {http("GET", "/greet", "hi"), http("GET", "/bye", "bye"), http("GET", "/greet", "hi")}) {
            tp.adjustImportedTransaction(t);
            tp.addTransaction(t);
        }
        ServiceImage si = session.getServiceImage();
        session.storeRecordedTransactions(new ProgressBar(), new AtomicBoolean(), null);
        session.writeVirtualServiceModel();

        List<TransactionNode> stored = ServiceImageContext.readServiceImage(vsi.getPath()).getStatelessTransactions();
        assertEquals(2, stored.size());
        assertEquals(si.getStatelessTransactions().size(), stored.size());
        assertEquals("GET /greet", stored.get(0).getRequest().getOperation());
        assertEquals("hi", stored.get(0).getResponses().get(0).getBodyText());
        assertTrue(new String(Files.readAllBytes(vsm.toPath())).contains("rec.vsi"));
    }
}
