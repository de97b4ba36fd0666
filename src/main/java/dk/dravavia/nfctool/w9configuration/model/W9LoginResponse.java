/*
 * Gson target for the login reply, reading only the accessToken key. W9LoginAPIClient treats a
 * null token as a failed login.
 */
package dk.dravavia.nfctool.w9configuration.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class W9LoginResponse implements Serializable {
    @SerializedName("accessToken")
    private String accessToken;

    public W9LoginResponse(){}

    public W9LoginResponse(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
