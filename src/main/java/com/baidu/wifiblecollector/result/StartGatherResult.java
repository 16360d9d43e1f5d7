/*
 * Holds only the status of the start-collecting reply.
 */
package com.baidu.wifiblecollector.result;

/**
 * 开始采集(mode=record)接口返回：{"status":0}
 */
public class StartGatherResult {
    private int status;

    public int getStatus() {
        return status;
    }
}
