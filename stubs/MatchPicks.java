// Stand-in for the match-picks backend (https://match-picks.example), which cannot be had: a small
// working replacement written from what the app sends and reads. It serves HTTPS on port 443 of this
// machine with the self-signed certificate in stubs/match-picks.p12 (stubs/hosts points the name at
// this machine), composes quick-pick pushes whose picks it signs with a secret only it holds, keeps
// the first valid pick for a name and match, and draws the quick-pick card.
// Start it alone from the project's top: java stubs/MatchPicks.java
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MatchPicks {

  static final String HOST = "https://match-picks.example";
  static final char[] PASSWORD = "match-picks".toCharArray();
  // A string or a bare value (number, true, false) of a flat JSON object.
  static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))");

  final byte[] secret = new byte[32];
  final Map<String, String> kept = new ConcurrentHashMap<>();
  final HttpsServer server;

  public static void main(String[] args) throws Exception {
    new MatchPicks();
    System.out.println("match-picks stand-in serving " + HOST + " on port 443");
  }

  public MatchPicks() throws Exception {
    new SecureRandom().nextBytes(secret);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/match-picks.p12")) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/quick-predict", this::quickPredict);
    server.createContext("/api/qp-card", this::card);
    server.start();
  }

  public void stop() { server.stop(0); }

  /** The data of a quick-pick push for one user and match, as the backend sends it through FCM. */
  public Map<String, String> push(String name, String matchId, String leagueId, String home, String away, long exp) {
    Map<String, String> data = new HashMap<>();
    data.put("type", "qp");
    data.put("tag", "qp-" + matchId);
    data.put("title", home + " v " + away);
    data.put("body", "Who wins? Pick 1, X or 2.");
    data.put("url", "/#/predict/" + matchId);
    data.put("image", HOST + "/api/qp-card?home=" + URLEncoder.encode(home, StandardCharsets.UTF_8)
        + "&away=" + URLEncoder.encode(away, StandardCharsets.UTF_8));
    String[] pick = {name, matchId, leagueId, Long.toString(exp)};
    data.put("qp", "{\"name\":" + quote(name) + ",\"matchId\":" + quote(matchId) + ",\"leagueId\":" + quote(leagueId)
        + ",\"exp\":" + exp + ",\"labels\":{\"W\":" + quote(home) + ",\"L\":" + quote(away) + "},\"sigs\":{\"W\":\""
        + sign(pick, "W") + "\",\"D\":\"" + sign(pick, "D") + "\",\"L\":\"" + sign(pick, "L") + "\"}}");
    return data;
  }

  /** POST {name, matchId, leagueId, exp, choice, sig}: keeps the first valid pick for a name and match. */
  void quickPredict(HttpExchange exchange) throws IOException {
    Map<String, String> pick = new HashMap<>();
    Matcher m = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    while (m.find()) pick.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
    String[] signed = {pick.get("name"), pick.get("matchId"), pick.get("leagueId"), pick.get("exp")};
    if (!pick.keySet().containsAll(List.of("name", "matchId", "leagueId", "exp", "choice", "sig"))) {
      reply(exchange, 400, "{\"error\":\"This pick is incomplete.\"}");
    } else if (!sign(signed, pick.get("choice")).equals(pick.get("sig"))) {
      reply(exchange, 403, "{\"error\":\"This pick could not be verified.\"}");
    } else if (Long.parseLong(pick.get("exp")) * 1000 < System.currentTimeMillis()) {
      reply(exchange, 410, "{\"error\":\"Predictions for this match are closed.\"}");
    } else if (kept.putIfAbsent(pick.get("name") + "/" + pick.get("matchId"), pick.get("choice")) != null) {
      reply(exchange, 200, "{\"ok\":true,\"already\":true}");
    } else {
      reply(exchange, 200, "{\"ok\":true}");
    }
  }

  /** GET ?home=…&away=…: the card as a PNG, with the 1 / X / 2 pills drawn under it unless p=0. */
  void card(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    boolean pills = !"0".equals(query.get("p"));
    BufferedImage card = new BufferedImage(600, pills ? 380 : 300, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = card.createGraphics();
    g.setColor(new Color(0x0F172A));
    g.fillRect(0, 0, 600, card.getHeight());
    g.setColor(Color.WHITE);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
    centre(g, query.getOrDefault("home", "Home"), 300, 110);
    centre(g, "v", 300, 165);
    centre(g, query.getOrDefault("away", "Away"), 300, 220);
    if (pills) {
      String[] marks = {"1", "X", "2"};
      int[] colours = {0x15803D, 0x4B5563, 0x1D4ED8};
      for (int i = 0; i < 3; i++) {
        g.setColor(new Color(colours[i]));
        g.fillRoundRect(20 + 193 * i, 305, 173, 55, 28, 28);
        g.setColor(Color.WHITE);
        centre(g, marks[i], 106 + 193 * i, 347);
      }
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(card, "png", png);
    exchange.getResponseHeaders().set("Content-Type", "image/png");
    send(exchange, 200, png.toByteArray());
  }

  String sign(String[] pick, String choice) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret, "HmacSHA256"));
      return Base64.getUrlEncoder().encodeToString(mac.doFinal((String.join("|", pick) + "|" + choice).getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

  static void centre(Graphics2D g, String text, int x, int y) {
    g.drawString(text, x - g.getFontMetrics().stringWidth(text) / 2, y);
  }

  static void reply(HttpExchange exchange, int status, String json) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    // Keeps no connection open, so that a stopped stand-in is down for the app at once.
    exchange.getResponseHeaders().set("Connection", "close");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
