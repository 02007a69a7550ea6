/*
 * Each getter turns a missing (null) field into "", so result can be compared and resultInfo shown
 * without a null check.
 */
package com.valleno.core.bean;

/**
 * Reply of the editPassword proxy call.
 */
public class DataBean {
    private String result;
    private String resultInfo;
    private String password;

    public String getResult() {
        return result == null ? "" : result;
    }

    public String getResultInfo() {
        return resultInfo == null ? "" : resultInfo;
    }

    public String getPassword() {
        return password == null ? "" : password;
    }
}
