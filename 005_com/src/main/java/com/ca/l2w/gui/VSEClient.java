/*
 * Calls a REST service over HTTP through a Retrofit 1 adapter built on an OkHttp client from
 * SelfSigningClientBuilder. It sends the current user's security token when that user is a
 * UserL2W. getVSEs reads the list of virtual service environments into a map from name to host
 * address. deployVS uploads an archive file to a named environment and reports the result in a GUI
 * dialog.
 */
package com.ca.l2w.gui;

import com.ca.devtest.util.retrofit.SelfSigningClientBuilder;
import com.ca.l2w.ModuleL2W;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.UserL2W;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

public class VSEClient {

    private String baseUrl = null;

    private VSEListRetrofitBean vseListService;
    private static final String X_SECURITY_TOKEN = "X-Security-Token";
    private static final String SLASH_SUFFIX = "/";

    private static final Logger log = LoggerFactory.getLogger(VSEClient.class);
    private static final String APPLICATION_ZIP = "application/zip";


    /**
     * Builds the adapter at once, so a null baseUrl fails here.
     */
    public VSEClient(String baseUrl) {
        init(baseUrl);
    }

    private void init(String baseUrl) {
        if (baseUrl.endsWith(SLASH_SUFFIX)) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        OkHttpClient okHttpClient = new SelfSigningClientBuilder().createOkHttpClient();

        OkClient okClient = new OkClient(okHttpClient);
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setClient(okClient)
                .setLogLevel(log.isDebugEnabled() ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .build();

        this.baseUrl = baseUrl;

        vseListService = restAdapter.create(VSEListRetrofitBean.class);
    }

    /**
     * Endpoint paths are fixed here; listing uses the v2 API and deployment the v1 API.
     */
    interface VSEListRetrofitBean {
        @GET("/lisa-virtualize-invoke/api/v2/vses")
        Response getVSEs(@Header(X_SECURITY_TOKEN) String token);

        @POST("/lisa-virtualize-invoke/api/v1/vses/{vsename}/services")
        Response deployVS(
                @Header(X_SECURITY_TOKEN) String token,
                @Path("vsename") String vsename,
                @Body TypedFile file);
    }

    public Map<String, String> getVSEs() throws Exception {

        Map<String,String> vseNameAndIP = new HashMap<String, String>();
        log.debug("\nIn getVSEs\n");
        // get the VSE lists
        String securityToken = null;
        User user = LisaSecurityManager.getCurrentLocalUser();
        // Other user types send no token value.
        if (user instanceof UserL2W) {
            securityToken = ((UserL2W) user).getSecurityToken();
        }
        Response response = vseListService.getVSEs(securityToken);
        // Decodes the body with the platform default charset.
        String jsonStr = new String(((TypedByteArray)response.getBody()).getBytes());
        JSONObject json = new JSONObject(jsonStr);
        int count = (int)json.get("count");
        if(count > 0){
            json = (JSONObject)json.get("_embedded");
            JSONArray vseArr = (JSONArray)json.get("vses");
            for(int i=0; i<vseArr.length(); i++){
                JSONObject vse = vseArr.getJSONObject(i);
                JSONArray addr = (JSONArray)vse.get("addresses");
                // Only the first address of each entry is kept, and a repeated name replaces the
                // earlier entry in the map.
                vseNameAndIP.put((String)vse.get("name"), addr.getJSONObject(0).getString("hostAddress"));
            }
        }
        return vseNameAndIP;
    }

    public void deployVS(String vsename, File mar) {
        String securityToken = null;
        User user = LisaSecurityManager.getCurrentLocalUser();
        if (user instanceof UserL2W) {
            securityToken = ((UserL2W) user).getSecurityToken();
        }
        try {
            TypedFile typedFile = new TypedFile(APPLICATION_ZIP, mar);
            // Any exception from building the upload or from the call leads to the error dialog
            // below, so the method never throws to its caller.
            vseListService.deployVS(securityToken, vsename, typedFile);
            LisaGuiPanel.infoMsg(LisaFrame.getMe(),
                    ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.success"),
                    ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.connectRegistry.str1"));
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(LisaFrame.getMe(),
                    ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.error"),
                    ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.connectRegistry.str2"));
        }
    }
}
