package com.aldatro.bus.sns.bean;

import com.evvenix.bean.BusUserBean;

/**
 * The user shown on the profile screen, handed over in the "user_info" extra.
 */
public class UserCenterBean extends BusUserBean.UserMasterBean {
}
