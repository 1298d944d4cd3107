/*
 * Drives an AT command session with a device reached over UDP unicast, to set its WAN addressing
 * and to switch it to STA mode. onCreate opens the UdpUnicast to the address from the intent,
 * wraps it in an ATCommand, and attaches one listener that receives the asynchronous results.
 * cmdFlag is the state shared by the listener, the toolbar and the buttons: -1 after command mode
 * failed twice, 0 before entry, 1 once in command mode or while an address setting is pending, and
 * 2 after a successful setting or while the STA mode command is pending. Sends run on new threads,
 * and replies come back through the listener.
 */
package com.torvator.wificonfig;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.torvator.cloud.mobile.R;
import com.torvator.wificonfig.base.BaseActivity;
import com.torvator.wificonfig.util.AppUtil;
import com.torvator.wificonfig.widget.IpEditText;
import com.torvator.wificonfig.widget.load.Loading;

import lib.com.hf.a11.model.ATCommand;
import lib.com.hf.a11.model.ATCommandListener;
import lib.com.hf.a11.model.NetworkProtocol;
import lib.com.hf.a11.net.UdpUnicast;
import lib.com.hf.a11.utils.Utils;

public class IPSetupActivity extends BaseActivity {

    @BindView(R.id.toolBar)
    Toolbar toolbar;

    @BindView(R.id.textView)
    TextView textView;

    @BindView(R.id.buttonSetAT)
    Button buttonSetAT;
    @BindView(R.id.buttonReset)
    Button buttonReset;

    @BindView(R.id.radioGrouup_dhcp)
    RadioGroup radioGroupDhcp;

    @BindView(R.id.ipEditTarget)
    IpEditText editTextIp;
    @BindView(R.id.ipEditMask)
    IpEditText editTextMask;
    @BindView(R.id.ipEditGateway)
    IpEditText editTextGateway;

    @BindView(R.id.editText)
    EditText editText;

    private UdpUnicast mUdpUnicast;
    private ATCommand mATCommand;
    /**
     * Time of the last click that was acted on; onClick ignores clicks within one second of it.
     */
    private long lastTime;

    @BindView(R.id.animProgress)
    Loading loading;

