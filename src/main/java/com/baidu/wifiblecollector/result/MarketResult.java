/*
 * Holds one building-list reply: a status and a list of building entries that carry names,
 * distances, status text, a local task state and coordinates. Only the task state has a setter, so
 * it is the one field the app changes after parsing. The list may be null.
 */
package com.baidu.wifiblecollector.result;

import java.util.List;

/**
 * 建筑列表(mode=search)接口返回：{"status":0,"bldg":[{...}, ...]}
 */
public class MarketResult {
    private int status;
    private List<BldgBean> bldg;

    public int getStatus() {
        return status;
    }

    public List<BldgBean> getBldg() {
        return bldg;
    }

    public static class BldgBean {
        /** 建筑名称 */
        private String name;
        /** 距离，单位米 */
        private double dis;
        /** 采集状态文字，如"待采集"、"采集中"、"采集审核中"、"采集成功" */
        private String status;
        /** 本地任务状态：0 未开始，1 进行中，2 审核中 */
        private int gather;
        /** 建筑 id */
        private String bldg;
        /** 经度 */
        private double x;
        /** 纬度 */
        private double y;
        private String guid;

        public String getName() {
            return name;
        }

        public double getDis() {
            return dis;
        }

        public String getStatus() {
            return status;
        }

        public int getGather() {
            return gather;
        }

        /**
         * Lets the local task state be changed in place after the list is loaded, e.g. from 0 to 1
         * when collecting starts.
         */
        public void setGather(int gather) {
            this.gather = gather;
        }

        public String getBldg() {
            return bldg;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public String getGuid() {
            return guid;
        }
    }
}
