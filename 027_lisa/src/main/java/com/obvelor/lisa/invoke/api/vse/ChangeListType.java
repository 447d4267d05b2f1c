package com.obvelor.lisa.invoke.api.vse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ChangeListType complex type.
 * <p>
 * <pre>
 * &lt;complexType name="ChangeListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}change" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangeListType", propOrder = {
    "change"
})
public class ChangeListType {

    // Bound by field. A null list is written as no change elements, despite required = true.
    @XmlElement(required = true)
    protected List<ChangeType> change;

    /**
     * Samples:
     * <pre>
     *     &lt;change id="1231812421">
     *       &lt;operator type="regexp">^Previous\-Action$&lt;/operator>
     *       &lt;operator type="mime"&lt;$NEWVAL$&lt;/operator>
     *       &lt;target type="header" />
     *     &lt;/change>
     * </pre>
     *
     * @return
    *     {@link ChangeType }
    *     change specify attribute(s) that should be modified within data processed
     */
    public List<ChangeType> getChange() {
        // Creates the list on first use so callers can add entries without a setter. Later calls
        // return that same list.
        if (change == null) {
            change = new ArrayList<>();
        }
        return this.change;
    }

}
