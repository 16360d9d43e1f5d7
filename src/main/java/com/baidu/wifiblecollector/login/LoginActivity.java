/*
 * Runs the login screen, where the user enters a phone number, an invitation code and an SMS code,
 * and is sent to MarketListActivity once the login succeeds. Three text watchers keep the shared
 * length fields up to date, and the login button is enabled only while the phone has 11 digits,
 * the invite has 8 characters and the code has 6. The phone watcher and the send button talk to
 * ActivityHandler through message codes 1, 2 and 3, which enable the send button, disable it, and
 * start a 59-second resend countdown. On login, getSignMsg builds a query-style string and stores
 * mTime. The string is encrypted with a public key and Base64-encoded, then posted together with
 * that same mTime. A successful reply stores the invite, phone and token in shared preferences.
 */
package com.baidu.wifiblecollector.login;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.wifiblecollector.MarketListActivity;
import com.baidu.wifiblecollector.R;
import com.baidu.wifiblecollector.url.HttpClient;
import com.baidu.wifiblecollector.url.NetworkUtils;
import com.baidu.wifiblecollector.url.ServerUrls;
import com.baidu.wifiblecollector.net.AppLifecycle;
import com.baidu.wifiblecollector.net.InputTransformation;
import com.baidu.wifiblecollector.net.PermissionHelper;
import com.baidu.wifiblecollector.net.RsaUtil;
import com.baidu.wifiblecollector.net.SharedPrefsUtil;
import com.baidu.wifiblecollector.net.ToastUtils;
import com.baidu.wifiblecollector.result.LoginResult;
import com.baidu.wifiblecollector.result.PhoneCodeResult;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The activity is its own click listener, and onClick tells the send-code button and the login
 * button apart by view id.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    private EditText mPhone;
    private EditText mInvitationCode;
    private EditText mCaptcha;
    /**
     * 发送验证码按钮
     */
    private Button mSendCaptcha;
    private Button mLogin;
    /**
     * Each watcher writes its own length field and reads the other two to decide whether login is
     * enabled. The phone length counts digits only, with spaces left out.
     */
    private int mPhoneNumberLength = 0;
    private int mInviteNumberLength = 0;
    private int mCaptchaLength = 0;
    /**
     * True from message 3 until the countdown reaches zero. While it is true, the phone watcher
     * sends message 2 instead of 1, so the send button stays disabled even for a valid number.
     */
    private boolean mIsCountdown = false;

    /**
     * Holds the phone digits with the formatting spaces removed. It is set by the phone watcher
     * and used for the code request, the signed string and the saved preference.
     */
    private String mPhoneNumber = "";
    private ActivityHandler mHandler = null;

    /**
     * Set by getSignMsg and sent as the plain time parameter. It must be the same value that was
     * embedded in the signed string, so getSignMsg has to run before postLogin.
     */
    private String mTime;

    /**
     * Posts the phone number to the send-code URL. The outcome reaches the user only as a toast,
     * and the countdown is started separately by onClick.
     */
    private void getCaptcha(String phone) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        HttpClient.getInstance().request(ServerUrls.sendCodeUrl, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is posted through runOnUiThread because HttpClient delivers
                        // its callbacks to this Callback.
                        ToastUtils.showToast(LoginActivity.this,"请求异常");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // onResponse runs off the UI thread. Empty replies are dropped without telling the
                // user; unreadable ones show the service error.
                if (response.body() == null) {
                    return;
                }

                // OkHttp lets a response body be read only once, so the text is kept in a local
                // variable for parsing.
                String responseString = response.body().string();
                if (responseString == null || responseString.isEmpty()) {
                    return;
                }

                final Gson gson = new Gson();
                boolean isException = false;
                PhoneCodeResult phoneCodeResult = null;
                try {
                    phoneCodeResult = gson.fromJson(responseString, PhoneCodeResult.class);
                } catch (IllegalStateException ie) {
                    isException = true;
                } catch (JsonSyntaxException js) {
                    isException = true;
                }
                // A null result without an exception is dropped silently. Past this check, data is
                // non-null in every branch that reads it, because the exception branch never
                // touches data.
                if (phoneCodeResult == null && !isException) {
                    return;
                }
                // Final copies let the anonymous Runnable capture the parse result and the error
                // flag.
                final PhoneCodeResult data = phoneCodeResult;
                final boolean exception = isException;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(exception) {
                            ToastUtils.showToast(LoginActivity.this,"服务异常，请重试");
                        } else if (data.getStatus() == 0) {
                            ToastUtils.showToast(LoginActivity.this,"已发送验证码");
                        } else {
                            ToastUtils.showToast(LoginActivity.this,data.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * 登录
     */
    private void postLogin(String signString, String time) {
        Log.e("Time:", time);
        // Only the sign and the time travel in clear. The invite code, phone and SMS code reach
        // the server only inside the encrypted sign.
        HashMap<String, String> params = new HashMap<>();
        params.put("sign", signString);
        params.put("time", time);

        HttpClient.getInstance().request(ServerUrls.loginUrl, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(LoginActivity.this,"请求异常");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() == null) {
                    return;
                }

                String responseString = response.body().string();
                if (responseString == null || responseString.isEmpty()) {
                    return;
                }

                final Gson gson = new Gson();
                LoginResult loginResult = null;
                try {
                    // Any parse failure leaves loginResult null, so a bad reply is dropped without
                    // a toast, unlike in getCaptcha.
                    loginResult = gson.fromJson(responseString, LoginResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (loginResult == null) {
                    return;
                }
                final LoginResult data = loginResult;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (data.getStatus() == 0) {
                            ToastUtils.showToast(LoginActivity.this,"登陆成功");
                            // When a success reply carries no data, the success toast still shows,
                            // but nothing is stored and the screen stays open.
                            if (data.getData() == null) {
                                return;
                            }
                            String token = data.getData().getToken();
                            // The invite saved here is read back by setDefaultInviteCode on the
                            // next launch to prefill the field.
                            SharedPrefsUtil.putPreference(LoginActivity.this,"invite",mInvitationCode.getText().toString().trim());
                            SharedPrefsUtil.putPreference(LoginActivity.this,"phone",mPhoneNumber);
                            SharedPrefsUtil.putPreference(LoginActivity.this,"token",token);
                            SharedPrefsUtil.putPreference(LoginActivity.this,"isFirstLogin",true);

                            Intent intent = new Intent(LoginActivity.this, MarketListActivity.class);
                            intent.putExtra("token",token);
                            startActivity(intent);
                            // Finishing removes the login screen, so Back from the market list
                            // does not return to it.
                            finish();
                        } else {
                            ToastUtils.showToast(LoginActivity.this,data.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns false and shows a toast when NetworkUtils reports no connection. Callers then skip
     * their request.
     */
    private boolean checkNetwork() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            return true;
        } else {
            Toast.makeText(this, "请检查您的网络是否连接正常", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * 设置默认的邀请码
     */
    private void setDefaultInviteCode() {
        // The preference comes back as an Object and is cast to String. An empty default means
        // nothing is prefilled.
        String invite = (String) SharedPrefsUtil.getPreference(this, "invite", "");
        if (invite== null || invite.isEmpty()) {
            return;
        }
        mInvitationCode.setText(invite);
    }

    /**
     * Formats the phone field as "3 4 4" digit groups while the user types, and then updates the
     * login button and the send button.
     */
    private void setOnPhoneEditorChangeListener() {
        mPhone.addTextChangedListener(new TextWatcher() {
            /**
             * 操作之前
             */
            int beforeTextLength = 0;
            /**
             * 操作之后
             */
            int onTextLength = 0;
            boolean isChanged = false;

            /**
             * 位置索引
             */
            int location = 0;
            // 用来保存输入的数据
            private StringBuffer buffer = new StringBuffer();
            int spaceCount = 0;//用来记录空格个数

            @Override
            public void afterTextChanged(Editable s) {
                // This length still includes spaces. It is overwritten with the digit count after
                // formatting.
                mPhoneNumberLength = s.length();
                if (isChanged) {

                    // Records the cursor position before the text is rebuilt, so the cursor can be
                    // restored afterwards.
                    location = mPhone.getSelectionEnd();
                    int index = 0;
                    while (index < buffer.length()) {
                        //如果存在空格，清除
                        if (buffer.charAt(index) == ' ') {
                            buffer.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }

                    // Example: the buffer "13812345678" gets a space at index 3, giving "138
                    // 12345678". Index 8 then falls on '5' and gets a second space, giving "138
                    // 1234 5678", with count at 2.
                    index = 0;
                    int count = 0;
                    //手机号分三段，在下标3和下标8处添加空格
                    while (index < buffer.length()) {
                        if (index == 3 || index == 8) {
                            buffer.insert(index, ' ');
                            count++;
                        }
                        index++;
                    }

                    //记录右移的字符个数
                    if (count > spaceCount) {
                        location += (count - spaceCount);
                    }

                    String str = buffer.toString();
                    // The cursor is clamped because removing spaces can make the computed position
                    // exceed the new text length.
                    if (location > str.length()) {
                        location = str.length();
                    } else if (location < 0) {
                        location = 0;
                    }
                    // This setText calls the watcher again. The nested pass sees the flag already
                    // set and skips formatting. Clearing the flag afterwards makes the next user
                    // edit start fresh.
                    mPhone.setText(str);
                    Selection.setSelection(mPhone.getText(), location);
                    isChanged = false;
                }

                mPhoneNumberLength = s.toString().replaceAll(" ", "").length();
                // Enabling needs exact lengths, so a 7-character invite or a 5-digit code keeps
                // login disabled.
                if (mInviteNumberLength == 8 && mPhoneNumberLength == 11 && mCaptchaLength == 6) {
                    mLogin.setEnabled(true);
                } else {
                    mLogin.setEnabled(false);
                }

                mPhoneNumber = s.toString().replaceAll(" ", "");
                // The send button is changed through the handler. Message 1 enables it and message
                // 2 disables it, as handled in ActivityHandler.
                Message msg = new Message();
                if (mPhoneNumber.length() == 11 && ToastUtils.isValidPhone(mPhoneNumber) &&
                        !mIsCountdown) {
                    msg.what = 1;
                } else {
                    msg.what = 2;
                }
                mHandler.sendMessage(msg);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Reset for this edit: the buffer is refilled in onTextChanged and spaceCount
                // counts the spaces in the old text.
                beforeTextLength = s.length();
                // The buffer persists across edits, so it is emptied before onTextChanged appends
                // the new text.
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                spaceCount = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == ' ') {
                        spaceCount++;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Formatting runs only when the length changed and the text is longer than 3
                // characters. Same-length replacements and the first three digits stay
                // unformatted.
                onTextLength = s.length();
                buffer.append(s.toString());
                // 格式化时重新设置文本会再次回调，此时复位标记以免重复处理
                isChanged = onTextLength != beforeTextLength && onTextLength > 3 && !isChanged;
            }
        });
    }

    /**
     * Forces the invitation code to upper case and keeps the login button in step with its length.
     */
    private void setOnInvitationEditorChangeListener() {
        mInvitationCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removing the watcher before setText keeps the upper-casing from triggering this
                // same callback again in a loop.
                mInvitationCode.removeTextChangedListener(this); // 去掉监听器
                mInvitationCode.setText(s.toString().toUpperCase()); // 设置新的文本内容
                // The cursor is moved to the end because setText would otherwise reset its
                // position.
                mInvitationCode.setSelection(s.toString().length()); // 设置光标在最后
                mInvitationCode.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String inviteStr = s.toString();
                mInviteNumberLength = inviteStr.length();
                // An 8-character invite enables login only if the other two fields are also
                // complete. Otherwise the button is left as the other watchers set it.
                if (!TextUtils.isEmpty(inviteStr) && s.length() == 8) {
                    if (mPhoneNumberLength == 11 && mCaptchaLength == 6) {
                        mLogin.setEnabled(true);
                    }
                } else {
                    mLogin.setEnabled(false);
                }
            }
        });
    }

    /**
     * Tracks the SMS code length and keeps the login button in step with it, the same way the
     * invitation watcher does.
     */
    private void setOnCaptchaEditorChangeListener() {
        mCaptcha.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String captchaStr = s.toString();
                mCaptchaLength = captchaStr.length();
                if (!TextUtils.isEmpty(captchaStr) && s.length() == 6) {
                    if (s.length() == 6 && mPhoneNumberLength == 11 && mInviteNumberLength == 8) {
                        mLogin.setEnabled(true);
                    }

                } else {
                    mLogin.setEnabled(false);
                }
            }
        });
        // The transformation is attached to the invitation field, even though it sits in the
        // captcha setup.
        mInvitationCode.setTransformationMethod(new InputTransformation());
    }

    /**
     * 生成登录签名的原始字符串
     */
    public String getSignMsg() {
        // Example: invite "AB12CD34", phone 13812345678 and code "123456" give
        // "invite_code=AB12CD34&phone=13812345678&send_code=123456&time=T", where T is the current
        // Unix time in seconds.
        StringBuffer sb = new StringBuffer();
        // Integer division by 1000 gives whole seconds. Each call refreshes mTime as a side
        // effect.
        mTime = String.valueOf(new Date().getTime() / 1000);
        String inviteCode = mInvitationCode.getText().toString().trim();
        String sendCode = mCaptcha.getText().toString().trim();
        sb.append("invite_code").append("=").append(inviteCode).append("&");
        sb.append("phone").append("=").append(mPhoneNumber).append("&");
        sb.append("send_code").append("=").append(sendCode).append("&");
        sb.append("time").append("=").append(mTime);
        return sb.toString();
    }

    @Override
    public void onBackPressed() {
        // Confirming stops AppLifecycle, which onCreate started, finishes and removes every task
        // of this app, and ends the process. Cancelling leaves the screen as it was.
        new AlertDialog.Builder(this).setMessage("确认退出？").setPositiveButton("确定", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLifecycle.getInstance().stop();
                        ActivityManager activityManager = (ActivityManager) LoginActivity.this
                                .getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                        // getAppTasks returns only this app's own tasks.
                        List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
                        for (ActivityManager.AppTask appTask : appTaskList) {
                            appTask.finishAndRemoveTask();
                        }
                        System.exit(0);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_captcha:
                // When there is no network, only a toast appears: no request is sent and no
                // countdown starts.
                if (!checkNetwork()) {
                    return;
                }
                // The countdown starts as soon as the request is queued, without waiting for the
                // server's reply.
                getCaptcha(mPhoneNumber);
                Message msg = new Message();
                msg.what = 3;
                mHandler.sendMessage(msg);
                break;
            case R.id.login:
                // This must run first, because it sets the mTime that is later passed to
                // postLogin.
                String signMsg = getSignMsg();
                // The PEM text from RsaUtil is Base64-decoded into the DER key bytes that
                // encryptWithPublicKey takes.
                byte[] derData = Base64.decode(RsaUtil.readPublicKeyPem(this), Base64.DEFAULT);
                try {
                    String str = Base64.encodeToString(RsaUtil.encryptWithPublicKey(signMsg.getBytes
                            (), derData), Base64.DEFAULT);
                    // Base64.DEFAULT adds line breaks to its output. This pattern removes every
                    // whitespace run, so the sign is sent as one unbroken line.
                    Pattern compile = Pattern.compile("\\s*|\t|\r|\n");
                    Matcher matcher = compile.matcher(str);
                    String strNoBlank = matcher.replaceAll("");
                    // The network is checked only after encryption. Without a connection, a toast
                    // appears and nothing is posted.
                    if (checkNetwork()) {
                        postLogin(strNoBlank, mTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // PermissionHelper is asked to request any missing permissions before the views are bound.
        PermissionHelper.requestMissingPermissions(this);
        mPhone = findViewById(R.id.telephone);
        mCaptcha = findViewById(R.id.captcha);
        mInvitationCode = findViewById(R.id.invitation);
        mSendCaptcha = findViewById(R.id.send_captcha);
        mLogin = findViewById(R.id.login);

        mSendCaptcha.setOnClickListener(this);
        mLogin.setOnClickListener(this);
        // Created here, once, so that each watcher is added only once, and the watchers and the
        // countdown use this handler.
        mHandler = new ActivityHandler(this);
        setOnPhoneEditorChangeListener();
        setOnInvitationEditorChangeListener();
        setOnCaptchaEditorChangeListener();
        // This runs after the watchers are added, so the prefilled invite passes through the
        // upper-casing watcher and sets mInviteNumberLength.
        setDefaultInviteCode();

        AppLifecycle.getInstance().start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Non-static, so it can update the activity's button and flag. Each run shows the remaining
     * seconds and reposts itself through mHandler one second later.
     */
    protected class CountdownRunnable implements Runnable {
        private int mCountdown = 59;

        @Override
        public void run() {
            if (mCountdown > 0) {
                // The post-decrement shows 59 on the first tick and 1 on the last. The run after
                // that finds 0 and restores the button, about 60 seconds after the tap.
                mSendCaptcha.setText(mCountdown-- + getString(R.string.after_seconds_send_again));
                mHandler.postDelayed(this, 1000);
            } else {
                mIsCountdown = false;
                mSendCaptcha.setText(R.string.captcha_title_again);
                // If the phone number changed during the countdown, the button stays disabled
                // until the phone watcher sends message 1.
                if (mPhoneNumber.length() == 11 && ToastUtils.isValidPhone(mPhoneNumber)) {
                    mSendCaptcha.setEnabled(true);
                }
            }
        }
    }

    /**
     * Static, and it holds the activity only through a WeakReference, so pending messages do not
     * keep the activity strongly reachable.
     */
    static class ActivityHandler extends Handler {
        private final WeakReference<LoginActivity> mWeakActivity;

        public ActivityHandler(LoginActivity activity) {
            mWeakActivity = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final LoginActivity activity = mWeakActivity.get();
            switch (msg.what) {
                // 启用发送验证码按钮
                case 1:
                    activity.mSendCaptcha.setEnabled(true);
                    break;
                // 禁用发送验证码按钮
                case 2:
                    activity.mSendCaptcha.setEnabled(false);
                    break;
                // 开始倒计时
                case 3:
                    // Each message 3 creates a new runnable with its own counter, starting at 59.
                    // The first tick runs one second after the button is disabled.
                    activity.mIsCountdown = true;
                    CountdownRunnable runnable = activity.new CountdownRunnable();
                    activity.mSendCaptcha.setEnabled(false);
                    this.postDelayed(runnable, 1000);
                    break;
                default:
                    break;
            }
        }
    }
}