    /**
     * cmdFlag holds the session state described above. cmdCount counts command-mode entry attempts
     * and is incremented on the worker thread in initCMD before each attempt.
     */
    private int cmdFlag = 0, cmdCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.command_ipsetting);
        ButterKnife.bind(this);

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
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.action_refresh:
                        // Refresh only restarts entry after both attempts have failed (cmdFlag
                        // -1); in every other state it shows the toast and returns. cmdCount is
                        // reset to zero only here, so the two-attempt limit starts over.
                        if (cmdFlag != -1) {
                            AppUtil.showToast("已打开命令模式");
                            return true;
                        }
                        cmdFlag = 0;
                        cmdCount = 0;
                        loading.setVisibility(View.VISIBLE);
                        loading.start();
                        initCMD();
                        break;
                }

                return true;
            }
        });

        // Without an ip extra there is no device to address, so the activity finishes before any
        // connection is created; onDestroy allows for that null connection.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null || bundle.getString("ip") == null) {
            finish();
            AppUtil.showToast("bundle to exit");
            return;
        }

        final String mIP = bundle.getString("ip");
        String mId = bundle.getString("moduleid_");

        textView.setText(String.format("设备：%s", mId));

        // The connection is opened once here and closed in onDestroy, and the ATCommand is built
        // on this one connection.
        final int mUdpPort = Utils.getUdpPort(this);
        mUdpUnicast = new UdpUnicast(mIP, mUdpPort);
        mUdpUnicast.open();

        mATCommand = new ATCommand(mUdpUnicast);

        final ATCommandListener mATCommandListener = new ATCommandListener() {
            @Override
            public void onReset(boolean isSuccess) {
                Log.d("", "onReset:" + isSuccess);
                if (!isSuccess) {
                    Utils.toast(getApplicationContext(), R.string.reset_failure);
                } else {
                    Utils.toast(getApplicationContext(), R.string.device_rebooting);
                }
            }

            @Override
            public void onSendFile(boolean success) {
            }

            @Override
            public void onResponseOfSendFile(String filename) {
            }

            @Override
            public void onResponse(String cmd) {

                Log.d("", "onResponse:" + cmd);
                // Responses are routed by cmdFlag: 1 means an AT+WANN setting was sent, and 2
                // means the STA mode command was sent. In states -1 and 0 the response is only
                // logged.
                if (cmdFlag == 1) {


                    // Only the exact reply "+ok" followed by two CRLF pairs counts as success; any
                    // other text is treated as failure.
                    if ("+ok\r\n\r\n".equals(cmd)) {

                        // Moving to 2 keeps the set button usable (it needs cmdFlag >= 1). onClick
                        // sets cmdFlag back to 1 before each new setting, so the next reply is
                        // again handled by this branch.
                        cmdFlag++;
                        loading.stop();
                        loading.setVisibility(View.GONE);
                        System.out.println("------>网络ip设置成功");

                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(IPSetupActivity.this);
                        alertDialog.setTitle("提示").setMessage("设置成功，设备重启后生效，请点击重启按钮。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

                    } else {
                        loading.stop();
                        loading.setVisibility(View.GONE);
                        System.out.println("------> 网络ip设置失败");
                        AppUtil.showToast("网络ip设置提交失败");
                    }

                } else if (cmdFlag == 2) {

                    if ("+ok\r\n\r\n".equals(cmd)) {
                        System.out.println("------> 设备成功");

                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(IPSetupActivity.this);
                        alertDialog.setTitle("提示").setMessage("设置成功，设备重启后生效，请点击重启按钮。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

                    } else {
                        AppUtil.showToast("设置失败");
                    }

                }

            }

            @Override
            public void onEnterCMDMode(boolean isSuccess) {
                Log.d("", "onEnterCMDMode:" + isSuccess);

                // On success the spinner stops and cmdFlag becomes 1, which unlocks the set
                // button.
                if (isSuccess) {
                    cmdFlag = 1;
                    loading.stop();
                    loading.setVisibility(View.GONE);
                    AppUtil.showToast("已打开命令模式");

                }

                // Retry trace: the first attempt makes cmdCount 1, so a failure there passes the 1
                // < 2 test below and calls initCMD again. That attempt makes cmdCount 2, and a
                // second failure lands here, sets cmdFlag to -1 and leaves refresh as the only way
                // to try again.
                if (cmdCount == 2 && !isSuccess) {
                    cmdFlag = -1;
                    loading.stop();
                    loading.setVisibility(View.GONE);
                    AppUtil.showToast("打开命令模式失败，请刷新重试");
                }

                if (!isSuccess && cmdCount < 2) {
                    initCMD();
                }

            }

            @Override
            public void onExitCMDMode(boolean flag, NetworkProtocol networkProtocol) {
                Log.d("", "onExitCMDMode:" + flag);
            }

            @Override
            public void onReload(boolean isSuccess) {
                Log.d("", "onReload:" + isSuccess);
            }
        };
        // The listener is attached before the delayed first initCMD is posted, so the first entry
        // result already reaches it.
        mATCommand.setListener(mATCommandListener);

        //first
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {


                // Runs 50 ms after onCreate through the toolbar's message queue, which makes the
                // first command-mode attempt automatic when the screen opens.
                loading.setVisibility(View.VISIBLE);
                loading.start();

                initCMD();
                AppUtil.showToast("正在打开命令模式");

            }
        }, 50);

        radioGroupDhcp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // STATIC makes the address fields editable; DHCP locks them at 0.0.0.0.
                boolean editable = false;

                if (radioGroupDhcp.getCheckedRadioButtonId() == R.id.radioButton_dhcp) {
                    cmd_targetIp = "0.0.0.0";
                    cmd_maskIp = "0.0.0.0";
                    cmd_gatewayIp = "0.0.0.0";

                    cmd_dhcpStr = "DHCP";
                } else {
                    cmd_dhcpStr = "STATIC";
                    editable = true;

                    cmd_targetIp = "0.0.0.0";
                    cmd_maskIp = "255.255.255.0";
                    cmd_gatewayIp = "0.0.0.0";
                }

                editTextGateway.setText(cmd_gatewayIp);
                editTextIp.setText(cmd_targetIp);
                editTextMask.setText(cmd_maskIp);

                editTextGateway.setEnabled(editable);
                editTextGateway.setFocusable(editable);

                editTextIp.setEnabled(editable);
                editTextMask.setEnabled(editable);
                editTextMask.setFocusable(editable);
            }
        });

        // Shows the initial STATIC values from the fields declared below. The radio group's
        // listener fires only on a later change.
        editTextGateway.setText(cmd_gatewayIp);
        editTextIp.setText(cmd_targetIp);
        editTextMask.setText(cmd_maskIp);
    }

    /**
     * These four values are the parts of the AT+WANN command. They are shared by the radio
     * listener, onClick and the worker thread in setCmdForIp, and cmd_dhcpStr changes only in the
     * radio listener.
     */
    private String cmd_dhcpStr = "STATIC", cmd_targetIp = "0.0.0.0", cmd_maskIp = "255.255.255.0", cmd_gatewayIp = "0.0.0.0";

    @OnClick({R.id.buttonSetAT, R.id.buttonReset})
    public void onClick(View v) {
        // A click within 1000 ms of lastTime does nothing. lastTime is updated only when a case
        // runs to its end, so a click rejected with a validation toast does not start the
        // one-second wait.
        if ((System.currentTimeMillis() - lastTime) > 1000) {

            switch (v.getId()) {
                case R.id.buttonSetAT:

                    // cmdFlag is -1 or 0 until command mode has been entered, so this blocks
                    // sending before entry and after both attempts have failed.
                    if (cmdFlag < 1) {
                        AppUtil.showToast("请打开命令模式");
                        return;
                    }

                    // In DHCP mode the typed fields are ignored and zeros are sent. In STATIC mode
                    // the IpEditText contents are used as they are.
                    if (radioGroupDhcp.getCheckedRadioButtonId() == R.id.radioButton_dhcp) {
                        cmd_targetIp = "0.0.0.0";
                        cmd_maskIp = "0.0.0.0";
                        cmd_gatewayIp = "0.0.0.0";
                    } else {
                        cmd_targetIp = editTextIp.getText();
                        cmd_maskIp = editTextMask.getText();
                        cmd_gatewayIp = editTextGateway.getText();
                    }

                    if (cmd_targetIp.isEmpty() || cmd_targetIp.length() < 7) {
                        AppUtil.showToast("请设置目标IP地址");
                        return;
                    }

                    if (cmd_maskIp.isEmpty() || cmd_maskIp.length() < 7) {
                        AppUtil.showToast("请设置子掩码");
                        return;
                    }

                    if (cmd_gatewayIp.isEmpty() || cmd_gatewayIp.length() < 7) {
                        AppUtil.showToast("请设置网关IP");
                        return;
                    }

                    // Setting cmdFlag to 1 sends the reply to this setting to the first branch of
                    // onResponse, even after an earlier success left cmdFlag at 2.
                    cmdFlag = 1;

                    loading.setVisibility(View.VISIBLE);
                    loading.start();
                    AppUtil.showToast("正在设置...");
                    setCmdForIp();
                    break;

                case R.id.buttonReset:
                    // Setting 2 routes the reply to the second branch of onResponse; this case
                    // runs in any cmdFlag state.
                    cmdFlag = 2;
                    setSTAMode();
                    break;
            }
            lastTime = System.currentTimeMillis();
        }
    }

    private void setCmdForIp() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                String cmd = Utils.gernerateCMD("AT+WANN=" + cmd_dhcpStr + "," + cmd_targetIp + "," + cmd_maskIp + "," + cmd_gatewayIp);
                mATCommand.send(cmd);
            }
        }).start();

    }

    private void initCMD() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("", "enterCMDMode()");
                // cmdCount rises before the call, so by the time onEnterCMDMode reports, cmdCount
                // already includes this attempt.
                cmdCount++;
                mATCommand.enterCMDMode();
            }
        }).start();

    }

    private void setSTAMode() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String cmd = Utils.gernerateCMD("AT+WMODE=STA");
                // The command is echoed into the log EditText before it is sent. echo posts to the
                // view, so the append happens on the UI thread.
                echo(Utils.gernerateEchoText(Utils.COMMAND, cmd));
                mATCommand.send(cmd);

            }
        }).start();
    }

    private void echo(final String msg) {
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.append(msg);
                // Moving the cursor to the end keeps the newest echoed text in view.
                editText.setSelection(editText.getText().length());
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the connection is never opened when the activity exits early for a missing ip
        if (mUdpUnicast != null) {
            mUdpUnicast.close();
        }
    }

}
