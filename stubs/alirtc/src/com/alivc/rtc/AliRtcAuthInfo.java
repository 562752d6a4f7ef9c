// Stand-in for the AliRTC engine's channel credentials: a plain holder that the engine stand-in checks.
package com.alivc.rtc;

public class AliRtcAuthInfo {
    public String appId;
    public String channelId;
    public String userId;
    public String nonce;
    /** Expiry, in seconds since the epoch. */
    public long timestamp;
    public String token;
}
