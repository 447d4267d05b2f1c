package com.obvelor.util.graph;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.helpers.ToStringConverter;
import com.obvelor.util.module.ModuleITKOUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class to represent a directed graph, that is, a graph whose edges have a direction, 
 * pointing from one vertex to another. This definition allows for "cycles", that is, sequences 
 * of nodes whose edges to other nodes will eventually loop back to the first node. A graph that has no cycles is called a 
 * directed acyclic graph (DAG).
 * 
 * @param <T> - the type of object that the nodes of the graph hold
 *
 */
public class DirectedGraph<T> {

	@NonNls
    public static final String copyrightNotice =
	("Copyright 2013 Example Corp.  All rights reserved");
	
    /**
     *  Map of vertex --> list of outboundEdges nodes.
     */
    private Map<T, List<T>> adj = new HashMap<T, List<T>>();

    /**
     * Empty constructor
     */
    public DirectedGraph(){
    	//noop
    }
    
    /**
     * Constructor that sets the initial vertices available in this "universe" of the directed graph.
     * 
     * @param vertices an array of T
     */
    public DirectedGraph(final T[] vertices){
    	// A duplicate in the array replaces the earlier entry with a fresh empty list; a null
    	// element is stored as a key, unlike addVertex, which rejects it.
    	for(int i = 0; i < vertices.length; i++){
    		this.adj.put(vertices[i], new LinkedList<T>());
    	}
    }
    
    /**
     * 
     * @return the set of vertices of the  graph.
     */
    public Set<T> vertices(){
    	// The returned key set is live: removing from it removes the vertex and its edges from the
    	// graph.
    	return this.adj.keySet();
    }

    /**
     * Add one vertex to the "universe"
     * 
     * @param t the vertex to add.
     * @throws IllegalArgumentException if t is null.
     */
    public void addVertex(final T t){
    	if(t == null){
    		throw new IllegalArgumentException(ModuleITKOUtils.resources.get("com.obvelor.util.graph.DirectedGraph.illegalArg.nullVertex"));
    	}
    	// Adding an existing vertex keeps its current edge list.
    	if(this.adj.get(t) == null){
    		this.adj.put(t, new LinkedList<T>());
    	}
    }
    
    /*
     * 
     * @return the number of vertices in the graph.
     */
    public int numberOfVertices(){
    	return this.adj.size();
    }
    
    /**
     * Adds the edge from v1 to v2. where v1 is parent of v2
     * @param v1 the parent, or the outbound vertex.
     * @param v2 the child, or the terminus vertex.
     * @throws IllegalArgumentException if either v1 or v2 is null or not a vertex of the graph.
     */
    public void addEdge(final T v1, final T v2){
    	if(v1 == null || v2 == null){
    		throw new IllegalArgumentException(ModuleITKOUtils.resources.get("com.obvelor.util.graph.DirectedGraph.illegalArg.nullVertex"));
    	}else if(this.adj.get(v1) == null){
    		throw new IllegalArgumentException(ModuleITKOUtils.resources.get("com.obvelor.util.graph.DirectedGraph.illegalArg.vertexNotFound", v1));    		
    	}else if(this.adj.get(v2) == null){
    		throw new IllegalArgumentException(ModuleITKOUtils.resources.get("com.obvelor.util.graph.DirectedGraph.illegalArg.vertexNotFound", v2));    		
		}else if(!this.adj.get(v1).contains(v2)){
    		this.adj.get(v1).add(v2);    
    	}
    }

    /**
     * Is there an outbound edge from 'i' to 'j'? The feel of this is like an arc stretching from <i>i</i> to <i>j</i>.
     * @param i - the parent, or the outbound vertex.
     * @param j - the child, or the terminus vertex.
     * @return true if there is an edge from i to j
     * @throws IllegalArgumentException if either i or j is null.
     */
    public boolean hasEdge(final T i, final T j){
    	if(i == null || j == null){
    		throw new IllegalArgumentException(ModuleITKOUtils.resources.get("com.obvelor.util.graph.DirectedGraph.illegalArg.nullVertex"));
    	}else{
    		// Throws NullPointerException, not IllegalArgumentException, when i is not a vertex.
    		return this.adj.get(i).contains(j);    		
    	}
    }

    /**
     * A list of all the vertices to which the supplied vertex has outbound edges.
     * @param i - the vertex
     * @return the list of the adjacent outbound vertices, or null if i is not a vertex of the graph
     * @throws IllegalArgumentException if i is null.
     */
    public List<T> outboundEdges(final T i){
    	if(i == null){
    		throw new IllegalArgumentException(ModuleITKOUtils.resources.get("com.obvelor.util.graph.DirectedGraph.illegalArg.nullVertex"));
    	}else{
    		// Returns the internal list, so changes by the caller alter the graph and can bypass
    		// the vertex and duplicate checks.
    		return this.adj.get(i);
    	}
    }

    private static final String NEWLINE = System.getProperty("line.separator");
    /**
	 * Returns a String that represents the value of this object.
	 *
	 * @return a string representation of the receiver
	 */
    @NonNls
	@Override
	public String toString()
    {
	    final StringBuilder sb = new StringBuilder();
	    sb.append("DirectedGraph [").append(NEWLINE);
	    
	    // Vertex order follows HashMap iteration and can differ between runs; edges print in
	    // insertion order.
	    for (final T node : this.adj.keySet())
        {
	        sb.append("node:").append(node).append(" outBoundEdges: [");
	        final List<T> edges = this.adj.get(node);
	        // Puts a separator between entries only, giving "a, b" with no trailing comma.
	        boolean needsSpace = false;
	        for (final T e : edges)
            {
	            if(needsSpace){
	            	sb.append(", ");
	            }
	            sb.append(e);
	            needsSpace = true;
            }
	        sb.append("]").append(NEWLINE);
	    }
	    sb.append("]");
		return sb.toString();
	}
    
    /**
     * The same as normal toString, but uses the specified converter when dealing with
     * T's.
     *
     * @param converter the converter used to render each vertex
     * @return a string representation of the receiver
     */
    @NonNls
    public String toString(final ToStringConverter converter)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("DirectedGraph [").append(NEWLINE);
        
        for (final T node : this.adj.keySet())
        {
            // The converter is applied to every vertex and every edge target.
            sb.append("node:").append(converter.toString(node)).append(" outBoundEdges: [");

            final List<T> edges = this.adj.get(node);
            boolean needsSpace = false;
            for (final T e : edges)
            {
                if(needsSpace){
                    sb.append(", ");
                }
                sb.append(converter.toString(e));
                needsSpace = true;
            }
            sb.append("]").append(NEWLINE);
        }
        sb.append("]");
        return sb.toString();
    }
}
