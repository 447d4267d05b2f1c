package com.obvelor.lisa.invoke.client;

import com.obvelor.lisa.invoke.api.coordinator.TransactionID;
import com.obvelor.lisa.invoke.api.coordinator.TransactionIDList;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * The Pathfinder resource of the invoke API: turns recorded transactions into Pathfinder PATHs.
 */
public class PathfinderServer {

    public static final String CONVERT_PATH = "/pathfinder/transactions";

    /**
     * Sends the data file of recorded transactions of the protocol (http, https, mq, ...).
     *
     * @return the ids of the PATHs made
     */
    public TransactionIDList convertTransaction(LisaInvokeClient client, String file, String protocol) throws LisaInvokeException {
        try {
            byte[] data = Files.readAllBytes(Paths.get(file));
            byte[] res = client.post(CONVERT_PATH + "?protocol=" + URLEncoder.encode(protocol, "UTF-8"), data,
                    "text/plain; charset=UTF-8");
            TransactionIDList list = new TransactionIDList();
            List<TransactionID> ids = new ArrayList<TransactionID>();
            if (res.length > 0) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                NodeList nl = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(res)).getElementsByTagNameNS("*", "TransactionID");
                for (int i = 0; i < nl.getLength(); i++) {
                    TransactionID id = new TransactionID();
                    id.setValue(nl.item(i).getTextContent().trim());
                    ids.add(id);
                }
            }
            list.setTestList(ids);
            return list;
        } catch (LisaInvokeException e) {
            throw e;
        } catch (Exception e) {
            throw new LisaInvokeException(e.toString(), e);
        }
    }
}
