package com.torvator.wificonfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.torvator.cloud.mobile.R;
import com.torvator.wificonfig.widget.IpEditText;

import java.time.Duration;

import lib.com.hf.a11.ModuleTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ModuleStandIn;

/** CommandActivity and IPSetupActivity against the module stand-in. */
public class SetupScreensTest extends ModuleTestBase {

  /**
   * Toast text both screens show once command mode is entered; the test compares it exactly.
   */
  private static final String OPENED = "已打开命令模式";

  private static <T extends Activity> T open(Class<T> screen) throws Exception {
    T activity = Robolectric.buildActivity(screen, new Intent()
        .putExtra("ip", "127.0.0.1").putExtra("moduleid_", "HF-A11")).setup().get();
    // Moves the looper 100 ms forward so the work each screen posts at start gets to run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    return activity;
  }

  private static void toast(String text) throws Exception {
    await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  private static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void setText(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  @Test
  public void commandScreenChecksItsInputsThenSetsSsidKeyAndStaMode() throws Exception {
    final CommandActivity activity = open(CommandActivity.class);
    toast(OPENED);
    setText(activity, R.id.editTextName, "Office");
    setText(activity, R.id.editTextPwd, "short");
    // A five-letter password is refused with the toast checked below and nothing is sent;
    // secret123, nine letters, is accepted next.
    click(activity, R.id.button10);
    assertEquals("wifi密码不小于8位", ShadowToast.getTextOfLatestToast());

    setText(activity, R.id.editTextPwd, "secret123");
    click(activity, R.id.button10);
    // The result dialog appears only after the module has answered the commands, so the settings
    // can be checked once it shows.
    await(() -> ShadowDialog.getLatestDialog() != null);
    assertEquals("Office", module.setting("WSSSID"));
    // WSKEY carries auth mode, encryption and password as one comma-separated value.
    assertEquals("WPA2PSK,AES,secret123", module.setting("WSKEY"));
    assertEquals("STA", module.setting("WMODE"));
    String log = ((EditText) activity.findViewById(R.id.editText)).getText().toString();
    // The log line is the command with Utils.gernerateEchoText's "> " prefix and newline, then the
    // module's raw "+ok" reply with its CR LF pairs, indented by two spaces.
    assertTrue(log, log.contains("> AT+WSSSID=Office\n  +ok\r\n\r\n"));
  }

  @Test
  public void commandModeIsRetriedOnceThenByRefreshAndStaModeSentAlone() throws Exception {
    // With nothing listening, entering command mode fails and the failure toast appears.
    module.stop();
    final CommandActivity activity = open(CommandActivity.class);
    toast("打开命令模式失败，请刷新重试");

    // A new ModuleStandIn on the same port is assigned to module, so the @After stop reaches it;
    // the toolbar refresh then enters command mode again.
    module = new ModuleStandIn(48899).start();
    ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
    toast(OPENED);
    // button11 on its own sets the module to STA mode.
    click(activity, R.id.button11);
    await(() -> "STA".equals(module.setting("WMODE")));

    ((ActionMenuView) activity.findViewById(R.id.actionMenuView)).getMenu()
        .performIdentifierAction(R.id.left_back_btn, 0);
    // The back item in the action menu finishes the screen.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void ipSetupSetsAStaticAddressOrDhcpAndStaMode() throws Exception {
    final IPSetupActivity activity = open(IPSetupActivity.class);
    toast(OPENED);
    ((IpEditText) activity.findViewById(R.id.ipEditTarget)).setText("192.168.1.");
    // A target address with its last part missing is refused with the toast checked below.
    click(activity, R.id.buttonSetAT);
    toast("请设置目标IP地址");
    ((IpEditText) activity.findViewById(R.id.ipEditTarget)).setText("192.168.1.50");
    ((IpEditText) activity.findViewById(R.id.ipEditGateway)).setText("192.168.1.1");
    click(activity, R.id.buttonSetAT);
    // The result dialog marks the end of the exchange, and the progress animation must be hidden
    // by then.
    await(() -> ShadowDialog.getLatestDialog() != null);
    assertEquals(View.GONE, activity.findViewById(R.id.animProgress).getVisibility());
    assertEquals("STATIC,192.168.1.50,255.255.255.0,192.168.1.1", module.setting("WANN"));

    // Choosing DHCP disables the address field.
    click(activity, R.id.radioButton_dhcp);
    assertTrue(!activity.findViewById(R.id.ipEditTarget).isEnabled());
    Thread.sleep(1100); // taps within 1 s of the last are ignored
    click(activity, R.id.buttonSetAT);
    await(() -> module.setting("WANN").startsWith("DHCP"));
    // DHCP still sends four fields, with all three addresses set to 0.0.0.0.
    assertEquals("DHCP,0.0.0.0,0.0.0.0,0.0.0.0", module.setting("WANN"));

    // Waits out the same 1 s pause before the reset button, which must put the module back in STA
    // mode.
    Thread.sleep(1100);
    click(activity, R.id.buttonReset);
    await(() -> "STA".equals(module.setting("WMODE")));
  }
}
