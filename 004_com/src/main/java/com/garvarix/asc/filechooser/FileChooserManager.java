/*
 * Reads an XML configuration from a stream or a file and turns it into named, preconfigured file
 * choosers. buildFileChooser parses the reader that the constructor opened. loadConfig walks the
 * root's child elements and registers filter groups, built by parseFilterGroup and
 * createFileFilter, in one table, and choosers, built by parseFileChooser, in another. A chooser
 * finds its filter group by name among the groups loaded so far, so a group must come earlier in
 * the document than any chooser that refers to it. After building, getFileChooserById and
 * putFileChooser read and write the chooser table.
 */
package com.garvarix.asc.filechooser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import unnamed.StringLookup;

public class FileChooserManager  {

    /**
     * Pairs a parsed group's name with its settings until loadConfig stores the settings under
     * that name.
     */
    private class FilterGroupInfo {
        public FilterSettings filterSet;
        public String name;
    }

    /**
     * Pairs a parsed chooser with its name until loadConfig stores it in fileChoosers.
     */
    private class FileChooserInfo {
        public String name;
        public JAscFileChooser chooser;
    }

    /**
     * Maps chooser name to JAscFileChooser; loadConfig and putFileChooser fill it, and
     * getFileChooserById reads it.
     */
    private Hashtable fileChoosers;
    /**
     * Maps group name to FilterSettings. Every chooser that names a group receives the same
     * FilterSettings instance, so those choosers share its filter objects.
     */
    private Hashtable filterGroups = new Hashtable();
    /**
     * Counter behind generateId. It starts at 1 and rises on each call, so the first generated id
     * ends in 1 and the next in 2.
     */
    private int nextId = 1;
    /**
     * Returns null when no chooser is registered under the id, which includes every id before
     * buildFileChooser has run.
     */
    public JAscFileChooser getFileChooserById(String id) {
        return (JAscFileChooser)fileChoosers.get(id);
    }

    /**
     * Resolves a group reference through the attribute that holds the group name. It throws when
     * the attribute is absent or when no group of that name has been loaded yet, which ties the
     * lookup to document order in loadConfig.
     */
    private FilterSettings findFilterGroup(Node filterGroupNode) throws Exception {
        NamedNodeMap attrs = filterGroupNode.getAttributes();
        if (attrs.getNamedItem(StringLookup.lookup("")) != null) {
            String groupId = attrs.getNamedItem(StringLookup.lookup("")).getNodeValue();
            FilterSettings settings = (FilterSettings) filterGroups.get(groupId);
            if (settings == null)
                throw new Exception(StringLookup.lookup("")+groupId+StringLookup.lookup(""));
            return settings;
        } else {
            throw new Exception(StringLookup.lookup(""));
        }
    }

    /**
     * Builds a group name from a looked-up prefix and the counter; only parseFilterGroup calls it,
     * and only when a group may go without a name.
     */
    private String generateId() {
        return StringLookup.lookup("")+(nextId++);
    }

    /**
     * Parses the configuration from the reader opened in the constructor and reads it to its end,
     * so the configured choosers exist only after this returns.
     */
    public void buildFileChooser() throws Exception {
        loadConfig(reader);
    }

    /**
     * Accepts two spellings for true and two for false, each compared ignoring case. Any other
     * value, null included, throws, so one bad flag stops the whole load.
     */
    private boolean parseBoolean(String value) throws Exception {
        if (StringLookup.lookup("").equalsIgnoreCase(value) || StringLookup.lookup("").equalsIgnoreCase(value)) return true;
        if (StringLookup.lookup("").equalsIgnoreCase(value) || StringLookup.lookup("").equalsIgnoreCase(value)) return false;
        throw new Exception(StringLookup.lookup(""));
    }

    /**
     * Builds one filter from a filter element. Each of the four optional attributes overrides only
     * its own setting on a default filter: extensions, names, description or icon.
     */
    private AscFileFilter createFileFilter(Node filterNode, String prefix) throws Exception {
        // Any attribute missing below leaves the value that the no-argument constructor set.
        AscFileFilter f = new AscFileFilter();
        String name;
        NamedNodeMap attrs = filterNode.getAttributes();
        if (attrs.getNamedItem(StringLookup.lookup("")) != null) {
            name = attrs.getNamedItem(StringLookup.lookup("")).getNodeValue();
            f.setFileExtensions(name);
        }
        if (attrs.getNamedItem(StringLookup.lookup("")) != null) {
            name = attrs.getNamedItem(StringLookup.lookup("")).getNodeValue();
            f.setFileNames(name);
        }
        if (attrs.getNamedItem(StringLookup.lookup("")) != null) {
            name = attrs.getNamedItem(StringLookup.lookup("")).getNodeValue();
            f.setDescription(name);
        }
        // The icon name is first resolved on the class loader as given. If that throws and the
        // section gave a prefix, the name is retried under the prefix; a second failure throws
        // with both names in its message, and a missing prefix makes the first failure throw at
        // once.
        if (attrs.getNamedItem(StringLookup.lookup("")) != null) {
            String iconName = attrs.getNamedItem(StringLookup.lookup("")).getNodeValue();
            ImageIcon icon = null;
            try {
                icon = new ImageIcon(this.getClass().getClassLoader().getResource(iconName));
            } catch (Exception e) {
                if (prefix == null) throw new Exception(StringLookup.lookup("")+iconName+StringLookup.lookup(""));
                try {
                    icon = new ImageIcon(this.getClass().getClassLoader().getResource(prefix+StringLookup.lookup("")+iconName));
                } catch (Exception e1) {
                    throw new Exception (StringLookup.lookup("")+iconName+StringLookup.lookup("")+prefix+StringLookup.lookup("")+iconName+StringLookup.lookup(""));
                }
            }
            f.setIcon(icon);
        }
        return f;
    }

