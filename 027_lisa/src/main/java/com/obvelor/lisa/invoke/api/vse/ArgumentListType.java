package com.obvelor.lisa.invoke.api.vse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArgumentListType complex type.
 * <p>
 * <pre>
 * &lt;complexType name="ArgumentListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}argument" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArgumentListType", propOrder = {
    "argument"
})
public class ArgumentListType {

    // JAXB reads this field directly, so a null list is written as no argument elements despite
    // required = true.
    @XmlElement(required = true)
    protected List<ArgumentType> argument;

    /**
     * Samples:
     * <pre>
     *     &lt;argument name="argument1">
     *       &lt;operator type="mime"
     *           isCaseSensitive="true" />search string
     *     &lt;/argument>
     * </pre>
     *
     * @return
    *     argument that supply additional information related to matching criteria
     */
    public List<ArgumentType> getArgument() {
        // Never returns null. The list returned is the stored one, so adding to it changes what
        // gets marshalled.
        if (argument == null) {
            argument = new ArrayList<>();
        }
        return this.argument;
    }

}
