/*
 * A companion that picks a simulated bandwidth for each test run. initialize keeps the
 * configuration element. getBands reads every "Bandwidth" descendant into a {bytesPerSec, weight}
 * pair and repeats each pair weight times, so a uniform random pick in getBand is weighted.
 * testStarting stores the chosen bytes per second as an Integer in non-global state. For the
 * editor, getCustomParams collapses the weighted list back to one row per band, and the static
 * writeSubXML writes rows out as Bandwidth elements.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.core.ModuleLegacy;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Can add bandwidth settings.
 * The simulated throughput will be varied according to this.
 * 
 */
@Companion(moduleKey = "com.obvelor.lisa.core.ModuleCore", nameKey = "com.obvelor.lisa.test.BandwidthConfig.name", descriptionKey = "com.obvelor.lisa.test.BandwidthConfig.description", category = {"knowncomps"}, controller = "com.obvelor.lisa.editor.CompanionController", editor = "com.obvelor.lisa.editor.BandwidthEditor" )
public class BandwidthConfig extends CompanionBase implements Serializable
{

    private static Log cat = LogFactory.getLog(BandwidthConfig.class.getName());

    public static final String BAND_TAG      = "Bandwidth";

    @com.obvelor.lisa.annotations.NonNls
    public static final String BYTES_ATTRIB  = "bytesPerSec";

    @com.obvelor.lisa.annotations.NonNls
    public static final String WEIGHT_ATTRIB = "weight";

    // One generator, seeded from the clock when the class loads, is shared by every instance.
    private static Random rand = new Random(System.currentTimeMillis());

    // Null until initialize runs; getBands then returns an empty list.
    private Element bandEl;

    // Positions of bytes per second and weight within a band array or row.
    public static final int BYTES_PER_SEC   = 0;

    public static final int WEIGHT  = 1;

    private static final long serialVersionUID = 7667881406105372233L;

    public BandwidthConfig()
    {
        super();
    }

    public String getTypeName()
    {
        return ModuleLegacy.resources.get("test.bandconf.typeNameMsg");
    }

    public void initialize(Element bandEl) throws TestDefException
    {
        this.bandEl = bandEl;
    }

    public void testStarting(TestExec ts) throws TestRunException
    {
        try
        {
            // get bandwidth number and set it for use
            String[] bandEntry = getBand();
            if (cat.isDebugEnabled()) cat.debug("Using bandwidth " + bandEntry[0]);
            // A missing or non-numeric bytesPerSec attribute, or an empty band list, throws here;
            // that includes the zero divisor in getBand. The catch wraps either case in a
            // TestRunException.
            ts.setStateValue("lisa.http.simBandwidth.bytesPerSec", new Integer(bandEntry[0]), false);    // not global
        }
        catch (Throwable t)
        {
            throw new TestRunException(ModuleLegacy.resources.get("test.bandconf.ex"), t);
        }
    }

    public void testEnded(TestExec ts) throws TestRunException
    {
    }

    /**
     * Get a bandwidth setting according to weights
     */
    public String[] getBand()
    {
        List<String[]> bands = getBands();  // assume random has been seeded, should offer ways to do directed and settable distrib
        // Math.abs keeps the remainder within 0 to size-1. Example: weights 1 and 3 give four
        // entries, so the first band is picked about one time in four.
        int index = Math.abs(rand.nextInt() % bands.size());
        String[] band = bands.get(index);
        return band;
    }

    public List<String[]> getBands()
    {
        ArrayList<String[]> bands = new ArrayList<String[]>(20);
        if (bandEl != null)
        {
            // for each bandwidth setting translate into an entry
            NodeList nl = bandEl.getElementsByTagName(BAND_TAG);
            // Stops when item returns null, that is, past the end of the list.
            for (int i = 0; true; i++)
            {
                try
                {
                    Node n = nl.item(i);
                    if (n == null) break;
                    if (n.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element e = (Element)n;
                        String band[] = new String[2];
                        band[0] = e.getAttribute(BYTES_ATTRIB);
                        band[1] = e.getAttribute(WEIGHT_ATTRIB);
                        // A weight that does not parse throws before anything is added, so that
                        // band is logged and skipped; a weight of zero or less adds nothing.
                        int count = Integer.parseInt(band[1]);
                        for (int c = 0; c < count; c++) bands.add(band);
                    }
                }
                catch (Exception ex)
                {
                    cat.error(ModuleLegacy.resources.get("test.bandconf.badread", new String[] {BAND_TAG}));
                }
            }            
        }
        if (cat.isDebugEnabled()) cat.debug("Bandwidth list has " + bands.size() + " entries.");
        return bands;
    }    
    
    public void writeSubXML(PrintWriter pw)
    {
    	if (cat.isDebugEnabled()) cat.debug("writeSubXML(pw) - enter");
    	
        // This calls the base class's getCustomParams, not the override below that converts the
        // bands.
        Object params = super.getCustomParams();

        if (cat.isDebugEnabled()) cat.debug("writeSubXML(pw) - params:" + params);
        
        if ((params != null) && (params instanceof List<?>)) 
        {
            writeSubXML(pw, (List) params);
        }
    }

    @SuppressWarnings("unchecked")
    public static void writeSubXML(PrintWriter ps, List <List<String>> rows)
    {
        String spaces="        ";
        for (List<String> row : rows) 
        {
            Object[] band = row.toArray();
            
            String weight = (String) band[1];
            // Rows with an empty weight are not written.
            if(weight.length() == 0 || weight.equals("")) continue;
            
            // print elements
            ps.print(spaces);
            ps.print("<");
            ps.print(BAND_TAG);
            ps.print(" ");
            ps.print(BYTES_ATTRIB);
            ps.print("=\"");
            // Attribute values are printed as given, without XML escaping.
            ps.print(band[0]);
            ps.print("\" ");
            ps.print(WEIGHT_ATTRIB);
            ps.print("=\"");
            ps.print(band[1]);
            ps.println("\" />");
        }
        ps.flush();
    }

    public Object getCustomParams()
    {
        try
        {
            // Any failure is logged and replaced by an empty row list.
            List<List<String>> rows = getConvertedBands();
            return rows;
        }
        catch (Throwable t)
        {
            cat.error(ModuleLegacy.resources.get("editor.bandwed.badmigrate"), t);
            return new ArrayList<List<String>>();
        }
    }

    /**
     * Convert to array of rows for table
     */
    public List<List<String>> getConvertedBands()
    {
        List<String[]> bands = getBands();
        return convert(bands);
    }

    // Relies on getBands placing each band's weight copies next to each other, so it skips
    // weight-1 entries after each one. Example: weights 2 and 1 produce [A, A, B], which becomes
    // rows [A] and [B].
    private List<List<String>> convert(List<String[]> bands)
    {
        List<List<String>> rows = new ArrayList<List<String>>();
        Iterator<String[]> bandIter = bands.iterator();
        while (bandIter.hasNext()) 
        {
            String[] band = bandIter.next();
            List<String> row = new ArrayList<String>();
            for ( int col = 0; col < band.length; col++) 
            {
                row.add(band[col]);
            }
            
            rows.add(row);
            // skip the weighted duplicates of this band
            int weight = Integer.parseInt(band[1]);
            for (int skip = 1; skip < weight;skip++) 
            {
                bandIter.next();
            }
        }
        return rows;
    }
}
