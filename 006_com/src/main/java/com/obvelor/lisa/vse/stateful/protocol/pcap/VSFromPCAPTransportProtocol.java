package com.obvelor.lisa.vse.stateful.protocol.pcap;

import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.InputStreamConsumer;
import com.obvelor.lisa.vse.stateful.protocol.Protocol;
import com.obvelor.lisa.vse.stateful.protocol.TransactionDelegate;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler;
import com.obvelor.lisa.vse.stateful.recorder.RecordingUtils;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Map;

import org.w3c.dom.Element;

import pcap.reconst.beans.TcpConnection;
import pcap.reconst.reconstructor.TcpReassembler;
import pcap.reconst.reconstructor.jnetpcap.PcapReconstructor;

/**
 * A {@link VSFromPCAPTransportProtocol} is a service virtualiser that gets its
 * simulation data by processing a given PCAP file and delegating the processing
 * of the TCP payloads to a given {@link TransportProtocol}
 */
public class VSFromPCAPTransportProtocol extends TransportProtocol {

    public static final String PCAP_FILE_TAG = "pcapFile";
    public static final String TRANSPORT_PROTOCOL_TAG = "transportProtocol";
    
    // When an HTTP 100 expect-continue request is recorded, two transactions
    // are created. They can be split by the double CRLF at the end of the headers
    private static final String HTTP_100_CONTINUE_REQUEST_SEPARATOR = "\r\n\r\n";
    private static final String HTTP_100_CONTINUE_RESPONSE_SEPARATOR = "100 Continue\r\n\r\n";

    private String pcapFile;

    private TransportProtocol transportProtocol;

    private boolean cancel;

    public String getPcapFile()
    {
        return pcapFile;
    }

    public void setPcapFile( String pcapFile )
    {
        this.pcapFile = pcapFile;
    }

    public TransportProtocol getTransportProtocol( )
    {
        return transportProtocol;
    }

    /**
     * Configure using the given PCAP file and transport protocol
     *
     * @param pcapFile the PCAP file
     * @param protocol the transport protocol
     * @throws Exception if the configuration cannot be made
     */
    public void configure( String pcapFile, TransportProtocol protocol ) throws Exception
    {
        this.pcapFile = pcapFile;
        this.transportProtocol = protocol;
    }

    /**
     * Configure the delegate transport protocol, enable the virtual service image and process the PCAP
     * file
     */
    @Override
    protected void beginRecordProcess( TestExec testExec ) throws Exception
    {
        this.cancel = false;

        // Ensure the recorded transactions are empty
        clearRecordedTransactions( );

        RecordingUtils.updateServiceImageResponses( getRecordingSession( ), this.transportProtocol );
        
        // Use pcap_reconstruct API to do the reassembly
        PcapReconstructor reconstructor = new PcapReconstructor();
        
        PCAPInputStreamConsumer consumer = null;
        if( this.transportProtocol instanceof Adaptable ) {
            consumer = ((Adaptable)this.transportProtocol).adaptTo( PCAPInputStreamConsumer.class );
        } else {
            throw new IllegalStateException( MessageFormat.format( ModuleLegacy.resources.get( "vse.recorder.from.pcap.no.configured.adaptable" ), Adaptable.class.getName( ) ) );
        }
           
        if( consumer != null ) {
            // add connection filter if available from consumer
            String filter = getFilter(consumer.getHost(), consumer.getPort());
            reconstructor.setFilter(filter);

            // Then create  a delegate transaction action that builds the service image in this transport protocol
            configureTransportProtocolDelegate();

            String file = ( testExec == null ) ? getPcapFile() : testExec.parseInState( getPcapFile() );

            run(reconstructor, consumer, file);
        } else {
            throw new IllegalStateException( MessageFormat.format( ModuleLegacy.resources.get( "vse.recorder.from.pcap.no.pcap.input.stream.consumer" ), PCAPInputStreamConsumer.class.getName( ) ) );
        }
    }

    protected void run(PcapReconstructor reconstructor, InputStreamConsumer streamConsumer, String file) throws IOException {
     // Process the file, passing each reassembled connection to the consumer.
        try {
            streamConsumer.start( );

            Map<TcpConnection, TcpReassembler> streams = reconstructor.reconstruct(file);
            
            for (TcpReassembler tcpConnection: streams.values()) {
                // check cancellation flag
                if (this.cancel) {
                    return;
                }
                
                if (checkFor100ContinueTxn(tcpConnection))
                {
                    ByteArrayInputStream[] requestInputStreams = splitStream(tcpConnection.getRequestStream(), HTTP_100_CONTINUE_REQUEST_SEPARATOR);
                    ByteArrayInputStream[] responseInputStreams = splitStream(tcpConnection.getResponseStream(), HTTP_100_CONTINUE_RESPONSE_SEPARATOR);
                    
                    for (int i = 0; i < requestInputStreams.length; i++) {
                        ByteArrayInputStream requestStream = requestInputStreams[i];
                        ByteArrayInputStream responseStream = responseInputStreams[i];
                        
                        streamConsumer.processInputStreams(requestStream, responseStream);
                    }
                    
                } else {
    
                    // convert output streams to input streams
                    byte[] requestBytes = tcpConnection.getRequestStream().toByteArray();
                    ByteArrayInputStream requestInputStream = new ByteArrayInputStream(requestBytes);
                    
                    byte[] responseBytes = tcpConnection.getResponseStream().toByteArray();
                    ByteArrayInputStream responseInputStream = new ByteArrayInputStream(responseBytes);
                    
                    streamConsumer.processInputStreams(requestInputStream, responseInputStream);
                }
            }

          
            
        } catch( Exception e ) {
            throw new RuntimeException( e );
        } finally {
            streamConsumer.finish( );
        }
    }
    
