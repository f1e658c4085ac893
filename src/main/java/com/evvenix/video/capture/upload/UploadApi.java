/*
 * Sends two requests through ApiRequest: one fetches storage credentials and the other reports a
 * finished upload for a post id. Each picks the endpoint with the "api" parameter and parses the
 * JSON reply with Gson. A code of exactly "200" calls onSuccess with the raw reply text; any other
 * code, or a network error, calls onError. A null callback is allowed, and the result is then
 * dropped.
 */
package com.evvenix.video.capture.upload;

import com.evvenix.support.component.volley.ApiRequest;
import com.evvenix.support.component.volley.ResponseHandler;
import com.evvenix.support.component.volley.VolleyError;
import com.evvenix.video.capture.bean.OssBean;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * 描述：关于上传的接口
 */
public class UploadApi {
    /**
     * The raw JSON string, not the parsed OssBean, goes to onSuccess. The caller must parse it
     * again to read the credential fields.
     */
    static void fetchOssAuth(final UploadCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("api", "attachment.oss_auth");
        ApiRequest.send(params, "tag", new ResponseHandler.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String)response);
            }

            @Override
            public void onStart() {

            }
            public void handleResponse(String s){
                OssBean ossBean = new Gson().fromJson(s, OssBean.class);
                // The code is compared as a string, so only the exact text "200" counts as
                // success.
                if (ossBean.getCode().equals("200")) {
                    if (callback != null) {
                        callback.onSuccess(s);
                    }
                } else {
                    if (callback != null) {
                        callback.onError();
                    }
                }
            }
        }, new ResponseHandler.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    callback.onError();
                }
            }
        }, new String[0]);

    }

    /**
     * The video's dynamic id is sent as params[trends_id], so the server learns that this post's
     * file is in storage.
     */
    static void reportUpload(UpLoadVideoInfo video, final UploadCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("api", "trends.upload_report");
        params.put("params[trends_id]", video.getDynamicId());
        ApiRequest.send(params, "tag", new ResponseHandler.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String)response);
            }

            @Override
            public void onStart() {

            }
            public void handleResponse(String res) {
                DynamicBaseBean result = new Gson().fromJson(res, DynamicBaseBean.class);
                // Uses the same success rule as fetchOssAuth, with DynamicBaseBean as the parsed
                // type.
                if (result.getCode().equals("200")) {
                    //上报成功
                    if (callback != null) {
                        callback.onSuccess(res);
                    }
                } else if (callback != null) {
                    callback.onError();
                }
            }
        }, new ResponseHandler.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    callback.onError();
                }
            }
        }, new String[0]);
    }


    /**
     * onSuccess gets the unparsed response body; onError gets no details about the failure.
     */
    public interface UploadCallback {
        void onSuccess(String result);

        void onError();
    }

}
