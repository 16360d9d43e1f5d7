/*
 * Holds one video's description: a duration, a local path for offline playback, a URL for online
 * playback, and a SourceType. VideoController reads the type to choose between playOffline and
 * playOnline, and reads the duration while the seek bar is dragged.
 */
package com.baidu.wifiblecollector.guide.videoview;

public class VideoSource {

    /**  视频时长  */
    private long duration;
    /**  视频路径  */
    private String path;
    /**  视频url  */
    private String url;
    /**  视频类型  */
    private SourceType type;

    public String getUrl() {
        return url;
    }

    public void setType(SourceType type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public SourceType getType() {
        return type;
    }

    public static enum SourceType {
        ONLINE,     // 在线视频
        OFFLINE;    // 离线视频
    }
}
