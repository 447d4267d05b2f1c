package com.obvelor.lisa.remote.vse.jca;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * VSERecordFactory implementing RecordFactory provides the createMappedRecord and
 * createIndexed Record methods to create MappedRecord and IndexedRecord instances.
 *
 */
public class VSERecordFactory implements RecordFactory {

    /* (non-Javadoc)
     * @see javax.resource.cci.RecordFactory#createMappedRecord(java.lang.String)
     */
    public MappedRecord createMappedRecord(String name) throws ResourceException {
	// Returns null; the virtualized createMappedRecord is served by the JCA proxy handler.
	return null;
    }

    /* (non-Javadoc)
     * @see javax.resource.cci.RecordFactory#createIndexedRecord(java.lang.String)
     */
    public IndexedRecord createIndexedRecord(String name) throws ResourceException {
	return null;
    }

}
