/*
 * Robolectric tests of the push flow against a local ELPushServer, whose address reaches ELPush
 * through the elpush.url system property for the whole class. They cover GCM registration on first
 * start and the start report on later starts, incoming messages while unlocked and while locked,
 * and opening a push through the PUSHID extra. They also cover the stored history with its list
 * screen and the result codes of direct ELPush calls. ELPush work that runs on background threads
 * is awaited by polling. server.log, cleared before each test, records one line per request the
 * server answered.
 */
package com.norrerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.gcm.ELPush;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.PushHistory;

import elpush.ELPushServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Push 登録・受信・開封・履歴・レスポンス、ELPush サーバーはスタンドイン */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  /**
   * One server for the whole class; setUp clears its log so each test sees only its own requests.
   */
  private static ELPushServer server;
  private Context context;

  @BeforeClass
  public static void startServer() throws Exception {
    // The push file path is relative, so it resolves against the working directory of the test
    // run.
    server = new ELPushServer("stubs/elpush/pushes.tsv");
    System.setProperty("elpush.url", server.url());
  }

  @AfterClass
  public static void stopServer() {
    // The property is cleared before the server stops, so later classes do not point at a closed
    // port.
    System.clearProperty("elpush.url");
    server.stop();
  }

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    server.log.clear();
  }

  /** バックグラウンドスレッドの結果を待つ (最大10秒) */
  private static <T> T await(Callable<T> result) throws Exception {
    // 500 tries with 20 ms sleeps give the 10 s limit. A value counts once it is neither null nor
    // Boolean.FALSE, so a callable can return either a condition or the object being awaited.
    for (int i = 0; i < 500; i++) {
      T value = result.call();
      if (value != null && !Boolean.FALSE.equals(value)) {
        return value;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("timed out");
  }

  private static ELPush elpush(String deviceId) {
    // Tests that only read local history pass an empty device ID.
    return new ELPush(Config.elpush.AppID, deviceId, Config.elpush.AppCode);
  }

  private static GCMIntentService service() {
    // Tests call onHandleIntent on this service directly, so each intent is handled synchronously
    // on the test thread and not on an IntentService worker.
    return Robolectric.buildService(GCMIntentService.class).create().get();
  }

  @Test
  public void firstStartRegistersLaterStartsReportStart() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup();
    // Robolectric records started services but does not run them, so the registration intent is
    // taken here and handled by hand.
    Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());

    service().onHandleIntent(registration);
    String regId = GCMRegistrar.getRegistrationId(context);
    assertNotEquals("", regId);
    // The first report, with dl=1, is already in the log when onHandleIntent returns, so it is
    // sent on this thread.
    assertTrue(server.log.get(0), server.log.get(0).contains("DeviceId=" + regId));
    assertTrue(server.log.get(0), server.log.get(0).contains("appv=1_0_0 dl=1 -> Code 1"));

    Robolectric.buildActivity(MainActivity.class).setup();
    // With a saved ID, the second start registers nothing. Its report arrives from another thread,
    // hence the await, and it carries no dl field.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    await(() -> server.log.size() == 2);
    assertTrue(server.log.get(1), server.log.get(1).contains("DeviceId=" + regId));
    assertTrue(server.log.get(1), server.log.get(1).endsWith("appv=1_0_0 -> Code 1"));
  }

  private static Intent message(String id, String text) {
    // The intent has the RECEIVE action, which the GCM base service hands to onMessage, and
    // carries the push ID and text as extras.
    return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", id).putExtra("message", text);
  }

  @Test
  public void messageWhenUnlockedShowsToastAndNoticeOpensPush() throws Exception {
    // The keyguard is not in restricted input mode here, so the message goes to ToastActivity with
    // the title and ID as sTitle and sId.
    service().onHandleIntent(message("1001", "セール開催中"));
    Intent toast = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(ToastActivity.class.getName(), toast.getComponent().getClassName());
    assertEquals(Config.elpush.AndroidTitle, toast.getStringExtra("sTitle"));
    assertEquals("1001", toast.getStringExtra("sId"));
    ToastActivity activity = Robolectric.buildActivity(ToastActivity.class, toast).setup().get();
    assertEquals("セール開催中", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());

    // One notification is also posted. Its content intent opens MainActivity with the push ID as
    // PUSHID, the same extra openPush uses below.
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1, shadowOf(manager).getAllNotifications().size());
    Notification notice = shadowOf(manager).getAllNotifications().get(0);
    Intent open = shadowOf(notice.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("1001", open.getStringExtra("PUSHID"));
  }

  @Test
  public void messageWhenLockedShowsDialogWhoseViewButtonOpensPush() throws Exception {
    // Restricted input mode makes the service start CallDialogActivity instead of the toast.
    shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
    service().onHandleIntent(message("1002", "新商品が入荷しました。"));
    Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(CallDialogActivity.class.getName(), call.getComponent().getClassName());

    // The dialog is built twice from the same intent so both buttons can be tested: positive only
    // closes, negative opens the push.
    CallDialogActivity closed = Robolectric.buildActivity(CallDialogActivity.class, call).setup().get();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(closed.isFinishing());
    assertNull(shadowOf(closed).getNextStartedActivity());

    CallDialogActivity dialog = Robolectric.buildActivity(CallDialogActivity.class, call).setup().get();
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(Config.elpush.AndroidTitle, shadowOf(alert).getTitle().toString());
    assertEquals("新商品が入荷しました。", shadowOf(alert).getMessage().toString());
    alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("1002", shadowOf(dialog).getNextStartedActivity().getStringExtra("PUSHID"));
    assertTrue(dialog.isFinishing());
    // A notification is posted in this case too.
    assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
  }

  private MainActivity openPush(String pushId) {
    Intent intent = new Intent(context, MainActivity.class).putExtra("PUSHID", pushId);
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  @Test
  public void pushOpenLoadsLandingPageElseLinkAndStoresEachPushOnce() throws Exception {
    MainActivity main = openPush("1002");
    // Opening a push fetches it off the main thread and then starts an activity for result. For
    // push 1002 the URL extra is its landing page, and a MainActivity built from that intent loads
    // it.
    Intent open = await(() -> shadowOf(main).getNextStartedActivityForResult()).intent;
    assertEquals("http://www.shop-site.example/app/lp/new", open.getStringExtra("URL"));
    MainActivity page = Robolectric.buildActivity(MainActivity.class, open).setup().get();
    assertEquals("http://www.shop-site.example/app/lp/new", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

    MainActivity again = openPush("1002");
    await(() -> shadowOf(again).getNextStartedActivityForResult());
    // Opening 1002 a second time still leaves one history entry, so each push ID is stored only
    // once.
    assertEquals(1, elpush("").getPushHistory(context, 0).length);

    MainActivity link = openPush("1001");
    open = await(() -> shadowOf(link).getNextStartedActivityForResult()).intent;
    assertEquals("http://www.shop-site.example/app/sale", open.getStringExtra("URL"));
    // For 1001 the URL extra is a different page, and the history now holds two distinct pushes.
    assertEquals(2, elpush("").getPushHistory(context, 0).length);
  }

  @Test
  public void pushWithoutUrlOpensNothing() throws Exception {
    MainActivity main = openPush("1003");
    // The test waits until the landing URL tag is logged, then another 200 ms for any activity
    // start that might follow, before asserting that none came.
    await(() -> !ShadowLog.getLogsForTag("getPushEx LandingURL:").isEmpty());
    Thread.sleep(200);
    assertNull(shadowOf(main).getNextStartedActivityForResult());
    // A push with nothing to open is still stored in the history.
    assertEquals("ご来店ありがとうございました", elpush("").getPushHistory(context, 0)[0].getTitle());
  }

  @Test
  public void testPushShowsTitleAndMessage() {
    // The ID test with TITLE and MSG is handled on the device: T and M are shown as 通知タイトル：T 本文：M,
    // and no request reaches the server.
    Intent intent = new Intent(context, MainActivity.class).putExtra("PUSHID", "test").putExtra("TITLE", "T").putExtra("MSG", "M");
    Robolectric.buildActivity(MainActivity.class, intent).setup();
    assertEquals("通知タイトル：T 本文：M", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertTrue(server.log.isEmpty());
  }

  @Test
  public void historyListsStoredPushesNewestFirst() throws Exception {
    // Direct getPushEx calls fetch and store each push before returning, since the history is read
    // right after without waiting.
    elpush("").getPushEx("1001", context);
    elpush("").getPushEx("1002", context);
    // Order 1 gives oldest first and order 0 gives newest first.
    PushHistory[] ascending = elpush("").getPushHistory(context, 1);
    assertEquals("1001", ascending[0].getPushId());
    assertEquals("1002", ascending[1].getPushId());
    PushHistory[] descending = elpush("").getPushHistory(context, 0);
    assertEquals("1002", descending[0].getPushId());
    assertEquals("http://www.shop-site.example/app/lp/new", descending[0].getLandingUrl());

    // 登録IDダイアログ (Config.elpush.PushConfig が true のとき表示) の履歴一覧から
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The registration ID dialog is shown directly with REG-1. Its positive button starts
    // ListActivity.
    ReflectionHelpers.callInstanceMethod(main, "showRegistMsg", ReflectionHelpers.ClassParameter.from(String.class, "REG-1"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent list = shadowOf(main).getNextStartedActivity();
    assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());

    ListActivity activity = Robolectric.buildActivity(ListActivity.class, list).setup().get();
    ListView rows = activity.findViewById(R.id.listView1);
    assertEquals(2, rows.getCount());
    // Row 0 is the newest push, 1002, with date, title and message on three lines.
    assertEquals(descending[0].getDate() + "\n新商品入荷\n新商品が入荷しました。", rows.getItemAtPosition(0));
    assertTrue(rows.getItemAtPosition(1).toString().contains("セールのお知らせ"));
  }

  @Test
  public void emptyHistoryIsNullAndListIsEmpty() {
    // With nothing stored, the history is null rather than an empty array, and ListActivity then
    // shows zero rows.
    assertNull(elpush("").getPushHistory(context, 0));
    ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
    assertEquals(0, ((ListView) activity.findViewById(R.id.listView1)).getCount());
  }

  @Test
  public void getPushReturnsServerCode() {
    // getPush returns the server's status code as text: 1 for a held ID, and 0 for 9999, which the
    // server does not hold.
    assertEquals("1", elpush("REG-1").getPush("1001"));
    assertEquals("0", elpush("REG-1").getPush("9999"));
  }

  @Test
  public void emptyVersionOrPushIdReturns2010WithoutRequest() {
    // An empty app version or push ID is rejected with 2010 before any request is sent, as the
    // empty server log confirms; getPushEx puts that code at index 0.
    assertEquals("2010", elpush("REG-1").startApp("", 0));
    assertEquals("2010", elpush("REG-1").getPush(""));
    assertEquals("2010", elpush("REG-1").getPushEx("", context)[0]);
    assertTrue(server.log.isEmpty());
  }
}
