/*
 * Connects the stateful recorder to JDBC traffic. Endpoints, configured as a host with a base and
 * max port, are opened through an EndpointManager, and CallHandler passes each Datum they deliver
 * to processNewDatum. processNewDatum turns it into a Transaction whose request holds the
 * operation and arguments and whose response body is the XStream XML of the returned payload.
 * Configuration is read in initialize and written in writeSubXML, with the deprecated simulation
 * host and port elements folded into the endpoint list. Recording needs at least one endpoint spec
 * and one entity; beginRecordProcess connects endpoints if needed and broadcasts a state change,
 * and endRecordProcess broadcasts the reverse.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.jdbc.driver.Call;
import com.obvelor.lisa.vse.jdbc.driver.DBMetaData;
import com.obvelor.lisa.vse.jdbc.driver.Datum;
import com.obvelor.lisa.vse.jdbc.driver.Endpoint;
import com.obvelor.lisa.vse.jdbc.driver.Entity;
import com.obvelor.lisa.vse.jdbc.driver.ParameterMetaData;
import com.obvelor.lisa.vse.jdbc.driver.RSMetaData;
import com.obvelor.lisa.vse.jdbc.driver.ResultSet;
import com.obvelor.lisa.vse.jdbc.driver.Row;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.RequestOperationValidationStyle;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.lisa.vse.stateful.sieditor.Editor;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;

import java.awt.Component;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class JDBCProtocolHandler extends TransportProtocol
{
    private static final Log log = LogFactory.getLog(JDBCProtocolHandler.class.getName());

    /**
     * getEndpointSpecs reads these names and writeXML writes them, so a change must be made in
     * both to keep saved configurations readable.
     */
    private static final String ENDPOINT_SPECS_TAG = "endpoints";
    private static final String ENDPOINT_SPEC_TAG  = "endpoint";
    @NonNls private static final String HOST_ATTR  = "host";
    @NonNls private static final String BASE_PORT_ATTR = "basePort";
    @NonNls private static final String MAX_PORT_ATTR  = "maxPort";
    
    /**
     * Entities are saved as entity elements with the user as an attribute and the URL as the
     * element text.
     */
    private static final String ENTITIES_TAG = "entities";
    private static final String ENTITY_TAG   = "entity";
    @NonNls private static final String USER_ATTR = "user";

    /**
     * These old elements are only read, by migrateFrom, and never written, so saving a
     * configuration that used them moves that endpoint into the endpoints element.
     */
    private static final String SIM_HOST_TAG = "simulationHost";  // deprecated
    private static final String SIM_PORT_TAG = "simulaitonPort";  // deprecated

    private static final String LISTEN_STEP_NAME = 
        ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.JDBCProtocolHandler.str.3", new String[0]);
    private static final String RESPOND_STEP_NAME = 
        ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.JDBCProtocolHandler.str.4", new String[0]);

    /**
     * Placeholder used inside the operation names below where the SQL statement itself would
     * appear.
     */
    @NonNls public static final String SQL_OPERATION = "<sql-operation>";
    
    /**
     * Returned by getRequestOperations; the first three match the operations for which
     * setupArguments keeps the sql value as an argument rather than meta data.
     */
    private static final String[] BASIC_REQUEST_OPERATIONS = 
    {
        "CONNECT TO DATABASE",   
        "CONVERT TO NATIVE SQL",
        
        "DESCRIBE DATABASE META-DATA",
        "PREPARE " + SQL_OPERATION,
        SQL_OPERATION,
        "ACQUIRE OUTPUT PARAMETERS FOR " + SQL_OPERATION,
   };


    /**
     * Creates the XStream used to encode and decode the JDBC payloads.
     */
    static final XStream createXStream()
    {
        // The aliases give the driver's payload classes short element names; recorded bodies hold
        // these names, so renaming an alias stops bodies recorded earlier from decoding in
        // JDBCRespondStep, which uses this same factory.
        XStream result = new XStream();
        result.alias("dbMetaData",     DBMetaData.class);
        result.alias("parameterMetaData",     ParameterMetaData.class);
        result.alias("singlePMD",      ParameterMetaData.SingleParameterMetaData.class);
        result.alias("resultSet",      ResultSet.class);
        result.alias("resultSetMetaData",  RSMetaData.class);
        result.alias("columnMetaData", RSMetaData.ColumnMetaData.class);
        result.alias("row",   Row.class);
        // Deserialization is permitted for types matching this package wildcard.
        result.allowTypesByWildcard(new String[] { "com.obvelor.**" });
        
        return result;
    }
    
    /**
     * The session id will be stored under the meta data for the request
     * under the key "lisa.vse.session.key".
     */
    static final Request createRequest(Call call)
    {
        Request request = new Request();
        
        // The operation comes from the call's "operation" argument, and setupArguments sorts the
        // rest, so calls and recorded Datum keys are routed the same way.
        Map<String, String> arguments = call.getArguments();
        String operation = arguments.get("operation");
        request.setOperation(operation);
        setupArguments( request, arguments );
        
        return request;
    }
    
    static final Request fillInRequest(Transaction transaction, Datum datum)
    {
        // Fills in the request returned by the transaction in place instead of building a new one.
        Request request = transaction.getRequest();
        
        Map<String, String> keys = datum.getKeys();
        String operation = datum.getOperation();
        request.setOperation(operation);
        setupArguments( request, keys );
        
        return request;
    }
    
    /**
     * The caller must set the operation first, because the sql branch reads it. "operation" is
     * skipped, "id" becomes the session key in the meta data, and "sql" becomes an argument only
     * for the connect, convert and describe operations. Example: operation "SELECT * FROM t" with
     * keys {id=7, sql=SELECT * FROM t, p1=5} gives meta data lisa.vse.session.key=7 and sql, and
     * only p1=5 as an argument.
     */
    private static final void setupArguments(Request request, Map<String, String> map)
    {
        String operation = request.getOperation();
        
        for ( Map.Entry<String, String> e : map.entrySet() )  {
            String name =  e.getKey();
            String value =  e.getValue();
            
            if ( "operation".equals( name ) )   { continue; }  // ignore
            if ( "id".equals(name) )  {
                request.getMetaData().put(
                     "lisa.vse.session.key",  value);
            }
            else  if ( "sql".equals( name ) )  {
                if ( "CONNECT TO DATABASE".equals(operation) 
                        ||  "CONVERT TO NATIVE SQL".equals(operation) 
                        ||  "DESCRIBE DATABASE META-DATA".equals(operation) )   { 
                    request.getArguments().put(name, value);
                }
                else  {
                    // for the other operations the sql is kept in the meta data
                    request.getMetaData().put(name, value);
                }
            }
            else  {       
                request.getArguments().put(name, value);
            }
        }
    }


    /**
     * Uses one endpoint spec whose base and max port are both the simulation port; host h and port
     * 4000 give spec (h, "4000", "4000"). The test exec is set on the session before connect
     * because connect receives it. The connected manager stays in the handler, so
     * beginRecordProcess reuses it instead of opening another.
     */
    public static RecordingSession createRecordingSession(String name, String simulationHost, int simulationPort)
    {
        JDBCProtocolHandler jdbcTransportProtocol = new JDBCProtocolHandler();
        
        List<EndpointSpec> specs = new ArrayList<EndpointSpec>(1);
        String port = Integer.toString(simulationPort);
        specs.add( new EndpointSpec(simulationHost, port, port) );
        jdbcTransportProtocol.setEndpointSpecs(specs);
        
        RecordingSession session = RecordingSession.createRecordingSession(
                name, jdbcTransportProtocol, null);
        session.setTestExec(ProjectUtils.createTestExec());
        jdbcTransportProtocol.createEndpointManager()
            .connect(session.getTestExec());                    
        
        return session;
    }
    
    public static Response createQueryResponse(java.sql.ResultSet resultSet)
      throws SQLException
    {
        return createResponse( new com.obvelor.lisa.vse.jdbc.driver.ResultSet(resultSet) );
    }
    
    public static Response createQueryResponse(int updateCount)
    {
        // The count is boxed so createResponse encodes it with XStream like any other payload.
        return createResponse( new Integer(updateCount) );
    }
    
    private static Response createResponse(Object object)
    {
        Response response = new Response();
        
        XStream encoder = createXStream();
        // A null payload leaves the body null; JDBCRespondStep decodes an empty body to a null
        // result.
        String responseBody = (object == null)  ?  null  :  encoder.toXML(object);
        response.setBodyText(responseBody);
        
        return response;
    }


    /**
     * Shared by every EndpointManager this instance creates; it routes received data to
     * processNewDatum and ended read threads to the current manager.
     */
    private CallHandler callHandler = new CallHandler();

    /**
     * Null until initialize or setEndpointSpecs sets it; setEndpointSpecs also closes the current
     * endpoints.
     */
    private List<EndpointSpec> endpointSpecs;
    private EndpointManager endpoints;
    
    /**
     * Sent with each record-mode state change; beginRecordProcess refuses to start while it is
     * null or empty.
     */
    private List<Entity> entities;


    private JDBCEntitiesPanel         entitiesPanel;       // recording mode

    private JDBCFeedbackPanel         feedbackPanel;       // recording mode

    /**
     * Encodes recorded payloads; it comes from the same factory the respond step decodes with.
     */
    private XStream encoder = createXStream();

    /** 
     * Reads the endpoint specifications and the entities to record
     * from the given element.
     *
     * @param root a DOM Element
     */
    @Override
    public void initialize(Element root) {
        super.initialize(root);
        
        // The old lists are emptied before being replaced. Without an entities element holding
        // entity children, entities keeps pointing at the emptied old list, or stays null.
        if (endpointSpecs != null)  { endpointSpecs.clear(); }
        if (entities != null)       { entities.clear(); }
        
        endpointSpecs = getEndpointSpecs(root);

        
        Element entitiesElement = XMLUtils.findChildElement(root, ENTITIES_TAG);
        if (entitiesElement != null) {
            Element[] elements = XMLUtils.findChildElements(entitiesElement, ENTITY_TAG);
            
            if (elements != null  &&  elements.length > 0) {
                entities = new ArrayList<Entity>();
                
                for ( Element ele : elements )  {
                    String user = ele.getAttribute(USER_ATTR);
                    String url  = XMLUtils.getChildText(ele);
                    
                    // Entries lacking either the URL text or the user attribute are dropped
                    // without a message.
                    if ( !StrUtil.isEmpty(url)  &&  !StrUtil.isEmpty(user) )  {                       
                        entities.add( new Entity(url, user) );
                    }
                }
            }
        }

    }

    /**
     * Obtain the endpoint specifications.
     * An endpoint given by the deprecated simulation host and port
     * elements is included as well.
     */
    static List<EndpointSpec>  getEndpointSpecs(Element root) 
    {
        // A migrated spec, when present, comes first, ahead of the specs in the endpoints element.
        List<EndpointSpec> specs = new ArrayList<EndpointSpec>();
        Element epSpecsElement = XMLUtils.findChildElement(root, ENDPOINT_SPECS_TAG);

        
        // migrate
        EndpointSpec spec = migrateFrom(root);
        if (spec != null)  { specs.add(spec); }
                
        if (epSpecsElement != null)  {
            // Attributes are copied as strings without checks; per DOM, a missing attribute yields
            // an empty string.
            Element[] elems = XMLUtils.findChildElements(epSpecsElement, ENDPOINT_SPEC_TAG);

            for ( Element ele : elems ) {
                String host = ele.getAttribute(HOST_ATTR);
                String basePort = ele.getAttribute(BASE_PORT_ATTR);
                String maxPort  = ele.getAttribute(MAX_PORT_ATTR);
                
                specs.add( new EndpointSpec(host, basePort, maxPort) );
            }        
        }
        
        return specs;
    }
    
    /**
     * Reads an endpoint from the deprecated simulation host and port elements.
     */
    private static EndpointSpec migrateFrom(Element root)
    {
        String sh = XMLUtils.findChildGetItsText(root, SIM_HOST_TAG);
        String sp = XMLUtils.findChildGetItsText(root, SIM_PORT_TAG);
        // Returns null only when both old elements are empty. If just one is present, the spec
        // uses whatever the other lookup returned. The single port serves as both base and max
        // port.
        return  StrUtil.isEmpty(sh) && StrUtil.isEmpty(sp) ? null : 
            new EndpointSpec(sh, sp, sp);
    }
    
    
    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);
        
        // writeXML reads the list's size, so endpointSpecs must already be set by initialize or
        // setEndpointSpecs.
        JDBCProtocolHandler.writeXML( out, endpointSpecs );
        
        // entities
        
        if (entities != null && entities.size() > 0)  {
            // One map is reused for all entities; the user key is overwritten each pass, so each
            // element gets its own user.
            Map<String, String> attrs = new LinkedHashMap<String, String>();
            
            XMLUtils.streamOpenTag(out, ENTITIES_TAG);
            
            for ( Entity entity : entities )  {
                attrs.put(USER_ATTR, entity.getUser());

                XMLUtils.streamOpenTag(out, ENTITY_TAG, attrs, true);
                // The URL is encoded because it is element text, where characters such as & or <
                // would break the XML.
                out.print( XMLUtils.encodeString( entity.getUrl() ) );
                XMLUtils.streamCloseTag(out, ENTITY_TAG);
            }
            
            XMLUtils.streamCloseTag(out, ENTITIES_TAG);
        }  
       
    }

    static void writeXML(PrintWriter out, List<EndpointSpec> endpointSpecs) {
        // Writes nothing for an empty list. The LinkedHashMap keeps attributes in host, basePort,
        // maxPort order, and all three keys are overwritten on every pass.
        if (endpointSpecs.size() > 0)  {
            Map<String, String> attrs = new LinkedHashMap<String, String>();
            
            XMLUtils.streamOpenTag(out, ENDPOINT_SPECS_TAG);
            
            for ( EndpointSpec epSpec : endpointSpecs )  {
                attrs.put(HOST_ATTR, epSpec.getHost());
                attrs.put(BASE_PORT_ATTR, epSpec.getBasePort());
                attrs.put(MAX_PORT_ATTR, epSpec.getMaxPort());

                XMLUtils.streamOpenTag(out, ENDPOINT_SPEC_TAG, attrs, false);                
                out.println();
            }
            
            XMLUtils.streamCloseTag(out, ENDPOINT_SPECS_TAG);
        }
    }
    
    List<EndpointSpec> getEndpointSpecs()  { return endpointSpecs; }

    void setEndpointSpecs(List<EndpointSpec> specs)  {
        // Closing the current manager makes the next createEndpointManager, or beginRecordProcess,
        // open endpoints for the new specs.
        endpointSpecs = specs;
        
        // reset the endpoints
        abandonEndpoints();
    }
    

    /**
     * Provide access to the <code>Endpoint.CallHandler</code>.
     */
    Endpoint.CallHandler getCallHandler()  { return callHandler; }
    
    @Override
    public WizardStep[] getWizardSteps (RecordingWizard wizard, WizardPhase phase) {
        WizardStep[] ret = null;

        // Only the configuration phase adds steps; any other phase gets null. The entities panel
        // is kept so cleanup can release it.
        if (phase == WizardPhase.CONFIGURATION) {
            entitiesPanel = new JDBCEntitiesPanel(this);
            ret =  new WizardStep[] {
                new JDBCSUTLocationPanel(wizard, this),
                entitiesPanel
            };
        }

        return ret;           
   }
    
    @Override
    public Component getRecordingFeedbackComponent() {
        // Each call replaces the stored panel; recording start and end use the one created last.
        return feedbackPanel = new JDBCFeedbackPanel(this);
    }
    
    EndpointManager createEndpointManager() {
        // The previous manager is closed first, so each handler holds at most one manager.
        abandonEndpoints();
        return endpoints =
            new EndpointManager( endpointSpecs, callHandler );
    }

    EndpointManager getEndpointManager() { return endpoints; }

    /**
     * Does nothing when there is no manager; afterwards getEndpointManager returns null until
     * createEndpointManager runs again.
     */
    void abandonEndpoints()  {
        if (endpoints != null)  {
            endpoints.close();
            endpoints = null;
        }        
    }

    public void setEntitiesToRecord(List<Entity> entities) { this.entities = entities; }

    @Override
    protected void beginRecordProcess(TestExec ec) throws Exception {
                
        // Both checks run before any endpoint is opened, so a misconfigured session fails without
        // connecting.
        if (endpointSpecs == null || endpointSpecs.size() == 0)  {
            throw new IllegalStateException(
                    ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.JDBCProtocolHandler.str.13", new String[0]));
        }
        if (entities == null || entities.size() == 0)   {            
            throw new IllegalStateException(
                    ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.JDBCProtocolHandler.str.14", new String[0]));
        }
                
        // A manager already connected, for example by createRecordingSession, is reused; otherwise
        // one is made and connected with the recording session's test exec.
        if (endpoints == null)
            createEndpointManager()
                .connect( getRecordingSession().getTestExec() );                    
        
        if (feedbackPanel != null) {
            feedbackPanel.startFeedback(endpoints);
        }
        
        enterRecordMode();
    }

    /**
     * Needs a non-null endpoints field, so it must follow createEndpointManager;
     * beginRecordProcess keeps that order.
     */
    void enterRecordMode()  {
        // enter record mode
        endpoints.broadcast(
            new Datum.ChangeState(entities, 2)
            );
    }
    
    /**
     * Builds the request from the datum's operation and keys; the response body is the XML of the
     * datum's payload, or null when there is none.
     */
    void processNewDatum(Datum datum)
    {
        // create the request for the incoming query
        Transaction transaction = new Transaction();                    
        fillInRequest(transaction, datum);

        // create the response
        Response response = new Response();                    
        Object responsePayload = datum.getDatum();
        String responseBody = (responsePayload == null)  ?  null  :  encoder.toXML(responsePayload);
        
        response.setBodyText(responseBody);
        transaction.addResponse(response);            
        
        // adjust the new transaction
        adjustImportedTransaction(transaction);
        desensitize( transaction );
        addTransaction(transaction);
    }
    
    @Override
    public void adjustImportedTransaction(Transaction transaction) {
        String operation = transaction.getRequest().getOperation();
        
        // Only operations that start with uppercase "SELECT " or "CALL " may repeat specifics;
        // lowercase "select * from t" or an INSERT gets false.
        boolean canDup = operation.startsWith("SELECT ") || operation.startsWith("CALL ");
        transaction.setAllowDupSpecifics(canDup);        
    }
    
    
    @Override
    protected void endRecordProcess() {
        // leave record mode 
        if (endpoints != null) {
            // The state change is sent only when a manager exists; the feedback panel is cleaned
            // up either way.
            endpoints.broadcast(
                new Datum.ChangeState(entities, 1)
                );            
        }

        if (feedbackPanel != null)
            feedbackPanel.cleanup();
    }
    
    @Override
    public RequestOperationValidationStyle getRequestOperationValidationStyle() {
        return RequestOperationValidationStyle.OPEN;
    }
    
	@Override
	public String[] getRequestOperations() {
        return BASIC_REQUEST_OPERATIONS;
    }


    @Override
    public void cleanup() {
        super.cleanup();
        
        // Panels are released before the endpoints are closed.
        if (entitiesPanel != null)  { entitiesPanel.cleanup(); }
        if (feedbackPanel != null)  { feedbackPanel.cleanup(); }
        
        abandonEndpoints();
    }

    @Override
    protected Response createUnknownConversationalResponse() {
        // No fallback response is produced for unknown conversational or stateless requests.
        return null;
    }
    
    @Override
    protected Response createUnknownStatelessResponse() {
        return null;
    }

    @Override
    public Editor getResponseMDEditor() {
        return null;
    }

    @Override
    public Editor getResponseBodyEditor() {
        return new ResponseEditor();
    }
    
    /**
     * Create the node for an incoming call.
     *
     * @return the listen step
     */    
    @Override
    public TestNode createListenStep( TestCase tc ) {
        JDBCListenStep step = RecordingSession.createStep( tc, LISTEN_STEP_NAME, JDBCListenStep.class );
        // The listen step gets the handler's current spec list, the same specs used while
        // recording.
        step.setEndpointSpecs( endpointSpecs );
        
        return step;
    }
    

    @Override
    public TestNode createRespondStep( TestCase tc ) { 
        JDBCRespondStep step = 
            RecordingSession.createStep( 
                tc, RESPOND_STEP_NAME, JDBCRespondStep.class );

        step.setQuiet(false);
        return step;
    }
    
    
    /**
     * Inner class because it reads the handler's endpoints field and calls processNewDatum.
     */
    private final class CallHandler extends Endpoint.CallHandler {
        public void objectReceived(Object receivedEvent) {
            processNewDatum((Datum)receivedEvent);                
        }
                
        // called when the read thread of an endpoint has ended
        public void readThreadEnded( Endpoint endpoint ) {
            // The field is read once, so the null check and the call use the same manager even if
            // abandonEndpoints clears the field in between.
            EndpointManager manager = endpoints;
            if (manager != null) {  manager.endpointClosed(endpoint); }
        }
        
    }
    
}
