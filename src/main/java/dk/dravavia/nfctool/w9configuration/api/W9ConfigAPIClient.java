/*
 * Wraps three asynchronous REST calls on one device's record: fetching its configuration, writing
 * a new id, domain and activated flag, and asking whether the current user may edit it. Each
 * public method builds a W9ConfigAPI proxy from the shared App.retrofit, enqueues the call, and
 * turns the HTTP outcome into a success or fail call on the supplied callback. Results therefore
 * never come back as return values. The update and permission calls send the bearer string from
 * W9DataHolder in an Authorization header, while the fetch sends no header. Gson maps request and
 * response bodies through the SerializedName keys of the two nested classes.
 */
package dk.dravavia.nfctool.w9configuration.api;

import com.google.gson.annotations.SerializedName;

import dk.dravavia.nfctool.application.App;
import dk.dravavia.nfctool.w9configuration.model.W9DataHolder;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * API client for retrieving and updating device information
 */
public class W9ConfigAPIClient {
    /**
     * Receives either the parsed configuration or a message for display. fail gets a fixed text
     * for 404, the server's reason phrase for other error codes, or the throwable's message on
     * transport errors.
     */
    public interface W9DeviceGetConfigCallback {
        void success(W9DeviceConfigResponse w9DeviceConfigResponse);
        void fail(String message);
    }

    public interface W9DeviceUpdateConfigCallback {
        void success();
        void fail(String message);
    }

    /**
     * Carries no detail in either branch, so callers can only tell "allowed" apart from "refused
     * or unreachable".
     */
    public interface VerifyPermissionsCallback {
        void success();
        void fail();
    }

    public void getW9Config(String physicalId, W9DeviceGetConfigCallback callback) {
        // A new proxy is created on every call, and the given physical id becomes the last path
        // segment.
        Call<W9DeviceConfigResponse> request = App.retrofit.create(W9ConfigAPI.class).getConfig(physicalId);
        request.enqueue(new Callback<W9DeviceConfigResponse>() {
            @Override
            public void onResponse(Call<W9DeviceConfigResponse> call, Response<W9DeviceConfigResponse> response) {
                if (response.isSuccessful()) {
                    callback.success(response.body());
                } else {
                    // 404 is reported as an unregistered device. Any other non-2xx status forwards
                    // response.message(), the HTTP reason phrase.
                    if(response.code() == 404) {
                        callback.fail("Selected device not registered.");
                    } else {
                        callback.fail(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<W9DeviceConfigResponse> call, Throwable t) {
                callback.fail(t.getMessage());
            }
        });
    }

    /**
     * Sends the new id, domain and activated flag together with the stored bearer token. Login must have set the
     * token first.
     */
    public void putW9Config(String physicalId, W9DeviceUpdateConfigCallback callback, String id, String domain, boolean activated) {
        // The header map holds exactly one entry, whose value W9DataHolder.setToken has already
        // prefixed with "Bearer ". The body object is written as JSON with the keys Id, Domain and
        // Activated.
        final Call<ResponseBody> request = App.retrofit.create(W9ConfigAPI.class).putConfig(physicalId, Collections.singletonMap("Authorization",  W9DataHolder.getToken()), new W9DeviceConfigRequest (id, domain, activated));
        request.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    callback.success();
                } else {
                    if(response.code() == 404) {
                        callback.fail("Selected device not registered.");
                    } else if(response.code() == 403) {
                        callback.fail("No permissions to update this device");
                    } else {
                        callback.fail(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.fail(t.getMessage());
            }
        });
    }

    public void verifyPermissions(String physicalId, VerifyPermissionsCallback callback) {
        // Sends the same Authorization header as putW9Config. Any 2xx from the CanEdit endpoint
        // counts as success, and every other status or transport error becomes fail().
        Call<ResponseBody> request = App.retrofit.create(W9ConfigAPI.class).verifyUpdatePermissions(physicalId, Collections.singletonMap("Authorization",  W9DataHolder.getToken()));
        request.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    callback.success();
                } else {
                    callback.fail();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.fail();
            }
        });
    }

    interface W9ConfigAPI {
        @GET("device/Tx75/{physicalIdAsHex}")
        Call<W9DeviceConfigResponse> getConfig(@Path("physicalIdAsHex") String physicalIdAsHex);

        @PUT("device/Tx75/{physicalIdAsHex}")
        Call<ResponseBody> putConfig(@Path("physicalIdAsHex") String physicalIdAsHex, @HeaderMap Map<String, String> headers, @Body W9DeviceConfigRequest data);

        @GET("device/Tx75/CanEdit/{physicalIdAsHex}")
        Call<ResponseBody> verifyUpdatePermissions(@Path("physicalIdAsHex") String physicalIdIdAsHex, @HeaderMap Map<String, String> headers);
    }

    /**
     * Body of the PUT request. Gson writes the keys "Id", "Domain" and "Activated" exactly as
     * annotated.
     */
    class W9DeviceConfigRequest implements Serializable {
        @SerializedName("Id")
        private String id;

        @SerializedName("Domain")
        private String domain;

        @SerializedName("Activated")
        private boolean isActivated;

        public W9DeviceConfigRequest(){}

        public W9DeviceConfigRequest(String id, String domain, boolean isActivated) {
            this.id = id;
            this.domain = domain;
            this.isActivated = isActivated;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Gson fills this from the GET body. Each annotated JSON key lands in its field, a missing key
     * leaves the field null or false, and the getters only read the fields back.
     */
    public class W9DeviceConfigResponse implements Serializable {
        @SerializedName("Id")
        private String id;
        @SerializedName("Domain")
        private String domain;
        @SerializedName("Protocol")
        private String protocol;
        /**
         * Here the JSON keys (HwRevision, TemplateName) differ from the field names. Renaming a
         * field keeps parsing intact, but changing an annotation string breaks it.
         */
        @SerializedName("HwRevision")
        private String hardwareRevision;
        @SerializedName("TemplateName")
        private String configTemplate;
        @SerializedName("Activated")
        private boolean isActivated;

        public W9DeviceConfigResponse() {}

        public W9DeviceConfigResponse(String id, String domain, String protocol, String hardwareRevision, String configTemplate, boolean isActivated) {
            this.id = id;
            this.domain = domain;
            this.protocol = protocol;
            this.hardwareRevision = hardwareRevision;
            this.configTemplate = configTemplate;
            this.isActivated = isActivated;
        }

        public String getId() {
            return id;
        }

        public String getDomain() {
            return domain;
        }

        public String getProtocol() {
            return protocol;
        }

        public String getHardwareRevision() {
            return hardwareRevision;
        }

        public String getConfigTemplate() {
            return configTemplate;
        }

        public boolean isActivated() {
            return isActivated;
        }
    }
}
