/*
 * Callback that receives each batch of scan results.
 */
package com.baidu.wifiblecollector.collector;

import com.baidu.wifiblecollector.model.ScanRecord;

public interface ScanDataListener {
    void onScanBatch(ScanRecord scanRecord);
}
