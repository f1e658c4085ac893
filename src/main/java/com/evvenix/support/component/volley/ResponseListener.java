package com.evvenix.support.component.volley;

import com.evvenix.bean.BaseBean;

/**
 * The callbacks of a request that is parsed into a bean, each with the caller's request code.
 */
public interface ResponseListener {
    void onStart(int requestCode);

    void onSuccess(int requestCode, BaseBean result);

    void onError(VolleyError error, int requestCode);
}