    /**
     * Set once by a constructor and consumed by buildFileChooser.
     */
    private Reader reader;

    /**
     * Decodes the stream with the platform default charset.
     */
    private static Reader openReader(InputStream s) throws Exception {
        return new InputStreamReader(s);
    }

    /**
     * FileReader also decodes with the platform default charset.
     */
    private static Reader openFileReader(String fileName) throws Exception {
        return new BufferedReader(new FileReader(fileName));
    }

    /**
     * Only opens the reader; nothing is parsed until buildFileChooser is called.
     */
    public FileChooserManager(InputStream s) throws Exception {
        fileChoosers = new Hashtable();
        reader = openReader(s);
    }

    /**
     * A missing or unreadable file makes this constructor throw, before any parsing.
     */
    public FileChooserManager(String fileName) throws Exception {
        fileChoosers = new Hashtable();
        reader = openFileReader(fileName);
    }

    /**
     * Requires a name, so a group without one throws instead of getting a generated id.
     */
    private FilterGroupInfo parseFilterGroup(Node filterGroupNode, String prefix) throws Exception {
        return parseFilterGroup(filterGroupNode, prefix, false);
    }



    /**
     * Builds one group's settings: the name attribute, or a generated id when allowNameEmpty
     * holds, two optional flags read through parseBoolean, and one AscFileFilter for each child
     * whose tag matches the filter name, kept in document order. Other child nodes are skipped,
     * and the prefix goes on to createFileFilter for icon lookups.
     */
    private FilterGroupInfo parseFilterGroup(Node filterGroupNode, String prefix, boolean allowNameEmpty) throws Exception {
        FilterGroupInfo filterGroup = new FilterGroupInfo();
        NamedNodeMap attrs = filterGroupNode.getAttributes();
        if (attrs.getNamedItem(StringLookup.lookup("")) != null) {
            filterGroup.name = attrs.getNamedItem(StringLookup.lookup("")).getNodeValue();
        } else {
            if (allowNameEmpty) {
                filterGroup.name = generateId();
            } else throw new Exception(StringLookup.lookup(""));
        }
        // A flag left unset keeps the FilterSettings default of false.
        filterGroup.filterSet = new FilterSettings();
        if (attrs.getNamedItem(StringLookup.lookup("")) != null) {
            String enabled = attrs.getNamedItem(StringLookup.lookup("")).getNodeValue();
            filterGroup.filterSet.setFileHidingEnabled(parseBoolean(enabled));
        }
        if (attrs.getNamedItem(StringLookup.lookup("")) != null) {
            String enabled = attrs.getNamedItem(StringLookup.lookup("")).getNodeValue();
            filterGroup.filterSet.setAcceptAllFileFilterUsed(parseBoolean(enabled));
        }
        NodeList filterNodes = filterGroupNode.getChildNodes();
        for (int i = 0; i < filterNodes.getLength(); i++) {
            Node filterNode = filterNodes.item(i);
            String filterNodeName = filterNode.getNodeName();
            if (StringLookup.lookup("").equalsIgnoreCase(filterNodeName))
                filterGroup.filterSet.addFilter(createFileFilter(filterNode, prefix));

        }
        return filterGroup;
    }

