package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.xpath.XALANPrefixResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This is a builder that will generate a CSV file containing the data extracted from the session.
 * @see ExtractDataBuildSession
 */
public final class ExtractDataBuilder extends AbstractBuilder<ExtractDataBuildSession>
{
    /** This is the logger for this class.  */
    private static final Log log = LogFactory.getLog(ExtractDataBuilder.class);

    /** The list of names of assets created by this builder. */
    private static final List<String> ASSET_NAMES = new ArrayList<String>();

    /** The extension to use for CSV files. */
    private static final String CSV_EXTENSION = ".csv";

    /** The prefix for a generated request. */
    private static final String REQUEST = "Request";

    /** The prefix for a generated response. */
    private static final String RESPONSE = "Response";

    /** The beginning string to identify a subtoken value containing a URL (i.e., the URL itself or a parameter within that URL). */
    private static final String HTTP_URL_BEGIN = "http";

    /** The characters that force either quotes around a field or that signify a record separation. */
    private static final String FORCES_QUOTES = "\r\n,\"";

    /** The quotation character to use for escaping text. */
    private static final char QUOTE = '"';

    /**
     * Registers the description of the asset this builder creates.
     */
    static
    {
        ASSET_NAMES.add(ModulePathfinder.resources.get("pathfinder.server.console.ExtractDataBuilder.generated.asset"));
    }

    /**
     * Constructor.
     */
    public ExtractDataBuilder()
    {
        // intentionally blank
    }


