package com.obvelor.util.copybook;

import com.google.common.base.Joiner;
import com.google.common.primitives.Bytes;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.copybook.beans.AbstractItem;
import com.obvelor.util.copybook.beans.definition.CopybookDef;
import com.obvelor.util.copybook.beans.definition.ItemDef;
import com.obvelor.util.copybook.beans.payload.Copybook;
import com.obvelor.util.copybook.beans.payload.Item;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts between copybook payloads and a special XML data structure (see Copybook) used to provide those payloads
 * to calling code
 */
public class PayloadHelper
{
    private static final Log log = LogFactory.getLog(PayloadHelper.class.getName());

    /**
     * Held as a ThreadLocal so each thread can use its own encoding through a shared helper.
     */
    private ThreadLocal<String>  encoding;
    
    /**
     * Whether the origin length of each field is checked against the copybook definition.
     */
    private ThreadLocal<Boolean>            validateFieldLengths;

    /**
     * Constructs a new PayloadHelper that will use the given encoding for defaults
     */
    public PayloadHelper(ThreadLocal<String> encoding, ThreadLocal<Boolean> validateFieldLengths)
    {
        this.encoding = encoding;
        this.validateFieldLengths = validateFieldLengths;
    }

    public boolean isValidateFieldLengths() {
        Boolean validate = this.validateFieldLengths.get();
        // An unset thread-local counts as false.
        return validate == null ? false : validate;
    }

    public void setValidateFieldLengths(ThreadLocal<Boolean> validateFieldLengths) {
        this.validateFieldLengths = validateFieldLengths;
    }

    public void setEncoding(ThreadLocal<String> encoding) {
        this.encoding = encoding;
    }

