/*
 * Calls a remote server's REST API under /api/Dcm/ to authenticate, upload apps, find devices and
 * start or stop remote Appium sessions. Security tokens from authentication are cached per host in
 * a static map guarded by a lock and sent as a header on later requests, so a client built without
 * credentials reuses the token an earlier client stored for the same host. Each request helper
 * builds a fresh HttpClient with the given timeout, closes it afterwards, and returns the response
 * body, or the exception text when the request fails. startRemoteSession runs upload, Appium start
 * and emulator launch on three threads and combines their outcomes through a bit mask.
 */
package com.obvelor.lisa.mobile.assets;

import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.mobile.appium.assets.SauceLabsCloudHelper;
import com.obvelor.lisa.mobile.utils.tuple.Tuple2;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.mockrunner.util.common.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RestClient {
    private static final Log LOGGER = LogFactory.getLog(RestClient.class);



    /**
     * Values of the JSON "result" field and of RemoteSessionResult; NOT_AUTHENTICATED is set
     * locally when no token could be obtained.
     */
    public static final String OK = "OK";
    public static final String ERROR = "ERROR";
    public static final String NOT_AUTHENTICATED = "NOAUTH";
    private static final String X_SECURITY_TOKEN = "X-Security-Token";

    /**
     * Host-to-token cache shared by every instance; its keys also serve as the host history. Each
     * access goes through tokenLock because session steps run on several threads.
     */
    private static Map<String,String> tokens = new HashMap<String,String>();
    private static final ReentrantLock tokenLock = new ReentrantLock();

    /**
     * Used both to build request URLs and as the key into tokens.
     */
    private String restHost;


    /**
     * No credentials are passed, and authenticate returns null for empty credentials, so this only
     * works when a token for the host is already cached.
     */
    public RestClient(String restHost) {
        this(restHost, null, null);
    }


    public RestClient(String restHost, String user, String password) {
        this.restHost = restHost;

        // Authenticates only when no token is cached, so credentials given to a later instance for
        // the same host are not used. A null token from a failed login is not stored, leaving
        // getToken null.
        if(getToken() == null) {
            String token = authenticate(restHost, user, password);
            if(token != null) {
                tokenLock.lock();
                tokens.put(restHost, token);
                tokenLock.unlock();
            }
        }
    }


    protected static String getBaseUrl(String remoteHost) {
        String port = Environment.getProperty("lisa.webserver.port", "1505");
        return "http://" + remoteHost + ":" + port + "/api/Dcm/";
    }


    /**
     * Posts the credentials as a form to ACL/authenticate without a token header and reads the
     * "id" field of the JSON reply. Returns null when either credential is empty, the reply is
     * empty, or parsing or the "id" lookup throws JSONException.
     */
    protected String authenticate(String host, String userName, String password) {
        String theToken = null;
        if (StrUtil.isNotEmpty(userName) && StrUtil.isNotEmpty(password)) {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(2);
            params.add(new BasicNameValuePair("username", userName));
            params.add(new BasicNameValuePair("password", password));

            String jsonStr = post(getBaseUrl(host) + "ACL/authenticate", params, 10, false);

            if (StrUtil.isNotEmpty(jsonStr)) {
                try {
                    JSONObject json = (JSONObject) JSONSerializer.toJSON(jsonStr);
                    theToken = json.getString("id");
                } catch (JSONException jx) {
                    LOGGER.error("Json invalid on REST Authenticate");
                }
            }
        }

        return theToken;
    }


    /**
     * Returns the hosts that hold a cached token, in HashMap order, or an empty array when none
     * do.
     */
    public static String[] getHostHistory() {
        tokenLock.lock();

        String[] history = new String[0];
        if(tokens.size() > 0) {
            history = tokens.keySet().toArray(new String[tokens.size()]);
        }

        tokenLock.unlock();
        return history;
    }


    /**
     * Returns null when this host has never authenticated successfully.
     */
    protected String getToken() {
        tokenLock.lock();
        String token = tokens.get(restHost);
        tokenLock.unlock();

        return token;
    }


    /**
     * The timeout is in seconds and applied to connect, connection-pool lease and socket read;
     * e.g. 10 becomes 10000 ms for each.
     */
    private HttpClient getClient(int timeout) {
        RequestConfig config = RequestConfig.custom()
            .setConnectTimeout(timeout * 1000)
            .setConnectionRequestTimeout(timeout * 1000)
            .setSocketTimeout(timeout * 1000)
            .build();

        HttpClient client = HttpClientBuilder.create()
            .setDefaultRequestConfig(config)
            .build();

        return client;
    }


    /**
     * Sends the token header and returns the UTF-8 body whatever the status code, or the
     * exception's text when the request fails, so callers must handle a reply that is not JSON.
     */
    protected String get(String url, int timeout) {
        String reply = null;
        HttpClient client = getClient(timeout);
        HttpGet get = new HttpGet(url);

        get.setHeader(X_SECURITY_TOKEN, getToken());

        try {
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            reply = EntityUtils.toString(entity, "UTF-8");
        } catch (ClientProtocolException cpx) {
            LOGGER.error(cpx);
            reply = cpx.toString();
        } catch (IOException iox) {
            LOGGER.error(iox);
            reply = iox.toString();
        } finally {
            HttpClientUtils.closeQuietly(client);
        }

        return reply;
    }


    /**
     * Encodes params as a UTF-8 form body when present. The token header is added only when
     * useToken is true; authenticate passes false because it runs before any token exists. The
     * reply follows the same rules as get.
     */
    protected String post(String url, List<NameValuePair> params, int timeout, boolean useToken) {
        String reply = null;
        HttpClient client = getClient(timeout);
        HttpPost post = new HttpPost(url);

        if(useToken) {
            post.setHeader(X_SECURITY_TOKEN, getToken());
        }
        try {

            if (params != null) {
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            }

            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            reply = EntityUtils.toString(entity, "UTF-8");
        } catch (ClientProtocolException cpx) {
            LOGGER.error(cpx);
            reply = cpx.toString();
        } catch (IOException iox) {
            LOGGER.error("Post:" + url + ":" + iox);
            reply = iox.toString();
        } finally {
            HttpClientUtils.closeQuietly(client);
        }

        return reply;
    }

    /**
     * Sends the file as a raw octet-stream body with a fixed 120-second timeout; the reply follows
     * the same rules as get.
     */
    protected String postFile(String url, File appFile) {
        String reply = null;
        HttpClient client = getClient(120);
        HttpPost post = new HttpPost(url);

        post.setHeader(X_SECURITY_TOKEN, getToken());
        post.setHeader("Content-Type", "application/octet-stream");
        post.setEntity(new FileEntity(appFile));

        try {
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            reply = EntityUtils.toString(entity, "UTF-8");
        } catch (ClientProtocolException cpx) {
            LOGGER.error(cpx);
            reply = cpx.toString();
        } catch (IOException iox) {
            LOGGER.error("postfile:" + url + ":" + iox);
            reply = iox.toString();
        } finally {
            HttpClientUtils.closeQuietly(client);
        }

        return reply;
    }


    /**
     * One bit flag per parallel step of startRemoteSession; ALL_SUCCESS is 1 + 2 + 4 = 7, reached
     * only when all three steps have ORed in their flag.
     */
    protected static int UPLOAD_SUCCESS = 1;
    protected static int APPIUM_SUCCESS = 1 * 2;
    protected static int AVD_SUCCESS = 1 * 4;
    protected static int ALL_SUCCESS = UPLOAD_SUCCESS + APPIUM_SUCCESS + AVD_SUCCESS;

    /**
     * Authenticates, then runs three threads at once: upload the app, start a remote Appium server
     * under a new session id, and launch an AVD for an Android emulator. Each thread ORs its flag
     * into okMask on success, or writes ERROR and a message into reply on failure. After all three
     * are joined the result is OK only when the mask is 7; otherwise, if Appium did start, its
     * server is stopped again. When several steps fail, the last thread to write sets the result
     * and message.
     */
    public static RemoteSessionResult startRemoteSession(final String remoteHost, final String application, final String version, final Target target, final Platform platform, String username, String password) {
        final ProgressCallback progressCallback = null;

        final RemoteSessionResult reply = new RemoteSessionResult();
        // Single-element arrays let the anonymous threads change values captured as final; okMask
        // updates are synchronized on the array itself.
        final int[] okMask = {0};
        final boolean[] remoteAppiumSuccess = {false};

        // The session id is generated locally and passed to the server as the key for both
        // starting and stopping Appium.
        reply.setSessionId((new GUID()).toString());
        final RestClient rest = new RestClient(remoteHost, username, password);

        // Returns before any thread starts when no token could be obtained.
        if (rest.getToken() == null) {
            reply.setResult(NOT_AUTHENTICATED);
            reply.setErrorMessage("Authentication failed");
            return reply;
        }

        Thread uploadApp = new Thread() {
            public void run() {

                String status = "Uploading " + application + " to " + remoteHost;
                if(progressCallback != null) {
                    progressCallback.setStatus(status);
                }

                LOGGER.info(status);
                String uploadApp = application;

                // An .app bundle is zipped via SauceLabsCloudHelper and the zip is uploaded in its
                // place; an existing zip at that path is deleted first so it is rebuilt.
                if (application.endsWith(".app")) {
                    String zippedApp = SauceLabsCloudHelper.getZippedAppName(application);
                    File zipFile = new File(zippedApp);

                    if (zipFile.exists()) {
                        zipFile.delete();
                    }

                    try {
                        SauceLabsCloudHelper.zipApplication(application, zippedApp);
                        uploadApp = zippedApp;
                    } catch (IOException iox) {
                        LOGGER.error("uploadApp:" + iox.toString());
                        reply.setResult(ERROR);
                        reply.setErrorMessage(iox.toString());
                        // Leaves without setting UPLOAD_SUCCESS, so the final mask cannot reach 7.
                        return;
                    }

                }


                File appFile = new File(uploadApp);
                String jsonStr = "";

                try {
                    // The file name is URL-encoded into the path, e.g. "My App.apk" becomes
                    // "My+App.apk".
                    jsonStr = rest.postFile(getBaseUrl(remoteHost) + "MobileRecorder/uploadApp/" + URLEncoder.encode(appFile.getName(), "UTF-8"), appFile);
                    JSONObject json = (JSONObject) JSONSerializer.toJSON(jsonStr);
                    String result = json.getString("result");

                    // remote_path is read before result is checked, so a reply lacking that key
                    // throws JSONException and is reported with the raw reply text.
                    reply.setPathOfRemoteApp(json.getString("remote_path"));

                    if (result.equals(OK)) {
                        synchronized (okMask) { okMask[0] |= UPLOAD_SUCCESS; }
                    } else {
                        reply.setResult(ERROR);
                        reply.setErrorMessage(json.getString("message"));
                    }

                } catch (JSONException jx) {
                    reply.setResult(ERROR);
                    reply.setErrorMessage(jsonStr);
                } catch (UnsupportedEncodingException uex) {
                    reply.setResult(ERROR);
                    reply.setErrorMessage(uex.toString());
                }

                status = "Remote app is " + reply.getPathOfRemoteApp();

                if(progressCallback != null) {
                    progressCallback.setStatus(status);
                }

                LOGGER.info(status);
            }
        };
        uploadApp.start();

        Thread startAppium = new Thread() {
            public void run() {
                String status = "Starting appium on " + remoteHost;
                if(progressCallback != null) {
                    progressCallback.setStatus(status);
                }

                LOGGER.info(status);
                // The session id in the path ties this Appium server to the later stopAppiumServer
                // call.
                String jsonStr = rest.get(getBaseUrl(remoteHost) + "RemoteMobile/startAppiumServer/" + reply.getSessionId(), 10);


                try {
                    JSONObject json = (JSONObject) JSONSerializer.toJSON(jsonStr);
                    String result = json.getString("result");

                    if (result.equals(OK)) {
                        synchronized (okMask) { okMask[0] |= APPIUM_SUCCESS; }
                        // Kept apart from the mask so the cleanup after the joins knows a server
                        // was started even when another step failed.
                        remoteAppiumSuccess[0] = true;
                        String remote_appium_port = json.getString("remote_appium_port");
                        // The port arrives as a JSON string and is parsed to an int.
                        reply.setRemoteAppiumPort(Integer.parseInt(remote_appium_port));
                        LOGGER.info("Remote appium port:" + remote_appium_port);
                    } else {
                        reply.setResult(ERROR);
                        reply.setErrorMessage(json.getString("message"));
                    }

                } catch (JSONException jx) {
                    reply.setResult(ERROR);
                    reply.setErrorMessage(jsonStr);
                }

                status = "Appium remote session is " + reply.getSessionId();
                if(progressCallback != null) {
                    progressCallback.setStatus(status);
                }

                LOGGER.info(status);
            }
        };
        startAppium.start();


        Thread preflight = new Thread() {
            public void run() {

                // Only an Android emulator needs an AVD; any other combination marks this step
                // done at once so the mask can still reach 7.
                if(target == Target.EMULATOR && platform == Platform.ANDROID) {


                    // Cuts the version to its first two parts when it has more than one dot; e.g.
                    // "4.4.2" has dots at 1 and 3 and becomes "4.4", while "5.0" is kept as is.
                    String appVersion = version;
                    int numdots = StringUtil.countMatches(version, ".");

                    if (numdots > 1) {
                        int dot2 = version.indexOf('.');
                        dot2 = version.indexOf('.', dot2 + 1);
                        appVersion = version.substring(0, dot2);
                    }

                    // Allows up to 300 seconds, the longest timeout here, for the AVD launch.
                    String jsonStr = rest.get(getBaseUrl(remoteHost) + "RemoteMobile/launchAvd/" + appVersion, 300);

                    try {
                        JSONObject json = (JSONObject) JSONSerializer.toJSON(jsonStr);
                        String result = json.getString("result");

                        if (result.equals(OK)) {
                            synchronized (okMask) { okMask[0] |= AVD_SUCCESS; }
                        } else {
                            reply.setResult(ERROR);
                            reply.setErrorMessage(json.getString("message"));
                        }
                    } catch (JSONException jx) {
                        reply.setResult(ERROR);
                        reply.setErrorMessage(jsonStr);
                    }
                } else {
                    synchronized (okMask) { okMask[0] |=  AVD_SUCCESS; }
                }
            }
        };
        preflight.start();


        // The joins wait for all three threads, so every write to okMask and reply is done before
        // the mask is checked.
        try {
            uploadApp.join();
            startAppium.join();
            preflight.join();

            if (okMask[0] == ALL_SUCCESS) {
                reply.setResult(OK);
            } else {
                LOGGER.info("Success mask:" + okMask[0]);
                if(remoteAppiumSuccess[0]) {
                    // Stops the Appium server this session started so a partial setup does not
                    // leave it running; the reply of this call is ignored.
                    rest.get(getBaseUrl(remoteHost) + "RemoteMobile/stopAppiumServer/" + reply.getSessionId(), 10);
                }
            }
        } catch (InterruptedException ix) {
            // An interruption while joining marks the session failed; the worker threads keep
            // running.
            reply.setResult(ERROR);
            reply.setErrorMessage(ix.toString());
        }

        return reply;
    }


    /**
     * Relies on the token cached for the host, since no credentials are passed, and returns the
     * raw reply or the exception text.
     */
    public static String stopRemoteSession(String remoteHost, String sessionId) {
        String jsonStr = null;

        RestClient rest = new RestClient(remoteHost);

        jsonStr = rest.get(getBaseUrl(remoteHost) + "RemoteMobile/stopAppiumServer/" + sessionId, 10);
        LOGGER.info("Reply from stopRemoteSession:" + jsonStr);

        return jsonStr;
    }


    /**
     * Asks the server to pick a device for the app. Returns (result, deviceId) on OK, (result,
     * message) otherwise, or (ERROR, exception text) when the reply cannot be parsed as JSON.
     */
    public static Tuple2<String, String> findSuitableDevice(String remoteHost, String app) {
        String jsonStr;
        RestClient rclient = new RestClient(remoteHost);
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("app", app));
        jsonStr = rclient.post(getBaseUrl(remoteHost) + "RemoteMobile/findSuitableDevice", params, 30, true);

        String result;
        String meta;

        LOGGER.info("Suitable Device:" + jsonStr);

        try {
            JSONObject json = (JSONObject) JSONSerializer.toJSON(jsonStr);
            result = json.getString("result");

            if (result.equals(OK)) {
                meta = json.getString("deviceId");
            } else {
                meta = json.getString("message");
            }

        } catch (JSONException jx) {
            result = ERROR;
            meta = jx.toString();
        }

        return new Tuple2<String, String>(result, meta);

    }
}
