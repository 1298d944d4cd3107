/*
 * Drives a UDP AT-command session with one device, whose IP comes from the launching intent, to
 * set its Wi-Fi SSID, key and station mode. onCreate opens the UdpUnicast socket, wraps it in an
 * ATCommand, registers a listener and, after 50 ms, tries to enter command mode. Button clicks
 * send commands on worker threads. Each reply arriving in onResponse advances the cmdFlag state
 * machine, and the next command is sent only when the previous reply is exactly +ok. Every command
 * and reply is echoed into a text view, and onDestroy closes the socket.
 */
package com.torvator.wificonfig;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.torvator.cloud.mobile.R;
import com.torvator.wificonfig.base.BaseActivity;
import com.torvator.wificonfig.util.AppUtil;
import com.torvator.wificonfig.widget.load.Loading;

import lib.com.hf.a11.model.ATCommand;
import lib.com.hf.a11.model.ATCommandListener;
import lib.com.hf.a11.model.NetworkProtocol;
import lib.com.hf.a11.net.UdpUnicast;
import lib.com.hf.a11.utils.Utils;

public class CommandActivity extends BaseActivity {

    /**
     * Opened in onCreate only when an ip extra is present, so it can stay null.
     */
    private UdpUnicast mUdpUnicast;
    /**
     * Sends AT commands over mUdpUnicast and reports results to the listener set in onCreate.
     */
    private ATCommand mATCommand;


    @BindView(R.id.animProgress)
    Loading loading;
    @BindView(R.id.editTextName)
    EditText editTextName;
    @BindView(R.id.editTextPwd)
    EditText editTextPwd;

    @BindView(R.id.toolBar)
    Toolbar toolbar;
    @BindView(R.id.editText)
    EditText editText;

    /**
     * Time of the last click that passed the 1000 ms debounce gate in onClick.
     */
    private long  lastTime;

    // Setup step: -1 entering command mode failed, 1 awaiting SSID reply, 2 awaiting key reply, 3 awaiting mode reply, 4 done
    private int cmdFlag = 0;
    /**
     * Number of enter-command-mode attempts since the last reset; initCMD increments it, and
     * onEnterCMDMode stops retrying once it reaches 2.
     */
    private int cmdCount = 0;

