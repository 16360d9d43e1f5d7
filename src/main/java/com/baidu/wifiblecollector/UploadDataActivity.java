/*
 * Sends one recorded data file, whose path arrives as the "path" extra, to the gateway of the
 * joined hotspot. connectHotspot scans for the hotspot first. sendData then shows a progress
 * dialog and uploads through SocketUploader under a name built from the device model and id. The
 * callback shows the outcome and closes the dialog on the UI thread.
 */
package com.baidu.wifiblecollector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.baidu.wifiblecollector.net2.SocketUploader;
import com.baidu.wifiblecollector.net.DeviceUtils;
import com.baidu.wifiblecollector.net.WifiHotspotManager;

/**
 * Upload data
 */
public class UploadDataActivity extends Activity {

    private String filePath;
    private ProgressDialog progressDialog;

    public void connectHotspot(View view) {
        WifiHotspotManager.getInstance(this).scanForHotspot();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_data);
        filePath = getIntent().getStringExtra("path");
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog stays until the upload callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("正在发送，请稍候...");
    }

    public void sendData(View view) {
        progressDialog.show();
        new SocketUploader(WifiHotspotManager.getInstance(this).getGatewayAddress())
                .upload(filePath, DeviceUtils.deviceModel + "_" + DeviceUtils.deviceId, new SocketUploader.UploadCallback() {
                    @Override
                    public void onResult(final boolean sucess, final String info) {
                        // Moves onto the UI thread so the callback may come from any thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String state = sucess ? "发送成功" : "发送失败";
                                // A null info shows as empty text after the status.
                                Toast.makeText(getBaseContext(), state + " " + (info == null ? "" : info), Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                            }
                        });
                    }
                });
    }
}
