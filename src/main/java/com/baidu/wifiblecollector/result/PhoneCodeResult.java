/*
 * Read-only holder for the verification-code reply; the status and message stay 0 and null when
 * missing.
 */
package com.baidu.wifiblecollector.result;

/**
 * 验证码接口返回：{"status":0,"message":"..."}
 */
public class PhoneCodeResult {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
