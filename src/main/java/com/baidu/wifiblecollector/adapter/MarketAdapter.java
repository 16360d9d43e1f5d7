/*
 * Feeds a RecyclerView with a list of buildings followed by one footer row, and drives paging and
 * the per-building task buttons. Each row's button labels come from the building's server status
 * and its local gather value. Gather values arrive as sticky EventBus messages, are kept in a map,
 * and are written onto rows only when appendBldgs runs updateGatherStatus. When the footer binds
 * with hasMore false, the adapter builds a search query, fetches the next page over HTTP, and on
 * the main thread either appends the parsed buildings or opens the login screen. Button clicks use
 * the position stored in each button's tag to open the scan or upload screen for that building.
 */
package com.baidu.wifiblecollector.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.wifiblecollector.DataSubmitActivity;
import com.baidu.wifiblecollector.R;
import com.baidu.wifiblecollector.TagAndScanActivity;
import com.baidu.wifiblecollector.net.AppLifecycle;
import com.baidu.wifiblecollector.net.SharedPrefsUtil;
import com.baidu.wifiblecollector.net.WifiHotspotManager;
import com.baidu.wifiblecollector.login.LoginActivity;
import com.baidu.wifiblecollector.result.MarketResult;
import com.baidu.wifiblecollector.result.MessageEvent;
import com.baidu.wifiblecollector.url.HttpClient;
import com.baidu.wifiblecollector.url.NetworkUtils;
import com.baidu.wifiblecollector.url.ServerUrls;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One adapter instance is the click listener for both buttons of every row, so onClick tells them
 * apart by view id and finds the row through the button's tag.
 */
