/*
 * Collects CICS region data for the configuration by acting as the callback sink of a
 * CICSProtocolHandler. Every response callback offers its payload to one shared queue. The request
 * methods send a request and then take from that queue, casting the item to the type expected for
 * the request just sent, so replies are assumed to arrive in request order. getAgents runs its
 * whole exchange on a single-thread executor under the CICS link timeout. checkForDuplicates sends
 * all of its requests first and then polls for one reply per distinct region and LPAR pair.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.ConnectionList;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramStatus;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate;
import com.obvelor.lisa.remote.mainframe.pdu.SystemInformation;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.AbstractCICSImageCommand;
import com.obvelor.lisa.vse.Rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public class CICSProtocolConfigMessaging implements CICSProtocolUser
{
    /**
     * Keys of the per-region JSON strings; the link ID is stored as hex text and converted back to
     * bytes for later requests.
     */
    @NonNls private static final String LINK_ID      = "link_id";
    @NonNls private static final String SYS_ID       = "sys_id";
    @NonNls private static final String APPL_ID      = "appl_id";
    @NonNls private static final String JOB_NAME     = "job_name";
    @NonNls private static final String LPAR         = "lpar";
    @NonNls private static final String CONNECTIONS  = "connections";
    @NonNls private static final String PROGRAMS     = "programs";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared by all callbacks and unbounded, so offer does not drop replies; it carries mixed
     * types that consumers tell apart only by order.
     */
    private BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();


    /**
     * Returns one JSON string per CICS region with its connections, plus its programs when
     * getProgramList is set. A timeout raises TimeoutException, and a failure in the worker comes
     * back wrapped in ExecutionException.
     */
    public ArrayList<String> getAgents(boolean getProgramList, String prefix, int max) throws TimeoutException, InterruptedException, ExecutionException
    {
        final ArrayList<String> regions = new ArrayList<String>();
        // Passing this routes the handler's responses into the resp methods below, and from there
        // into the queue.
        final CICSProtocolHandler protocolHandler = new CICSProtocolHandler(this);
        Future future = executor.submit(new Callable<Object>()
        {
            @Override
            public Object call() throws Exception
            {
                int ret = protocolHandler.reqConnectedAgents();
                // A negative return marks a failed request; the handler's stored exception is
                // rethrown and reaches the caller inside ExecutionException.
                if ( ret < 0 )
                {
                    throw protocolHandler.getLastException();
                }

                // read system entries until the CONTROL entry marks the end
                SystemInformation pdu;
                do
                {
                    // Blocks until the next system entry arrives; entries of any type other than
                    // CICS, including the CONTROL terminator, are not kept.
                    pdu = (SystemInformation)queue.take();
                    if (pdu.getSysType() == SystemInformation.SysInfoType.CICS)
                    {
                        JSONObject jo = new JSONObject();
                        // Hex keeps the binary link ID intact inside a JSON string.
                        jo.put(LINK_ID, AbstractMainframePDU.byteArrayToHexString(pdu.getLinkID()))
                                .put(SYS_ID, pdu.getSysID())
                                .put(APPL_ID, pdu.getApplID())
                                .put(JOB_NAME, pdu.getJobName())
                                .put(LPAR, pdu.getLpar());
                        regions.add(jo.toString());
                    }
                }
                while (pdu.getSysType() != SystemInformation.SysInfoType.CONTROL);

                // now loop through the system list and get connection list information for each CICS region
                for (int i=0; i < regions.size(); i++)
                {
                    // Regions are handled one at a time, with one request and one reply each; the
                    // entry is rewritten with a connections array added.
                    final JSONObject json = new JSONObject(regions.get(i));
                    protocolHandler.reqConnectionsForRegion(AbstractMainframePDU.hexStringToByteArray(json.getString(LINK_ID)), json.getString(SYS_ID));
                    // Assumes the next queued object is the connection list for this request.
                    final ArrayList<ConnectionList.Connections> connectionList = (ArrayList<ConnectionList.Connections>)queue.take();

                    JSONArray array = new JSONArray();
                    for (ConnectionList.Connections connectionLists : connectionList)
                    {
                        array.put(connectionLists.getName());
                    }
                    json.put(CONNECTIONS, array);
                    regions.set(i, json.toString());
                }

                if ( getProgramList )
                {
                    for (int i = 0; i < regions.size(); i++)
                    {
                        final JSONObject json = new JSONObject(regions.get(i));
                        // Prefix and max are passed through unchanged to limit the program lists.
                        protocolHandler.reqProgramsForRegion(AbstractMainframePDU.hexStringToByteArray(json.getString(LINK_ID)), json.getString(SYS_ID), prefix, max);
                        final ArrayList<String> programList = (ArrayList<String>) queue.take();

                        JSONArray array = new JSONArray();
                        for (String program : programList)
                        {
                            array.put(program);
                        }
                        json.put(PROGRAMS, array);
                        regions.set(i, json.toString());
                    }
                }
                return null;
            }
        });

        try
        {
            // Only the wait matters, since the task returns null; the timeout is in seconds.
            future.get(Rules.getCICSLinkTimeout(), TimeUnit.SECONDS);
        }
        finally
        {
            // Has no effect once the task has finished; after a timeout it interrupts the worker
            // if it is blocked in take.
            future.cancel(true);
            protocolHandler.cleanup();
        }
        // Completion of future.get makes the worker's changes to regions visible here.
        return regions;
    }

    /**
     * Requests the virtualized programs for each distinct region - LPAR pair of the elements
     * @param elements  List of elements whose region - LPAR pairs are requested
     */
    public List<String> checkForDuplicates(List<CICSProtocolConfig.Elements> elements)
    {
        final List<String> errors = new ArrayList<String>();
        CICSProtocolHandler protocolHandler = new CICSProtocolHandler(this);

        // reduce regions on region and lpar so entries are not repeated
        Multimap<String, String> multimap = ArrayListMultimap.create();
        // The multimap would store repeated key and value pairs, so this check keeps each pair
        // once; for example, (R1,L1), (R1,L1) and (R1,L2) give two requests.
        for (CICSProtocolConfig.Elements element : elements)
        {
            if (!multimap.containsEntry(element.getRegion(), element.getLpar()))
            {
                multimap.put(element.getRegion(), element.getLpar());
            }
        }

        // now request each region
        for (Map.Entry<String, String> entry : multimap.entries())
        {
            // Every request goes out before any reply is read.
            protocolHandler.reqVirtualizedPrograms(entry.getKey(), entry.getValue());
        }

        try
        {
            // Waits a fixed three seconds after sending every request, then takes one reply per
            // distinct pair, waiting up to the CICS link timeout for each reply.
            Thread.sleep(3000);
        }
        catch (InterruptedException e)
        {
            // With the flag restored, the first poll below throws InterruptedException, so no
            // replies are read after an interrupted sleep.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        try
        {
            // size counts key and value pairs, giving one poll per request sent.
            for (int i = 0; i < multimap.size(); i++)
            {
                ProgramStatus pdu = null;
                try
                {
                    pdu = (ProgramStatus)queue.poll(Rules.getCICSLinkTimeout(), TimeUnit.SECONDS);
                    // A timeout ends the loop; any replies that arrive later stay in the queue.
                    if (pdu == null) break;
                }
                catch (InterruptedException e) { e.printStackTrace(); Thread.currentThread().interrupt(); break; }

                for ( CICSProtocolConfig.Elements elements1 : elements )
                {

                }
            }
        }
        finally
        {
            // Runs even when the loop ends early.
            protocolHandler.cleanup();
        }
        return errors;
    }

    @Override public void respHandshake(boolean isCompatible)
    {
        // do nothing
    }

    /**
     * Each callback enqueues only its payload; IDs such as linkID and sysID are dropped, so
     * replies are matched by order alone.
     */
    @Override public void respConnectedAgents(SystemInformation pdu)
    {
        queue.offer(pdu);
    }

    @Override public void respConnectionsForRegion(byte[] linkID, String sysID, ArrayList<ConnectionList.Connections> sysType)
    {
        queue.offer(sysType);
    }

    @Override public void respProgramsForRegion(byte[] linkID, String sysID, ArrayList<String> prgms)
    {
        queue.offer(prgms);
    }

    /**
     * Recording and playback replies are not needed here and are ignored.
     */
    @Override public void respBeginRecordingOrPlayback(HashMap<SystemInformation, ArrayList<ProgramUpdate.Programs>> errorList, ArrayList<SystemInformation> serversNotFound)
    {
        // nothing to do
    }

    @Override public void respPlaybackImage(AbstractCICSImageCommand image)
    {
        // nothing to do
    }

    /**
     * Consumed by the poll loop in checkForDuplicates.
     */
    @Override public void respVirtualizedPrograms(ProgramStatus programStatus)
    {
        queue.offer(programStatus);
    }

    @Override public void cleanup()
    {

    }
}
