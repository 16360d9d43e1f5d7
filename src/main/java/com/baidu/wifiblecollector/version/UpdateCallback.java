/*
 * Receives the outcome of an update check: a parsed UpdateInfo or a text message.
 */
package com.baidu.wifiblecollector.version;

public interface UpdateCallback {
    /**
     * 更新信息
     *
     * @param info 更新信息
     */
    void onUpdateInfo(UpdateInfo info);

    /**
     * 通知
     *
     * @param msg 消息
     */
    void onMessage(String msg);
}
