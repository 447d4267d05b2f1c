package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.CharacterBasedDelimiter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class DelimitedRequestPipeTest {

    @Test
    void readStartingWithADelimiterYieldsTheCompleteRequestsAfterIt() {
        List<Request> requests = new ArrayList<>();
        TransactionAssembler assembler = new TransactionAssembler() {
            public void addRequest(Request request, Date date) { requests.add(request); }
            public void flush() {}
            public void addResponse(Response response, Date date) {}
            public void registerTransactionProcessor(TransactionProcessor processor) {}
            public void unregisterTransactionProcessor(TransactionProcessor processor) {}
        };
        CharacterBasedDelimiter delimiter = new CharacterBasedDelimiter();
        delimiter.configure(";");
        DelimitedRequestPipe pipe = new DelimitedRequestPipe(delimiter, assembler,
                new RequestFactory("ep", false, StandardCharsets.UTF_8));

        byte[] read = ";first;second;".getBytes(StandardCharsets.UTF_8);
        pipe.add(read, read.length);

        assertEquals(2, requests.size());
        assertEquals("first", new String(requests.get(0).getBodyBytes(), StandardCharsets.UTF_8));
        assertEquals("second", new String(requests.get(1).getBodyBytes(), StandardCharsets.UTF_8));
    }
}
