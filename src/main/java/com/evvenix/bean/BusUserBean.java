package com.evvenix.bean;

import java.io.Serializable;

/**
 * An API answer that carries a user.
 */
public class BusUserBean extends BaseBean {
    private UserMasterBean data;

    public UserMasterBean getData() {
        return data;
    }

    /**
     * The signed-in user as the app caches it.
     */
    public static class UserMasterBean implements Serializable {
        private String user_id;
        private String avatar;
        private String nickname;
        private int sex;
        private String signature;

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public int getSex() {
            return sex;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }
}