    /**
     * @see com.obvelor.lisa.pathfinder.builders.AbstractBuilder#buildAssets(com.obvelor.lisa.pathfinder.builders.PfiFile)
     */
    @Override
    public void buildAssets(PfiFile pfiFile) throws IOException
    {
        List<ExtractDataEntry> xPathModels = session.getDataExtractionEntries(); // this is the actual entity extraction set from the session model
        Set<String> transactionNames = gatherTransactionNames(xPathModels); // first make a set of all of the transaction names so we can be fast with the session scan
        List<TransactionFrame> frames = session.getFrames(); // scan the session for anything that has an xPath entity defined
        // Linked maps keep the column order of the session's extraction entries, so the CSV
        // columns appear in the same order the entries were defined.
        Map<String, ExtractDataEntry> keyedModels = new LinkedHashMap<String, ExtractDataEntry>(); // will hold the mapping from the column name to the model entry for that column
        Map<String, List<String>> csvData = new LinkedHashMap<String, List<String>>(); // this is the actual in-memory model of the CSV, being built from the session
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024*5); // create the buffer to accumulate the actual CSV text in
        PrintWriter out = new PrintWriter(baos); // this is the stream that CSV data is written to
        // Columns must exist before gathering: gatherData looks each column's list up by key and
        // would get null for a missing one.
        this.buildColumnNames(xPathModels, keyedModels, csvData); // prepare the column names from the model entries
        this.gatherData(frames, transactionNames, keyedModels, csvData); // prepare the data to put in the columns from the session frames and their xPath content
        this.generateCSV(out, csvData); // render the data structure to a CSV stream, with a record for the column names (field names) and any data
        // Closing flushes the writer into the byte buffer; reading the buffer before this could
        // miss buffered text.
        out.close(); // flush and shutdown the stream
        pfiFile.addDataFile(this.session.getName() + CSV_EXTENSION, baos.toByteArray()); // add to the PathFinder baseline file the generated CSV file
    }


    /**
     * This method will build a set of transaction names from an XPath extraction entity set, removing duplicates.
     *
     * @param models the model that holds the XPath extraction entities being created on the CSV file
     *
     * @return a set of all of the transaction names for the XPath extraction entries in the collection, with each transaction
     * name occurring only once, regardless of how many times the XPath extraction entries reference that transaction.
     */
    private Set<String> gatherTransactionNames(List<ExtractDataEntry> models)
    {
        // A set gives constant-time lookups while frames are scanned; duplicate transaction names
        // collapse to one entry.
        Set<String> names = new LinkedHashSet<String>();

        for ( ExtractDataEntry model : models )
            names.add(model.getTransactionName());

        return names;
    }


    /**
     * This method will build the column names and the map of column field names so that they can be prepared for export
     * to a CSV file.
     *
     * @param xPathModels the model that holds the XPath extraction entities being created on the CSV file
     * @param keyedModels this empty map is populated with the column name (as the key) mapped to the corresponding model entry (as the value)
     * @param csvData     this empty map is populated with the column name (as the key) mapped to the corresponding column data, which starts
     *                    with the name of the column (which starts out as the first element in that list when this method returns)
     */
    private void buildColumnNames(List<ExtractDataEntry> xPathModels, Map<String, ExtractDataEntry> keyedModels, Map<String, List<String>> csvData)
    {
        // Holds every column name handed out so far, so two entries with the same display name
        // still get distinct map keys.
        Set<String> used = new HashSet<String>();

        for ( ExtractDataEntry model : xPathModels )
        {
            String name = this.ensureUniqueName(model.getName(), used);
            List<String> values = new ArrayList<String>();
            values.add(name);

            // Each column list starts with its header, so a list's data rows begin at index 1.
            csvData.put(name, values);
            keyedModels.put(name, model);
        }
    }


    /**
     * This method will test a base name against a list of names and return a variant name unique in that list.
     *
     * @param name the name to test against the set of used names
     * @param used the set of names already used
     *
     * @return a name that does not occur in the set of used names provided on this call
     */
    private String ensureUniqueName(String name, Set<String> used)
    {
        int suffix = 1;
        String test;

        // The first use of a name keeps it unchanged; only later duplicates get a suffix.
        if ( used.add(name) )
        {
            test = name;
        }
        else
        {
            // Suffixes count upward until one is free; for example, three entries named "id"
            // become "id", "id_1" and "id_2". If "id_1" was already taken by an entry literally
            // named that, this yields "id_2".
            for ( test = (name + '_' + suffix); !used.add(test); test = (name + '_' + suffix) )
                ++suffix;
        }

        return test;
    }

    /**
     * This method will scan a set of transaction frames for any with names in the transaction name set provided and
     * collect the xPath entity data from them for the corresponding columns in the CSV file.
     *
     * @param frames         the session frames being scanned
     * @param transactionNames the list of transaction names to seek
     * @param models         the model that holds the XPath extraction entities being created on the CSV file
     * @param csvData        this map is populated with the column name (as the key) mapped to the corresponding column data
     */
    private void gatherData(List<TransactionFrame> frames, Set<String> transactionNames, Map<String, ExtractDataEntry> models, Map<String, List<String>> csvData)
    {
        // scan the frames for everything that has to do with an xPath entity
        for ( TransactionFrame frame : frames )
        {
            // Frame names are compared exactly, so a frame matches only when its name equals an
            // entry's transaction name character for character.
            String name = TransactionFrameUtils.getName(frame); // get the name of the frame being scanned

            if ( transactionNames.contains(name) ) // do we have an entry in the transaction name set that matches this frame?  if so, gather the data from it
            {
                for ( Map.Entry<String, ExtractDataEntry> entry : models.entrySet() ) // go filling out the column data that applies to this transaction
                {
                    String key = entry.getKey();
                    ExtractDataEntry model = entry.getValue();

                    // Several columns may come from one transaction; every matching column gets
                    // one new value per matching frame.
                    if ( name.equals(model.getTransactionName()) )
                        this.gatherData(frame, model, csvData.get(key)); // there's data in this NODE we need to get, if it matches the model so do it
                }
            }

            // Children are searched even when the parent does not match, so matching frames at any
            // depth contribute rows.
            if ( frame.hasChildren() ) // traverse all of the children if we have them to gather all of their data for all of our frames
                this.gatherData(TransactionFrameUtils.getChildren(frame), transactionNames, models, csvData);
        }
    }


    /**
     * This method will collect the data from the frame provided, if the frame matches the xPath model provided, and
     * create a new entry for the column list provided.
     *
     * @param frame     the session frame to scan for data
     * @param xPathModel   the xPath model containing the data extraction details to extract from the session
     * @param values      the column entry values and field names that will be added to this list for a match
     */
    private void gatherData(TransactionFrame frame, ExtractDataEntry xPathModel, List<String> values)
    {
        ExtractDataEntry.Type type = xPathModel.getType(); // the type tells us if it is a request or response
        String xPath = xPathModel.getXPath(); // the model has the xPath in it
        // A null value is still appended, which keeps this column's row count aligned with the
        // number of matching frames.
        String value = null; // stays null if it can't calculate anything

        if ( type == ExtractDataEntry.Type.REQUEST )
        {
            String request; // if this is a REST or HTTP request, the entry is in the entire state and not the actual request

            if ( TransactionFrameUtils.isWebOrREST(frame) )
            {
                request = TransactionFrameUtils.getStateAndRequest(frame); // get the entire state and then get the request from that
            }
            else
                request = frame.getRequest(); // get only the request because the type is unknown enough, or might not even have state

            // An expression with no slash is taken as a query parameter name, not an XPath; the
            // lookup uses the expression itself as the parameter name.
            if(!xPath.contains("/"))
                value = extractParameterValue(getURL(request), xPath); // not an XPath, so look the value up as a URL query parameter
            else
                value = evaluateXPath(request, xPath); // get the value from the request by evaluating the XPath
        }
        else if ( type == ExtractDataEntry.Type.RESPONSE )
            value = evaluateXPath(frame.getResponse(), xPath); // get the value from the response

        // Values go into rows in the order frames are found, so columns from different
        // transactions are not aligned by frame, only by position.
        values.add(value); // add the extracted xPath data, or null if nothing was extracted for this CSV column
    }


    /**
     * This method will write the contents of the CSV data structure out to the stream provided in CSV standard format.
     *
     * @param out         the writer to which CSV data is written
     * @param csvData     the actual CSV data containing the column name mapped to a list of values, where the first value is the field name
     */
    private void generateCSV(PrintWriter out, Map<String, List<String>> csvData)
    {
        // Columns can have different lengths; shorter columns are padded with empty fields up to
        // the longest one.
        int rows = this.getRowCount(csvData);

        for ( int row = 0; row < rows; ++row ) // go through the CSV numbered rows in the data, then go through each column (inner loop), which starts with the field name
        {
            boolean needComma = false;

            for ( String key : csvData.keySet() )
            {
                List<String> column = csvData.get(key);
                // Header fields are always quoted; data fields are quoted only when they hold a
                // comma, quote, CR or LF.
                String value = this.quote((row < column.size()) ? column.get(row) : "", (row == 0)); // the first row is the field name, which should force quotes every time

                if ( needComma ) // do we need a comma between fields?  if so, write it
                    out.print(',');
                else
                    needComma = true; // now we need one between fields

                out.print(value); // write out the CSV value, having drawn it if needed from the CSV map
            }

            // Records end with CRLF regardless of platform line separator.
            out.print("\r\n"); // end the record line
        }

        out.flush(); // flush all the data to its location to make sure all streaming output is complete
    }


    /**
     * This method will return the number of rows in the CSV data provided.
     *
     * @param csvData the data extracted from the session, including the column header (first entry in each list), which means lists for a column might have a different number of entries than others
     *
     * @return the maximum number of rows in this data set, where rows are determined by the longest value list in the CSV data
     */
    private int getRowCount(Map<String, List<String>> csvData)
    {
        int rows = 0;

        for ( List<String> values : csvData.values() )
            rows = StrictMath.max(rows, values.size());

        return rows;
    }


    /**
     * This method will force quote characters around a piece of text if needed or the text, based on the CSV constraints for the text element.
     *
     * @param value the value that might need to be enclosed in quotes, if it has a forcing character; a null value is treated as an empty string
     * @param force flag used to determine if we are forcing the quotation of the string
     *
     * @return the quoted text for a CSV entry
     */
    private String quote(String value, boolean force)
    {
        String quoted; // this variable is used to hold the double quoted text if needed, or the value if that is not necessary

        if ( value == null ) // you can have an empty string but not a null value in CSV
            value = "";

        if ( force || this.mustQuote(value) )
        {
            // Sized for the value plus the two enclosing quotes; doubled inner quotes may grow it
            // further.
            StringBuilder buffer = new StringBuilder(value.length() + 2);
            buffer.append(QUOTE);

            for ( int loop = 0; loop < value.length(); ++loop )
            {
                char ch = value.charAt(loop);

                buffer.append(ch);

                // An embedded quote is doubled, so a"b becomes "a""b".
                if ( ch == QUOTE )
                    buffer.append(ch);
            }

            buffer.append(QUOTE);
            quoted = buffer.toString();
        }
        else
            quoted = value;

        return quoted;
    }


    /**
     * This method will determine if a piece of text contains characters that force the quoting of the text.
     *
     * @param value the value to parse
     *
     * @return true if the text must be enclosed in quotes, false if the text can be present without us enforcing the quotes
     */
    private boolean mustQuote(String value)
    {
         for ( int loop = 0; loop < FORCES_QUOTES.length(); ++loop )
             if ( value.indexOf(FORCES_QUOTES.charAt(loop)) >= 0 )
                 return true;

        return false;
    }


    /**
     * Implementation of {@link AbstractBuilder#getCreatedAssetDescriptions()}.
     */
    @Override
    public List<String> getCreatedAssetDescriptions()
    {
        return ASSET_NAMES;
    }

    /**
     * This method will evaluate the provided XPath expression within the document contained in the string provided.
     *
     * @param xml   the xml string that contains markup to be traversed by the xPath expression
     * @param query the xPath expression being evaluated on the xml provided on this call
     *
     * @return the result of running the xPath query on the xml string provided, or null if the xml is empty or on exception
     */
    public static String evaluateXPath(String xml, String query)
    {
            String result = null;
            if(!StrUtil.isEmpty(xml))
            {
                try
                {
                    // The second argument is passed as false; its meaning lies in the called
                    // utility.
                    Document doc = XMLUtils.openXMLDocFromStrBuffer(xml, false);
                    doc.getDocumentElement().normalize();
        
                    // use the XALAN specific API with the namespaces declared in the document
                    UniversalNamespaceResolver ur = new UniversalNamespaceResolver(doc, false);
                    XALANPrefixResolver prefixResolver = new XALANPrefixResolver(ur.getPrefixtoUriMap());
                    XObject obj = XPathAPI.eval(doc, query, prefixResolver);
                    // The result is the XPath object's string form, so a node-set yields its
                    // string value rather than markup.
                    result = obj.toString();
                }
                catch (IOException e)
                {
                    log.error("I/O error while evaluating XPath, Make sure the XML String is not Empty .", e);
                }
                catch (SAXException e)
                {
                    log.error("Error while evaluating XPath, Make sure the XML String is well-formed.", e);
                }
                catch (TransformerException e)
                {
                    log.error("Error while evaluating XPath.", e);
                }
            }
        return result;
    }


    /**
     * Extracts the URL within the string provided on this call.
     *
     * @param request the request substring that contains a URL to extract
     *
     * @return the URL within the request provided, or null if nothing could be calculated by us
     */
    private static String getURL(String request)
    {
        String returnValue = null; // the URL to return
        // Finds the first occurrence of "http" anywhere in the request, including "https".
        int startIndex = request.indexOf(HTTP_URL_BEGIN);

        if ( startIndex >= 0 )
        {
            int endIndex = request.indexOf(" ", startIndex);

            // A URL with no space after it is not returned; a URL at the very end of the request
            // yields null.
            if ( endIndex > startIndex )
                returnValue = request.substring(startIndex, endIndex);
        }

        return returnValue;
    }


    /**
     * Extracts the value within the named string provided on this call, if possible.
     *
     * @param url the url to extract parameter values from
     * @param parameter the name of the parameter to seek in the URL
     *
     * @return the value of that parameter if the parameter is found, or null if not
     */
    private static String extractParameterValue(String url, String parameter)
    {
        String value = null;

        if ( !StrUtil.isEmpty(url) )
        {
            try
            {
                URL work = new URL(url); // parse the URL into its components, then parse the query parameters

                String query = work.getQuery();

                if ( !StrUtil.isEmpty(query) )
                {
                    StringTokenizer tokenizer = new StringTokenizer(query, "&"); // grab each parameter and compare the name to the parameter we are seeking

                    while ( tokenizer.hasMoreTokens() )
                    {
                        String assignment = tokenizer.nextToken();
                        int p = assignment.indexOf('=');

                        // The name is trimmed before comparing, but the value is not trimmed and
                        // is not URL-decoded. A token with no '=' or an empty name is skipped.
                        if ( (p > 0) && assignment.substring(0, p).trim().equals(parameter) ) // does the name match what we're asking for?
                        {
                            // Only the first matching parameter is returned when the name repeats.
                            value = assignment.substring(p + 1); // yes!  return the value as the return value
                            break;
                        }
                    }
                }
            }
            catch ( Exception e )
            {
                /* Intentionally blank: an unparsable URL yields no value. */
            }
        }

        return value;
    }
}
