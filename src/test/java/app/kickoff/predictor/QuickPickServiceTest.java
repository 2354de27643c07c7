/*
 * Tests how QuickPickService handles FCM data messages. A quick-pick push becomes the service's
 * own notification with three picks, and a tap on its body opens MainActivity with the push's url.
 * Any other push, or one that does not parse, goes to Capacitor's push-notifications plugin, which
 * keeps it until the page listens. The helpers call onMessageReceived directly, read notifications
 * back by tag and idOf(tag), and act as the page by posting bridge messages through the WebView's
 * JavaScript interface and polling the script that is evaluated in reply. QuickPickReceiverTest
 * reuses these helpers.
 */
package app.kickoff.predictor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class QuickPickServiceTest {

  /**
   * The pick intents must carry this qp JSON unchanged. Its sigs are fixed strings, so these tests
   * check only the service's handling and never verification.
   */
  static final String QP = "{\"name\":\"ana\",\"matchId\":\"m42\",\"leagueId\":\"l1\",\"exp\":4102444800,"
      + "\"labels\":{\"W\":\"Lions\",\"L\":\"Tigers\"},\"sigs\":{\"W\":\"sw\",\"D\":\"sd\",\"L\":\"sl\"}}";

  /** The data of a quick-pick push, as the backend sends it through FCM. */
  static Map<String, String> qp(String image) {
    Map<String, String> data = new HashMap<>();
    data.put("type", "qp");
    data.put("tag", "qp-m42");
    data.put("title", "Lions v Tigers");
    data.put("body", "Kick-off in 1h: your pick?");
    data.put("qp", QP);
    // A null image leaves the key out, so the service builds action buttons instead of a card.
    if (image != null) data.put("image", image);
    return data;
  }

  /** Hands the message to the service as FCM does. */
  static RemoteMessage deliver(Map<String, String> data) {
    RemoteMessage message = new RemoteMessage.Builder("kickoff@fcm.googleapis.com").setData(data).build();
    // Each message gets a freshly set-up service, and the FCM transport is bypassed entirely.
    Robolectric.setupService(QuickPickService.class).onMessageReceived(message);
    return message;
  }

  static ShadowNotificationManager notifications() {
    Context app = RuntimeEnvironment.getApplication();
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  static Notification posted() {
    // Quick picks are posted under the push's tag with an id derived from it by idOf, so this pair
    // finds the m42 notification.
    return notifications().getNotification("qp-m42", QuickPickService.idOf("qp-m42"));
  }

  /** The page listens to the push plugin's event as its JavaScript does; returns what it is told. */
  static String listen(MainActivity app, String event) {
    // The bridge registers this object on the WebView as androidBridge; the page's JavaScript
    // posts to it to call a plugin.
    MessageHandler page =
        (MessageHandler) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    // The event name is also used as the callback id, so told can find the reply by that id.
    page.postMessage("{\"type\":\"message\",\"callbackId\":\"" + event + "\",\"pluginId\":\"PushNotifications\","
        + "\"methodName\":\"addListener\",\"options\":{\"eventName\":\"" + event + "\"}}");
    return told(app, event);
  }

  static String told(MainActivity app, String event) {
    // Polls for up to about five seconds and idles the main looper each round. Only the most
    // recently evaluated script is inspected.
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + event + "\"")) return js;
      try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    throw new AssertionError("the page was not told " + event);
  }

  @Test
  public void quickPickWithoutACardGetsThreePickButtons() {
    // No image, then a card whose download fails: both fall back to action buttons.
    for (String image : new String[] {null, "https://match-picks.example/api/qp-card?home=Lions&away=Tigers"}) {
      // No backend is started in this class, so the card download in the second round fails.
      deliver(qp(image));
      Notification n = posted();
      assertEquals(QuickPickService.CHANNEL, n.getChannelId());
      assertEquals("Lions v Tigers", n.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("Kick-off in 1h: your pick?", n.extras.getString(Notification.EXTRA_TEXT));
      // With no expanded card view, the picks appear as plain notification actions.
      assertNull(n.bigContentView);
      String[] titles = {"1  Lions win", "X  Draw", "2  Tigers win"};
      String[] choices = {"W", "D", "L"};
      for (int i = 0; i < 3; i++) {
        assertEquals(titles[i], n.actions[i].title.toString());
        Intent pick = shadowOf(n.actions[i].actionIntent).getSavedIntent();
        assertEquals(choices[i], pick.getStringExtra("choice"));
        assertEquals(QP, pick.getStringExtra("qp"));
        // Each pick needs its own request code. PendingIntents that differ only in their extras
        // would otherwise be merged, and every button would send the same choice.
        assertNotEquals(shadowOf(n.actions[i].actionIntent).getRequestCode(),
            shadowOf(n.actions[(i + 1) % 3].actionIntent).getRequestCode());
      }
      assertEquals(3, n.actions.length);
    }
  }

  @Test
  public void otherPushesGoToCapacitorsPushPlugin() {
    // The app is not running: the plugin keeps the message for it.
    PushNotificationsPlugin.staticBridge = null;
    Map<String, String> broken = qp(null);
    // A qp value that is not valid JSON is not shown as a quick pick; it is passed on like any
    // other push.
    broken.put("qp", "{not json");
    RemoteMessage kept = deliver(broken);
    // assertSame shows that the plugin kept this exact message object, and each delivery replaces
    // the message kept before it.
    assertSame(kept, PushNotificationsPlugin.lastMessage);
    Map<String, String> goal = new HashMap<>();
    goal.put("type", "goal");
    goal.put("title", "Goal!");
    kept = deliver(goal);
    assertSame(kept, PushNotificationsPlugin.lastMessage);
    // The service posts nothing for the pushes it hands on.
    assertTrue(notifications().getAllNotifications().isEmpty());

    // Started, the app hands the kept message to the page; then the page is told at once.
    MainActivity app = MainActivityTest.start();
    assertTrue(listen(app, "pushNotificationReceived").contains("\"title\":\"Goal!\""));
    goal.put("title", "Second goal!");
    deliver(goal);
    assertTrue(told(app, "pushNotificationReceived").contains("\"title\":\"Second goal!\""));
    // With a listener in place, the plugin passes each new message straight to the page and keeps
    // none.
    assertNull(PushNotificationsPlugin.lastMessage);
    assertTrue(notifications().getAllNotifications().isEmpty());
  }

  @Test
  public void bodyTapOpensTheAppWhichTellsThePage() throws Exception {
    deliver(qp(null));
    PendingIntent open = posted().contentIntent;
    open.send();
    Application host = RuntimeEnvironment.getApplication();
    // Sending the PendingIntent starts the activity through the shadow application, where the test
    // reads the intent.
    Intent started = shadowOf(host).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    // The tap carries google.message_id, the extra the push plugin reads as a message's id. Its
    // value is qp- followed by idOf(tag).
    assertEquals("qp-" + QuickPickService.idOf("qp-m42"), started.getStringExtra("google.message_id"));
    // The push has no url of its own, so the default route is used.
    assertEquals("/#/predict", started.getStringExtra("url"));

    // Starting MainActivity with this intent makes the push plugin treat it as a notification tap.
    MainActivity app = MainActivityTest.start(started);
    String js = listen(app, "pushNotificationActionPerformed");
    // The page receives actionId tap, with the extras, url included, as the notification's data;
    // the slashes arrive escaped in the JSON.
    assertTrue(js, js.contains("\"actionId\":\"tap\""));
    assertTrue(js, js.contains("\"id\":\"qp-" + QuickPickService.idOf("qp-m42") + "\""));
    assertTrue(js, js.contains("\"url\":\"\\/#\\/predict\""));

    // A push's own url replaces the default.
    Map<String, String> withUrl = qp(null);
    withUrl.put("url", "/#/match/m42");
    deliver(withUrl);
    // This delivery replaced the earlier notification under the same tag and id, so posted() now
    // returns the new one.
    assertEquals("/#/match/m42", shadowOf(posted().contentIntent).getSavedIntent().getStringExtra("url"));
  }
}
