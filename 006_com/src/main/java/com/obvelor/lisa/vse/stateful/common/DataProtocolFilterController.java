package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.FilterController;

import java.io.PrintWriter;

/**
 * <code>DataProtocolFilterController</code> is the controller for the filter
 * that applies our Data Protocol object operations
 */
public class DataProtocolFilterController extends FilterController
  {
    /**
     * Constant linking to the class name.
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.common.DataProtocolFilterController";
    /**
     * Set by migrate, or created on demand by getFilter.
     */
    private DataProtocolFilter filter;

    /**
     * Returns the Filter object, creating one if there is none yet
     *
     * @return Filter
     */
    public DataProtocolFilter getFilter()
      {
        // Creates a default filter on demand, so callers never get null.
        if (filter == null)
          {
            filter = new DataProtocolFilter();
          }
        return filter;
      }

    /**
     * Sets a filter from logic
     *
     * <br>{@inheritDoc}
     *
     * @param filterObj to migrate
     * 
     * @see com.obvelor.lisa.editor.Controller#migrate(java.lang.Object)
     */
    public void migrate(Object filterObj)
      {
        super.migrate(filterObj);
        // A filter of any other type throws ClassCastException here.
        filter = (DataProtocolFilter) filterObj;
      }

    /**
     * <br>{@inheritDoc}
     *
     * @see com.obvelor.lisa.test.FilterInterface#writeSubXML(java.io.PrintWriter)
     */
    public void writeSubXML(PrintWriter ps)
      {
        // Writes nothing until a filter has been created or migrated.
        if (filter != null)
          {
            filter.writeSubXML(ps);
          }
      }
  }