    /**
     * Requires a name attribute and throws without one. Each child node is handled by its name,
     * ignoring case: one name is skipped, one attaches a filter group, one sets the selection mode
     * and multi-selection, and one sets the start directory. Children with other names are
     * ignored, and a later child overrides an earlier one for the same setting.
     */
    private FileChooserInfo parseFileChooser(Node fileChooserNode) throws Exception {
        FileChooserInfo fileChooser = new FileChooserInfo();
        NamedNodeMap chooserAttrs = fileChooserNode.getAttributes();
        if (chooserAttrs.getNamedItem(StringLookup.lookup("")) != null) {
            fileChooser.name = chooserAttrs.getNamedItem(StringLookup.lookup("")).getNodeValue();
            fileChooser.chooser = new JAscFileChooser();
            NodeList chooserSettings = fileChooserNode.getChildNodes();
            for (int i = 0; i < chooserSettings.getLength(); i++) {
                Node n = chooserSettings.item(i);
                String setting = n.getNodeName();
                if (StringLookup.lookup("").equalsIgnoreCase(setting)) continue;
                if (StringLookup.lookup("").equalsIgnoreCase(setting)) fileChooser.chooser.setFilterSet(findFilterGroup(n));
                else if (StringLookup.lookup("").equalsIgnoreCase(setting)) {
                    if (n.getAttributes().getNamedItem(StringLookup.lookup("")) != null) {
                        String modeAsString = n.getAttributes().getNamedItem(StringLookup.lookup("")).getNodeValue();
                        // Only three mode values are recognised. Any other value leaves the
                        // chooser's mode unchanged and raises no error.
                        if (StringLookup.lookup("").equalsIgnoreCase(modeAsString)) fileChooser.chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        else if (StringLookup.lookup("").equalsIgnoreCase(modeAsString)) fileChooser.chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                        else if (StringLookup.lookup("").equalsIgnoreCase(modeAsString)) fileChooser.chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                    }
                    if (n.getAttributes().getNamedItem(StringLookup.lookup("")) != null) {
                        String multiSelectString = n.getAttributes().getNamedItem(StringLookup.lookup("")).getNodeValue();
                        fileChooser.chooser.setMultiSelectionEnabled(parseBoolean(multiSelectString));
                    }
                }
                else if (StringLookup.lookup("").equalsIgnoreCase(setting)) {
                    if (n.getAttributes().getNamedItem(StringLookup.lookup("")) != null) {
                        String startDir = n.getAttributes().getNamedItem(StringLookup.lookup("")).getNodeValue();
                        // The path is used as given, with no check that it exists.
                        File dir = new File(startDir);
                        fileChooser.chooser.setCurrentDirectory(dir);
                    }
                }
            }

        } else throw new Exception(StringLookup.lookup(""));
        return fileChooser;
    }


    /**
     * Only direct children of the root are examined. Filter-group sections register each group
     * under its name, and chooser sections register each chooser. A duplicate name in either table
     * throws and ends the load, and the entries added before it stay in place. Names are checked
     * against the whole chooser table, so a chooser already stored with putFileChooser also blocks
     * a configured chooser of the same name.
     */
    private void loadConfig(Reader r) throws IOException, Exception, ParserConfigurationException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // external entities are not resolved while reading the configuration
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();

        Document doc = db.parse(new InputSource(r));
        Element root = doc.getDocumentElement();

        NodeList list = root.getChildNodes();

        for (int i = 0; i < list.getLength(); i++) {
            if (StringLookup.lookup("").equalsIgnoreCase(list.item(i).getNodeName())) {
                Element filterGroups = (Element)list.item(i);
                NamedNodeMap fgAttrs = filterGroups.getAttributes();
                // The section's optional prefix applies to the icon lookups of every group within
                // that section.
                String prefix = null;
                if (fgAttrs.getNamedItem(StringLookup.lookup("")) != null) prefix = fgAttrs.getNamedItem(StringLookup.lookup("")).getNodeValue();
                NodeList fgItems = filterGroups.getChildNodes();

                for (int j = 0; j < fgItems.getLength(); j++) {
                    if (StringLookup.lookup("").equalsIgnoreCase(fgItems.item(j).getNodeName())) {
                        FilterGroupInfo filterGroup = parseFilterGroup(fgItems.item(j), prefix );
                        // Group names must be unique across all sections, not only within one.
                        if (this.filterGroups.get(filterGroup.name) != null) {
                            throw new Exception(StringLookup.lookup("")+filterGroup.name+StringLookup.lookup(""));
                        }
                        this.filterGroups.put(filterGroup.name, filterGroup.filterSet);
                    }
                }
            } else if (StringLookup.lookup("").equalsIgnoreCase(list.item(i).getNodeName())) {
                Element fileChooserNodes = (Element)list.item(i);
                NodeList chItems = fileChooserNodes.getChildNodes();

                for (int j = 0; j < chItems.getLength(); j++) {
                    if (StringLookup.lookup("").equalsIgnoreCase(chItems.item(j).getNodeName())) {
                        FileChooserInfo fileChooser = parseFileChooser(chItems.item(j));
                        if (fileChoosers.get(fileChooser.name) != null) throw new Exception(StringLookup.lookup("")+fileChooser.name+StringLookup.lookup(""));
                        fileChoosers.put(fileChooser.name, fileChooser.chooser);
                    }
                }
            }
        }
    }

    /**
     * Unlike loadConfig, this silently replaces an existing entry. It returns the chooser
     * previously stored under the name, or null.
     */
    public JAscFileChooser putFileChooser(String name, JAscFileChooser fileChooser) {
        return (JAscFileChooser)fileChoosers.put(name, fileChooser);
    }
}
