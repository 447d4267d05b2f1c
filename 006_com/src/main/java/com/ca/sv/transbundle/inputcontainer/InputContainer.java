package com.ca.sv.transbundle.inputcontainer;

import com.ca.sv.transbundle.TransBundleException;
import com.ca.sv.transbundle.strategy.TransSourceInfo;

import java.net.URL;
import java.util.List;
import java.util.Set;

/**
 * The InputContainer houses user submitted content prior to processing into transactions.
 * This collection can not be assumed to be thread safe and is intended to be used by one {@link com.ca.sv.transbundle.inputprocessor.InputProcessor}.
 * In general, this is meant to be used by calling code, not internal code unless you have a more advanced use-case.
 */
public interface InputContainer {
    /**
     * Store, or "add" content in the container.
     * @param source can not be {@code null}.
     * @param name must not be {@code null}.
     * @return the info of the content just added; its id is the key of the content.
     * @throws TransBundleException
     */
    List<TransSourceInfo> add(byte[] source, String name) throws TransBundleException;
    /**
     * Store content that is read from the given URL.
     */
    TransSourceInfo add(URL url) throws TransBundleException;
    /**
     * Fixed for the life of the container; the file-based one also uses it as its storage
     * subdirectory name.
     */
    String getId();
    /**
     * Removes the stored bytes and the key; an unknown id is rejected.
     */
    TransSourceInfo delete(String id) throws TransBundleException;
    TransSourceInfo getInfo(String id) throws TransBundleException;
    /**
     * Changing info counts as a modification, so accessors taken earlier stop working in the
     * file-based container.
     */
    TransSourceInfo setInfo(String id, String info) throws TransBundleException;
    /**
     * Get the byte array from content stored in the container
     * @param id the key of the content to be accessed
     * @return a byte array, note that there is no buffering, so be careful if you use this in for example a loop
     * @throws TransBundleException
     */
    byte[] getContent(String id) throws TransBundleException;
    /**
     * An accessor is a snapshot of the content at the moment it is created; adding, deleting or
     * setting info afterwards invalidates it.
     */
    InputContainerAccessor getAccessor();

    /**
     * Deletes every stored file and forgets all keys; the container holds nothing afterwards.
     */
    void destroy();

    /**
     * Each stored content object with the strategy that applies to it.
     */
    Set<ContentObjectAssociation> getContentObjectAssociations();
}
