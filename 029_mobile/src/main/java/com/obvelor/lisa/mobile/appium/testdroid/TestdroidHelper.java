/*
 * Talks to the Testdroid cloud for Appium runs. getAPI builds one shared API client. getProject
 * finds or creates this run's Appium Android project by name, and getDevice searches devices by
 * name and polls while the first match is locked. uploadFile sends an app as a multipart POST with
 * basic auth and returns the file id parsed from the JSON reply, while getAppiumVersion reads the
 * broker version from the fixed info endpoint. Both HTTP calls share one transport and JSON
 * factory, and manufacturer and model are split out of device display names.
 */
package com.obvelor.lisa.mobile.appium.testdroid;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;
import com.obvelor.lisa.mobile.testdroid.TestdroidException;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.util.DateTime;
import com.testdroid.api.APIDeviceQueryBuilder;
import com.testdroid.api.APIException;
import com.testdroid.api.APIListResource;
import com.testdroid.api.APIQueryBuilder;
import com.testdroid.api.DefaultAPIClient;
import com.testdroid.api.http.MultipartFormDataContent;
import com.testdroid.api.model.APIDevice;
import com.testdroid.api.model.APIProject;
import com.testdroid.api.model.APIUser;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.remote.DesiredCapabilities;

public class TestdroidHelper {

    private static final Log logger = LogFactory.getLog(TestdroidHelper.class);
    /**
     * Shared by uploadFile and getAppiumVersion, which each build their own request factory on
     * this transport.
     */
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    static final JsonFactory JSON_FACTORY = new JacksonFactory();

    /**
     * Set once by getAPI and reused afterwards; getDevice reads it directly after its getAPI call
     * has filled it.
     */
    private static DefaultAPIClient api;
    /**
     * Wait budget in seconds, applied afresh to each device request.
     */
    private static int deviceWaitTime = 120;
    /**
     * Computed once when the class loads, so every getProject call in one JVM searches for and
     * creates the same project name.
     */
    static String PROJECT = DateTime.now().toString() + "_testdroid_project_session";

    private static final int UPLOAD_TIMEOUT_SEC = 300; // 5 mins
    private static final String APPIUM_CLOUD_INFO_URL = "https://appium.testdroid.com/info";

    /**
     * After the first call the cached client is returned, so URLs and credentials passed later are
     * ignored; synchronized so two first callers cannot each build a client.
     */
    public static synchronized DefaultAPIClient getAPI(String cloudUrl, String username, String password) {
        if(api == null) {
            api = new DefaultAPIClient(cloudUrl, username, password, true);
        }
        return api;
    }

    /**
     * Uses the first project returned by a search for PROJECT, else creates an APPIUM_ANDROID
     * project with that name; returns null only if creation gives null.
     */
    public static synchronized APIProject getProject(DefaultAPIClient api) throws APIException {

        APIUser me = api.me();
        APIListResource<APIProject> projects = me.getProjectsResource(new APIQueryBuilder().search(PROJECT));
        if (projects.getTotal().intValue() > 0) {
            return projects.getEntity().getData().get(0);
        } else {
            APIProject newProject = me.createProject(APIProject.Type.APPIUM_ANDROID, PROJECT);
            if (newProject != null) {
                return newProject;
            }
        }
        return null;
    }

    /**
     * Takes the first space-separated word and maps iPhone and iPad to Apple, so "Samsung Galaxy
     * S5" gives "Samsung" and "iPad Air 2" gives "Apple". An all-space name splits to an empty
     * array and gives "Unknown".
     */
    public static String getManufacturerFromName(String displayName) {
        String[] split = displayName.split(" ");
        if (StringUtils.isEmpty(displayName) || split.length <= 0) {
            return "Unknown";
        } else if(split[0].equalsIgnoreCase("iPhone") || split[0].equalsIgnoreCase("iPad")) {
            return "Apple";
        }

        return split[0];
    }

    public static String getModelFromName(String displayName) {
        String[] split = displayName.split(" ");
        if (StringUtils.isEmpty(displayName) || split.length <= 0) {
            return "Unknown";
        } else if (split.length < 2) {
            // A one-word name is returned as the model.
            return split[0];
        } else if(split[0].equalsIgnoreCase("iPhone") || split[0].equalsIgnoreCase("iPad")) {
            // Joins the first two words without a space, so "iPhone 6 Plus" gives "iPhone6".
            return split[0] + split[1];
        } else {
            // Names that are not Apple devices use the second word, so "Samsung Galaxy S5" gives
            // "Galaxy".
            return split[1];
        }
    }

