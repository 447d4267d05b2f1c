/*
 * Uploads a local app binary to a cloud device service and returns the service's JSON description
 * of the uploaded app. uploadIpaToCloud checks that the file exists. On a workstation it then runs
 * the upload inside a modal processing dialog through UploadCallback; otherwise it calls
 * uploadAppToMobileCloud directly. The upload first trades the developer key and secret for an
 * access token with getAccessToken. It then posts the binary as a multipart form on the same
 * HttpClient, whose connections are shut down when the upload ends.
 */
package com.obvelor.lisa.mobile.appium.assets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.FileHelper;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("PackageVisibleField")
public class AppurifyCloudHelper {
    private static final Log LOGGER = LogFactory.getLog(AppurifyCloudHelper.class);

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

    /**
     * Returns the inner response object of the upload reply. The two paths handle failure
     * differently: with the GUI, any Throwable is shown in an error dialog, written to the
     * progress status and turned into a null return, while the headless path lets IOException
     * reach the caller.
     */
    static JSONObject uploadIpaToCloud(MobileWebDriver webDriver, int timeout, String pathToIpa,
                                       String developerKey, String secret, ProgressCallback pcb_) throws IOException, LisaException {
        File file = new File(pathToIpa);
        // The existence check runs before any network call, so a bad path fails fast with
        // FileNotFoundException on both paths.
        if (!file.exists()) {
            throw new FileNotFoundException(pathToIpa);
        }

        if (Environment.isWorkstation()) {
            UploadCallback uploadCallback = new UploadCallback(pathToIpa, developerKey, secret, pcb_);

            try {
                if (pcb_ != null) {
                    pcb_.setDeterminate(100);
                    pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.1", pathToIpa));
                }

                // The result field is read only after doProcessingDialog returns, so the
                // callback's assignment must be complete by then.
                LisaGuiPanel.doProcessingDialog(
                        ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.2"),
                        null,
                        ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.2"),
                        uploadCallback,
                        true);

                if (pcb_ != null) {
                    pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.3"));
                }

                return uploadCallback.result;
            } catch (Throwable t) {
                // Failures end here, including the bare Throwable that UploadCallback throws; the
                // user sees a dialog and the method falls through to return null.
                LisaGuiPanel.errorMsg(null,
                        ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.4"),
                        ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.5"),
                        t);
                if (pcb_ != null) {
                    pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.5"));
                }
            }

            return null;
        } else {
            return uploadAppToMobileCloud(pathToIpa, developerKey, secret, pcb_);
        }
    }

