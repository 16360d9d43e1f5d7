/*
 * Lets an upload report a success flag and message, possibly from a background thread.
 */
package com.baidu.wifiblecollector.net2;

public interface ResultCallback
{
    void onResult(boolean result, String msg);
}
