/*
 * Guava function that turns a visitor path into an attribute name by prefixing its last element
 * with "UserHdr_"; CustomIMSConnectFormat passes it to SetNodeAsAttribute.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.google.common.base.Function;

import java.util.List;

import javax.annotation.Nullable;

public class AppendUserHeaderPrefix implements Function<List<String>, String> {

    /**
     * Example usage of this class
     * <pre>
     *  ConvertDataItemToRequest plugin = ConvertDataItemToRequest.builder()
     *    .addNodeHandler(SetNodeAsAttribute.builder()
     *      .convertPathToName(appendUserHeaderPrefix()
     *  ).build()
     * </pre>
     * @return new instance of AppendUserHeaderPrefix
     */
   
    public static AppendUserHeaderPrefix appendUserHeaderPrefix() {
        return new AppendUserHeaderPrefix();
    }

    @Nullable
    public AppendUserHeaderPrefix() {}

    @Override
    public String apply(@Nullable List<String> path) {
        // A null or empty path yields "" instead of throwing.
        if (path == null || path.isEmpty()) {
            return "";
        }
        int lastIndex = path.size() - 1;
        // Example: ["RequestUserHeader", "Field1"] gives "UserHdr_Field1".
        return "UserHdr_" + path.get(lastIndex);
    }
}