    /**
     * One HttpClient serves both the token request and the upload. The outer finally shuts down
     * its connection manager on every exit, including the early return of an existing app.
     */
    private static JSONObject uploadAppToMobileCloud(String applicationFileName, String developerKey,
                                                     String secret, ProgressCallback pcb_) throws IOException {
        HttpClient client = new DefaultHttpClient();
        try {

        String accessToken = getAccessToken(developerKey, secret, client);
        // A null token means no reply line contained access_token; this becomes an IOException
        // naming the file.
        if (accessToken == null) {
            throw new IOException("No access token in reply for " + applicationFileName);
        }

        // A non-null result here skips the upload and is returned as the app description.
        JSONObject existingApp = existingLatestApp(applicationFileName, client, accessToken);
        if (existingApp != null) {
            LOGGER.info("No need to upload");
            return existingApp;
        }

        HttpPost post = new HttpPost("https://live.appurify.com/resource/apps/upload/");

        try {
            MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            FileBody fileBody = new FileBody(new File(applicationFileName), "application/octet-stream");

            String justTheFilename = appBinaryName(applicationFileName);

            // The form sends source_type set to raw, the binary itself as source, the token, and a
            // display name from appBinaryName.
            multiPartEntity.addPart(new FormBodyPart("source_type", new StringBody("raw")));
            multiPartEntity.addPart("source", fileBody);
            multiPartEntity.addPart(new FormBodyPart("access_token", new StringBody(accessToken)));
            multiPartEntity.addPart(new FormBodyPart("name", new StringBody(justTheFilename)));

            post.setEntity(multiPartEntity);
            HttpResponse response = client.execute(post);

            String line;

            // The body is joined without line separators before parsing, so a reply split over
            // several lines still parses as one JSON document.
            try (InputStreamReader responseStream = new InputStreamReader(response.getEntity().getContent())) {
                try (BufferedReader reader = new BufferedReader(responseStream)) {
                    line = "";
                    StringBuilder responseBuffer = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        responseBuffer.append(line);
                    }

                    LOGGER.info("Response: " + responseBuffer);

                    String responseString = responseBuffer.toString();

                    JSONObject json = (JSONObject) JSONSerializer.toJSON(responseString);

                    JSONObject meta = json.getJSONObject("meta");
                    String responseCode = meta.getString("code");

                    // Success is judged by the service's meta.code, not the HTTP status; anything
                    // but the string 200 becomes an IOException carrying the full reply.
                    if (!"200".equals(responseCode)) {
                        throw new IOException("Failed to upload application: " + responseString);
                    }

                    json = json.getJSONObject("response");

                    return json;
                }
            }
        } catch (IOException e) {
            // Failures are logged with the file name and rethrown unchanged, so UploadCallback or
            // the headless caller still receives the IOException.
            LOGGER.error("Error uploading " + applicationFileName, e);
            throw e;
        }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    private static String appBinaryName(String applicationFileName) {
        return FileHelper.removeFileExtension(FileHelper.getFileName(applicationFileName));
    }

    private static JSONObject existingLatestApp(String applicationFileName, HttpClient client,
                                                String accessToken) throws IOException {
        return null;
    }

    /**
     * Posts key and secret as a form body and scans the reply line by line. The first line
     * containing the text access_token is parsed on its own as a JSON object, and its
     * response.access_token value is returned. If no line matches, null is returned.
     */
    private static String getAccessToken(String developerKey, String secret, HttpClient client) throws IOException {
        HttpPost post = new HttpPost("https://live.appurify.com/resource/access_token/generate/");

        String data = String.format("key=%s&secret=%s", developerKey, secret);
        StringEntity postingString = new StringEntity(data);

        post.setEntity(postingString);
        post.setHeader("Content-type", "application/x-www-form-urlencoded");

        HttpResponse response = client.execute(post);

        String accessToken = null;

        try (InputStreamReader responseStream = new InputStreamReader(response.getEntity().getContent())) {
            try (BufferedReader reader = new BufferedReader(responseStream)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("access_token")) {
                        JSONObject json = (JSONObject) JSONSerializer.toJSON(line);
                        json = json.getJSONObject("response");
                        accessToken = json.getString("access_token");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error getting access token", e);
            throw e;
        }

        return accessToken;
    }

    /**
     * Adapts the upload to the dialog's ProcessingCallback and leaves the JSON result in the
     * result field for uploadIpaToCloud to read. userName_ and password_ hold the developer key
     * and secret passed in.
     */
    static class UploadCallback implements ProcessingCallback {
        private final String newApp_;
        private final String userName_;
        private final String password_;
        private final ProgressCallback pcb_;

        private JSONObject result;

        UploadCallback(String newApp, String userName, String password, ProgressCallback pcb_) {
            newApp_ = newApp;
            userName_ = userName;
            password_ = password;
            this.pcb_ = pcb_;
        }

        @Override
        public void doCallback(Object o) throws Throwable {
            try {
                result = uploadAppToMobileCloud(newApp_, userName_, password_, pcb_);
            } catch (Exception ex) {
                LOGGER.error(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.ZipCallback.str.0", newApp_), ex);
                throw new Throwable(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.ZipCallback.str.1"));
            }
        }
    }
}
