/*
 * Decides whether a content object's URL points at a Swagger 2 document, and creates the
 * Swagger-specific spec processor, transaction processor and source-info producer. Both
 * createSpecProcessor and doesApply check the content object and its URL the same way, and throw
 * SpecStrategyException when either is null or getURL fails. doesApply turns the URL into a local
 * file or a remote stream and reads it whole. It then parses the text as JSON, or as YAML if JSON
 * parsing fails, and checks the top-level "swagger" field. Any failure while reading or parsing
 * gives false, and the error message is stored on the content object.
 */
package com.ca.sv.transbundle.strategy.swagger;

import com.ca.sv.transbundle.TransBundleException;
import com.ca.sv.transbundle.inputcontainer.ContentObject;
import com.ca.sv.transbundle.strategy.SpecAnalyzer;
import com.ca.sv.transbundle.strategy.SpecProcessor;
import com.ca.sv.transbundle.strategy.SpecStrategyException;
import com.ca.sv.transbundle.strategy.SpecTransactionProcessor;
import com.ca.sv.transbundle.strategy.TransSourceInfoProducer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class SwaggerSpecAnalyzer implements SpecAnalyzer {

    Logger log = LoggerFactory.getLogger(SwaggerSpecAnalyzer.class);

    @Override
    public SpecProcessor createSpecProcessor(ContentObject contentObject) {

        if (contentObject == null) {
            String msg = "createSpecProcessor argument contentObject is null";
            log.error(msg);
            throw new SpecStrategyException(msg);
        }

        URL url = null;
        try {
            url = contentObject.getURL();
            if (url == null) {
                String msg = "createSpecProcessor argument contentObject.getURL() is null";
                log.error(msg);
                throw new SpecStrategyException(msg);
            }
        } catch (TransBundleException e) {
            String msg = "createSpecProcessor argument contentObject.getURL() throws a TransBundleException";
            log.error(msg, e);
            throw new SpecStrategyException(msg, e);
        }

        // The URL is checked here but not opened, so an unreadable document is only found later,
        // by the processor or by doesApply.
        return new SwaggerSpecProcessor(url);
    }

    @Override
    public SpecTransactionProcessor createTransactionProcessor() {
        return new SwaggerTransactionProcessor();
    }

    @Override
    public TransSourceInfoProducer createTransSourceInfoProducer() {
        return new SwaggerTransSourceInfoProducer();
    }

    @Override
    public boolean doesApply(ContentObject contentObject) {

        if (contentObject == null) {
            String msg = "doesApply argument contentObject is null";
            log.error(msg);
            throw new SpecStrategyException(msg);
        }

        URL url = null;
        try {
            url = contentObject.getURL();
            if (url == null) {
                String msg = "doesApply argument contentObject.getURL() is null";
                log.error(msg);
                throw new SpecStrategyException(msg);
            }
        } catch (TransBundleException e) {
            String msg = "doesApply argument contentObject.getURL() throws a TransBundleException";
            log.error(msg, e);
            throw new SpecStrategyException(msg, e);
        }

        // Every failure from here on, including the SpecStrategyException raised while opening or
        // parsing, is logged and recorded on the content object as a false result rather than
        // thrown.
        try {
            return doesURLRepresentsSwaggerDoc(url);
        } catch (Exception e) {
            String msg = "doesApply got exception while validating if ContentObject represents a Swagger Doc";
            log.error(msg, e);
            contentObject.setMessage(e.getMessage());
            return false;
        }
    }

    private boolean doesURLRepresentsSwaggerDoc(URL url) {

        // The URL is used as a string so that a file: prefix can be removed and the path decoded
        // by hand.
        boolean isSwaggerDoc = isResourceSwaggerDoc(url.toString());

        return isSwaggerDoc;

    }

    private boolean isResourceSwaggerDoc(String resourceName) {

        String mLastError = null;

        InputStream inputStream = null;

        // Strips the six-character "file:/" prefix, so "file:/home/u/api.yaml" becomes
        // "home/u/api.yaml". A literal "+" is escaped to %2B first, so URLDecoder keeps it instead
        // of turning it into a space.
        if (resourceName.toLowerCase().startsWith("file:/")) {
            resourceName = resourceName.substring(6);
            try {
                resourceName = URLDecoder.decode(resourceName.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                mLastError = "Not able to read from: " + resourceName;
                log.error(mLastError, e);
                throw new SpecStrategyException(mLastError, e);
            }
        }

        // Any text still holding a scheme separator, such as an http URL, is opened as a remote
        // stream. Everything else is treated as a file path.
        if (resourceName.contains("://")) {
            try {
                inputStream = (new URL(resourceName)).openStream();
            } catch (IOException e) {
                mLastError = "Failed to open URL: " + resourceName;
                log.error(mLastError, e);
                throw new SpecStrategyException(mLastError, e);
            }
        } else {
            File resourceFile = new File(resourceName);
            // A path that lost its leading slash to the prefix strip gets it back, so
            // "home/u/api.yaml" is checked as "/home/u/api.yaml".
            if (!resourceFile.isAbsolute()) {
                resourceFile = new File("/" + resourceName);
            }
            if (!resourceFile.exists()) {
                mLastError = "Failed to open file: " + resourceName;
                log.error(mLastError);
                throw new SpecStrategyException(mLastError);
            } else if (!resourceFile.isFile()) {
                mLastError = "Not able to read file: " + resourceName;
                log.error(mLastError);
                throw new SpecStrategyException(mLastError);
            } else if (!resourceFile.canRead()) {
                mLastError = "Not allowed to read file: " + resourceName;
                log.error(mLastError);
                throw new SpecStrategyException(mLastError);
            } else {
                try {
                    inputStream = resourceFile.toURI().toURL().openStream();
                } catch (IOException e) {
                    mLastError = "Failed to open Stream for: " + resourceName;
                    log.error(mLastError, e);
                    throw new SpecStrategyException(mLastError, e);
                }
            }
        }

        try {

            if (inputStream != null) {

                // The \A delimiter matches only at the start of input, so the first token is the
                // whole stream. An empty stream yields the empty string.
                Scanner s = new Scanner(inputStream).useDelimiter("\\A");

                String content = s.hasNext() ? s.next() : "";

                String swaggerDocVersion = null;

                JSONObject jsonContent = null;
                try {
                    jsonContent = new JSONObject(content);
                } catch (JSONException ex) {
                    // Text that is not a JSON object is parsed as YAML instead. A YAML failure is
                    // caught by the outer handler and rethrown as SpecStrategyException.
                    jsonContent = readYamlIntoJson(content);
                }

                if (jsonContent == null) return false;

                // optString returns the empty string when the field is absent, so a document
                // without "swagger" is rejected by the next check.
                swaggerDocVersion = jsonContent.optString("swagger");

                // The version is accepted if it contains the character 2, so "2.0" passes and an
                // empty value fails.
                if (swaggerDocVersion == null || !swaggerDocVersion.contains("2")) {
                    return false;
                }

                return true;
            }
        } catch (Exception e) {
            mLastError = "Exception:'" + e.getMessage() + "' while validating if resource '" + resourceName + "' is a Swagger Doc.";
            log.error(mLastError, e);
            throw new SpecStrategyException(mLastError, e);
        } finally {
            // The stream is closed on every path, including early returns. A failure to close
            // replaces the result with a SpecStrategyException.
            try {
                inputStream.close();
            } catch (IOException e) {
                mLastError = "Not able to close inputStream for: " + resourceName;
                log.error(mLastError, e);
                throw new SpecStrategyException(mLastError, e);
            }
        }

        return false;
    }


    /**
     * Loads YAML text and converts its top-level mapping to a JSONObject. A document whose top
     * level is a list or a scalar fails the Map cast with ClassCastException.
     */
    private JSONObject readYamlIntoJson(String contents) {

        // Only standard YAML types are built, no arbitrary classes from tags
        Yaml yaml = new Yaml(new SafeConstructor());

        @SuppressWarnings("unchecked")
        Map<String, Object> yamlContent = (Map<String, Object>) yaml.load(contents);

        JSONObject jsonObject = new JSONObject(yamlContent);

        return jsonObject;
    }

}
