package com.obvelor.lisa.invoke.api.vse;

import com.obvelor.lisa.invoke.api.common.BaseOperation;
import com.obvelor.lisa.invoke.api.coordinator.CommonAttributes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TransactionNodeListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TransactionNodeListType">
 *   &lt;complexContent>
 *     &lt;extension base="CommonAttributes">
 *       &lt;sequence>
 *         &lt;element ref="TransactionNode" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionNodeListType", propOrder = {
    "transactionNode"
})
public class TransactionNodeListType extends CommonAttributes implements BaseOperation {

    // Each element marshals as TransactionNode from the referenced global element; at least one is
    // required by the schema and not checked here.
    @XmlElement(required = true)
    protected List<TransactionNodeType> transactionNode;

    /**
     * Gets the value of the transactionNode property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the transactionNode property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTransactionNode().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TransactionNodeType }
     * 
     * 
     */
    public List<TransactionNodeType> getTransactionNode() {
        // Lazy creation means this getter never returns null.
        if (transactionNode == null) {
            transactionNode = new ArrayList<TransactionNodeType>();
        }
        return this.transactionNode;
    }

    // This method does nothing: copying into this instance leaves every field unchanged, including
    // the CommonAttributes fields.
    @Override
    public void copy(Object object) {
        
    }

}
