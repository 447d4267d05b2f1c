package com.obvelor.lisa.remote.mainframe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obvelor.jms.BytesMessage;
import com.obvelor.jms.Message;
import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.ControlMessage;
import com.obvelor.lisa.remote.mainframe.pdu.EIB;
import com.obvelor.lisa.remote.mainframe.pdu.FactoryMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.SystemInformation;
import com.obvelor.lisa.test.TestRuns;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The broker starts the mainframe bridge (lisa.mainframe.bridge.enabled) in server mode on
 * lisa.mainframe.bridge.port. An LPAR agent connects, sends its version handshake, gets the bridge's handshake
 * and its link id, then announces a CICS region; a client asking the bridge for its systems (as the CICS
 * protocol does) gets that region back on the LPAR's link, then the CONTROL entry counting the LPARs.
 */
class MainframeBridgeTest {

    @TempDir
    File dir;

    private static SystemInformation reply(BlockingQueue<Message> replies) throws Exception {
        BytesMessage m = (BytesMessage) replies.poll(10, TimeUnit.SECONDS);
        assertNotNull(m, "no answer from the bridge");
        byte[] b = new byte[(int) m.getBodyLength()];
        m.readBytes(b);
        return (SystemInformation) FactoryMainframePDU.getPDU(b, b.length);
    }

    @Test
    void lparAgentGetsHandshakeAndLinkIdAndItsRegionIsListedToClients() throws Exception {
        int port = TestRuns.freePort();
        System.setProperty("lisa.mainframe.bridge.enabled", "true");
        System.setProperty("lisa.mainframe.bridge.port", String.valueOf(port));
        TestRuns.startAgentBroker(dir);

        try (Socket lpar = new Socket("127.0.0.1", port)) {
            OutputStream out = lpar.getOutputStream();
            DataInputStream in = new DataInputStream(lpar.getInputStream());
            out.write(new byte[] { (byte) 0xCA, (byte) 0xCA, 7, 5 });
            out.flush();
            byte[] handshake = new byte[4];
            in.readFully(handshake);
            assertArrayEquals(new byte[] { (byte) 0xCB, (byte) 0xCB, 7, 5 }, handshake);
            byte[] packet = new byte[in.readInt()];
            ByteBuffer.wrap(packet).putInt(packet.length);
            in.readFully(packet, 4, packet.length - 4);
            ControlMessage link = (ControlMessage) FactoryMainframePDU.getPDU(packet, packet.length, true);
            assertEquals(AbstractMainframePDU.MsgType.CONTROL_LINKID, link.getMsgType());
            assertEquals(2, link.getData().length);

            SystemInformation region = new SystemInformation();
            region.setLinkID(link.getData());
            region.setAgentSysID("CICA");
            region.setAgentApplID("CICSAPPL");
            region.setSysID("CICA");
            region.setApplID("CICSAPPL");
            region.setLpar("LPAR1");
            out.write(region.toByteArray(true));
            out.flush();

            BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
            MainframeClientMessageHandler client = new MainframeClientMessageHandler(replies::add);
            SystemInformation got = null;
            for (int i = 0; i < 50 && got == null; i++) {
                client.sendMessage(new SystemInformation());
                SystemInformation r = reply(replies);
                if (r.getSysType() == SystemInformation.SysInfoType.CICS) {
                    got = r;
                    r = reply(replies);
                } else {
                    Thread.sleep(100);
                }
                assertEquals(SystemInformation.SysInfoType.CONTROL, r.getSysType());
                assertEquals(1, r.getAgentPortNumber());
            }
            client.cleanup();
            assertNotNull(got, "the LPAR's region was not listed");
            assertEquals("LPAR1", got.getLpar());
            assertEquals("CICSAPPL", got.getApplID());
            assertArrayEquals(link.getData(), got.getLinkID());
            assertEquals(port, got.getAgentPortNumber() & 0xFFFF);
        }
    }

    @Test
    void storedEibWithPfKeyAidReadsBack() {
        EIB eib = new EIB(new byte[85], 0);
        eib.setEibaid((byte) 0xF1);
        TreeMap<String, String> stored = new TreeMap<>();
        eib.store(stored);
        assertEquals((byte) 0xF1, new EIB(stored).getEibaid());
    }
}
