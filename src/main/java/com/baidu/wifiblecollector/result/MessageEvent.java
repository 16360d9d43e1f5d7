package com.baidu.wifiblecollector.result;

public class MessageEvent {
    private String bldg;
    private int type;
    private String tiem;
    public MessageEvent(String bldg,int type){
        this.bldg=bldg;
        this.type=type;
    }
    public MessageEvent(String tiem,String bldg) {
        this.tiem=tiem;
        this.bldg = bldg;
    }
    public String getBldg(){
        return bldg;
    }
    public String getTiem() {
        return tiem;
    }

    public int getType(){
        return type;
    }

    public void setBldg(String bldg) {
        this.bldg = bldg;
    }

    public void setTiem(String tiem) {
        this.tiem = tiem;
    }

    public void setType(int type) {
        this.type = type;
    }
}
