package com.obvelor.lisa.dynexec.corba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.test.TestRuns;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.Any;
import org.omg.CORBA.NVList;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;

/**
 * A CORBA step has its client generated from Greeter.idl by the part's generator and calls the operation
 * on a Greeter object served here.
 */
class CorbaNodeTest {

    /** The Greeter object, served without generated classes through the dynamic skeleton interface. */
    static class Greeter extends DynamicImplementation {
        private final ORB orb;

        Greeter(ORB orb) {
            this.orb = orb;
        }

        @Override
        public void invoke(ServerRequest r) {
            NVList args = orb.create_list(1);
            Any who = orb.create_any();
            who.type(orb.get_primitive_tc(TCKind.tk_string));
            args.add_value("who", who, ARG_IN.value);
            r.arguments(args);
            Any result = orb.create_any();
            result.insert_string("Hello " + who.extract_string());
            r.set_result(result);
        }

        @Override
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:Greeter:1.0" };
        }
    }

    private static final String TIMEOUTS = "com.sun.corba.ee.transport.ORBTCPConnectTimeouts";
    @TempDir
    static File hotDeploy;
    private static ORB orb;
    private static String ior, oldHotDeploy, oldClassPath;
    private final List<Integer> events = new ArrayList<>();

    @BeforeAll
    static void serve() throws Exception {
        oldHotDeploy = Environment.getHotDeployPath();
        oldClassPath = System.getProperty("java.class.path");
        Environment.changeHotDeployPath(hotDeploy.getPath());
        // the generator compiles the client against java.class.path
        System.setProperty("java.class.path", oldClassPath + File.pathSeparator
                + new File(ORB.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        // a refused connection is given up after a second instead of a minute
        System.setProperty(TIMEOUTS, "100:1000:100");
        Properties p = new Properties();
        p.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        orb = ORB.init(new String[0], p);
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        ior = orb.object_to_string(poa.servant_to_reference(new Greeter(orb)));
    }

    @AfterAll
    static void stop() {
        orb.shutdown(false);
        System.clearProperty(TIMEOUTS);
        Environment.changeHotDeployPath(oldHotDeploy);
        System.setProperty("java.class.path", oldClassPath);
    }

    private TestExec run(String target) throws Exception {
        File f = new File(CorbaNodeTest.class.getResource("corba.tst").toURI());
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDoc(f.getPath()), null);
        ((CorbaNode) tc.getNode("corba")).getIdlStubInfo()
                .setIdlfiles(new String[] { new File(f.getParentFile(), "Greeter.idl").getPath() });
        tc.addToLaunchState("ior", target);
        tc.addToLaunchState("who", "world");
        tc.prepare();
        TestExec ts = new TestExec(tc, "run", null, 1, 0);
        ts.getTestEventMgr().addListener(e -> events.add(e.getEventId()), TestEvent.noFilter, true);
        tc.executeTest(ts);
        return ts;
    }

    @Test
    void callsTheOperationThroughTheGeneratedClient() throws Exception {
        TestExec ts = run(ior);
        assertEquals("Hello world", ts.getStateValue("answer"));
        assertTrue(events.contains(TestEvent.EVENT_NORMALEND));
    }

    @Test
    void aRefusedConnectionEndsTheTestInError() throws Exception {
        int port = TestRuns.freePort();
        run("corbaloc:iiop:1.2@127.0.0.1:" + port + "/Greeter");
        assertTrue(events.contains(TestEvent.EVENT_TESTRUNERROR));
        assertTrue(events.contains(TestEvent.EVENT_ABEND));
        assertFalse(events.contains(TestEvent.EVENT_NORMALEND));
    }
}
