/*
 * Derives the service-level values of a parsed Swagger model: a display name built from scheme,
 * host and base path, the base path ending in a slash, and a text block from the info section. It
 * also passes through the default MIME types and the path map. Missing values fall back to http,
 * localhost and "/".
 */
package com.obvelor.lisa.vse.swagger.helper;

import io.swagger.models.Info;
import io.swagger.models.Path;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;

import java.util.List;
import java.util.Map;

public class SwaggerEndpoint {

    private String mName;
    private String mBase;
    private String mDocs;
    private Swagger mSwagger;

    public SwaggerEndpoint(Swagger swagger)
    {
        mSwagger = swagger;
        List<Scheme> schemes = mSwagger.getSchemes();
        String scheme = "http";
        if (schemes != null && schemes.size() > 0) {
            scheme = schemes.get(0).toValue();
        }
        mBase = mSwagger.getBasePath();
        if (mBase == null) mBase = "/";
        String host = mSwagger.getHost();
        if (host == null) host = "localhost";
        mName = scheme + "://" + host + mBase;
        mDocs = "";
        Info info = mSwagger.getInfo();
        if (info != null) {
            if (info.getTitle() != null && !info.getTitle().isEmpty()) {
                mDocs = "Title: " + info.getTitle();
            }
            if (info.getDescription() != null && !info.getDescription().isEmpty()) {
                // Each present item goes on its own line, with a newline only between items, so
                // the text has no leading or trailing newline.
                if (!mDocs.isEmpty()) mDocs = mDocs + "\n";
                mDocs = mDocs + "Description: " + info.getDescription();
            }
            if (info.getVersion() != null && !info.getVersion().isEmpty()) {
                if (!mDocs.isEmpty()) mDocs = mDocs + "\n";
                mDocs = mDocs + "Version: " + info.getVersion();
            }
        }
        if (!mBase.endsWith("/")) {
            mBase = mBase + "/";
        }
    }

    public String getName() {
        return mName;
    }
    public String getBase() {
        return mBase;
    }
    public String getDocs() {
        return mDocs;
    }
    public List<String> getDefaultRequestMimeTypes() {
        return mSwagger.getConsumes();
    }
    public List<String> getDefaultResponseMimeTypes() {
        return mSwagger.getProduces();
    }

    public Map<String, Path> getPaths() {
        return mSwagger.getPaths();
    }
}
