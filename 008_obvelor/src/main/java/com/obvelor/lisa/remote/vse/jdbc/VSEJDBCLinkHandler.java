package com.obvelor.lisa.remote.vse.jdbc;

import com.obvelor.lisa.remote.templates.ExtensionTemplates;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.utils.KeyValuePair;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Log hyperlinks ("file://jdbc@...") carrying the source of a JDBC extension that answers a query
 * the VS model does not know; the developer console opens the code of a clicked link.
 */
public class VSEJDBCLinkHandler {
    private static final String PREFIX = "file://jdbc@";
    private static final String CR = "\n";

    /** A link to an extension answering the statement's SQL with one row for the given columns. */
    public static String generateLink(ConnectionInfo ci, StatementInfo si, List columns) {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            KeyValuePair kvp = (KeyValuePair) columns.get(i);
            names.append(i > 0 ? ", " : "").append(quote(String.valueOf(kvp.getKey())));
            values.append(i > 0 ? ", " : "").append("ObjectUtils.getDefaultValue(")
                    .append(quote(String.valueOf(kvp.getValue()))).append(")");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("// ").append(ci.getUrl()).append(CR);
        sb.append("if (").append(quote(si.getSql())).append(".equals(si.getSql())) {").append(CR);
        sb.append("    List rows = new ArrayList();").append(CR);
        sb.append("    rows.add(new Object[] { ").append(values).append(" });").append(CR);
        sb.append("    MultiDataSet mds = new MultiDataSet();").append(CR);
        sb.append("    mds.addDataSet(new DataSet(new String[] { ").append(names).append(" }, rows));").append(CR);
        sb.append("    return mds;").append(CR);
        sb.append("}").append(CR);
        sb.append("return null;").append(CR);
        return encode(ExtensionTemplates.getVSEJDBC(null, sb.toString()));
    }

    /** The extension source carried by a link made by {@link #generateLink}. */
    public static String decryptLink(String link) {
        String hex = link.startsWith(PREFIX) ? link.substring(PREFIX.length()) : link;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    private static String encode(String code) {
        StringBuilder sb = new StringBuilder(PREFIX);
        try {
            byte[] bytes = code.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
            }
        } catch (UnsupportedEncodingException ignore) {
        }
        return sb.toString();
    }

    private static String quote(String text) {
        return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r")
                .replace("\n", "\\n") + "\"";
    }
}
