/*
 * Lists the device types Appurify offers for one access token and narrows such a list toward a
 * template. query fetches the device list over HTTPS, turns each JSON object in response into an
 * AppurifyDeviceTypeBeanImpl and returns the list read-only. filter drops types whose OS name or
 * brand differ from the template when asked to, then sorts what remains with SimilarityComparator.
 * The token is fixed at construction and checked only when query runs.
 */
package com.obvelor.lisa.mobile.appurify.impl;

import com.obvelor.lisa.mobile.appurify.AppurifyClientException;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeDistance;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeSource;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.SourceImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AppurifyDeviceTypeSourceImpl extends SourceImpl<AppurifyDeviceType>
        implements AppurifyDeviceTypeSource, AppurifyClientVirtualization {
    /**
     * Compares device types based on similarity to a reference device type.
     *
     */
    private static class SimilarityComparator implements
            Comparator<AppurifyDeviceType> {
        private AppurifyDeviceType relativeTo;

        public SimilarityComparator(AppurifyDeviceType relativeTo) {
            this.relativeTo = relativeTo;
        }

        /**
         * Orders by ascending distance to the template, so the closest type sorts first: with
         * distances 3 and 110, diff is -107 and type1 comes before type2. Equal distances fall
         * back to name order, and only equal distances with equal names compare as 0.
         */
        @Override
        public int compare(AppurifyDeviceType type1, AppurifyDeviceType type2) {
            int diff = 0;

            final AppurifyDeviceTypeDistance d = AppurifyDeviceTypeDistance.INSTANCE;

            // take the distance as a first criteria
            diff = d.distance(type1, relativeTo) - d.distance(type2, relativeTo);
            if (diff != 0) {
                return diff;
            }

            // break ties by comparing names
            diff = StringUtils.compare(type1.getName(), type2.getName());
            if (diff != 0) {
                return diff;
            }

            return 0;
        }
    }

    private String accessToken;

    public AppurifyDeviceTypeSourceImpl(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public List<AppurifyDeviceType> query() throws AppurifyClientException {
        debug("query: begin");

        // The token is checked here, not in the constructor, so a source built with an empty token
        // fails on its first query.
        if (StringUtils.isEmpty(accessToken)) {
            throw new AppurifyClientException("The access token cannot be empty.");
        }

        List<AppurifyDeviceType> result = new ArrayList<AppurifyDeviceType>();

        try {
            String s = "";

            final DefaultHttpClient httpClient = new DefaultHttpClient();
            final HttpGet httpGet = new HttpGet(
                    "https://live.appurify.com/resource/devices/list/?access_token="
                            + accessToken);

            try {
                final HttpResponse response = httpClient.execute(httpGet);
                final StatusLine statusLine = response.getStatusLine();
                // Non-200 replies throw before the body is read; the finally block still closes
                // the connection and the per-call client.
                if (statusLine.getStatusCode() != 200) {
                    throw new AppurifyClientException(statusLine);
                }
                final HttpEntity entity = response.getEntity();
                s = EntityUtils.toString(entity);
            } finally {
                httpGet.releaseConnection();
                httpClient.getConnectionManager().shutdown();
            }

            // The raw reply is logged through the inherited debug method before parsing, so
            // replies that fail to parse below still show up in the log.
            debug(String.format("query: Appurify returns: %s", s));

            final JSONObject jsonObject = JSONObject.fromObject(s);
            final JSONArray jsonArray = jsonObject.getJSONArray("response");

            // Elements of response that are not JSON objects are skipped silently; a missing or
            // non-array response member makes json-lib throw, which the catch wraps.
            for (Object item : jsonArray) {
                if (item instanceof JSONObject) {
                    final JSONObject jsonArrayItem = (JSONObject) item;
                    final AppurifyDeviceType type = (AppurifyDeviceType) JSONObject.toBean(jsonArrayItem,
                            AppurifyDeviceTypeBeanImpl.class);
                    result.add(type);
                }
            }
        } catch (IOException | RuntimeException e) {
            debug("query: error");
            throw new AppurifyClientException(e);
        }

        debug("query: end");
        // Callers get a read-only view; filter builds its own new list, so its result can be
        // sorted without touching this one.
        return Collections.unmodifiableList(result);
    }

    @Override
    public List<AppurifyDeviceType> filter(
            List<AppurifyDeviceType> available,
            AppurifyDeviceType template,
            boolean strictOsNameMatch, boolean strictBrandMatch)
            throws AppurifyClientException {
        if (available == null) {
            throw new AppurifyClientException("The list of available device types cannot be null.");
        }

        // An empty list returns null, not an empty list, so callers must check for null before
        // iterating.
        if (available.size() == 0) {
            return null;
        }

        // Surviving references go into a new list, so the sort below never touches the caller's
        // list, which may be the unmodifiable one from query.
        final List<AppurifyDeviceType> result = new ArrayList<AppurifyDeviceType>(
                available.size());

        // filter out incompatible device types
        for (AppurifyDeviceType type : available) {
            // first, match OS name and brand if the template is not null
            if (template != null) {
                // conditional rejection based on the operating system
                if (strictOsNameMatch) {
                    if (!StringUtils.equal(template.getOs_name(),
                            type.getOs_name())) {
                        debug(String
                                .format("filter: rejecting (different OS: %s != %s): %s",
                                        template.getOs_name(),
                                        type.getOs_name(), type));
                        continue;
                    }
                }

                // conditional rejection based on the brand
                if (strictBrandMatch) {
                    if (!StringUtils.equal(template.getBrand(),
                            type.getBrand())) {
                        debug(String
                                .format("filter: rejecting (different brand: %s != %s): %s",
                                        template.getBrand(),
                                        type.getBrand(), type));
                        continue;
                    }
                }
            }

            result.add(type);
        }

        // With a null template nothing is rejected, both flags are ignored and the survivors keep
        // their input order; with a template they are sorted by similarity, closest first.
        if (template != null) {
            Collections.sort(result, new SimilarityComparator(template));
        }

        return Collections.unmodifiableList(result);
    }
}
