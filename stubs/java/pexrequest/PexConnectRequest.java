/*
 * Stand-in for the realtime (PEX) client library's connect request (outside code that cannot be
 * had here): what the client tells the server when it connects, sent as query parameters.
 */
package pexrequest;

import java.util.LinkedHashMap;
import java.util.Map;

public class PexConnectRequest {
    private final Map<String, String> params = new LinkedHashMap<>();

    public PexConnectRequest(String accessKey) {
        params.put("accesskey", accessKey);
    }

    public void setPackageName(String packageName) {
        params.put("package", packageName);
    }

    public void setClientInfo(String clientInfo) {
        params.put("clientinfo", clientInfo);
    }

    public void setAnonId(String anonId) {
        params.put("anonid", anonId);
    }

    public void setVisitorName(String visitorName) {
        params.put("name", visitorName);
    }

    /** The values set, by parameter name (unset or null values left out by the client). */
    public Map<String, String> getParams() {
        return params;
    }
}
