/*
 * Holds a building string plus either an int type or a time string, depending on which constructor
 * built it.
 */
package com.baidu.wifiblecollector.result;

public class MessageEvent {
    private String bldg;
    private int type;
    private String time;
    public MessageEvent(String bldg,int type){
        this.bldg=bldg;
        this.type=type;
    }
    /**
     * This form leaves type at 0, and the other form leaves time null.
     */
    public MessageEvent(String time,String bldg) {
        this.time=time;
        this.bldg = bldg;
    }
    public String getBldg(){
        return bldg;
    }
    public String getTime() {
        return time;
    }

    public int getType(){
        return type;
    }

    public void setBldg(String bldg) {
        this.bldg = bldg;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }
}
