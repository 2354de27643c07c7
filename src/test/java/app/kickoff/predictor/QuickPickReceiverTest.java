/*
 * Tests the pick actions of the quick-pick notification from start to finish. A push composed by
 * MatchPicks is delivered to QuickPickService, a pick intent is fired, and the test polls until
 * the result replaces the notification under the same tag. It covers a first lock, a repeat, an
 * expired match and an unreachable backend, then checks that the card's three pill views broadcast
 * W, D and L. Each test starts its own backend and stopBackend shuts it afterwards, since every
 * instance binds the same port 443.
 */
package app.kickoff.predictor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MatchPicks;

@RunWith(RobolectricTestRunner.class)
public class QuickPickReceiverTest {

  /**
   * The expiry is in Unix seconds, one hour from now, so picks are still open; LATER - 7200 gives
   * an expiry one hour in the past.
   */
  static final long LATER = System.currentTimeMillis() / 1000 + 3600;

  MatchPicks backend;

  @After
  public void stopBackend() {
    // The field is null when a test has already stopped the backend itself, as the no-connection
    // case does.
    if (backend != null) backend.stop();
  }

  /** Waits for the receiver's worker to replace the quick-pick notification under tag. */
  static Notification replaced(String tag, String title) throws InterruptedException {
    // Polls for up to about ten seconds (200 rounds of 50 ms) and idles the main looper each
    // round, so work posted to it runs while the result arrives asynchronously.
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Notification n = QuickPickServiceTest.notifications().getNotification(tag, QuickPickService.idOf(tag));
      // The check matches on the title because a notification already sits under the tag from the
      // start; only the title shows that it was replaced.
      if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
      Thread.sleep(50);
    }
    throw new AssertionError("no \"" + title + "\" under " + tag);
  }

  static String body(Notification n) { return n.extras.getString(Notification.EXTRA_TEXT); }

  @Test
  public void pickTapLocksThePick() throws Exception {
    backend = new MatchPicks();
    Map<String, String> push = backend.push("ana", "m42", "l1", "Lions", "Tigers", LATER);
    // Without an image the service posts action buttons, and the test fires their PendingIntents
    // directly.
    push.remove("image");
    QuickPickServiceTest.deliver(push);
    Notification n = QuickPickServiceTest.posted();
    // actions[0] is the home-win pick, so the confirmation names Lions.
    n.actions[0].actionIntent.send();
    assertEquals("Lions win. Good luck!", body(replaced("qp-m42", "\u2705 Prediction locked")));

    // The same signed pick is sent again. The backend keeps only the first pick for a name and
    // match and answers already, which is shown as Already locked.
    n.actions[0].actionIntent.send();
    assertEquals("You had already locked this match.", body(replaced("qp-m42", "Already locked")));

    // An expired pick shows the backend's error text; a down backend, no connection.
    Map<String, String> late = backend.push("ana", "m77", "l1", "Lions", "Tigers", LATER - 7200);
    late.remove("image");
    QuickPickServiceTest.deliver(late);
    // This notification is fetched by its own tag, because posted() looks only under qp-m42.
    Notification expired = QuickPickServiceTest.notifications().getNotification("qp-m77", QuickPickService.idOf("qp-m77"));
    // actions[2] is the away pick. The backend checks expiry before it looks for a kept pick, so
    // it answers 410 with this error text.
    expired.actions[2].actionIntent.send();
    assertEquals("Predictions for this match are closed.", body(replaced("qp-m77", "Could not lock your pick")));

    backend.stop();
    backend = null;
    // Fires the draw action of the first m42 notification after the backend has stopped, so the
    // request cannot connect.
    n.actions[1].actionIntent.send();
    assertEquals("No connection. Tap to open the app and predict there.",
        body(replaced("qp-m42", "Could not lock your pick")));
  }

  @Test
  public void cardShowsTappablePills() throws Exception {
    backend = new MatchPicks();
    QuickPickServiceTest.deliver(backend.push("ana", "m42", "l1", "Lions", "Tigers", LATER));
    Notification n = QuickPickServiceTest.posted();
    assertEquals(R.layout.qp_expanded, n.bigContentView.getLayoutId());
    // Inflates the RemoteViews into real views so that the image and pill views can be read and
    // clicked.
    View card = n.bigContentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    ImageView image = card.findViewById(R.id.qp_img);
    // The card came with p=0: 300 high, without the pills the backend draws otherwise.
    assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    int[] pills = {R.id.qp_w, R.id.qp_d, R.id.qp_l};
    String[] texts = {"1  Home win", "X  Draw", "2  Away win"};
    for (int i = 0; i < 3; i++) {
      TextView pill = card.findViewById(pills[i]);
      assertEquals(texts[i], pill.getText().toString());
      pill.performClick();
    }
    List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    // Pill i must have sent the i-th letter of WDL as its choice, in click order.
    for (int i = 0; i < 3; i++) assertEquals("WDL".substring(i, i + 1), sent.get(i).getStringExtra("choice"));
  }
}
