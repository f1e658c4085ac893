/*
 * Carries one answer's data object: a Credentials holding an access key pair, a security token and
 * an expiry, all kept as strings with getters only.
 */
package com.evvenix.video.capture.bean;

import com.evvenix.bean.BaseBean;

/**
 * The API's answer to attachment.oss_auth: temporary credentials for the bucket.
 */
public class OssBean extends BaseBean {
    /**
     * Null when the answer carries no data object.
     */
    private Credentials data;

    public Credentials getData() {
        return data;
    }

    public static class Credentials {
        private String accessKeyId;
        private String accessKeySecret;
        private String securityToken;
        /**
         * Kept as the received text; nothing here parses or compares it.
         */
        private String expiration;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        public String getExpiration() {
            return expiration;
        }
    }
}