    /**
     * Any failure, including no match, a device still locked after the wait, or an interrupted
     * sleep, is logged with its cause and rethrown as a TestdroidException that carries only the
     * device name.
     */
    public static APIDevice getDevice(String cloudUrl, String username, String password, String deviceName) throws TestdroidException {
        APIDevice device = null;
        try {
            // Fills the static api field that the device queries below use directly.
            APIUser me = TestdroidHelper.getAPI(cloudUrl, username, password).me();
            logger.info(String.format("Connected to Testdroid Cloud with account %s %s", me.getName(), me.getEmail()));

            // Identify the cloud device object used to start testing
            APIListResource<APIDevice> devicesResource = api.getDevices(new APIDeviceQueryBuilder().search(deviceName));
            List<APIDevice> devices = devicesResource.getEntity().getData();
            if (devices.size() == 0) {
                logger.error(String.format("Unable to find device '%s'", deviceName));
                throw new Exception("No device found");
            }
            // Only the first search result is considered; other matches are never tried.
            device = devices.get(0);
            int sleepTime = 10;
            int waitTime = deviceWaitTime;
            if (device != null) {
                // Each pass sleeps 10 seconds and takes 10 off this request's budget, so with the
                // default of 120 there are at most 12 polls per request.
                while (device.isLocked() && waitTime > 0) {
                    logger.info(String.format("All devices are in use right now, waiting for %s seconds...",
                        waitTime));
                    Thread.sleep(sleepTime * 1000);
                    waitTime -= sleepTime;
                    // Re-queries instead of re-reading the old object, whose lock flag was fetched
                    // once, and again takes the first match.
                    devicesResource = api.getDevices(new APIDeviceQueryBuilder().search(deviceName));
                    device = devicesResource.getEntity().getData().get(0);
                }
            }
            // Reached with a locked device once the wait budget is spent.
            if (device.isLocked()) {
                String errorMsg = String.format("Every '%s' is busy at the moment", deviceName);
                logger.error(errorMsg);
                throw new Exception(errorMsg);
            } else {
                logger.info(String.format("Found device! ID %s", device.getId()));
            }
        } catch (Exception ex) {
            logger.error(String.format("Failed to query API for device '%s'", deviceName), ex);
            throw new TestdroidException(String.format("Unable to use device '%s'", deviceName));
        }

        return device;
    }

    /**
     * The cloud URL supplies only the scheme and host for the upload endpoint; the returned string
     * is the file value under value.uploads in the JSON reply.
     */
    public static String uploadFile(String app, String appiumCloud, String userName, String password) throws IOException {
        File appFile = new File(app);
        logger.info(String.format("Uploading application %s, %s bytes", appFile.getAbsolutePath(), appFile.length()));

        final HttpHeaders headers = new HttpHeaders().setBasicAuthentication(userName, password);
        // The initializer runs for every request built from this factory, attaching basic auth and
        // a JSON parser so parseAs can map the reply.
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
            public void initialize(HttpRequest request) {
                request.setParser(new JsonObjectParser(JSON_FACTORY));
                request.setHeaders(headers);
            }
        });

        MultipartFormDataContent multipartContent = new MultipartFormDataContent();
        FileContent fileContent = new FileContent("application/octet-stream", appFile);
        MultipartFormDataContent.Part filePart = new MultipartFormDataContent.Part("file", fileContent);
        multipartContent.addPart(filePart);

        String uploadUrl = getFileUploadUrl(appiumCloud);
        HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(uploadUrl), multipartContent);
        // Five minutes, or 300000 ms, of waiting for the reply.
        request.setReadTimeout(UPLOAD_TIMEOUT_SEC * 1000);

        HttpResponse response = request.execute();

        AppiumResponse appiumResponse = response.parseAs(AppiumResponse.class);

        String fileUUID = appiumResponse.uploadStatus.fileInfo.file;
        logger.info(String.format("Testdroid, received File UUID: '%s'", fileUUID));

        return fileUUID;
    }


    private static String getFileUploadUrl(String appiumCloud) {
        String[] parts = appiumCloud.split("/");
        if(parts.length > 0) {
            int i = 0;
            // skip the scheme and empty segments to reach the host part
            while (i < parts.length && (StringUtils.isEmpty(parts[i]) || parts[i].startsWith("http"))) {
                i++;
            }
            if(i<parts.length) {
                String scheme = appiumCloud.regionMatches(true, 0, "http://", 0, 7) ? "http" : "https";
                return String.format("%s://%s/upload", scheme, parts[i]);
            }
        }

        // Used when no segment survives. For example, an empty string splits into one empty part,
        // which the loop skips.
        return "https://appium.testdroid.com/upload";
    }

    /**
     * Credentials come from the testdroid_username and testdroid_password capabilities. The
     * request always goes to the fixed info URL, whatever cloud the session uses.
     */
    public static String getAppiumVersion(DesiredCapabilities desiredCapabilities) throws IOException {
        String user = (String) desiredCapabilities.getCapability("testdroid_username");
        String password = (String) desiredCapabilities.getCapability("testdroid_password");
        String cloudUrl = TestdroidHelper.APPIUM_CLOUD_INFO_URL;

        final HttpHeaders headers = new HttpHeaders().setBasicAuthentication(user, password);
        HttpRequestFactory requestFactory =
                HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
                    public void initialize(HttpRequest request) {
                        request.setParser(new JsonObjectParser(JSON_FACTORY));
                        request.setHeaders(headers);
                    }
                });

        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(APPIUM_CLOUD_INFO_URL));
        HttpResponse response = request.execute();

        InfoResponse appiumResponse = response.parseAs(InfoResponse.class);
        String version = appiumResponse.version;
        logger.info(String.format("Appium Version: '%s'", version));

        return version;
    }

    public static class AppiumResponse {
        @Key("value")
        UploadStatus uploadStatus;

        @Key("sessionId")
        String sessionId;

        Integer status;
    }

    public static class UploadStatus {
        @Key("message")
        String message;

        @Key("uploads")
        UploadedFile fileInfo;

        @Key("uploadCount")
        Integer uploadCount;

        @Key("expiresIn")
        Integer expiresIn;
    }

    public static class UploadedFile {
        @Key("file")
        String file;
    }

    public static class InfoResponse {
        @Key("appiumBroker.version")
        String version;

        @Key("appiumBroker.brokerCommandTimeout")
        long timeout;
    }
}
