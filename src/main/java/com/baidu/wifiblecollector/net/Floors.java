/*
 * One shared constant array whose order is the order the floors are listed in, from B2 up to F10.
 */
package com.baidu.wifiblecollector.net;

/**
 * Floor names listed when no indoor map is shown, lowest first, in the indoor map's naming
 * ("B1" is the first basement, "F1" the ground floor).
 */
public class Floors {
    public static final String[] floors = {
            "B2", "B1",
            "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10"
    };
}
