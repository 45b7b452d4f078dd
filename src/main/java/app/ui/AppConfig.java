package app.ui;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Device settings from the application descriptor, and the addresses and headers of the
 * connections the browser opens. Every gateway address (the set server, the fallback gateway and
 * the relay host) is sent to the gateway host: the "Gateway-Host" descriptor property or the
 * gateway.host system property, else the server saved at start, else "localhost".
 */
public final class AppConfig {
    /**
     * [1] "1" when the exit key asks first, [2] folder of screenshots (no "file:///", ends in "/"), [6] address of the device
     * profile, [7] user agent.
     */
    static String[] properties;
    /** Host every gateway address goes to. */
    static String gatewayHost;

    static {
        properties = new String[8];
        properties[1] = value("Exit-Confirm", "1");
        String dir = value("Screenshot-Dir", System.getProperty("fileconn.dir.photos") != null
                ? System.getProperty("fileconn.dir.photos") : "root1/");
        properties[2] = dir.startsWith("file:///") ? dir.substring(8) : dir;
        properties[6] = value("BOLT-WP", "");
        String ua = THJava.instance.getAppProperty("BOLT-UA");
        if (ua == null) {
            ua = THJava.instance.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
        }
        if (ua == null) {
            ua = System.getProperty("microedition.platform");
        }
        properties[7] = ua == null ? "" : ua;
        gatewayHost = THJava.instance.getAppProperty("Gateway-Host");
        if (gatewayHost == null) {
            gatewayHost = System.getProperty("gateway.host");
        }
        if (gatewayHost == null) {
            gatewayHost = PropertyStore.server == null || PropertyStore.server.length() == 0
                    || PropertyStore.server.equals("us.proxy.example") ? "localhost" : PropertyStore.server;
        }
    }

    private AppConfig() {
    }

    private static String value(String key, String otherwise) {
        String v = THJava.instance.getAppProperty(key);
        return v == null ? otherwise : v;
    }

    /** url with a gateway host replaced by gatewayHost; other addresses are left as they are. */
    static String rewriteUrl(String url) {
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        start += 3;
        int end = start;
        while (end < url.length() && url.charAt(end) != ':' && url.charAt(end) != '/' && url.charAt(end) != '?') {
            end++;
        }
        String host = url.substring(start, end);
        if (host.length() == 0 || host.equals("us.proxy.example") || host.equals(PropertyStore.server)
                || host.equals(String.valueOf(PropertyStore.city)) || host.equals(PropertyStore.previousServer)
                || host.equals(PropertyStore.proxyServer)) {
            return url.substring(0, start) + gatewayHost + url.substring(end);
        }
        return url;
    }

    /** Headers every connection carries: the charset taken and the device profile. */
    static void addHeaders(HttpConnection conn) throws IOException {
        conn.setRequestProperty("Accept-Charset", PageLoader.defaultCharset());
        if (properties[6].length() > 0) {
            conn.setRequestProperty("x-wap-profile", properties[6]);
        }
    }
}
