package com.obvelor.util.versioneddata.visitor.plugins.dataitemtorequest;

import com.obvelor.lisa.vse.stateful.model.Request;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The API for handling nodes in a data item structure.
 *
 */
public interface NodeHandler {

   /**
    * Applies a node handler or modifies the request object based on the path
    * and string converted value of the node.
    * 
    * @param request The request object upon which this node handler acts.
    * @param path The path to the node.
    * @param string The string converted value of the node.
    * @return True if the node handler chain should stop executing and false otherwise.
    * 
    */
   boolean apply(Request request,
         @Nullable List<String> path,
         @Nullable String string);
}
