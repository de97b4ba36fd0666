/*
 * Process-wide static store for the bearer string and its expiry time. setToken writes both, and
 * nothing here checks the expiry.
 */
package dk.dravavia.nfctool.w9configuration.model;

import java.util.Date;

public class W9DataHolder {
    private static String token;
    private static Date tokenExpirationDate;
    /**
     * In milliseconds: 28,800,000 ms puts the expiry eight hours after setToken runs.
     */
    public static final int tokenTimeout = 28800000;

    public static String getToken() {
        if (token == null) {
            return null;
        } else {
            return token;
        }
    }

    public static void setToken(String token) {
        W9DataHolder.token = "Bearer " + token;
        tokenExpirationDate = new Date(new Date().getTime() + tokenTimeout);
    }

    public static Date getTokenExpirationDate() {
        return tokenExpirationDate;
    }
}
