/*
 * Persists a floating overlay's state in one private SharedPreferences file, reached through the
 * application context. The state is a JSON array of entries, a short status line, the current
 * symbol card, a dismissible signal card, a launcher name and image, and two on/off flags. Each
 * save method first collapses line breaks, trims and caps length, so the matching read methods
 * return bounded strings or fixed defaults. Signal cards pair with a separately stored closed id,
 * so closing one hides it until a card with a different id is saved.
 */
package app.welletec.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class TradeLogStore {
  static final String PREFS = "tradeedge_overlay";
  static final String KEY_ENTRIES = "entries";
  static final String KEY_STATUS = "status";
  static final String KEY_ENABLED = "floating_enabled_v2";

  private static final int MAX_CHARS = 200000;

  private TradeLogStore() {}

  /**
   * Uses the application context so the same preferences file is reached whichever Activity or
   * Service supplies the context.
   */
  static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Returns false without writing when the text is null, longer than 200000 chars or not parseable
   * as a JSON array; valid text is stored exactly as given, not re-serialised.
   */
  static boolean save(Context context, String entriesJson) {
    if (entriesJson == null || entriesJson.length() > MAX_CHARS) return false;
    try {
      new JSONArray(entriesJson);
    } catch (Exception ignored) {
      return false;
    }
    prefs(context).edit().putString(KEY_ENTRIES, entriesJson).apply();
    return true;
  }

  static JSONArray read(Context context) {
    try {
      // A missing key reads as "[]", and stored text that fails to parse yields an empty array
      // instead of throwing.
      return new JSONArray(prefs(context).getString(KEY_ENTRIES, "[]"));
    } catch (Exception ignored) {
      return new JSONArray();
    }
  }

  static void saveStatus(Context context, String status) {
    // For example "Loading\r\nquotes " becomes "Loading quotes" before the cut to 80 chars.
    String clean = status == null ? "" : status.replaceAll("[\\r\\n]+", " ").trim();
    if (clean.length() > 80) clean = clean.substring(0, 80);
    prefs(context).edit().putString(KEY_STATUS, clean).apply();
  }

  static final String KEY_CARD_SYMBOL = "card_symbol";
  static final String KEY_CARD_STAGE = "card_stage";
  static final String KEY_CARD_Y = "card_y";
  static final String KEY_PANEL_W = "panel_w";
  static final String KEY_PANEL_H = "panel_h";
  static final String KEY_BUBBLE_X = "bubble_x";
  static final String KEY_BUBBLE_Y = "bubble_y";
  static final String KEY_ROBOT_RUNNING = "robot_running";

  // Stores the symbol being worked on and its stage ("executing" or "analysing").
  static void saveCard(Context context, String symbol, String stage) {
    String clean = symbol == null ? "" : symbol.replaceAll("[\\r\\n]+", " ").trim();
    if (clean.length() > 40) clean = clean.substring(0, 40);
    // Any other value, including null or "Executing", is stored as "analysing".
    String safeStage = "executing".equals(stage) ? "executing" : "analysing";
    // commit writes synchronously before returning, unlike the apply calls elsewhere.
    prefs(context).edit().putString(KEY_CARD_SYMBOL, clean).putString(KEY_CARD_STAGE, safeStage).commit();
  }

  static final String KEY_SIGNAL = "signal_card";
  static final String KEY_SIGNAL_CLOSED = "signal_card_closed";
  static final String KEY_LAUNCHER_NAME = "launcher_name";
  static final String KEY_LAUNCHER_IMAGE = "launcher_image";

  /**
   * Collapses each run of CR/LF into one space, trims, then cuts to max chars; null gives "".
   */
  private static String clean(String s, int max) {
    String v = s == null ? "" : s.replaceAll("[\\r\\n]+", " ").trim();
    return v.length() > max ? v.substring(0, max) : v;
  }

  // An empty id clears the stored signal card.
  static void saveSignal(Context context, String id, String symbol, String side,
                         String stage, String detail, String note) {
    String cleanId = clean(id, 120);
    if (cleanId.isEmpty()) {
      prefs(context).edit().putString(KEY_SIGNAL, "").apply();
      return;
    }
    try {
      JSONObject card = new JSONObject();
      card.put("id", cleanId);
      card.put("symbol", clean(symbol, 40));
      String cleanSide = clean(side, 4);
      // Matching is case-sensitive and happens after the cut to 4 chars, so "buy" becomes "" while
      // "SELLING" is cut to "SELL" and kept.
      card.put("side", "BUY".equals(cleanSide) || "SELL".equals(cleanSide) ? cleanSide : "");
      card.put("stage", clean(stage, 12));
      card.put("detail", clean(detail, 120));
      card.put("note", clean(note, 160));
      prefs(context).edit().putString(KEY_SIGNAL, card.toString()).apply();
    } catch (Exception ignored) {}
  }

  static JSONObject readSignal(Context context) {
    try {
      String raw = prefs(context).getString(KEY_SIGNAL, "");
      if (raw.isEmpty()) return null;
      JSONObject card = new JSONObject(raw);
      String id = card.optString("id", "");
      // Example: after closeSignal(ctx, "a1"), a stored card with id "a1" reads as null, while
      // saving a card with id "b2" makes one visible again.
      if (id.isEmpty() || id.equals(prefs(context).getString(KEY_SIGNAL_CLOSED, ""))) return null;
      return card;
    } catch (Exception ignored) {
      return null;
    }
  }

  static void closeSignal(Context context, String id) {
    // Only the latest closed id is kept, so closing a second card un-hides the first if that card
    // is stored again.
    prefs(context).edit().putString(KEY_SIGNAL_CLOSED, id == null ? "" : id).apply();
  }

  static String readCardSymbol(Context context) { return prefs(context).getString(KEY_CARD_SYMBOL, ""); }
  static String readCardStage(Context context) { return prefs(context).getString(KEY_CARD_STAGE, "analysing"); }

  static String readStatus(Context context) {
    return prefs(context).getString(KEY_STATUS, "");
  }

  // Stores the launcher's display name and image URL.
  static void saveLauncher(Context context, String name, String image) {
    String cleanName = name == null ? "" : name.replaceAll("[\\r\\n]+", " ").trim();
    if (cleanName.length() > 60) cleanName = cleanName.substring(0, 60);
    // Resolve app-relative image paths to absolute before the https-only check.
    String img = image == null ? "" : image.trim();
    // A single leading slash gets the fixed https host prefixed; protocol-relative "//..." paths
    // are left unchanged and then fail the https check below.
    if (img.startsWith("/") && !img.startsWith("//")) img = "https://tradedge.example" + img;
    if (img.length() > 2000 || (!img.isEmpty() && !img.startsWith("https://"))) img = "";
    prefs(context).edit().putString(KEY_LAUNCHER_NAME, cleanName).putString(KEY_LAUNCHER_IMAGE, img).apply();
  }
  static String readLauncherName(Context context) { return prefs(context).getString(KEY_LAUNCHER_NAME, ""); }
  static String readLauncherImage(Context context) { return prefs(context).getString(KEY_LAUNCHER_IMAGE, ""); }

  static boolean isEnabled(Context context) {
    // Defaults to true, so the overlay counts as enabled until setEnabled(false) is stored.
    return prefs(context).getBoolean(KEY_ENABLED, true);
  }

  static void setEnabled(Context context, boolean enabled) {
    prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
  }

  static boolean isRobotRunning(Context context) {
    // Defaults to false until setRobotRunning stores otherwise.
    return prefs(context).getBoolean(KEY_ROBOT_RUNNING, false);
  }

  static void setRobotRunning(Context context, boolean running) {
    prefs(context).edit().putBoolean(KEY_ROBOT_RUNNING, running).commit();
  }
}
