/*
 * Robolectric tests for MarketListActivity and the rules of MarketAdapter. Most tests use the stub
 * server from TestServer, which is started and stopped around each test. Two tests instead use a
 * loopback HttpServer that answerWith creates on first use; it answers every request with the
 * current reply and records each raw query in queries. openList, adapter, rowView and rowText are
 * static so DataSubmitTest can reuse them. Rows are read only after a forced layout, because
 * RecyclerView creates row holders during layout.
 */
package com.baidu.wifiblecollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.wifiblecollector.adapter.MarketAdapter;
import com.baidu.wifiblecollector.net.AppLifecycle;
import com.baidu.wifiblecollector.net.SharedPrefsUtil;
import com.baidu.wifiblecollector.net.WifiHotspotManager;
import com.baidu.wifiblecollector.result.MarketResult;
import com.baidu.wifiblecollector.url.HttpClient;
import com.baidu.wifiblecollector.url.ServerUrls;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The building list, starting a task, and MarketAdapter's rules. */
@RunWith(RobolectricTestRunner.class)
public class MarketListTest {

    private StubServer server;
    private HttpServer canned;
    /**
     * The HttpServer handler thread adds queries while the test thread reads them, hence a
     * thread-safe list.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the handler thread sees each new reply the test thread sets between cases.
     */
    private volatile String reply;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        // canned exists only for tests that called answerWith.
        if (canned != null) {
            canned.stop(0);
        }
    }

    /** Signs in, saves token and phone as LoginActivity does, opens the list and waits for its rows. */
    static ActivityController<MarketListActivity> openList(StubServer server) throws Exception {
        // singletons of earlier tests: no location (the default point is searched), a fresh Wi-Fi manager
        AppLifecycle.getInstance().release();
        TestServer.reset(WifiHotspotManager.class);
        MyApplication app = MyApplication.getInstance();
        // The token comes from a real login against the stub server for this phone number.
        SharedPrefsUtil.putPreference(app, "token", TestServer.login(app, server, "13812345678"));
        SharedPrefsUtil.putPreference(app, "phone", "13812345678");
        ActivityController<MarketListActivity> c = Robolectric.buildActivity(MarketListActivity.class).setup();
        // getRealItemCount leaves out the footer, so this waits until the first search answer has
        // added rows.
        TestServer.waitFor(() -> adapter(c.get()).getRealItemCount() > 0);
        return c;
    }

    static MarketAdapter adapter(MarketListActivity list) {
        return (MarketAdapter) ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter();
    }

    /** A view of a row, after a layout tall enough for all rows. */
    static TextView rowView(MarketListActivity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // An exact 480x4000 measure and layout make RecyclerView bind every row; otherwise
        // findViewHolderForAdapterPosition returns null for rows that were never laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static String rowText(MarketListActivity activity, int position, int id) {
        return rowView(activity, position, id).getText().toString();
    }

    /** Points indoorNaviUrl at a server answering json to all, recording the queries. */
    private void answerWith(String json) throws Exception {
        reply = json;
        if (canned == null) {
            // Port 0 picks any free loopback port. The server is created once, and later calls
            // only replace reply.
            canned = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            canned.createContext("/", ex -> {
                queries.add(ex.getRequestURI().getRawQuery());
                byte[] out = reply.getBytes("UTF-8");
                // The length sent is the UTF-8 byte count, not the character count, so JSON with
                // Chinese text is not cut short.
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
            canned.start();
            // Only indoorNaviUrl is redirected, so other requests from the app still go to the
            // stub server.
            ServerUrls.indoorNaviUrl = "http://127.0.0.1:" + canned.getAddress().getPort() + "/indoor_navi?";
        }
    }

    private static String building(String status, int gather) {
        // Name, bldg and dis are fixed; only status and gather vary between rows.
        return "{\"name\":\"n\",\"bldg\":\"B\",\"dis\":9,\"status\":\"" + status + "\",\"gather\":" + gather + "}";
    }

    private static View bind(MarketAdapter adapter, RecyclerView.ViewHolder holder, int position) {
        // A null holder creates a new one of view type 1, which is how the footer position gets
        // its view in the paging test.
        holder = holder != null ? holder : adapter.onCreateViewHolder(new FrameLayout(MyApplication.getInstance()), 1);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void listShowsBuildingsNearestFirstAndRefreshReloads() throws Exception {
        MarketListActivity list = openList(server).get();
        // the six of buildings.csv, searched with the saved token from the default point
        assertEquals(6, adapter(list).getRealItemCount());
        // Row 0 is the nearest building, 71 m away, so the rows are sorted by distance.
        assertEquals("上地星光购物中心", rowText(list, 0, R.id.marketName));
        assertEquals("距您71米", rowText(list, 0, R.id.distance));
        assertEquals("开始任务", rowText(list, 0, R.id.btn_status));
        assertEquals("进行中", rowText(list, 1, R.id.btn_status));

        // Refresh clears the rows at once, before any answer arrives.
        list.onRefresh();
        assertEquals(0, adapter(list).getRealItemCount());
        // pulled again before the answer: both answers come, and the rows are not doubled
        list.onRefresh();
        // Waiting until OkHttp has no running calls ensures both answers have arrived, and running
        // the main looper applies them. A count of 6 rather than 12 shows that the second answer
        // replaced the rows instead of adding to them.
        TestServer.waitFor(() -> HttpClient.getOkHttpClient().dispatcher().runningCallsCount() == 0);
        ShadowLooper.idleMainLooper();
        assertEquals(6, adapter(list).getRealItemCount());
    }

    @Test
    public void startTaskOpensTagAndScanOrAsksForWifiAndTheRecordShowsTheRowInProgress() throws Exception {
        ActivityController<MarketListActivity> c = openList(server);
        MarketListActivity list = c.get();
        WifiManager wifi = (WifiManager) list.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, starting a task asks to turn it on and opens no screen.
        wifi.setWifiEnabled(false);
        rowView(list, 0, R.id.btn_status).performClick();
        assertEquals("打开WI-FI", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(list).getNextStartedActivity());

        wifi.setWifiEnabled(true);
        rowView(list, 0, R.id.btn_status).performClick();
        Intent task = shadowOf(list).getNextStartedActivity();
        assertEquals(TagAndScanActivity.class.getName(), task.getComponent().getClassName());
        // The building, the saved token and the default search point's longitude and latitude are
        // joined so one assertion checks all four extras.
        assertEquals("B1001," + SharedPrefsUtil.getPreference(list, "token", "") + ",116.30842,40.05631",
                task.getStringExtra("building") + "," + task.getStringExtra("token") + ","
                + task.getDoubleExtra("longitude", 0) + "," + task.getDoubleExtra("latitude", 0));

        // the task screen: two travel points, then start sends the record request
        c.pause().stop();
        TagAndScanActivity scan = Robolectric.buildActivity(TagAndScanActivity.class, task).setup().get();
        View set = scan.findViewById(R.id.travel_point_set);
        // travel_point_set is clicked before and after the two map taps that place the travel
        // points.
        set.performClick();
        scan.onMapClick(new LatLng(40.056310, 116.308420));
        scan.onMapClick(new LatLng(40.056500, 116.308600));
        set.performClick();
        scan.findViewById(R.id.evaluate_control).performClick();
        // evaluate_control sends the record request; the wait and the main-looper run let its
        // answer be handled before the list is reopened.
        TestServer.waitFor(() -> HttpClient.getOkHttpClient().dispatcher().runningCallsCount() == 0);
        ShadowLooper.idleMainLooper();

        // Reopening the list shows row 0 as in progress, with its upload button enabled.
        c.restart().resume();
        assertEquals("进行中", rowText(list, 0, R.id.btn_status));
        assertEquals("开始上传", rowText(list, 0, R.id.btn_uploading));
    }

    @Test
    public void statusAndGatherChooseTheButtons() {
        // status, gather -> status button, enabled, upload button, enabled
        String[][] table = {
                {"采集成功", "2", "任务完成,false,上传成功,false"},
                {"采集中", "0", "进行中,true,开始上传,true"},
                {"采集审核中", "0", "审核中,false,已上传,false"},
                {"待采集", "1", "进行中,true,开始上传,true"},
                {"采集中", "2", "审核中,false,已上传,false"},
                {"待采集", "0", "开始任务,true,未开始,false"},
                {"采集失败", "2", "审核中,false,已上传,false"}};
        List<MarketResult.BldgBean> rows = new ArrayList<>();
        for (String[] t : table) {
            // Each row is parsed with Gson from JSON shaped like the server's answer.
            rows.add(new Gson().fromJson(building(t[0], Integer.parseInt(t[1])), MarketResult.BldgBean.class));
        }
        MarketAdapter adapter = new MarketAdapter(rows, Robolectric.setupActivity(Activity.class), true);
        // one holder for every row, as the list recycles them
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(MyApplication.getInstance()), 0);
        for (int i = 0; i < table.length; i++) {
            View row = bind(adapter, holder, i);
            TextView status = row.findViewById(R.id.btn_status);
            TextView upload = row.findViewById(R.id.btn_uploading);
            // The failure message is the status plus gather of the row. The table shows gather 2
            // means done only with status 采集成功 and under review otherwise, gather 1 or status 采集中
            // means in progress, and 待采集 with gather 0 means start task.
            assertEquals(table[i][0] + table[i][1], table[i][2], status.getText() + "," + status.isEnabled()
                    + "," + upload.getText() + "," + upload.isEnabled());
        }
    }

    @Test
    public void listShowsTwentyAndTheFooterAsksTheServerForTheNextPage() throws Exception {
        // The answer holds 25 buildings but the list shows 20, and the first query asks for page 0
        // with 20 per page and the saved token t1.
        answerWith("{\"status\":0,\"bldg\":[" + String.join(",", Collections.nCopies(25, building("待采集", 0))) + "]}");
        SharedPrefsUtil.putPreference(MyApplication.getInstance(), "token", "t1");
        MarketListActivity list = Robolectric.buildActivity(MarketListActivity.class).setup().get();
        MarketAdapter adapter = adapter(list);
        TestServer.waitFor(() -> adapter.getRealItemCount() > 0);
        assertEquals(20, adapter.getRealItemCount());
        assertTrue(queries.get(0), queries.get(0).contains("&mode=search&pagen=20&pagei=0&securitycode=t1"));

        // while more is expected the footer only says so
        assertEquals("正在加载更多...", ((TextView) bind(adapter, null, 20).findViewById(R.id.tips)).getText().toString());
        assertEquals(1, queries.size());
        // after an empty local page the footer asks the server for page 1, then 2
        for (int page = 1; page <= 2; page++) {
            int before = adapter.getRealItemCount();
            // An empty page with no more expected, followed by binding the footer at the end,
            // makes the adapter request server page 1 and then 2. Each answer adds all 25
            // buildings, so the count grows by 25 each round.
            adapter.appendBldgs(null, false);
            bind(adapter, null, before);
            TestServer.waitFor(() -> adapter.getRealItemCount() == before + 25);
            assertTrue(queries.get(page), queries.get(page).contains("&mode=search&pagen=20&pagei=" + page + "&securitycode=t1"));
        }
    }

    @Test
    public void expiredOrBadTokenOpensLoginAndServerErrorToasts() throws Exception {
        // status -> toast, token left, screen opened
        String[][] cases = {{"201", "超出30天请重新登陆", ",LoginActivity"}, {"404", "参数错误，请重新登陆", ",LoginActivity"},
                {"405", "参数错误，请重新登陆", ",LoginActivity"}, {"1", "服务异常,请刷新试试", "t1,null"}};
        for (String[] c : cases) {
            // Status 201, 404 and 405 clear the token and open LoginActivity, while status 1 only
            // shows an error toast and keeps t1.
            answerWith("{\"status\":" + c[0] + ",\"message\":\"m\"}");
            SharedPrefsUtil.putPreference(MyApplication.getInstance(), "token", "t1");
            ShadowToast.reset();
            MarketListActivity list = Robolectric.buildActivity(MarketListActivity.class).setup().get();
            // ToastUtils' toast has its own view
            TestServer.waitFor(() -> ShadowToast.getLatestToast() != null && c[1].equals(((TextView) ShadowToast
                    .getLatestToast().getView().findViewById(R.id.text_info)).getText().toString()));
            Intent next = shadowOf(list).getNextStartedActivity();
            // The token and the started screen are joined; for example 201 gives ",LoginActivity"
            // (token cleared, login opened) and 1 gives "t1,null". The regex strips the package
            // from the class name.
            assertEquals(c[0], c[2], SharedPrefsUtil.getPreference(list, "token", "") + ","
                    + (next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.", "")));
        }
    }
}
