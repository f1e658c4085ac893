package com.aldatro.bus.sns.dao;

import com.evvenix.bean.BusUserBean;
import com.evvenix.support.component.volley.ApiRequest;
import com.evvenix.support.component.volley.ResponseHandler;
import com.evvenix.support.component.volley.ResponseListener;
import com.evvenix.support.component.volley.VolleyError;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;

/**
 * Sends a new avatar to the API; the answer, the user with the avatar's URL, is handed on as a
 * BusUserBean.
 */
public class AvatarUploader {
    private ResponseListener listener;

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    public void uploadAvatar(final int requestCode, String tag, File avatar) {
        HashMap<String, String> params = new HashMap<>();
        params.put("api", "user.upload_avatar");
        ApiRequest.send(params, tag, new ResponseHandler.Listener() {
            @Override
            public void onResponse(Object response) {
                if (listener != null) {
                    listener.onSuccess(requestCode, new Gson().fromJson((String) response, BusUserBean.class));
                }
            }

            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onStart(requestCode);
                }
            }
        }, new ResponseHandler.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    listener.onError(volleyError, requestCode);
                }
            }
        }, new String[]{avatar.getPath()});
    }
}