public class MarketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * View type ids: getItemViewType returns TYPE_FOOTER only for the last position, and
     * onCreateViewHolder inflates the footer layout for any type other than TYPE_ITEM.
     */
    private int TYPE_ITEM = 0;
    private int TYPE_FOOTER = 1;
    /**
     * When the footer binds, hasMore true only shows a hint, while hasMore false sends the next
     * page request; loadingDone turns true 500 ms after that request is sent.
     */
    private boolean hasMore = true;
    private boolean loadingDone = false;
    /**
     * Last page number sent as pagei. It is incremented before each request, so after
     * resetLoadState the next request asks for page 1.
     */
    private int pageIndex = 0;

    /**
     * Position read from the tapped button's tag in onClick.
     */
    private int clickedPosition;
    private Context context;
    /**
     * Rows shown by the adapter. This is the caller's list until clear swaps in a new one, and
     * appendBldgs adds to it in place.
     */
    private List<MarketResult.BldgBean> data;
    /**
     * drawableOn backs finished or locked states, and drawableOff backs the states the user can
     * still act on.
     */
    private Drawable drawableOn, drawableOff;
    /**
     * Moves HTTP callback work and the delayed footer hide onto the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a building id to a gather value (1 or 2) taken from MessageEvents; updateGatherStatus
     * applies it to rows.
     */
    private HashMap<String, Integer> bldgGatherStatus = new HashMap<>();
    private String time;


    private OnLoadListener listener;
    /**
     * Holds the most recent page returned by the server.
     */
    private List<MarketResult.BldgBean> bldgList = new ArrayList<>();
    /**
     * Read once from preferences at construction, with an empty string when absent. It is sent
     * url-encoded as securitycode and passed to the scan screen.
     */
    private String token;

    /**
     * Registering a sticky subscriber here means the last sticky MessageEvent, if one was posted,
     * is delivered at once. So bldgGatherStatus can already hold an entry before any page is
     * appended.
     */
    public MarketAdapter(List<MarketResult.BldgBean> data, Context context, boolean hasMore) {
        this.time = null;
        this.listener = null;
        this.data = data;
        this.context = context;
        this.hasMore = hasMore;
        drawableOn = context.getResources().getDrawable(R.drawable.btn_status_onclic);
        drawableOff = context.getResources().getDrawable(R.drawable.btn_status);
        EventBus.getDefault().register(this);
        token = (String) SharedPrefsUtil.getPreference(context, "token", "");
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list the count is 1, so position 0 is the footer; with 3 buildings the
        // footer sits at position 3.
        if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        Log.d("getItemCount", "" + data.size() + "1");
        // Adds one slot for the footer; getRealItemCount gives the building count alone.
        return data.size() + 1;
    }

    public int getRealItemCount() {
        Log.d("getRealLastPosition", "" + data.size());
        return data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            return new BldgViewHolder(LayoutInflater.from(context).inflate(R.layout.item, null));
        } else {
            return new FootViewHolder(LayoutInflater.from(context).inflate(R.layout.footview, null));
        }
    }


    /**
     * Both buttons share the adapter as click listener. The position they act on is set as their
     * tag on each bind, not here.
     */
    class BldgViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView distanceView;
        private Button statusButton, uploadButton;


        public BldgViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.marketName);
            distanceView = itemView.findViewById(R.id.distance);
            statusButton = itemView.findViewById(R.id.btn_status);
            uploadButton = itemView.findViewById(R.id.btn_uploading);
            statusButton.setOnClickListener(MarketAdapter.this);
            uploadButton.setOnClickListener(MarketAdapter.this);
        }

    }

    class FootViewHolder extends RecyclerView.ViewHolder {
        private TextView footTips;

        public FootViewHolder(View itemView) {
            super(itemView);
            footTips = itemView.findViewById(R.id.tips);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof BldgViewHolder) {
            final BldgViewHolder bldgViewHolder = (BldgViewHolder) holder;
            bldgViewHolder.nameView.setText(data.get(position).getName());
            // Distance is truncated to whole metres, so 123.9 becomes 123.
            int distance = (int) data.get(position).getDis();
            bldgViewHolder.distanceView.setText("距您" + distance + "米");
            // Tags carry the bound position, which onClick uses to index data. They are refreshed
            // on every bind because a holder can be rebound to another row.
            bldgViewHolder.statusButton.setTag(position);
            bldgViewHolder.uploadButton.setTag(position);
            holder.itemView.setTag(bldgViewHolder.statusButton);

            String status = data.get(position).getStatus();
            // With no status the method returns before touching the buttons, so they keep whatever
            // text, background and enabled state the holder last had; the same holds for unmatched
            // statuses below.
            if (status == null || status.isEmpty()) {
                return;
            }

            // Status strings are matched by substring in this order. A success or under-review
            // status locks the status button whatever the gather value is.
            if (status.contains("采集成功")) {
                bldgViewHolder.statusButton.setText("任务完成");
                bldgViewHolder.statusButton.setBackground(drawableOn);
                bldgViewHolder.statusButton.setEnabled(false);
                bldgViewHolder.uploadButton.setText("上传成功");
                bldgViewHolder.uploadButton.setBackground(drawableOn);
            } else if (status.contains("采集审核中")) {
                bldgViewHolder.statusButton.setText("审核中");
                bldgViewHolder.statusButton.setBackground(drawableOn);
                bldgViewHolder.statusButton.setEnabled(false);
                bldgViewHolder.uploadButton.setText("已上传");
                bldgViewHolder.uploadButton.setBackground(drawableOn);
            } else if (status.contains("采集中")) {
                if (data.get(position).getGather() == 2) {
                    bldgViewHolder.statusButton.setText("审核中");
                    bldgViewHolder.statusButton.setBackground(drawableOn);
                    bldgViewHolder.uploadButton.setBackground(drawableOn);
                    bldgViewHolder.uploadButton.setText("已上传");
                    bldgViewHolder.statusButton.setEnabled(false);
                } else {
                    bldgViewHolder.statusButton.setText("进行中");
                    bldgViewHolder.statusButton.setBackground(drawableOff);
                    bldgViewHolder.uploadButton.setBackground(drawableOff);
                    bldgViewHolder.uploadButton.setText("开始上传");
                    bldgViewHolder.statusButton.setEnabled(true);
                    bldgViewHolder.uploadButton.setEnabled(true);
                    return;
                }
            } else if (status.contains("待采集") || status.contains("采集失败")) {
                if (data.get(position).getGather() == 2) {
                    bldgViewHolder.statusButton.setText("审核中");
                    bldgViewHolder.statusButton.setBackground(drawableOn);
                    bldgViewHolder.uploadButton.setBackground(drawableOn);
                    bldgViewHolder.uploadButton.setText("已上传");
                    bldgViewHolder.statusButton.setEnabled(false);
                } else if (data.get(position).getGather() == 1) {
                    bldgViewHolder.statusButton.setText("进行中");
                    bldgViewHolder.uploadButton.setText("开始上传");
                    bldgViewHolder.statusButton.setEnabled(true);
                    bldgViewHolder.uploadButton.setEnabled(true);
                    bldgViewHolder.statusButton.setBackground(drawableOff);
                    bldgViewHolder.uploadButton.setBackground(drawableOff);
                    return;
                } else if (data.get(position).getGather() == 0) {
                    bldgViewHolder.statusButton.setText("开始任务");
                    bldgViewHolder.statusButton.setBackground(drawableOff);
                    bldgViewHolder.uploadButton.setBackground(drawableOn);
                    bldgViewHolder.uploadButton.setText("未开始");
                    bldgViewHolder.statusButton.setEnabled(true);
                } else {
                    return;
                }
            } else {
                return;
            }
            // Reached only by branches that did not return, so upload is disabled for success,
            // under-review and not-started rows and enabled only in the in-progress branches.
            bldgViewHolder.uploadButton.setEnabled(false);
        } else {
            final FootViewHolder footViewHolder = (FootViewHolder) holder;
            footViewHolder.footTips.setVisibility(View.VISIBLE);
            // When hasMore is true the footer only shows a hint (for a non-empty list) and clears
            // loadingDone; the page request is made only in the else branch.
            if (hasMore) {
                loadingDone = false;
                if (data.size() > 0) {
                    footViewHolder.footTips.setText("正在加载更多...");
                }
            } else {//加载完毕
                if (data.size() > 0) {
                    try {
                        // This local token shadows the field with its url-encoded form.
                        String token = URLEncoder.encode(this.token, "utf-8");
                        StringBuffer sb = new StringBuffer();
                        // The query uses AppLifecycle's current location as y=latitude and
                        // x=longitude, or fixed coordinates when no location is known.
                        if (AppLifecycle.getInstance().getLocation() != null) {
                            sb.append("y=").append(AppLifecycle.getInstance().getLocation().latitude).append("&x=").append(AppLifecycle.getInstance().getLocation().longitude);
                        } else {
                            sb.append("y=").append(40.055967).append("&x=").append(116.307715);
                        }

                        // Pages are requested 20 at a time.
                        sb.append("&mode=").append("search").append("&pagen=").append(20);
                        // A list of exactly 20 restarts pageIndex at 0, so pagei below becomes 1.
                        // With any other size the counter continues, so a previous 2 gives 3.
                        if (data.size() == 20) {
                            pageIndex = 0;
                        }

                        sb.append("&pagei=").append(++pageIndex).append("&securitycode=").append(token);
                        // Shows a hint when offline; the request is sent either way
                        checkNetwork();
                        loadBldgs(sb);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Runs 500 ms after the request is sent, without waiting for its reply. It
                    // hides the footer, marks loading done and sets hasMore back to true with no
                    // notify call.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            footViewHolder.footTips.setVisibility(View.GONE);
                            loadingDone = true;
                            hasMore = true;
                        }
                    }, 500);
                }
            }

        }

    }

    /**
     * Returns the connectivity result and shows a toast when offline; the caller ignores the
     * return value.
     */
    private boolean checkNetwork() {
        boolean isConnect = NetworkUtils.isNetworkAvailable(context);
        if (!isConnect) {
            Toast.makeText(context, "请检查您的网络是否连接正常", Toast.LENGTH_SHORT).show();
        }
        return isConnect;
    }


    /**
     * Sends a GET to the indoor navigation base URL with the given query appended. All UI work in
     * the callbacks, including appending rows, is posted to mainHandler so data and adapter
     * notifications change on the main thread.
     */
    private void loadBldgs(StringBuffer sb) {
        String url = ServerUrls.indoorNaviUrl + sb.toString();
        HttpClient.getInstance().get(url, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "请求异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An empty body, empty text, or JSON that Gson cannot parse ends the callback
                // silently, with no toast and no change to the list.
                if (response.body() == null) {
                    return;
                }
                String result = response.body().string();
                if (result == null || result.isEmpty()) {
                    return;
                }

                Gson gson = new Gson();
                MarketResult bldgsInfo = null;
                try {
                    bldgsInfo = gson.fromJson(result, MarketResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bldgsInfo == null) {
                    return;
                }
                final MarketResult finalBldgsInfo = bldgsInfo;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Status 0 appends the page with hasMore true. Any other status opens
                        // LoginActivity without changing the list.
                        if (finalBldgsInfo.getStatus() == 0) {
                            bldgList = finalBldgsInfo.getBldg();
                            appendBldgs(bldgList, true);

                        } else {
                            Intent intent = new Intent(context, LoginActivity.class);
                            context.startActivity(intent);
                        }
                    }
                });
            }
        });

    }


    /**
     * Adds a page in place, re-applies event gather values to the rows, then sets hasMore and
     * redraws. A null list still updates hasMore and notifies.
     */
    public void appendBldgs(List<MarketResult.BldgBean> bldgList, boolean hasMore) {
        if (bldgList != null) {
            data.addAll(bldgList);
            updateGatherStatus();
        }
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }


    /**
     * Copies gather values recorded by onMessageEvent onto rows with a matching building id. The
     * loop stops at the first null row or null building id, and stops at once while no event has
     * been recorded.
     */
    public void updateGatherStatus() {//开始任务，进行中，已上传，审核中
        if (data != null && data.size() != 0) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i) == null) {
                    break;
                }
                if (data.get(i).getBldg() == null) {
                    break;
                }
                if (bldgGatherStatus.size() == 0) {
                    break;
                }
                Integer status = bldgGatherStatus.get(data.get(i).getBldg());
                if (status != null) {
                    if (status == 1) {//进行中
                        data.get(i).setGather(1);
                    } else if (status == 2) {//审核中
                        data.get(i).setGather(2);
                    }
                    // Notifies once per matching row, so several matches cause several full
                    // rebinds.
                    notifyDataSetChanged();
                }
            }
        }
    }


    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Pairs with the registration in the constructor; after this the adapter receives no
        // further MessageEvents.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    /**
     * The next footer request will ask for page 1, and the footer goes back to showing the loading
     * hint.
     */
    public void resetLoadState() {
        pageIndex = 0;
        hasMore = true;
        loadingDone = false;
    }

    /**
     * True from 500 ms after a page request is sent until the footer next binds while hasMore is
     * true.
     */
    public boolean isLoadDone() {
        return loadingDone;
    }

    /**
     * Replaces the list reference instead of emptying the caller's list, and does not notify, so
     * the view keeps old rows until something such as appendBldgs refreshes it.
     */
    public void clear() {
        data = new ArrayList<MarketResult.BldgBean>();
    }

    public interface OnLoadListener {
    }

    @Override
    public void onClick(View v) {
        // The phone number is read from preferences on each click and used only for the upload
        // screen.
        String phone = (String) SharedPrefsUtil.getPreference(context, "phone", "");
        // The tag is the adapter position set in onBindViewHolder. Both buttons store it, so
        // either one indexes the right building.
        clickedPosition = (int) v.getTag();
        switch (v.getId()) {
            case R.id.btn_status:
                // Scanning needs WiFi switched on. When it is off, a dialog offering the WiFi
                // settings is shown and no scan screen opens.
                if (!WifiHotspotManager.getInstance(context).isWifiEnabled()) {
                    showWifiDialog();
                    return;
                }
                // The scan screen starts with WiFi and sensor collection on and BLE off, plus the
                // building id, token and the building's coordinates.
                Intent scanIntent = new Intent(context, TagAndScanActivity.class);
                scanIntent.putExtra("building", data.get(clickedPosition).getBldg());
                scanIntent.putExtra("wifi", true);
                scanIntent.putExtra("ble", false);
                scanIntent.putExtra("sensor", true);
                scanIntent.putExtra("token", token);
                scanIntent.putExtra("longitude", data.get(clickedPosition).getX());
                scanIntent.putExtra("latitude", data.get(clickedPosition).getY());

                context.startActivity(scanIntent);
                break;
            case R.id.btn_uploading:
                // The upload screen gets the building id, phone, guid and building name.
                Intent submitIntent = new Intent(context, DataSubmitActivity.class);
                submitIntent.putExtra("bldg", data.get(clickedPosition).getBldg());
                submitIntent.putExtra("phone", phone);
                submitIntent.putExtra("guid", data.get(clickedPosition).getGuid());
                submitIntent.putExtra("mkname", data.get(clickedPosition).getName());
                context.startActivity(submitIntent);
                break;
            default:
                break;
        }
    }

    /**
     * The positive button opens the system WiFi settings; the negative button only dismisses.
     */
    private void showWifiDialog() {
        new AlertDialog.Builder(context).setTitle("打开WI-FI")
                .setMessage("任务开始后需要开启WI-FI（开启但不连接任何WI-FI热点），请确认整个任务过程中使用4G网络。")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }


    /**
     * POSTING mode runs on the thread that posted the event, and sticky delivery happens right
     * when the constructor registers. It only records the value; rows change the next time
     * updateGatherStatus runs.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, sticky = true)
    public void onMessageEvent(MessageEvent event) {
        time = event.getTime();
        Log.e("callBldg:", event.getBldg());
        int status;
        // Type 1 maps to in progress and type 2 to under review. Any other type leaves the map
        // unchanged, though time is still stored.
        if (event.getType() == 1) {
            status = 1;
            //进行中
        } else if (event.getType() == 2) {
            status = 2;
            //审核中
        } else {
            return;
        }
        // A later event for the same building overwrites the earlier value.
        bldgGatherStatus.put(event.getBldg(), status);

    }


}
