package com.obvelor.util.versioneddata.visitor.plugins.dataitemtorequest;

import com.obvelor.lisa.vse.stateful.model.Request;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The API for handling composites (Structure Fields) data items. 
 *
 */
public interface StructureHandler {

   /**
    * Applies a structure handler or modifies the request object based on the
    * path of the node.
    * 
    * @param request The request object upon which this handler acts.
    * @param path The path to the node.
    * @return True if the handler chain should stop executing and false otherwise.
    * 
    */
   boolean apply(Request request,
         @Nullable List<String> path);
}
