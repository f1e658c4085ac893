package com.evvenix.base;

import com.aldatro.bus.storage.ObjectStore;
import com.evvenix.bean.BusUserBean;

import java.io.IOException;

/**
 * Holds the app-wide managers.
 */
public class AppManager {
    private static final AppManager INSTANCE = new AppManager();
    private final UserManager userManager = new UserManager();

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    /**
     * The cached signed-in user, kept in the ObjectStore so that a new start reads it back.
     */
    public static class UserManager {
        private static final String KEY = "AppManager.user";

        /**
         * The cached user, or null when nobody is signed in or it can't be read.
         */
        public BusUserBean.UserMasterBean getUser() {
            try {
                return ObjectStore.contains(KEY)
                        ? (BusUserBean.UserMasterBean) ObjectStore.get(KEY, BusUserBean.UserMasterBean.class) : null;
            } catch (IOException e) {
                return null;
            }
        }

        public void saveUser(BusUserBean.UserMasterBean user) {
            try {
                ObjectStore.put(KEY, user);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