    @BindView(R.id.textView)
    TextView      textView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.command_activity);
        ButterKnife.bind(this);


        // The back button lives in a separate ActionMenuView inside the toolbar, so its menu is
        // inflated and handled apart from the toolbar's own menu.
        ActionMenuView actionMenuView = (ActionMenuView) toolbar.findViewById(R.id.actionMenuView);
        getMenuInflater().inflate(R.menu.menu_toolbar_left, actionMenuView.getMenu());
        actionMenuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.left_back_btn:
                        finish();
                        break;
                }
                return true;
            }
        });

        toolbar.inflateMenu(R.menu.menu_command_right);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_refresh:
                        // Refresh restarts the handshake only after both attempts have failed;
                        // resetting cmdCount to 0 gives it two fresh tries.
                        if (cmdFlag == -1){
                            cmdFlag = 0;
                            cmdCount = 0;
                            loading.setVisibility(View.VISIBLE);
                            loading.start();
                            initCMD();
                        }else {
                            AppUtil.showToast("已打开命令模式");
                        }
                        break;
                }
                return true;
            }
        });


        // Without an ip extra there is no device to talk to, so the else branch finishes the
        // activity.
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null && bundle.getString("ip")!=null){
            String mIP = bundle.getString("ip");
            textView.setText(String.format("设备：%s", mIP));
            int mUdpPort = Utils.getUdpPort(this);
            mUdpUnicast = new UdpUnicast(mIP,mUdpPort);
            mUdpUnicast.open();
            mATCommand = new ATCommand(mUdpUnicast);

            ATCommandListener mATCommandListener = new ATCommandListener() {
                @Override
                public void onResponse(final String response) {
                    Log.d("", "onResponse:" + response);
                    // A null reply is echoed as the text null, but the state checks below compare
                    // the original response, so null counts as a failure.
                    String response2 = (response == null) ? "null" : response;

                    if (!response2.endsWith("\n")) {
                        response2 += "\n";
                    }
                    echo("  " + response2);

                    // Each state expects the exact reply +ok followed by two CRLF pairs, and any
                    // other text stops the chain. For example, after the SSID send cmdFlag is 1; a
                    // +ok reply moves it to 2 and sends the key.
                    if (cmdFlag == 1){
                        if ("+ok\r\n\r\n".equals(response)){
                            cmdFlag = 2;
                            System.out.println("------> wifi名称设置成功");
                            setWifiPwd();
                        }else{
                            loading.stop();
                            loading.setVisibility(View.GONE);
                            System.out.println("------> wifi名称设置失败");
                            AppUtil.showToast("wifi名称提交失败");
                        }
                    }else if (cmdFlag == 2) {
                        if ("+ok\r\n\r\n".equals(response)){
                            cmdFlag = 3;
                            System.out.println("------> wifi密码设置成功");
                            AppUtil.showToast("wifi名称设置成功");
                            setSTAMode();
                        }else{
                            loading.stop();
                            loading.setVisibility(View.GONE);
                            System.out.println("------> wifi密码设置失败");
                            AppUtil.showToast("wifi密码提交失败");
                        }
                    }else if (cmdFlag == 3){
                        // The mode reply ends the sequence either way, so the spinner is hidden
                        // before the reply is checked.
                        loading.stop();
                        loading.setVisibility(View.GONE);
                        if ("+ok\r\n\r\n".equals(response)){
                            cmdFlag = 4;
                            System.out.println("------> 模式设置成功");
                            new AlertDialog.Builder(CommandActivity.this)
                                    .setTitle("提示")
                                    .setMessage("设置成功，设备重启后生效，请手动重启设备。")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }else{
                            System.out.println("------> 模式设置失败");
                            AppUtil.showToast("设置失败");
                        }
                    }else if (cmdFlag == 4){
                        // In state 4 setup is complete, so further replies only produce a toast.
                        if ("+ok\r\n\r\n".equals(response)){
                            System.out.println("------> 设备成功");
                            AppUtil.showToast("设备正在重启");
                        }else{
                            System.out.println("------> 设备失败");
                            AppUtil.showToast("设备重启失败");
                        }
                    }


                }

                @Override
                public void onSendFile(boolean success) {

                }

                @Override
                public void onResponseOfSendFile(String filename) {

                }

                @Override
                public void onEnterCMDMode(boolean success) {
                    Log.d("", "onEnterCMDMode:" + success);
                    // Success meets the buttons' precondition (cmdFlag at least 1) and hides the
                    // spinner.
                    if (success){
                        cmdFlag = 1;
                        loading.stop();
                        loading.setVisibility(View.GONE);
                        AppUtil.showToast("已打开命令模式");
                    }
                    // Because initCMD increments cmdCount before the request, the count already
                    // includes this attempt. The first attempt sets it to 1, and a failure
                    // retries. The second sets it to 2, and a failure sets cmdFlag to -1, the only
                    // state the refresh menu accepts.
                    if (cmdCount == 2 && !success){
                        cmdFlag = -1;
                        loading.stop();
                        loading.setVisibility(View.GONE);
                        AppUtil.showToast("打开命令模式失败，请刷新重试");
                    }
                    if (!success && cmdCount < 2){
                        initCMD();
                    }
                }

                @Override
                public void onExitCMDMode(boolean success, NetworkProtocol np) {
                    Log.d("", "onExitCMDMode:" + success);
                }

                @Override
                public void onReload(boolean success) {
                    Log.d("", "onReload:" + success);
                }

                @Override
                public void onReset(boolean success) {
                    Log.d("", "onReset:" + success);
                    if (!success) {
                        Utils.toast(getApplicationContext(), R.string.reset_failure);
                    }
                    else {
                        Utils.toast(getApplicationContext(), R.string.device_rebooting);
                    }
                }
            };

            mATCommand.setListener(mATCommandListener);

            // Posting through the toolbar defers the first attempt by 50 ms, so it runs after
            // onCreate has returned.
            toolbar.postDelayed(new Runnable() {
                @Override public void run() {
                    loading.setVisibility(View.VISIBLE);
                    loading.start();
                    initCMD();
                    AppUtil.showToast("正在打开命令模式");
                }
            },50);
        }else{
            finish();
        }
    }

    @OnClick({R.id.button10,R.id.button11})
    public void onClick(View view) {
        // A click within 1000 ms of the last accepted one is ignored. Validation failures return
        // before lastTime is updated, so a rejected click does not start a new window.
        if(System.currentTimeMillis() - lastTime > 1000) {
            switch (view.getId()) {
                case R.id.button10:
                    // Command mode must be open, so states 0 and -1 are rejected here.
                    if (cmdFlag<1){
                        AppUtil.showToast("请打开命令模式");
                        return;
                    }
                    if (editTextName.getText().toString().trim().isEmpty()){
                        AppUtil.showToast("请设置wifi名称");
                        return;
                    }
                    // Both length checks use the trimmed text, so a one-character name padded with
                    // spaces is still too short.
                    if (editTextName.getText().toString().trim().length()<2){
                        AppUtil.showToast("wifi名称长度过短");
                        return;
                    }
                    if (editTextPwd.getText().toString().trim().isEmpty()){
                        AppUtil.showToast("请设置wifi密码");
                        return;
                    }
                    if (editTextPwd.getText().toString().trim().length()<8){
                        AppUtil.showToast("wifi密码不小于8位");
                        return;
                    }

                    // Resetting to 1 restarts the chain at the SSID reply, even if an earlier run
                    // reached state 3 or 4.
                    cmdFlag=1;
                    loading.setVisibility(View.VISIBLE);
                    loading.start();

                    // The send runs off the UI thread; echo posts its text back to the view.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtil.showToast("设置中...");
                            // Its +ok reply makes onResponse call setWifiPwd.
                            String cmd = Utils.gernerateCMD("AT+WSSSID="+editTextName.getText().toString().trim());
                            echo(Utils.gernerateEchoText(Utils.COMMAND, cmd));
                            mATCommand.send(cmd);
                        }
                    }).start();
                    break;

                // Skips the command-mode check and the SSID and key steps, jumping to state 3 so
                // the next reply is treated as the mode result.
                case R.id.button11:
                    AppUtil.showToast("请手动重启通讯设备");
                    cmdFlag = 3;
                    setSTAMode();
                    break;
            }
            lastTime = System.currentTimeMillis();
        }
    }

    /**
     * Sends the trimmed password as a WPA2PSK/AES key. onResponse calls this only after a +ok SSID
     * reply, with cmdFlag already set to 2.
     */
    private void setWifiPwd(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cmd = Utils.gernerateCMD("AT+WSKEY=WPA2PSK,AES,"+editTextPwd.getText().toString().trim());
                echo(Utils.gernerateEchoText(Utils.COMMAND, cmd));
                mATCommand.send(cmd);
            }
        }).start();
    }

    /**
     * Switches the device to STA mode; the reply is handled in state 3, which shows the restart
     * dialog on +ok.
     */
    private void setSTAMode(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cmd = Utils.gernerateCMD("AT+WMODE=STA");
                echo(Utils.gernerateEchoText(Utils.COMMAND, cmd));
                mATCommand.send(cmd);
            }
        }).start();
    }

    /**
     * Each call counts one attempt and then asks ATCommand to enter command mode. The result
     * arrives in onEnterCMDMode, which may call this method again.
     */
    private void initCMD(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("", "enterCMDMode()");
                cmdCount++;
                echo(Utils.gernerateEchoText(Utils.COMMAND, "AT+\r"));
                mATCommand.enterCMDMode();
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still null when the activity finished early for lack of an IP.
        if (mUdpUnicast != null) {
            mUdpUnicast.close();
        }
    }


    /**
     * Appends the text and moves the cursor to the end so the newest line stays visible. Posting
     * to the view lets worker threads and listener callbacks call this method.
     */
    private void echo(final String text){
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.append(text);
                editText.setSelection(editText.getText().length());
            }
        });
    }



    /**
     * Uses the fixed notification id 1, so a later call replaces the earlier notification instead
     * of adding another.
     */
    private void sendNotification(){
        NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_msg).setContentTitle("最简单的Notification").setContentText("只有小图标、标题、内容");
        notifyManager.notify(1, builder.build());
    }

}
