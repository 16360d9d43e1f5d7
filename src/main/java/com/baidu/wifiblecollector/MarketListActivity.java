/*
 * Shows a list of buildings fetched from a server for the stored login token. The list supports
 * pull-to-refresh and scroll-driven paging, and the screen also offers account switching, an
 * update prompt and an exit confirmation. fetchBuildings asks the server for the first page,
 * stores the returned list in buildings, and loadPage appends slices of that list to the adapter.
 * Network callbacks run off the UI thread and hand every view change to runOnUiThread. The token,
 * buildings, adapter and lastVisiblePosition are shared by the fetch, scroll and refresh paths, so
 * the adapter must exist before any fetch answers.
 */
package com.baidu.wifiblecollector;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.wifiblecollector.adapter.MarketAdapter;
import com.baidu.wifiblecollector.net.AppLifecycle;
import com.baidu.wifiblecollector.net.SharedPrefsUtil;
import com.baidu.wifiblecollector.net.ToastUtils;
import com.baidu.wifiblecollector.guide.TextGuideActivity;
import com.baidu.wifiblecollector.guide.VideoGuideActivity;
import com.baidu.wifiblecollector.login.LoginActivity;
import com.baidu.wifiblecollector.result.MarketResult;
import com.baidu.wifiblecollector.result.QuitResult;
import com.baidu.wifiblecollector.url.HttpClient;
import com.baidu.wifiblecollector.url.NetworkUtils;
import com.baidu.wifiblecollector.url.ServerUrls;
import com.baidu.wifiblecollector.version.DownloadService;
import com.baidu.wifiblecollector.version.UpdateCallback;
import com.baidu.wifiblecollector.version.UpdateInfo;
import com.baidu.wifiblecollector.version.UpdateManager;
import com.baidu.wifiblecollector.version.VersionUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MarketListActivity extends Activity
		implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private GridLayoutManager layoutManager;
	private MarketAdapter adapter;
	/**
	 * Rebuilt from scratch on each fetch, holding only the query string that is appended to the
	 * server URL.
	 */
	private StringBuffer requestUrl;
	private LinearLayout guidePanel;

	/**
	 * Kept up to date by onScrolled and read when scrolling stops, to tell whether the end of the
	 * list is showing.
	 */
	private int lastVisiblePosition = 0;
	/**
	 * Used both as the page count sent to the server and as the size of each slice appended to the
	 * adapter.
	 */
	private int pageSize = 20;
	/**
	 * Bound to the main looper, so the delayed page loads and the spinner reset touch views on the
	 * UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private List<MarketResult.BldgBean> buildings = new ArrayList<>();
	/**
	 * Stays empty until onCreate reads the saved preference; switchAccount sends it to the logout
	 * endpoint.
	 */
	private String token = "";

	/**
	 * Copies buildings[from, to) and skips indices past the end, so slices near the tail come back
	 * short rather than failing. For example, with 25 buildings, subList(20, 40) returns items
	 * 20–24 and subList(40, 60) returns an empty list.
	 */
	private List<MarketResult.BldgBean> subList(int from, int to){
		List<MarketResult.BldgBean> sub = new ArrayList<>();
		if (buildings == null) {
			return sub;
		}
		for (int i = from; i < to; i++) {
			if (i < buildings.size()) {
				sub.add(buildings.get(i));
			}
		}
		return sub;
	}

	/**
	 * The message has a size line when a size is known, followed by the version text; if both are
	 * empty, the dialog shows only its title. The dialog cannot be dismissed by tapping outside
	 * it.
	 */
	private void showUpgradeDialog(final UpdateInfo info) {
		String size = VersionUtils.formatApkSize(info);
		String message = info.getVersionInfo();
		String msg = "";
		if(!TextUtils.isEmpty(size)){
			msg += "新版本大小：" + size + "\n\n";
		}
		if(!TextUtils.isEmpty(message)){
			msg += message;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(String.format("是否升级到%s版本？", info.getVersionCode()))
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("升级", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download callbacks ignore progress and errors; the two boolean
						// returns go back to DownloadService unchanged.
						final DownloadService.ServiceCallback callback = new DownloadService.ServiceCallback() {
							@Override
							public void onStart() {
							}

							@Override
							public void onProgress(float progress, long completed) {
							}

							@Override
							public void onTotalSize(long total) {
							}

							@Override
							public void onError(String error) {

							}

							@Override
							public boolean onFileReady(File file) {
								return true;
							}

							@Override
							public boolean onFileInvalid(File file) {
								return false;
							}
						};

						UpdateManager.getInstance().startDownload(info, callback);

						dialog.dismiss();
					}
				});
		// A forced update gets no decline button, so the only choice left is to upgrade.
		if (!info.isForceUpdate()) {
			builder.setNegativeButton("暂不升级", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Records this version as skipped through VersionUtils before closing.
					VersionUtils.skipVersion(MarketListActivity.this, info.getVersionCode());
					dialog.dismiss();
				}
			});
		}
		builder.create().show();
	}

	/**
	 * The token parameter is URL-encoded locally and shadows the field, which stays unencoded.
	 */
	private void fetchBuildings(String token){
		try {
			token = URLEncoder.encode(token,"utf-8");
			requestUrl = new StringBuffer();
			double y = 40.055967;
			double x = 116.307715;
			// Uses the location held by AppLifecycle when there is one, otherwise the fixed
			// default coordinates above; both branches write the same y and x keys.
			if (AppLifecycle.getInstance().getLocation() != null) {
				y = AppLifecycle.getInstance().getLocation().latitude;
				x = AppLifecycle.getInstance().getLocation().longitude;
				requestUrl.append("y=").append(y);
				requestUrl.append("&x=").append(x);
			} else {
				requestUrl.append("y=").append(y);
				requestUrl.append("&x=").append(x);
			}
			requestUrl.append("&mode=").append("search");
			requestUrl.append("&pagen=").append(pageSize);
			// Always asks for page index 0, so each fetch replaces the list; further paging only
			// slices this one answer locally.
			requestUrl.append("&pagei=").append(0);
			requestUrl.append("&securitycode=").append(token);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The callbacks run on an OkHttp background thread, so every toast and list change below
		// goes through runOnUiThread.
		HttpClient.getInstance().get(ServerUrls.indoorNaviUrl + requestUrl.toString(),
				new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.showToast(MarketListActivity.this, "请求异常");
							}
						});
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// An empty body, empty text or unparsable JSON returns silently with no
						// toast; the refresh spinner is still cleared by the timer in onRefresh.
						if (response.body() == null) {
							return;
						}
						final String json = response.body().string();
						if (null == json || json.isEmpty()) {
							return;
						}
						Gson gson = new Gson();
						MarketResult result = null;
						try {
							result = gson.fromJson(json, MarketResult.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (result == null) {
							return;
						}
						final MarketResult finalResult = result;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Any status other than 0, 201, 1, 404 or 405 is ignored without a
								// message.
								if (finalResult.getStatus() == 0) {
									//解析正常，展示列表
									MarketListActivity.this.buildings = finalResult.getBldg();
									// Each answer is the first page, so it replaces the rows: a refresh
									// sent while an earlier search was pending gets two answers.
									adapter.clear();
									// Shows the first pageSize rows; later slices are appended by
									// the scroll listener.
									loadPage(0, pageSize);

								} else if(finalResult.getStatus() == 201) {
									//token过期
									ToastUtils.showToast(MarketListActivity.this, "超出30天请重新登陆");
									// Drops the stored token before opening login, so the next
									// onCreate skips the fetch until the user signs in again.
									SharedPrefsUtil.removePreference(MarketListActivity.this, "token");
									MarketListActivity.this.startActivity(new Intent(MarketListActivity.this, LoginActivity.class));

								} else if (finalResult.getStatus() == 1) {
									//服务异常
									ToastUtils.showToast(MarketListActivity.this, "服务异常,请刷新试试");

								} else if (finalResult.getStatus() == 404 || finalResult.getStatus() == 405) {
									//服务器参数错误
									ToastUtils.showToast(MarketListActivity.this, "参数错误，请重新登陆");
									SharedPrefsUtil.removePreference(MarketListActivity.this, "token");
									MarketListActivity.this.startActivity(new Intent(MarketListActivity.this, LoginActivity.class));
								}
							}
						});
					}
				});
	}

	private void checkNetwork() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, "请检查您的网络是否链接正常", Toast.LENGTH_SHORT).show();
		}
	}

	private void loadPage(int start, int end) {
		List<MarketResult.BldgBean> datas = subList(start, end);
		if (datas.size() > 0) {
			adapter.appendBldgs(datas, true);
		} else {
			adapter.appendBldgs(null, false);
		}
	}

	private void switchAccount(String token) {
		HashMap<String, String> body = new HashMap<>();
		body.put("token", token);
		HttpClient.getInstance().post(ServerUrls.logoutUrl, body, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.showToast(MarketListActivity.this, "请求异常");
					}
				});
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				// The body is buffered here, off the UI thread, so reading it there below touches
				// no network.
				if (response.body() != null) {
					response.body().source().request(Long.MAX_VALUE);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The IOException caught at the end can only come from reading the body
						// text.
						try {
							if (response.body() == null) {
								ToastUtils.showToast(MarketListActivity.this, "数据异常");
								return;
							}
							String json = response.body().string();
							if (null == json || json.isEmpty()) {
								ToastUtils.showToast(MarketListActivity.this, "数据异常");
								return;
							}
							Gson gson = new Gson();
							QuitResult result = null;
							try {
								result = gson.fromJson(json, QuitResult.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (result != null) {
								if (result.getStatus() == 0) {
									ToastUtils.showToast(MarketListActivity.this, "切换成功");
									// A successful switch wipes every stored preference, not just
									// the token, then replaces this screen with login.
									SharedPrefsUtil.clearAll(MarketListActivity.this);
									Intent intent = new Intent(MarketListActivity.this, LoginActivity.class);
									MarketListActivity.this.startActivity(intent);
									MarketListActivity.this.finish();

								} else if (result.getStatus() == 1) {
									// Status 1 shows the server's own message; any other status
									// gets the generic failure toast.
									ToastUtils.showToast(MarketListActivity.this, result.getMessage());
								} else {
									ToastUtils.showToast(MarketListActivity.this, "切换失败，请稍后重试");
								}
							} else {
								ToastUtils.showToast(MarketListActivity.this, "数据异常");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * Must run before initRefresh and initRecyclerView, which use the views found here.
	 */
	private void initViews() {
		refreshLayout = findViewById(R.id.refreshLayout);
		recyclerView = findViewById(R.id.recyclerView);

		guidePanel = findViewById(R.id.guide_panel);
		TextView guideVideo = findViewById(R.id.guide_video);
		guideVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MarketListActivity.this, VideoGuideActivity.class);
				startActivity(intent);
			}
		});
		TextView guideText = findViewById(R.id.guide_text);
		guideText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MarketListActivity.this, TextGuideActivity.class);
				startActivity(intent);
			}
		});
		ImageView guideClose = findViewById(R.id.guide_close);
		guideClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the guide panel for this screen instance only; nothing is saved.
				guidePanel.setVisibility(View.GONE);
			}
		});
	}

	private void initRefresh() {
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
		refreshLayout.setOnRefreshListener(this);
	}

	private void initRecyclerView() {
		// In onCreate, buildings is still the empty initial list here, so the adapter starts with
		// this flag false.
		boolean hasMoreData = buildings.size() > 0;
		adapter = new MarketAdapter(buildings, this, hasMoreData);
		// A span count of 1 lays the grid out as a single column.
		layoutManager = new GridLayoutManager(this, 1);
		this.recyclerView.setLayoutManager(layoutManager);
		this.recyclerView.setItemAnimator(new DefaultItemAnimator());
		this.recyclerView.setAdapter(adapter);
		this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			// when scrolling stops at the last item, load the next page
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					// When more rows remain and the last adapter position is visible, the next
					// slice starts at the number of real rows. With 20 rows shown, it loads
					// buildings 20–39 after 500 ms.
					if (!adapter.isLoadDone() && lastVisiblePosition + 1 == adapter.getItemCount()) {

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								loadPage(adapter.getRealItemCount(), adapter.getRealItemCount() + pageSize);
							}
						}, 500);
					}
					// Once loading is done, the check moves to the second-to-last position. Both
					// branches load the same slice, which is empty if the list is exhausted.
					if (adapter.isLoadDone() && lastVisiblePosition + 2 == adapter.getItemCount()) {

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								loadPage(adapter.getRealItemCount(), adapter.getRealItemCount() + pageSize);
							}
						}, 500);
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Recorded during every scroll so the idle check above compares against the latest
				// visible row.
				lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
			}
		});
	}

	private void showSwitchAccountDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("切换账号")
				.setMessage("确认切换？")
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!NetworkUtils.isNetworkAvailable(MarketListActivity.this)) {
							Toast.makeText(MarketListActivity.this, "在网络正常的情况下才可以切换哦", Toast.LENGTH_SHORT).show();
							return;
						}
						switchAccount(token);
					}
				})
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.create().show();
	}

	/**
	 * The context is set on the shared UpdateManager before the check, and the cache path is
	 * attached to the update info before the dialog appears.
	 */
	public void checkUpdate() {
		UpdateManager.getInstance().setContext(this);

		UpdateCallback callback = new UpdateCallback() {
			@Override
			public void onUpdateInfo(UpdateInfo info) {
				info.setPath(MyApplication.getInstance().getCachePath());
				showUpgradeDialog(info);
			}

			@Override
			public void onMessage(String s) {

			}
		};

		UpdateManager.getInstance().checkUpdate(callback);
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage("确认退出？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Releases AppLifecycle, finishes and removes each task of the app, and
						// then ends the process with System.exit.
						AppLifecycle.getInstance().release();
						ActivityManager manager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
						List<ActivityManager.AppTask> appTaskList = manager.getAppTasks();
						for(ActivityManager.AppTask appTask : appTaskList){
							appTask.finishAndRemoveTask();
						}
						System.exit(0);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market_list);
		initViews();
		checkNetwork();
		initRefresh();
		initRecyclerView();
		// Reads the saved token; if it is empty, the fetch is skipped and the list stays empty
		// until a refresh.
		token = (String)SharedPrefsUtil.getPreference(this, "token", "");
		if (!token.isEmpty()) {
			fetchBuildings(token);
		}
		// The update check runs on every creation, whether or not a token exists.
		checkUpdate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.marketlist, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.app_quit) {
			showSwitchAccountDialog();
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRefresh() {
		// Clears the rows, the recycled views and the adapter's load state before fetching, so the
		// first answer fills the list from scratch.
		refreshLayout.setRefreshing(true);
		adapter.clear();
		this.recyclerView.getRecycledViewPool().clear();
		adapter.resetLoadState();
		checkNetwork();
		fetchBuildings(token);
		// The spinner is hidden after one second whatever the fetch outcome, even if no answer has
		// arrived.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(false);
			}
		}, 1000L);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Asks the adapter to refresh its gather status when the screen comes back from the
		// stopped state.
		adapter.updateGatherStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