    // splits the stream by the given split value into 2 byte-array streams
    private ByteArrayInputStream[] splitStream(ByteArrayOutputStream byteStream, String splitValue){
        ByteArrayInputStream[] streamParts = new ByteArrayInputStream[2];
        
        String bytesAsString = new String(byteStream.toByteArray());
        int spltPosition = bytesAsString.indexOf(splitValue) + splitValue.length();
        
        byte[] bytes = byteStream.toByteArray();
        streamParts[0] = new ByteArrayInputStream(bytes,0,spltPosition);
        streamParts[1] = new ByteArrayInputStream(bytes,spltPosition,bytes.length);
        
        return streamParts;
    }
    
    private boolean checkFor100ContinueTxn(TcpReassembler tcpConnection)
    {
        if( this.transportProtocol instanceof HttpProtocolHandler ) {
            String bytesAsString = new String(tcpConnection.getResponseStream().toByteArray());
            if (bytesAsString.contains(HTTP_100_CONTINUE_RESPONSE_SEPARATOR)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Visit the given PCAP provider and build a new flow map
     *
     * @param pcapProvider the PCAP provider
     * @return a non-null flow map
     */
    protected JFlowMap buildFlowMap( PCAPProvider pcapProvider )
    {
        // Create the super flow map and loop the PCAP to populate it
        JFlowMap superFlowMap = new JFlowMap();
        pcapProvider.loop( -1, superFlowMap, null );
        return superFlowMap;
    }

    /**
     * Get a default filter expression to filter the PCAP content given the target host and port
     *
     * @param host the host
     * @param port the port
     * @return a non-null non-empty string
     */
    @NonNls
    protected String getFilter( String host, int port )
    {
        String filter = "host " + host + " && " + "port " + port;
        return filter;
    }

    /**
     * Build a transport protocol transaction delegate that adds transactions to this protocol when
     * they are published by the delegate transport protocol
     */
    protected void configureTransportProtocolDelegate( ) {
        // Then create  a delegate transaction action that builds the service image in this transport protocol
        TransactionDelegate transactionDelegate = (new TransactionDelegate() {
            @Override
            protected boolean doPublish( Transaction transaction ) {
                VSFromPCAPTransportProtocol.this.addTransaction(transaction);
                return true;
            }
        });

        transportProtocol.setTransactionDelegate(transactionDelegate);
    }

    @Override
    protected void endRecordProcess( ) {
        this.cancel = true;
    }

    @Override
    protected Response createUnknownConversationalResponse( ) {
        return this.transportProtocol == null ? null : this.transportProtocol.getUnknownConversationalResponse( );
    }

    @Override
    protected Response createUnknownStatelessResponse( ) {
        return this.transportProtocol == null ? null : this.transportProtocol.getUnknownStatelessResponse( );
    }

    @Override
    public TestNode createListenStep( TestCase testCase ) {
        return this.transportProtocol == null ? null : this.transportProtocol.createListenStep( testCase );
    }

    @Override
    public TestNode createRespondStep( TestCase testCase ) {
        return this.transportProtocol == null ? null : this.transportProtocol.createRespondStep( testCase );
    }

    @Override
    public WizardStep[] getWizardSteps( RecordingWizard wizard, WizardPhase phase ) {
        WizardStep[] steps = null;
        if( phase == WizardPhase.CONFIGURATION ) {
            steps = new WizardStep[]{ new VSFromPCAPDefinitionsPanel(wizard, this) };
        }
        return steps;
    }

    @Override
    public void initialize( Element element )
    {
        super.initialize( element );
        Element child = XMLUtils.findChildElement(element, TRANSPORT_PROTOCOL_TAG);
        this.transportProtocol = child != null ? Protocol.loadTransportProtocol( child ) : null;
        this.pcapFile = XMLUtils.findChildGetItsText( element, PCAP_FILE_TAG );
    	if (this.transportProtocol == null) {
            // Fall back to the older XStream-serialized form
            XStream xstream = new XStream();
            String sub = XMLUtils.findChildGetItsText( element, "transportProtocol" );
            this.transportProtocol = StrUtil.isEmpty(sub) ? null :(TransportProtocol) xstream.fromXML( sub );
        }
    }

    @Override
    public void writeSubXML( PrintWriter out ) {
        super.writeSubXML( out );
        XMLUtils.streamTagAndChild( out, PCAP_FILE_TAG, this.pcapFile );
        if (this.transportProtocol != null) {
            XMLUtils.streamOpenTag(out, TRANSPORT_PROTOCOL_TAG);
            this.transportProtocol.writeXML( out );
            XMLUtils.streamCloseTag(out, TRANSPORT_PROTOCOL_TAG);
        }
    }
}
