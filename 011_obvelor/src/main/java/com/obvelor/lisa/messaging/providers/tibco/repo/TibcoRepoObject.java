/*
 * Contract for each supported repository type. TibcoRepo builds it reflectively, keeps it only if
 * readFromXml returns true, sets its description, and later calls toAssets.
 */
package com.obvelor.lisa.messaging.providers.tibco.repo;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.test.LisaException;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

interface TibcoRepoObject {

    String getDescription();

    void setDescription(String description);

    boolean readFromXml(String path, Element configElement) throws SAXException;

    List<? extends Asset<?>> toAssets(TibcoRepo repo, AssetContext context) throws LisaException;

}
