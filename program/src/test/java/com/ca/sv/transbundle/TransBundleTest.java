package com.ca.sv.transbundle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ca.sv.bundle.BundleResponse;
import com.ca.sv.transbundle.inputcontainer.file.FileBasedInputContainer;
import com.ca.sv.transbundle.strategy.StrategyContainerImpl;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.RRPairUtils;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Transactions and content of a bundle. */
class TransBundleTest {

    @Test
    void reorderWithRepeatedResponseIsRejectedAndKeepsAllResponses() {
        Response first = new Response();
        first.setId(1);
        Response second = new Response();
        second.setId(2);
        VseBundleTransaction txn = new VseBundleTransaction(Transaction.promote(new Request(), first, second));
        BundleResponse repeated = new VseBundleResponse(first);

        assertThrows(IllegalArgumentException.class, () -> txn.reorderResponses(Arrays.asList(repeated, repeated), true));
        assertEquals(Arrays.asList("1", "2"), txn.getResponses(true).stream().map(BundleResponse::getId).collect(Collectors.toList()));
    }

    @Test
    void deletingOlderContentKeepsNewerContentOfTheSameName(@TempDir Path dir) throws Exception {
        FileBasedInputContainer container = new FileBasedInputContainer(dir, new StrategyContainerImpl());
        String older = container.add("old".getBytes(), "a.xml").get(0).getId();
        String newer = container.add("new".getBytes(), "a.xml").get(0).getId();

        container.delete(older);
        assertArrayEquals("new".getBytes(), container.getContent(newer));
    }

    @Test
    void upperCaseResponseFilesSortByResponseNumber() {
        List<Path> files = Arrays.asList(Paths.get("GetZip-RSP10.xml"), Paths.get("GetZip-RSP2.xml"), Paths.get("GetZip-REQ.xml"));
        files.sort(RRPairUtils.rrFileComparator);
        assertEquals(Arrays.asList(Paths.get("GetZip-REQ.xml"), Paths.get("GetZip-RSP2.xml"), Paths.get("GetZip-RSP10.xml")), files);
    }
}
