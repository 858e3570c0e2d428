/* Stand-in for the CloudView push API (com.exalead.papi.helper): creates push API clients for host/port/connector. */
package com.exalead.papi.helper;

import com.exalead.papi.helper.http.V3;

public final class PushAPIFactory {

    private PushAPIFactory() {
    }

    public static PushAPI createHttp(PushAPIVersion version, String host, String port, String connector,
            String option, String login, String password) {
        return new V3.HttpPushAPI(host, port, connector, option, login, password);
    }

    public static PushAPI createHttps(PushAPIVersion version, String host, String port, String connector,
            String option, String login, String password) {
        // Unlike a real HTTPS factory, this builds the same client as createHttp.
        return new V3.HttpPushAPI(host, port, connector, option, login, password);
    }
}
