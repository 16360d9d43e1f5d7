/*
 * Read-only holder for the logout reply; the status and message stay 0 and null when missing.
 */
package com.baidu.wifiblecollector.result;

/**
 * 注销接口返回：{"status":0,"message":"..."}
 */
public class QuitResult {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
