package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.editor.Intersections;
import com.obvelor.util.Dependencies;
import com.obvelor.util.StrUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents the details of a text body editor.
 */
public final class TBEInfo {

    private static final Log log = LogFactory.getLog(TBEInfo.class.getName());
    private static final Map<String, TBEInfo> classNameToTBEInfoMap = new LinkedHashMap<>();
    private static final Map<String, TBEInfo> nameToTBEInfoMap = new LinkedHashMap<>();

    private String name;
    private String className;
    private String description;

    static {
        // Each class in the "vseTextBodyEditors" category is registered once, when this class is
        // loaded, in category order, which the linked maps keep.
        Properties map = Intersections.getTypeMap();
        for (String className : Intersections.getNodesInCategory("vseTextBodyEditors")) {
            String str = map.getProperty(className);
            // A class name missing from the type map falls back to a system property of the same
            // name.
            if (str == null) {
                str = System.getProperty(className);
            }
            // The value is read as comma-separated pieces: the first is the display name, the
            // second the description. Fewer than two pieces makes this initializer fail.
            String[] pieces = StrUtil.makeArrayFromCommas(str);
            TBEInfo tbeInfo = new TBEInfo(pieces[0], className, pieces[1]);
            classNameToTBEInfoMap.put(className, tbeInfo);
            // The second map is keyed by display name; if two editors share a name, the later one
            // replaces the earlier in this map.
            nameToTBEInfoMap.put(tbeInfo.toString(), tbeInfo);
        }
    }

    /**
     * Returns the text body editor details for the given full-class-name.
     */
    public static final TBEInfo getInfo(String className) {
        return classNameToTBEInfoMap.get(className);
    }

    /**
     * Returns the text body editor details for the given name.
     */
    public static final TBEInfo getInfoByName(String name) {
        return nameToTBEInfoMap.get(name);
    }

    /**
     * Returns an array of all the registered text body editors.
     */
    public static final TBEInfo[] getAllInfos() {
        int size = classNameToTBEInfoMap.size();
        return classNameToTBEInfoMap.values().toArray(new TBEInfo[size]);
    }

    private TBEInfo(String name, String className, String description) {
        this.name = name;
        this.className = className;
        this.description = description;
    }

    public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Creates and returns an instance of the TextBodyEditor described by this instance.
     */
    public TextEditor createEditor() {
        try {
            // The class is loaded through the dependency class loader; any failure, including a
            // class that is not a TextEditor, becomes a RuntimeException naming this editor.
            return (TextEditor) Class.forName(className, true, Dependencies.getClassLoader()).newInstance();
        } catch (Throwable th) {
            throw new RuntimeException("Cannot create an editor instance for " + this, th);
        }
    }

    public String toString() {
        return name;
    }
}
