/*
 * Logs a user in by posting a username and password as JSON to account/login through the shared
 * App.retrofit, and reports the outcome asynchronously. A reply counts as success only when the
 * status is 2xx and the parsed body carries a non-null accessToken. Both other outcomes give the
 * caller the same fixed message, and transport errors pass on the throwable's message. The token
 * is handed over inside W9LoginResponse and is not stored here.
 */
package dk.dravavia.nfctool.w9configuration.api;

import com.google.gson.annotations.SerializedName;

import dk.dravavia.nfctool.application.App;
import dk.dravavia.nfctool.w9configuration.model.W9LoginResponse;

import java.io.Serializable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * API Client used to log into the W9 server
 */
public class W9LoginAPIClient {
    public interface W9LoginCallback {
        void success(W9LoginResponse response);
        void fail(String message);
    }

    public void login(String username, String password, W9LoginCallback callback) {
        Call<W9LoginResponse> request = App.retrofit.create(W9LoginAPI.class).Login(new W9LoginRequest(username, password));
        request.enqueue(new Callback<W9LoginResponse>() {
            @Override
            public void onResponse(Call<W9LoginResponse> call, Response<W9LoginResponse> response) {
                if (response.isSuccessful()) {
                    // A 2xx reply whose body lacks accessToken is treated like rejected
                    // credentials, so the user sees one wording either way.
                    if(response.body().getAccessToken() == null) {
                        callback.fail("Login failed. Username or password can be wrong.");
                    } else {
                        callback.success(response.body());
                    }
                } else {
                    callback.fail("Login failed. Username or password can be wrong.");
                }}

            @Override
            public void onFailure(Call<W9LoginResponse> call, Throwable t) {
                callback.fail(t.getMessage());
            }
        });
    }

    interface W9LoginAPI {
        @POST("account/login")
        Call<W9LoginResponse> Login(@Body W9LoginRequest data);
    }

    /**
     * Serialised with the lowercase keys username and password, unlike the capitalised keys of the
     * device configuration bodies.
     */
    class W9LoginRequest implements Serializable {
        @SerializedName("username")
        private String username;

        @SerializedName("password")
        private String password;

        public W9LoginRequest(){}

        public W9LoginRequest(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
