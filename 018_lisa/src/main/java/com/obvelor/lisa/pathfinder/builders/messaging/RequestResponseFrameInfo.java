/*
 * Groups the request frames and response frames of one transaction, keyed by each frame's message
 * operation, while separate lists keep the order in which frames were added. addRequest and
 * addResponse fill both the maps and the order lists and mark each frame with its role. merge
 * folds another grouping in and rebuilds the order lists from the maps.
 * templateContainsTransaction checks whether this grouping covers another one. Subclasses turn the
 * result into a RequestResponseInfo.
 */
package com.obvelor.lisa.pathfinder.builders.messaging;

import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.RequestResponseInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class RequestResponseFrameInfo<M, D> {
  /**
   * Insertion-ordered, so rebuilding requestOrder in merge keeps the first-added requests first. A
   * second request with an equal operation replaces the map entry, but addRequest still appends it
   * to requestOrder.
   */
  private final Map<MessagingOperation<M, D>, FrameInfo<M, D>> requests = new LinkedHashMap<MessagingOperation<M, D>, FrameInfo<M, D>>(2);
  
  private final Map<MessagingOperation<M, D>, List<FrameInfo<M, D>>> responses = new LinkedHashMap<MessagingOperation<M, D>, List<FrameInfo<M, D>>>(2);
  
  private final List<FrameInfo<M, D>> responseOrder = new ArrayList<FrameInfo<M, D>>(2);
  
  private final List<FrameInfo<M, D>> requestOrder = new ArrayList<FrameInfo<M, D>>(2);
  
  public RequestResponseFrameInfo() {}
  
  public RequestResponseFrameInfo(FrameInfo<M, D> request, List<FrameInfo<M, D>> responses) {
    addRequest(request);
    for (FrameInfo<M, D> response : responses)
      addResponse(response); 
  }
  
  public abstract RequestResponseInfo<M, D> toRequestResponseInfo();
  
  public Map<MessagingOperation<M, D>, FrameInfo<M, D>> getRequests() { return this.requests; }
  
  public Map<MessagingOperation<M, D>, List<FrameInfo<M, D>>> getResponses() { return this.responses; }
  
  public List<FrameInfo<M, D>> getResponseOrder() { return this.responseOrder; }
  
  public List<FrameInfo<M, D>> getRequestOrder() { return this.requestOrder; }
  
  public boolean merge(RequestResponseFrameInfo<M, D> rri, boolean allowMultipleRequests) {
    boolean modified = false;
    // When multiple requests are disallowed, false is returned before anything changes. This
    // happens when the other grouping holds more than one request, or when it brings a new request
    // while this one already has one.
    if (!allowMultipleRequests && rri.requests.size() > 1)
      return false; 
    for (Map.Entry<MessagingOperation<M, D>, FrameInfo<M, D>> entry : rri.requests.entrySet()) {
      if (!this.requests.containsKey(entry.getKey())) {
        if (!allowMultipleRequests && !this.requests.isEmpty())
          return false; 
        this.requests.put(entry.getKey(), entry.getValue());
        modified = true;
      } 
    } 
    // requestOrder is rebuilt from the map only when a request was added. modified is then reset,
    // so the response step below tracks only its own changes.
    if (modified) {
      this.requestOrder.clear();
      for (FrameInfo<M, D> request : this.requests.values())
        this.requestOrder.add(request); 
      modified = false;
    } 
    // A response list is taken over only when it is longer than the one already held.
    for (Map.Entry<MessagingOperation<M, D>, List<FrameInfo<M, D>>> entry : rri.responses.entrySet()) {
      if (this.responses.containsKey(entry.getKey()) && this.responses.get(entry.getKey()).size() >= entry.getValue().size())
        continue; 
      // The whole list is replaced, so with one response held here and two in the other grouping,
      // this grouping ends up with the other's two frames.
      this.responses.put(entry.getKey(), entry.getValue());
      modified = true;
    } 
    if (modified) {
      this.responseOrder.clear();
      for (List<FrameInfo<M, D>> responseList : this.responses.values()) {
        for (FrameInfo<M, D> response : responseList)
          this.responseOrder.add(response); 
      } 
    } 
    return true;
  }
  
  public void addRequest(FrameInfo<M, D> fi) {
    this.requests.put(fi.getMessage(), fi);
    this.requestOrder.add(fi);
    fi.markAsRequest();
  }
  
  public void addResponse(FrameInfo<M, D> fi) {
    List<FrameInfo<M, D>> responseList = this.responses.get(fi.getMessage());
    if (responseList == null) {
      responseList = new ArrayList<FrameInfo<M, D>>(2);
      this.responses.put(fi.getMessage(), responseList);
    } 
    responseList.add(fi);
    this.responseOrder.add(fi);
    // The frame is marked with its 1-based position in its operation's list, so the second
    // response to the same operation is marked 2.
    fi.markAsResponse(responseList.size());
  }
  
  /**
   * Returns true when every request key of trans is present here and every response key of trans
   * has at least as many frames here. A trans with no requests and no responses gives true.
   */
  public boolean templateContainsTransaction(RequestResponseFrameInfo<M, D> trans) {
    for (Map.Entry<MessagingOperation<M, D>, FrameInfo<M, D>> entry : trans.requests.entrySet()) {
      if (this.requests.get(entry.getKey()) == null)
        return false; 
    } 
    for (Map.Entry<MessagingOperation<M, D>, List<FrameInfo<M, D>>> entry : trans.responses.entrySet()) {
      List<FrameInfo<M, D>> thisResponseList = this.responses.get(entry.getKey());
      if (thisResponseList == null)
        return false; 
      if (thisResponseList.size() < entry.getValue().size())
        return false; 
    } 
    return true;
  }
}
