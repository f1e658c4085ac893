package com.evvenix.bean;

/**
 * The envelope of every API answer: a result code ("200" is success) and a message.
 */
public class BaseBean {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
