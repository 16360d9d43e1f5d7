// Stand-in for the Baidu location SDK's BDLocationListener, which no registry serves: receives
// each fix a LocationClient gets.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
