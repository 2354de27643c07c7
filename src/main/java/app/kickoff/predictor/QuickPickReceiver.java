/*
 * Turns a quick-pick tap into a server request and a replacement notification. onReceive copies
 * the choice, the raw qp JSON, the tag and the label out of the intent. A background thread then
 * builds the payload, POSTs it, reads a capped reply and picks a title and body. The result is
 * posted under the same tag and QuickPickService.idOf(tag) that QuickPickService.show used, so it
 * replaces the pick notification. goAsync keeps the broadcast open until pending.finish() runs at
 * the end of that thread.
 */
package app.kickoff.predictor;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Handles a quick-pick tap natively: posts the signed pick to the
 *  quick-predict endpoint, then replaces the notification with the result. */
public class QuickPickReceiver extends BroadcastReceiver {

  static final String ENDPOINT = "https://match-picks.example/api/quick-predict";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Lets onReceive return at once while the network work runs on its own thread; the broadcast
    // stays pending until finish is called after the result is posted.
    final PendingResult pending = goAsync();
    // The thread outlives this call, so it keeps only the application context.
    final Context app = context.getApplicationContext();
    final String choice = intent.getStringExtra("choice");
    final String qpJson = intent.getStringExtra("qp");
    final String tag = intent.getStringExtra("tag");
    final String label = intent.getStringExtra("label");

    new Thread(() -> {
      // These defaults remain when the server rejects the pick without an error field.
      String title = "Could not lock your pick", body = "Tap to open the app and predict there.";
      HttpURLConnection conn = null;
      try {
        // A null or malformed qp string, or a missing name, matchId, leagueId, exp or sigs entry,
        // throws here and ends in the catch with the no-connection text.
        JSONObject qp = new JSONObject(qpJson);
        JSONObject payload = new JSONObject();
        payload.put("name", qp.getString("name"));
        payload.put("matchId", qp.getString("matchId"));
        payload.put("leagueId", qp.getString("leagueId"));
        // Copied with get rather than getString so exp keeps its JSON type.
        payload.put("exp", qp.get("exp"));
        payload.put("choice", choice);
        // The signature is looked up per choice. For example, choice "D" sends sigs.D and never
        // the W or L signature.
        payload.put("sig", qp.getJSONObject("sigs").getString(choice));

        conn = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        conn.setRequestMethod("POST");
        // A connect timeout of 8 s or a read timeout of 10 s throws into the catch below.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = conn.getOutputStream()) {
          os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        // For status 400 or higher the reply is read from the error stream, which may be null,
        // hence the check below.
        InputStream s = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        StringBuilder sb = new StringBuilder();
        if (s != null) {
          // Decoded as one stream, so a character split between two reads stays whole.
          Reader r = new InputStreamReader(s, StandardCharsets.UTF_8);
          char[] buf = new char[1024];
          int n;
          // The cap is checked before each append, so the body can reach about 5023 chars (3999
          // plus one 1024-char read).
          while ((n = r.read(buf)) > 0 && sb.length() < 4000) {
            sb.append(buf, 0, n);
          }
        }
        // An empty reply parses as "{}", so ok is false and the default body stays. A reply that
        // is not JSON throws and gives the no-connection text.
        JSONObject res = new JSONObject(sb.length() > 0 ? sb.toString() : "{}");
        // Success needs both a status below 400 and "ok": true. For example, 200 with
        // {"ok":false,"error":"Closed"} shows "Closed" under the failure title.
        if (code < 400 && res.optBoolean("ok")) {
          boolean already = res.optBoolean("already");
          title = already ? "Already locked" : "\u2705 Prediction locked";
          // The label comes from the tapped pick. For example, "Draw" gives "Draw. Good luck!".
          body = already ? "You had already locked this match." : label + ". Good luck!";
        } else {
          body = res.optString("error", body);
        }
      } catch (Exception e) {
        body = "No connection. Tap to open the app and predict there.";
      } finally {
        // Releases the reply stream and the socket, also when the request threw.
        if (conn != null) conn.disconnect();
      }

      // ensureChannel returns early once the channel exists, so calling it again costs little.
      QuickPickService.ensureChannel(app);
      NotificationCompat.Builder nb = new NotificationCompat.Builder(app, QuickPickService.CHANNEL)
          .setSmallIcon(R.drawable.ic_stat_kickoff)
          .setColor(0xFF3B82F6)
          .setContentTitle(title)
          .setContentText(body)
          .setAutoCancel(true)
          .setTimeoutAfter(60000);
      NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.notify(tag, QuickPickService.idOf(tag), nb.build());
      pending.finish();
    }).start();
  }
}
