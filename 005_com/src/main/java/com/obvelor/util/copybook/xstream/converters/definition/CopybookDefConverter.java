/*
 * Reads a copybook definition element into a CopybookDef holding a tree of ItemDef nodes built
 * from nested item elements; writing one back to XML throws. unmarshal reads the filename
 * attribute, then turns only the first child element into the root item. unmarshalItemDef copies
 * every attribute onto its item and recurses into children named item in any case, skipping other
 * elements. The root item is passed down the recursion so every node records it as its copybook
 * owner.
 */
package com.obvelor.util.copybook.xstream.converters.definition;

import com.obvelor.util.copybook.beans.definition.CopybookDef;
import com.obvelor.util.copybook.beans.definition.ItemDef;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;

public class CopybookDefConverter implements Converter {
    public static final String COPYBOOK_DEF_ROOT_ELEMENT = "copybook";
    public static final String FILENAME_ATTR = "filename";

    @Override
    public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext marshallingContext) {
        // Any toXML call on a CopybookDef therefore fails with this exception.
        throw new XStreamException("Marshaling to XML is not implemented for copybook definitions");
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext) {
        CopybookDef copybookDef = new CopybookDef();

        String attrName;
        Iterator<String> attributes = reader.getAttributeNames();
        while (attributes.hasNext()) {
            attrName = attributes.next();
            // Only the filename attribute is read, with any case for the name. It is then fetched
            // by the name exactly as it appears in the XML.
            if (FILENAME_ATTR.equalsIgnoreCase(attrName)) {
                copybookDef.setFilename(reader.getAttribute(attrName));
            }
        }

        // Root node has no owner passed in, so it becomes the copybook owner of all items below it
        if (reader.hasMoreChildren()) {
            // Only the first child element is read, whatever its name; later siblings under the
            // copybook element are ignored.
            reader.moveDown();
            copybookDef.setRootNode(unmarshalItemDef(reader, null));
            reader.moveUp();
        }

        return copybookDef;
    }

    /**
     * A null rootNode marks this item as the root; recursive calls pass the root so the whole tree
     * shares one owner.
     */
    public ItemDef unmarshalItemDef(HierarchicalStreamReader reader, ItemDef rootNode) {
        ItemDef itemDef = new ItemDef();
        // For example the root gets itself as owner, and its children and grandchildren all get
        // the root.
        ItemDef copybookOwner = rootNode == null ? itemDef : rootNode;
        itemDef.setCopybookOwner(copybookOwner);

        String attrName;
        Iterator<String> attributes = reader.getAttributeNames();
        while (attributes.hasNext()) {
            attrName = attributes.next();
            itemDef.setAttribute(attrName, reader.getAttribute(attrName));
        }

        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // Non-item children are skipped, but moveUp below still runs for them so the reader
            // returns to this item's level.
            if ("item".equalsIgnoreCase(reader.getNodeName())) {
                itemDef.addChild(unmarshalItemDef(reader, copybookOwner));
            }
            reader.moveUp();
        }

        return itemDef;
    }

    @Override
    public boolean canConvert(Class aClass) {
        // Exact class match, so subclasses of CopybookDef are not handled by this converter.
        return aClass.equals(CopybookDef.class);
    }
}
