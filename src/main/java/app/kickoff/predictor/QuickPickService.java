/*
 * Intercepts FCM data messages whose type is "qp" and builds their notification here. Other
 * messages, and any qp message whose display throws, go to the parent service. show creates an
 * open-app PendingIntent and three broadcast PendingIntents, each carrying a choice, the raw qp
 * JSON, the tag and a label. It then tries a downloaded card image in a custom expanded layout and
 * otherwise falls back to buttons. The id from idOf(tag) is reused by QuickPickReceiver to replace
 * this notification with the result.
 */
package app.kickoff.predictor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/** Extends Capacitor's FCM service: other pushes go through unchanged, but
 *  data messages of type "qp" get an expanded notification with pick
 *  PendingIntents — an image card with 1 / X / 2 taps, or 1 / X / 2 action
 *  buttons as fallback. A tap is handled by QuickPickReceiver. */
public class QuickPickService extends MessagingService {

  /**
   * Shared with QuickPickReceiver, which posts its result notification on the same channel.
   */
  static final String CHANNEL = "kickoff_alerts";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // Written this way so a message with no type field falls straight to the parent.
    if ("qp".equals(data.get("type"))) {
      try {
        show(this, data);
        // Returns only after show succeeded; any exception sends the message down the normal path
        // instead.
        return;
      } catch (Exception ignored) {
        // presentation hiccup must never kill delivery: fall through
      }
    }
    super.onMessageReceived(message);
  }

  static void ensureChannel(Context context) {
    // Notification channels exist only from Android O; below that, NotificationCompat ignores the
    // channel id.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Returns when the channel already exists, so repeated calls create it once.
    if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel nc = new NotificationChannel(CHANNEL, "Kickoff alerts", NotificationManager.IMPORTANCE_HIGH);
    nc.setDescription("Goals, kick-off reminders and messages");
    nm.createNotificationChannel(nc);
  }

  static Bitmap download(String url) {
    // Only https URLs are fetched. Null or any other scheme returns null, and callers then skip
    // the image.
    if (url == null || !url.startsWith("https://")) return null;
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(6000);
      try (InputStream s = conn.getInputStream()) {
        // decodeStream also yields null for data it cannot decode, which callers treat like a
        // failed download.
        return BitmapFactory.decodeStream(s);
      }
    } catch (Exception e) {
      return null; // no image then: the buttons still work
    }
  }

  /**
   * The same tag always maps to the same id, so a later message or result with that tag replaces
   * the earlier notification. A null tag uses 1.
   */
  static int idOf(String tag) { return tag == null ? 1 : tag.hashCode(); }

  static void show(Context context, Map<String, String> data) throws Exception {
    ensureChannel(context);
    String tag = data.get("tag");
    String qpJson = data.get("qp");
    String pushUrl = data.get("url");
    // A missing labels object throws here, and the message goes to the parent service.
    JSONObject labels = new JSONObject(qpJson).getJSONObject("labels");
    int id = idOf(tag);

    Intent openIntent = new Intent(context, MainActivity.class);
    openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    openIntent.putExtra("google.message_id", "qp-" + id);
    // Falls back to the predict route when the push carries no url.
    openIntent.putExtra("url", pushUrl != null ? pushUrl : "/#/predict");
    PendingIntent openPi = PendingIntent.getActivity(context, id, openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_kickoff)
        .setColor(0xFF3B82F6)
        .setContentTitle(data.get("title"))
        .setContentText(data.get("body"))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("body")))
        .setContentIntent(openPi)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH);

    // Labels W and L fall back to Home and Away. For example, {"W":"Lions"} gives "Lions win" and
    // "Away win".
    String wLabel = labels.optString("W", "Home") + " win";
    String lLabel = labels.optString("L", "Away") + " win";
    // The columns are the choice code, the card text, the label sent to the receiver and the
    // button text.
    String[][] choices = {
        {"W", "1  Home win", wLabel, "1  " + wLabel},
        {"D", "X  Draw", "Draw", "X  Draw"},
        {"L", "2  Away win", lLabel, "2  " + lLabel}
    };
    PendingIntent[] picks = new PendingIntent[3];
    for (int i = 0; i < 3; i++) {
      Intent ai = new Intent(context, QuickPickReceiver.class);
      ai.setAction("app.kickoff.predictor.QUICK_PICK");
      ai.putExtra("choice", choices[i][0]);
      ai.putExtra("qp", qpJson);
      ai.putExtra("tag", tag);
      ai.putExtra("label", choices[i][2]);
      // The intents differ only in their extras, which do not make PendingIntents distinct.
      // Separate request codes keep FLAG_UPDATE_CURRENT from merging them; with id 5 the codes are
      // 6, 7 and 8.
      picks[i] = PendingIntent.getBroadcast(context, id + 1 + i, ai,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    String image = data.get("image");
    boolean cardBuilt = false;
    // p=0 is joined with & when the URL already has a query. For example, ".../api/qp-card?m=3"
    // becomes ".../api/qp-card?m=3&p=0".
    if (image != null && image.contains("/api/qp-card")) {
      Bitmap card = download(image + (image.contains("?") ? "&p=0" : "?p=0"));
      if (card != null) {
        // Any failure here leaves cardBuilt false, so the fallback below runs.
        try {
          RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.qp_expanded);
          big.setImageViewBitmap(R.id.qp_img, card);
          big.setTextViewText(R.id.qp_w, choices[0][1]);
          big.setTextViewText(R.id.qp_d, choices[1][1]);
          big.setTextViewText(R.id.qp_l, choices[2][1]);
          big.setOnClickPendingIntent(R.id.qp_w, picks[0]);
          big.setOnClickPendingIntent(R.id.qp_d, picks[1]);
          big.setOnClickPendingIntent(R.id.qp_l, picks[2]);
          // Replaces the BigTextStyle set earlier and keeps the system header around the custom
          // view.
          builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
          builder.setCustomBigContentView(big);
          cardBuilt = true;
        } catch (Exception ignored) { }
      }
    }
    if (!cardBuilt) {
      // Reached when there is no card URL, the card download failed, or the layout failed; this
      // uses the image URL without p=0.
      Bitmap picture = download(image);
      if (picture != null) {
        builder.setLargeIcon(picture);
        // bigLargeIcon(null) hides the large icon while expanded, so the picture is not shown
        // twice.
        builder.setStyle(new NotificationCompat.BigPictureStyle()
            .bigPicture(picture).bigLargeIcon(null).setSummaryText(data.get("body")));
      }
      // Buttons are added only here, because the card layout carries its own taps.
      for (int i = 0; i < 3; i++) {
        builder.addAction(0, choices[i][3], picks[i]);
      }
    }
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
        .notify(tag, id, builder.build());
  }
}
