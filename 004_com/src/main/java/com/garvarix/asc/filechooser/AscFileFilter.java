package com.garvarix.asc.filechooser;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.filechooser.FileFilter;

import unnamed.StringLookup;

/**
 * Extension of the FileFilter class with more description abilities.<br>
 */
public class AscFileFilter extends FileFilter {
    private String fileNames = StringLookup.lookup("");
    private String fileExtensions;
    private static final String SEPARATOR = ";";
    private String description;
    private String cachedDescription = null;
    private boolean autoDescription;
    private Vector extensionList;
    private Vector fileNameList;
    private Icon icon;
    private boolean ignoreCase;

    
    public AscFileFilter(String fileEx, String fileNames, String description, Icon icon) {
        fileNameList = new Vector();
        extensionList = new Vector();

        fileExtensions = StringLookup.lookup("");
        cachedDescription = null;
        autoDescription = true;
        ignoreCase = true;
        this.description = description;
        this.icon = icon;

        setFileExtensions(fileEx);
        setFileNames(fileNames);
    }
    
    public AscFileFilter(String fileEx, String description) {
        this(fileEx, StringLookup.lookup(""), description, null);
    }

    

    public AscFileFilter(String fileEx, String fileNames, String description) {
        this(fileEx, fileNames, description, null);
    }
    public AscFileFilter() {
        fileNameList = new Vector();
        extensionList = new Vector();
        fileExtensions = StringLookup.lookup("");
        cachedDescription = null;
        autoDescription = true;
        ignoreCase = true;
        setFileExtensions(this.fileExtensions);
        setFileNames(this.fileNames);
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
    
    public Icon getIcon() {
        return icon;
    }
    public boolean accept(File f) {
        if (f != null) {
            if (f.isDirectory()) {
                return true;
            }
            String fileName = FileFilterUtils.getBaseName(f);
            String myExt = FileFilterUtils.getExtension(f);
            if (ignoreCase) return (FileFilterUtils.matchesAnyName(fileName.toLowerCase(), fileNameList)) && (FileFilterUtils.matchesAnyExtension(myExt.toLowerCase(), extensionList));
            else return (FileFilterUtils.matchesAnyName(fileName, fileNameList)) && (FileFilterUtils.matchesAnyExtension(myExt, extensionList));
        }

        return false;
    }

    /**
     * The string containing the resulting description of this filter.
     * When no file names are set, the list of extensions is appended
     * to the description given to this filter.
     *
     * @return description of this filter
     */
    public String getDescription() {
        if (cachedDescription == null) {
            cachedDescription = description;
            // without file names, the extension list is appended to the description
            if (autoDescription && StringLookup.lookup("").equals(fileNames)) {
                String desc = StringLookup.lookup("");

                for (int i = 0; i < extensionList.size(); i++) {
                    desc += StringLookup.lookup("") + extensionList.get(i);

                    if (i != extensionList.size() - 1) desc += StringLookup.lookup("");
                }
                desc += StringLookup.lookup("");

                cachedDescription += desc;
            }

        }
        return cachedDescription;
    }
    
    Vector getFileNameList() {return fileNameList;}
    Vector getExtensionList() {return extensionList;}

    /**
     * Sets the filemask of this filter.  All file names with matching extensions
     * will be accepted.
     *
     * @param fileEx filemask to use
     */
    public void setFileExtensions(String fileEx) {
        if (ignoreCase) fileExtensions = fileEx.toLowerCase();
        else fileExtensions = fileEx;
        extensionList.removeAllElements();
        StringTokenizer st = new StringTokenizer(fileEx, StringLookup.lookup(""));
        while (st.hasMoreTokens()) {
            String item = st.nextToken();
            extensionList.add(item);
        }
    }

    /**
     * Returns the filemask used for this filter.
     *
     * @return requested fileMask
     */
    public String getFileExtensions() {
        return fileExtensions;
    }

    /**
     * Sets the filenames of this filter.  All files with one of these file names
     * will be accepted.
     *
     * @param fileNames file names to use
     */
    public void setFileNames(String fileNames) {
        if (ignoreCase) this.fileNames = fileNames.toLowerCase();
        else this.fileNames = fileNames;
        fileNameList.removeAllElements();
        StringTokenizer st = new StringTokenizer(fileNames, StringLookup.lookup(""));
        while (st.hasMoreTokens()) {
            String item = st.nextToken();
            fileNameList.add(item);
        }
    }

    /**
     * Returns a string with filenames used for this filter.
     *
     * @return requested filenames
     */
    public String getFileNames() {
        return fileNames;
    }

    /**
     * Sets the description of this filter.  The resulting description
     * is built again on the next request.
     *
     * @param description description of this filter.
     */
    public void setDescription(String description) {
        this.description = description;
        cachedDescription = null;
    }

}
