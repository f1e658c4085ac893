package com.evvenix.video.capture.upload;

import com.evvenix.bean.BaseBean;

/**
 * The API's answer about a dynamic (trend).
 */
public class DynamicBaseBean extends BaseBean {
}