    /**
     * Converts a raw payload according to a copybook definition into our Copybook data structure.
     * 
     * @param payload the raw copybook payload that will be converted into a Copybook. 
     * @param copybookDef the definition of the Copybook passed in as a byte[]
     * @param lengthAdj receives the shift of the copybook length caused by OCCURS DEPENDING ON
     * @return Copybook the result of converting.
     */
    public Copybook convertRawCopybookPayloadToObject(byte[] payload, CopybookDef copybookDef, AtomicInteger lengthAdj) 
    {
        Copybook copybook = new Copybook();
        if (log.isDebugEnabled())
        {
            log.debug("Converting raw payload to an object using " + copybookDef.getRootNode().getAttribute("name"));
        }
        
        try
        {
            if (log.isTraceEnabled())
            {
                log.trace("payload: '" + StrUtils.encodedString(payload, this.encoding) + "'");
            }
            ItemDef copybookDefRoot = copybookDef.getRootNode();
            copybook.setName(copybookDefRoot.getAttribute("name"));
            
            List<ItemDef> itemDefs = copybookDefRoot.getChildren();
            
            int offsetAdjustment = 0;
            
            for (ItemDef itemDef : itemDefs)
            {
                // Each top-level item returns the shift its OCCURS DEPENDING ON introduced; the
                // shifts accumulate so every later item is read at its definition position plus
                // all earlier shifts.
                offsetAdjustment += handleItem(payload, copybook, itemDef, offsetAdjustment);
            }
            lengthAdj.set(offsetAdjustment);
        }
        catch (Exception e)
        {
            StringBuilder errorMessage = new StringBuilder("Error parsing copybook payload: '");
            try{
                errorMessage.append(StrUtils.encodedString(payload, this.encoding));
            }catch(UnsupportedEncodingException ignore){
                errorMessage.append("Byte[]{");
                Joiner.on(',').appendTo(errorMessage, Bytes.asList(payload));
                errorMessage.append("}");
            }
            errorMessage.append("' ").append(e.getMessage());
            log.error(errorMessage.toString(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
        
        return copybook;
    }

    /**
     * Handle an item, and possibly those children of it.
     * 
     * @param payload the buffer of data that is driving the conversion process
     * @param copybook the Copybook item that owns the conversion process
     * @param itemDef the definition item for this field
     * @param positionOffset the current shift in position (used for copybooks where an OCCURS will shift already parsed data)
     * @return the value that positionOffset should be adjusted by in the next run
     * @throws Exception if there is a problem
     */
    private int handleItem(byte[] payload, Copybook copybook, ItemDef itemDef, int positionOffset) throws Exception
    {    
        return handleItem(payload, copybook, copybook, itemDef, positionOffset);
    }
    
    private int handleItem(byte[] payload, Copybook copybook, AbstractItem<Item> parent, ItemDef itemDef, int positionOffset) throws Exception
    {
        if (log.isTraceEnabled())
        {
            log.trace("Handling " + itemDef.getAttribute("name"));
        }
        
        // Definition positions assume every OCCURS is at its maximum; positionOffset corrects for
        // smaller actual counts earlier in the payload.
        int position = Integer.parseInt(itemDef.getAttribute("position")) + positionOffset;
        int storageLength = Integer.parseInt(itemDef.getAttribute("storage-length"));
        
        MutableInt occursMI = new MutableInt(); // number of elements of this type that are defined by this occurrence
        MutableInt futureOffsetMI = new MutableInt(); // offset that set for parent call going forward
        
        getOccursAndOffset(itemDef, copybook, storageLength, occursMI, futureOffsetMI);
        
        int occurs = occursMI.intValue();
        int futureOffset = futureOffsetMI.intValue();

        String payloadElementName = null;
        
        Item payloadItem = new Item();
        try
        {
            // Create an Item and store some attributes
            payloadElementName = itemDef.getName();
            payloadItem.setName(payloadElementName);
            parent.addChild(payloadItem);
            payloadItem.setCopybookOwner(copybook);
            
            if (itemDef.isGrouping())
            {
                if (log.isTraceEnabled())
                {
                    log.trace("Item " + payloadElementName + " is grouping");
                }
                
                payloadItem.setGrouping(true);
                
                List<ItemDef> children = itemDef.getChildren();

                for (int i = 0; i < occurs; i++)
                {
                    // Each occurrence of a group starts storageLength bytes after the previous
                    // one, on top of the shift inherited from earlier items.
                    int offset = storageLength*i + positionOffset;
                    
                    for (ItemDef childDef : children)
                    {
                        // Shifts from nested DEPENDING ON items are added to this item's own shift
                        // and passed up to the caller.
                        futureOffset += handleItem(payload, copybook, payloadItem, childDef, offset);
                    }
                }
            }
            else if (!itemDef.hasOccurs())
            {
                // Item is not a grouping and does not have an OCCURS, so it is just a single item.
                if (log.isTraceEnabled())
                {
                    log.trace("Item " + payloadElementName + " is just a single item.");
                }
                handleSingleInstanceOfItem(itemDef, position, payload, payloadItem);
            }
            else
            {
                if (log.isTraceEnabled())
                {
                    log.trace("Item " + payloadElementName + " is not a grouping, but does have an OCCURS.");
                }
                
                for (int i = 0; i < occurs; i++)
                {
                    int posOffset = storageLength * i;
                    
                    int startPos = position + posOffset;
                    
                    Item payloadChild = new Item();
                    
                    payloadChild.setName(payloadElementName + "_" + (i + 1));
                    payloadItem.addChild(payloadChild);
                    handleSingleInstanceOfItem(itemDef, startPos, payload, payloadChild);
                }
            }
        }
        catch (Exception e)
        {
            // The partly built item is detached so a failed parse does not leave a half-filled
            // element in the parent.
            parent.removeChild(payloadItem);
            
            String errorMessage = "Error parsing payload at element '" + payloadElementName + "': " + e.getMessage();
            log.error(errorMessage, e);
            throw new Exception(errorMessage, e);
        }
        
        return futureOffset;
    }

    /**
     * Sets the occurs and offset parameters based on the OCCURS and DEPENDING ON clauses of the item definition.
     * @param itemDef the definition item for this field
     * @param copybook the item used to look up the DEPENDING ON field
     * @param storageLength the storage length of one occurrence
     * @param occurs receives the actual number of occurrences
     * @param futureOffset receives the shift caused by occurrences missing up to the maximum
     * @throws Exception if the DEPENDING ON value is invalid or out of range
     */
    private void getOccursAndOffset(ItemDef itemDef,
                                    AbstractItem<Item> copybook,
                                    int storageLength,
                                    MutableInt occurs,
                                    MutableInt futureOffset) throws Exception
    {
        // Starts at the declared maximum; without DEPENDING ON this count is used unchanged and
        // the shift stays zero.
        occurs.setValue(itemDef.getOccurs()); // this is what it may occur

        futureOffset.setValue(0);
        
        if (itemDef.hasAttribute("depending-on"))
        {
            // This item uses OCCURS <x> to <y> DEPENDING ON <field>            
            if (log.isTraceEnabled())
            {
                log.trace("Item " + itemDef.getName() + " uses OCCURS DEPENDING ON");
            }
            
            String depOnField = itemDef.getAttribute("depending-on");
            
            int minOccurs = NumberUtils.toInt(itemDef.getAttribute("occurs-min"));
            
            int maxOccurs = occurs.intValue();
            
            if (log.isTraceEnabled())
            {
                log.trace("Depends on " + depOnField + ", with min occurs: " + minOccurs + ", max occurs: " + maxOccurs);
            }
            
            
            Item depOnItem = copybook.findChild(depOnField);
            
            // Binary (hex) values cannot be parsed as a count, so only display fields may drive
            // DEPENDING ON.
            if (!depOnItem.isBinary())
            {
                int occurValue = 0;
                try {
                    // The DEPENDING ON field must already be parsed, since findChild searches the
                    // items built so far; it has to appear earlier in the payload than the item
                    // that depends on it.
                    occurValue = Integer.parseInt(depOnItem.getValue());
                }catch(NumberFormatException e){
                    ItemDef depOnItemDef = itemDef.getCopybookOwner().findChild(depOnItem.getName());
                    // A non-numeric value is tolerated only when the field is not declared numeric
                    // and is blank; that case counts as zero occurrences.
                    if(depOnItemDef.hasAttribute("numeric") || !StrUtils.isEmpty(depOnItem.getValue()))
                        throw e;
                }
                occurs.setValue(occurValue);            

                if (log.isTraceEnabled())
                {
                    log.trace("Actually occurring: " + occurs.intValue());
                }
                    
                if (occurs.intValue() < minOccurs)
                {
                    throw new Exception("The value in " + depOnField + " (" + occurs.intValue() + ") " +
                            "is less than the defined minimum number of OCCURS for " + itemDef.getName() +
                            " (" + minOccurs + ").");
                }

                if (occurs.intValue() > maxOccurs)
                {
                    throw new Exception("The value in " + depOnField + " (" + occurs.intValue() + ") " +
                            "is greater than the defined maximum number of OCCURS for " + itemDef.getName() +
                            " (" + maxOccurs + ").");
                }
                    
                int lessThanMax = maxOccurs - occurs.intValue();
                // A negative shift equal to the unused maximum occurrences. Example: storageLength
                // 10, max 5, actual 3 gives -20, so later fields are read 20 bytes earlier than
                // their definition positions.
                futureOffset.setValue(storageLength * lessThanMax * -1);

                if (log.isTraceEnabled())
                {
                    log.trace("So, setting the future offset to: " + futureOffset.intValue());
                }
            }
            else
            {
                throw new Exception("Fields used in DEPENDING ON clauses can only be unsigned DISPLAY numeric fields."
                    + "  Please open a support request if you need support for"
                    + "other types of numeric fields.");
            }
        }
    }
    
    /**
     * Reads a single field from the payload into the given item, as text or as a hex string for binary data.
     * @throws UnsupportedEncodingException if the encoding is not supported
     */
    private void handleSingleInstanceOfItem(ItemDef def, int position, byte[] payload, Item item) throws UnsupportedEncodingException
    {
        String usage = def.getAttribute("usage");
        int len = Integer.parseInt(def.getAttribute("storage-length"));
        
        boolean isNumeric = BooleanUtils.toBoolean(def.getAttribute("numeric"));
        boolean numericSigned = BooleanUtils.toBoolean(def.getAttribute("signed"));
        
        // Position is probably 1-based...take that into account.
        int start = position - 1;
        
        int end = position + len - 1;

        // subarray clamps to the payload bounds, so a short payload gives a shorter value and
        // originLength records the actual number of bytes read.
        byte[] value = ArrayUtils.subarray(payload, start, end);
        int originLength = value.length;
        int leftPadLength = 0;
        String payloadValue;
        // Computational fields and signed numerics are kept as hex because their bytes are not
        // plain text in the encoding.
        if (!StringUtils.containsIgnoreCase(usage, "computational") && (!isNumeric || !numericSigned))
        {
            payloadValue = StrUtils.encodedString(value, encoding);
            // Trailing whitespace is measured in encoded bytes, not chars, so the count matches
            // originLength for multi-byte encodings. Example: "  AB  " in a single-byte encoding
            // gives originLength 6, stripped-end length 4, so rightPadLength 2.
            int rightPadLength = originLength - StrUtils.encodedBytes(StringUtils.stripEnd(payloadValue, null), encoding).length;
                
            // Continuing the example, fully stripped "AB" is 2 bytes, so leftPadLength = 6 - 2 - 2
            // = 2. appendPayload uses this to restore leading blanks.
            leftPadLength = originLength - rightPadLength - StrUtils.encodedBytes(StringUtils.strip(payloadValue), encoding).length;
        }
        else
        {
            payloadValue = StrUtils.byteArrayToHexString(value);
            
            // Set the binary property to true so that we can properly translate to hex later.
            item.setBinary(true);
        }
        
        item.setOriginLength(value.length);
        item.setLeftPadLength(leftPadLength);

        // Values containing bytes that are not valid in XML are stored as hex and flagged binary
        // so they survive the XML round trip.
        if (XMLUtils.isAllSafeXMLBytes(payloadValue))
        {
            payloadValue = StringUtils.strip(payloadValue);
            item.setValue(payloadValue);
        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug("Copybook payload contains non-ASCII - converting the byte[] at element '" + item.getName() + "' to a hex string.");
            }
            // This step hex-encodes the decoded string using the platform default charset, not the
            // payload bytes themselves.
            payloadValue = StrUtils.byteArrayToHexString(payloadValue.getBytes());
            item.setBinary(true);
            item.setValue(payloadValue);
        }

        if (log.isTraceEnabled())
        {
            log.trace("Set " + item.getName() + ", value: " + item.getValue());
        }
    }
    
    /**
     * Converts a copybook out of XML and back to its raw format.
     */
    public List<Byte> convertCopybookObjectToRawPayload(Copybook copybook, CopybookDef copybookDef) throws Exception
    {       
        if (log.isDebugEnabled())
        {
            log.debug("Converting from Object back to raw for " + copybook.getName());
        }
        
        StringBuilder payloadBuilder = new StringBuilder();
        try
        {
            ItemDef copybookDefRoot = copybookDef.getRootNode();
            
            convertCopybookToRawPayload(payloadBuilder, copybookDefRoot, copybook);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
        
        return Bytes.asList(StrUtils.encodedBytes(payloadBuilder.toString(), encoding));
    }

    private void convertCopybookToRawPayload(StringBuilder payloadBuilder, ItemDef copybookItemDef, Copybook payloadCopybook) throws Exception
    {
        // The root must be a plain group; a root with OCCURS or a non-group root is rejected.
        if (copybookItemDef.isGrouping() && !copybookItemDef.hasOccurs())
        {
            convertItemToRawPayload(payloadBuilder, copybookItemDef, payloadCopybook);
        }
        else
        {
            StringBuilder errorMsg = new StringBuilder("Could not convert payload back to raw for copybook '");
            errorMsg.append(payloadCopybook.getName());
            errorMsg.append("'.");
            if (!copybookItemDef.isGrouping())
            {
                errorMsg.append("The ItemDef for the copybook doesn't appear to be a grouping.");
            } else {
                errorMsg.append("The ItemDef for the copybook declares an OCCURS, that isn't valid.");
            }
            RuntimeException e = new RuntimeException(errorMsg.toString());
            log.error(e.getMessage(), e);
            throw e;
        }
    }
    
    private void convertItemToRawPayload(StringBuilder payloadBuilder, ItemDef itemDef, AbstractItem<Item> payloadItem) throws Exception
    {
        if (log.isTraceEnabled())
        {
            log.trace("Converting item " + payloadItem.getName() + " to raw.");
        }
        StringBuilder errors = new StringBuilder();
        if (!itemAndDefParallel(payloadItem, itemDef, errors))
        {
            RuntimeException e = new RuntimeException("Copybook definition and copybook payload do not match for element: " + payloadItem.getName());
            log.error(errors.toString(), e);
            throw e;
        }
        
        if (itemDef.hasAttribute("redefines"))
        {
            if (log.isTraceEnabled())
            {
                log.trace(payloadItem.getName() + " is a REDEFINES and will be ignored.");
            }
            // The REDEFINES statement is explicitly declared.  Let's skip these so that we don't get
            // repeated elements.
            return;
        }
        
        if (itemDef.hasOccurs() && payloadItem.isGrouping())
        {
            List<Item> payloadItemChildren = payloadItem.getChildren();
            
            if (itemDef.isGrouping())
            {
                if (log.isTraceEnabled())
                {
                    log.trace(payloadItem.getName() + " is a grouping with an OCCURS");
                }
                
                List<ItemDef> itemDefChildren = itemDef.getChildren();
                
                // How many times did this "occur" in the payload? 
                for (int i = 0; i < payloadItemChildren.size(); i++)
                {
                    // Payload children of a repeated group are stored flat, one full set per
                    // occurrence, so the definition child is chosen by cycling. Example: 3
                    // definition children and 6 payload children map 0,1,2,0,1,2.
                    int defIndex = i % itemDefChildren.size();
                    ItemDef defToUse = itemDefChildren.get(defIndex);
                
                    Item payloadToUse = payloadItemChildren.get(i);
    
                    convertItemToRawPayload(payloadBuilder, defToUse, payloadToUse);
                }
            }
            else
            {
                if (log.isTraceEnabled())
                {
                    log.trace(payloadItem.getName() + " has an OCCURS but isn't a grouping");
                }

                for (Item aPayloadItemChildren : payloadItemChildren) {
                    convertItemToRawPayload(payloadBuilder, itemDef, aPayloadItemChildren);
                }
            }
        }
        else
        {            
            if (itemDef.isGrouping() && !itemDef.hasOccurs())
            {
                if (log.isTraceEnabled())
                {
                    log.trace(payloadItem.getName() + " is a grouping without an OCCURS");
                }
                Iterator<Item> payloadItemIterator = payloadItem.getChildren().iterator();
                for (Iterator<ItemDef> itemDefIterator = itemDef.getChildren().iterator();
                        itemDefIterator.hasNext();)
                {
                    ItemDef childItemDef = itemDefIterator.next();
                    // Definition and payload children are walked in lockstep; itemAndDefParallel
                    // ran before this loop to check that their shapes agree.
                    Item childItem = payloadItemIterator.next();
                    convertItemToRawPayload(payloadBuilder, childItemDef, childItem);
                }
            }
            else
            {
                // The DEPENDING ON item is skipped here rather than emitted as a leaf.
                if (!itemDef.hasAttribute("depending-on"))
                {
                    appendPayload(payloadBuilder, itemDef, (Item) payloadItem);
                }
            }
        }
    }
    
    /**
     * Checks whether a payload item matches the structure of its definition.
     * 
     * @param item the payload item
     * @param itemDef the item definition
     * @param errors receives a description of any mismatch
     * @return true if the structure and occurrences of the item and itemdef match
     * @throws Exception 
     */
    private boolean itemAndDefParallel(AbstractItem<Item> item, ItemDef itemDef, StringBuilder errors) throws Exception
    {
        // These should both be true or both false.
        if (!itemDef.isGrouping() && item.isGrouping() && !itemDef.hasOccurs()) {
            errors.append("Payload item is a grouping, but item definition is not.");
            return false;
        }
        
        if (item.isGrouping())
        {
            return childGroupLengthsParallel(item, itemDef, errors);
        }
        if (!itemDef.isGrouping()) {
            return true;
        }
        // A DEPENDING ON group is compared by its actual count of children rather than rejected.
        if(itemDef.hasOccurs() && itemDef.hasAttribute("depending-on")) {
            // handle this differently - more than one is possible
            return childGroupLengthsParallel(item, itemDef, errors);
        }
        
        errors.append("Item definition is a grouping, but payload item is not.");
        return false;
    }
    
    private boolean childGroupLengthsParallel(AbstractItem<Item> item, ItemDef itemDef, StringBuilder errors) throws Exception
    {
        MutableInt occursMI = new MutableInt();
        
        // Storage length 0 is passed because only the occurrence count is needed here, not the
        // shift.
        getOccursAndOffset(itemDef, item.getCopybookOwner(), 0, occursMI, new MutableInt());
        
        int occurs = occursMI.intValue();

        int itemDefChildrenSize = itemDef.isGrouping() ? itemDef.getChildren().size() : 1;
        // The expected child count is children per occurrence times the occurrence count; a
        // non-grouping item with OCCURS has one child per occurrence.
        int numItemDefChildren = itemDefChildrenSize * occurs;
                
        int numItemChildren = item.getChildren().size();
        
        if (numItemDefChildren > numItemChildren)
        {
            errors.append("Item definition defines more children than the payload item contains");
            return false;
        }
        
        if (numItemDefChildren < numItemChildren)
        {
            errors.append("Payload item contains more children than the item definition allows for.");
            return false;
        }
        
        return true;
    }

    private void appendPayload(StringBuilder payloadBuilder, ItemDef itemDef, Item payloadItem) throws Exception
    {
        // At this point, we are at a leaf of the XML tree, so we need to start
        // appending payload. 
        if (payloadItem != null)
        {
            String payloadValue = payloadItem.getValue();
                
            if (payloadItem.isBinary())
            {
                // Binary values are turned back into bytes and decoded with the same encoding so
                // they can be appended as text.
                payloadValue = StrUtils.encodedString(StrUtils.hexStringToByteArray(payloadValue), encoding);
            } 
            
            if (log.isTraceEnabled())
            {
                log.trace("payloadElementName: '" + payloadItem.getName() + "', payloadValue: \n'" + payloadValue + "'");
            }
            
            // verify lengths match if setValidateFieldLengths is set to true
            int fieldLength = payloadItem.getOriginLength();
            
            if (isValidateFieldLengths()) {
                int storageLength = Integer.parseInt(itemDef.getAttribute("storage-length"));
                if (fieldLength != storageLength) {
                    RuntimeException e = new RuntimeException("origin length in the payload (" + fieldLength + ") and in the copybook definition (" + storageLength + ") do not match for field: " + payloadItem.getName());
                    log.error(e.getMessage(), e);
                    throw e;
                }
            }
            
            int leftPadLen = payloadItem.getLeftPadLength();
            int payloadLen  = StrUtils.encodedBytes(payloadValue, encoding).length;
    
            // The comparison is in encoded bytes but substring cuts chars; the two agree only for
            // single-byte encodings.
            if (fieldLength < payloadLen)
            {
                log.warn("Value for field " + payloadItem.getName() + " was too long, truncating to defined field length");
                payloadValue = payloadValue.substring(0, fieldLength);
            }
            
            //leftPad if needed
            //comparison will still be against the original length, not the truncated length. 
            int leftPadded = 0;
            // Leading blanks are restored only while the value plus padding still fits in the
            // original field length.
            for(int i =0; i < leftPadLen && payloadLen + i < fieldLength; i++){
                payloadBuilder.append(" ");
                leftPadded++;
            }

            payloadBuilder.append(payloadValue);
            
            //rightPad if needed.
            for(int i = 0; payloadLen + leftPadded + i < fieldLength; i++){
                payloadBuilder.append(" ");
            }

        }
        else
        {
            RuntimeException e = new RuntimeException("Attempted to append an element to the payload, but it was null");
            log.error(e.getMessage(), e);
            throw e;
        }
    }
}
