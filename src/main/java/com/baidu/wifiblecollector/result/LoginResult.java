/*
 * Read-only holder for the login reply, with the token nested in data; a field missing from the
 * reply stays 0 or null, so data may be null.
 */
package com.baidu.wifiblecollector.result;

/**
 * 登录接口返回：{"status":0,"message":"...","data":{"token":"..."}}
 */
public class LoginResult {
    private int status;
    private String message;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
