package cloud;

// Cloud stand-in: a small working replacement for the SDK's cloud, for tests and the start; not the real service.
//
// Serves the v1 calls of LKCloudMgr (host api.cloud.example) and the v2 calls of LKCloudMgrV2 /
// LKCloudUtil (host cloud-api.example) on one HTTPS port; all state is kept in memory.
//
//   java -cp <gson.jar>:<classes> CloudStandIn <port> <keystore.p12> <storepass> [baseRev] [pluginRev]
//
// The keystore must hold the key under the alias "cloud". The process exits when its standard
// input reaches EOF, so a parent that starts it with a pipe takes it down when it ends.
//
// Wire rules, read off the SDK's callers and parsers:
// - v1 replies are text the SDK reads line by line; a refusal it should tell apart is 200 + text.
// - v1 POST bodies are not real form encoding: fields are URL-decoded only where the SDK encodes.
// - queries come from the URI constructor: %XX is decoded, '+' stays '+'.
// - a password matches as stored or as the lowercase md5 hex of the stored one.
// - every non-2xx reply carries a body, since the SDK reads getErrorStream().

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {

  static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
  /** The keys LKLoginResponse.RecordDeserializer reads: every one must be present, null allowed. */
  static final String[] RECORD_KEYS = {"fname", "lname", "bdate", "gender", "height", "weight", "json_data"};
  /** v2 paths that take email:password or no auth; every other /api/v1/ path takes uuid:token. */
  static final Set<String> V2_OPEN = Set.of("/api/v1/session", "/api/v1/lumoaccount", "/api/v1/reset-passwd");
  static final int PAGE_ROWS = 1000;

  static class Account {
    String login, password, uuid = UUID.randomUUID().toString();
    JsonObject profile;
  }

  static class Act {
    String login, sensorId, act, type;
    long t, tlocal, delta, pct, uploaded;
  }

  record Reply(int code, String type, byte[] body) {
  }

  static final Reply NO_CONTENT = new Reply(204, null, new byte[0]);

  /** One request, with query and body fields kept raw and decoded on use. */
  static class Req {
    final String method, path, text, contentType, auth;
    final Map<String, String> query, fields;
    final byte[] body;

    Req(HttpExchange ex) throws IOException {
      method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
      path = ex.getRequestURI().getRawPath();
      query = split(ex.getRequestURI().getRawQuery());
      body = ex.getRequestBody().readAllBytes();
      text = new String(body, StandardCharsets.UTF_8);
      fields = split(text);
      contentType = ex.getRequestHeaders().getFirst("Content-Type");
      auth = ex.getRequestHeaders().getFirst("Authorization");
    }

    /** A query parameter, %XX-decoded with '+' kept (URI constructor encoding). */
    String q(String name) {
      String v = query.get(name);
      return v == null ? null : decode(v, false);
    }

    /** A v1 body field exactly as sent. */
    String f(String name) {
      return fields.get(name);
    }

    /** A v1 body field the SDK sent through URLEncoder. */
    String form(String name) {
      String v = fields.get(name);
      return v == null ? null : decode(v, true);
    }
  }

  final Map<String, Account> accounts = new HashMap<>();
  final Map<String, String> sensorOwners = new HashMap<>();
  final Map<String, JsonElement> ownerJson = new HashMap<>();
  final Map<String, byte[]> images = new HashMap<>();
  final Map<String, String> tokens = new HashMap<>();
  final Map<String, Act> acts = new LinkedHashMap<>();
  final List<String> userEvents = new ArrayList<>();
  final int baseRev, pluginRev;
  final String baseHex, pluginHex;

  CloudStandIn(int baseRev, int pluginRev) {
    this.baseRev = baseRev;
    this.pluginRev = pluginRev;
    this.baseHex = intelHex(baseRev, 0x2000);
    this.pluginHex = intelHex(pluginRev, 0x10000);
    Account defaults = newAccount("_defaults_lift", "dummy");
    JsonObject parms = new JsonObject();
    parms.addProperty("orb_posture_bad_max_v2", 0.4);
    parms.addProperty("orb_posture_med_max_v2", 0.6);
    parms.addProperty("orb_steps_bad_max", 500);
    parms.addProperty("orb_steps_med_max", 1500);
    parms.addProperty("rating_link_android", "market://details?id=com.zenvarix.lumolift");
    parms.addProperty("rating_destination_android", "play_store");
    ownerJson.put(key(defaults.login) + "\n" + "startup_parms", parms);
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("usage: CloudStandIn <port> <keystore.p12> <storepass> [baseRev] [pluginRev]");
      System.exit(2);
    }
    int port = Integer.parseInt(args[0]);
    char[] pass = args[2].toCharArray();
    CloudStandIn cloud = new CloudStandIn(
        args.length > 3 ? Integer.parseInt(args[3]) : 200,
        args.length > 4 ? Integer.parseInt(args[4]) : 300);

    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(args[1])) {
      ks.load(in, pass);
    }
    if (!ks.isKeyEntry("cloud")) throw new IllegalArgumentException("no key with alias 'cloud' in " + args[1]);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 64);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", cloud::handle);
    server.start();

    Thread stdinWatch = new Thread(() -> {
      try {
        while (System.in.read() != -1) {
          // only EOF matters
        }
      } catch (IOException e) {
        // a broken pipe means the parent is gone as well
      }
      System.exit(0);
    }, "stdin-watch");
    stdinWatch.setDaemon(true);
    stdinWatch.start();
    System.out.println("cloud stand-in listening on " + port);
  }

  void handle(HttpExchange ex) throws IOException {
    Reply rep;
    try {
      Req r = new Req(ex);
      synchronized (this) {
        rep = route(r);
      }
    } catch (Exception e) {
      e.printStackTrace(System.out);
      rep = text(500, "ERROR:server " + e);
    }
    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + rep.code());
    if (rep.type() != null) ex.getResponseHeaders().set("Content-Type", rep.type());
    if (rep.code() == 204 || rep.body().length == 0) {
      ex.sendResponseHeaders(rep.code(), -1);
    } else {
      ex.sendResponseHeaders(rep.code(), rep.body().length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(rep.body());
      }
    }
    ex.close();
  }

  Reply route(Req r) throws IOException {
    Account me = null;
    if (r.path.startsWith("/api/v1/") && !V2_OPEN.contains(r.path) && (me = v2Account(r)) == null) {
      return jsonError(401, "bad uuid or token");
    }
    switch (r.method + " " + r.path) {
      case "GET /uptest": return text(200, "OK: up, time=" + r.q("time"));
      case "GET /own": return own(r.q("login"), r.q("passwd"), r.q("sensor_id"));
      case "GET /download": return login(r);
      case "GET /reset_passwd": return resetPassword(r.q("login"));
      case "GET /cpwd_owner": return changePassword(r);
      case "POST /upload": return upload(r);
      case "GET /download_act_before": return actsBefore(r);
      case "GET /download_act_upl_since": return actsSince(r);
      case "GET /retrieve_owner_json": return retrieveOwnerJson(r);
      case "POST /store_owner_json": return storeOwnerJson(r);
      case "POST /check_firmware": return checkFirmware(r);
      case "POST /download_firmware": return downloadFirmware(r);
      case "POST /upload_image": return uploadImage(r);
      case "GET /download_image": return downloadImage(r);
      case "GET /api/v1/session": return v2Session(r);
      case "POST /api/v1/lumoaccount": return v2CreateAccount(r);
      case "POST /api/v1/reset-passwd": return v2ResetPassword(r);
      case "GET /api/v1/lumoprofile": return v2GetProfile(me);
      case "POST /api/v1/lumoprofile": return v2PostProfile(r, me);
      case "GET /api/v1/basefirmware": return v2Firmware(r, baseRev, baseHex);
      case "GET /api/v1/pluginfirmware": return v2Firmware(r, pluginRev, pluginHex);
      case "GET /api/v1/download-act": return v2DownloadActs(r, me);
      case "POST /api/v1/upload-activity": return v2UploadActs(r, me);
      default: return text(404, "ERROR:unknown_endpoint " + r.method + " " + r.path);
    }
  }

  // ---- v1 accounts and owner metadata ----------------------------------------------------------

  Reply own(String login, String pw, String sensor) {
    if (empty(login) || pw == null || empty(sensor)) return text(400, "ERROR:missing_parameter login, passwd, sensor_id");
    Account a = account(login);
    if (a != null && !passwordOk(a, pw)) return text(200, "ERROR:wrong_password");
    String owner = sensorOwners.get(sensor);
    if (owner != null && !owner.equals(key(login))) return text(200, "ERROR:sensor_owned_by_other");
    if (a == null) a = newAccount(login, pw);
    sensorOwners.put(sensor, key(login));
    return text(200, "OK: sensor " + sensor + " owned by " + a.login);
  }

  Reply login(Req r) {
    if (!"owner_metadata".equals(r.q("type"))) return text(400, "ERROR:unsupported_type " + r.q("type"));
    Account a = checked(r.q("login"), r.q("passwd"));
    if (a == null) return text(200, "err_bad_login");
    JsonArray records = new JsonArray();
    if (a.profile != null) records.add(record(a.profile));
    JsonObject resp = new JsonObject();
    resp.add("records", records);
    return json(200, resp);
  }

  Reply resetPassword(String login) {
    Account a = account(login);
    if (a == null) return text(200, "ERROR:unknown_login");
    System.out.println("password reset requested for " + a.login + " (no mail is sent)");
    return text(200, "OK: password reset mail sent to " + a.login);
  }

  Reply changePassword(Req r) {
    Account a = checked(r.q("owner"), r.q("passwd"));
    if (a == null || empty(r.q("passwd_new"))) return text(200, "err_bad_login");
    a.password = r.q("passwd_new");
    return text(200, "OK:passwd_changed");
  }

  /** POST /upload carries owner_metadata=, activities= or user_events= then raw JSON. */
  Reply upload(Req r) {
    int eq = r.text.indexOf('=');
    String kind = eq < 0 ? "" : r.text.substring(0, eq).trim();
    JsonElement value = eq < 0 ? null : parse(r.text.substring(eq + 1));
    if (kind.equals("user_events")) return uploadUserEvents(r.text.substring(eq + 1), value);
    if (value == null || !value.isJsonObject() || !value.getAsJsonObject().has("records")) {
      return text(400, "ERROR:bad_request expected owner_metadata= or activities= with {\"records\":[...]}");
    }
    JsonArray records = value.getAsJsonObject().getAsJsonArray("records");
    if (kind.equals("owner_metadata")) return uploadOwnerMetadata(records);
    if (kind.equals("activities")) return uploadActs(records);
    return text(400, "ERROR:unknown_upload " + kind);
  }

  /** The reply must be two lines, the second ending in "status_code":0 (the SDK's regex). */
  Reply uploadOwnerMetadata(JsonArray records) {
    for (JsonElement e : records) {
      JsonObject rec = e.getAsJsonObject();
      Account a = account(str(rec, "owner"));
      if (a == null) return text(200, "ERROR:unknown_login");
      if (!passwordOk(a, str(rec, "passwd"))) return text(200, "ERROR:wrong_password");
      if (a.profile == null) a.profile = new JsonObject();
      for (Map.Entry<String, JsonElement> f : rec.entrySet()) {
        if (!f.getKey().equals("owner") && !f.getKey().equals("passwd")) putProfileField(a.profile, f.getKey(), f.getValue());
      }
    }
    return text(200, "OK: owner_metadata stored\n{\"records\":" + records.size() + ",\"status_code\":0");
  }

  /** A JSON object from a known login; a body that does not parse is refused, not stored unchecked. */
  Reply uploadUserEvents(String raw, JsonElement value) {
    if (value == null || !value.isJsonObject()) return text(400, "ERROR:bad_request user_events is not a JSON object");
    JsonObject o = value.getAsJsonObject();
    if (checked(str(o, "login"), str(o, "passwd")) == null) return text(200, "err_bad_login");
    userEvents.add(raw);
    System.out.println("user event #" + userEvents.size() + ": " + raw.trim());
    return text(200, "OK: user_events stored\n{\"records\":" + (o.has("records") ? o.getAsJsonArray("records").size() : 0) + ",\"status_code\":0");
  }

  // ---- activities (v1 and v2 share one store) --------------------------------------------------

  /** Records carry sensor_id and no login: they belong to the sensor's owner. */
  Reply uploadActs(JsonArray records) {
    long now = System.currentTimeMillis() / 1000;
    int stored = 0;
    for (JsonElement e : records) {
      String sensor = str(e.getAsJsonObject(), "sensor_id");
      if (storeAct(sensor == null ? null : sensorOwners.get(sensor), sensor, e.getAsJsonObject(), now)) stored++;
    }
    return text(200, "OK: activities stored\n{\"records_stored\":" + stored + ",\"status_code\":0");
  }

  /** Stores or replaces one record; end-of-slot markers (no act) carry no data and are skipped. */
  boolean storeAct(String login, String sensor, JsonObject rec, long now) {
    Act a = new Act();
    a.login = login;
    a.sensorId = sensor;
    a.act = str(rec, "act");
    a.type = str(rec, "type");
    a.t = num(rec, "t");
    a.tlocal = num(rec, "tlocal");
    a.delta = num(rec, "delta");
    a.pct = num(rec, "pct");
    a.uploaded = now;
    if (a.act == null) return false;
    String id = (sensor != null ? "s:" + sensor : "l:" + login) + "|" + a.t + "|" + a.act;
    Act old = acts.put(id, a);
    if (old != null && a.login == null) a.login = old.login;
    return true;
  }

  /** A login's acts: those it uploaded, and those of its sensors uploaded while nobody owned them. */
  List<Act> actsOf(Account owner) {
    List<Act> list = new ArrayList<>();
    for (Act a : acts.values()) {
      String login = a.login != null ? a.login : a.sensorId == null ? null : sensorOwners.get(a.sensorId);
      if (key(owner.login).equals(login) && a.tlocal != 0) list.add(a);
    }
    return list;
  }

  /** Data recovery, paging backwards from tlocal (exclusive), newest first. */
  Reply actsBefore(Req r) {
    Account a = checked(r.q("login"), r.q("passwd"));
    if (a == null) return text(200, "err_bad_login");
    long before = parseLong(r.q("tlocal"), Long.MAX_VALUE);
    List<Act> rows = new ArrayList<>();
    for (Act act : actsOf(a)) {
      if (act.tlocal < before) rows.add(act);
    }
    rows.sort(Comparator.comparingLong((Act x) -> x.tlocal).reversed().thenComparingLong(x -> x.t));
    return actPage(rows, before == Long.MAX_VALUE ? 0 : before, PAGE_ROWS);
  }

  /**
   * Sync, paging forwards from min_tlocal (exclusive) over every slot (t) with an upload since
   * t_upload. A slot is sent whole, since the SDK replaces its aggregate row per t.
   */
  Reply actsSince(Req r) {
    Account a = checked(r.q("login"), r.q("passwd"));
    if (a == null) return text(200, "err_bad_login");
    long tUpload = parseLong(r.q("t_upload"), 0);
    long minTlocal = parseLong(r.q("min_tlocal"), 0);
    List<Act> mine = actsOf(a);
    Set<Long> touched = new HashSet<>();
    for (Act act : mine) {
      if (act.uploaded >= tUpload) touched.add(act.t);
    }
    List<Act> rows = new ArrayList<>();
    for (Act act : mine) {
      if (act.tlocal > minTlocal && touched.contains(act.t)) rows.add(act);
    }
    rows.sort(Comparator.comparingLong((Act x) -> x.tlocal).thenComparingLong(x -> x.t));
    return actPage(rows, minTlocal, (int) Math.max(1, parseLong(r.q("max_rows"), PAGE_ROWS)));
  }

  /**
   * One page that never splits a tlocal, so the SDK's next request (before the smallest or after
   * the largest tlocal) always moves on. The SDK pages again on over=0 and stops on over=1.
   */
  Reply actPage(List<Act> rows, long mark, int maxRows) {
    JsonArray out = new JsonArray();
    long smallest = mark, largest = mark;
    Set<String> sensors = new HashSet<>();
    int i = 0;
    while (i < rows.size() && (i < maxRows || rows.get(i).tlocal == rows.get(i - 1).tlocal)) {
      Act a = rows.get(i++);
      JsonObject o = new JsonObject();
      o.addProperty("act", a.act);
      o.addProperty("t", a.t);
      o.addProperty("tlocal", a.tlocal);
      o.addProperty("delta", a.delta);
      if (a.type != null) o.addProperty("type", a.type);
      o.addProperty("pct", a.pct);
      out.add(o);
      smallest = i == 1 ? a.tlocal : Math.min(smallest, a.tlocal);
      largest = i == 1 ? a.tlocal : Math.max(largest, a.tlocal);
      if (a.sensorId != null) sensors.add(a.sensorId);
    }
    JsonObject resp = new JsonObject();
    resp.addProperty("granularity", "300");
    resp.addProperty("smallest_tlocal", smallest);
    resp.addProperty("largest_tlocal", largest);
    resp.addProperty("sensor_id", sensors.size() == 1 ? sensors.iterator().next() : "");
    resp.addProperty("over", i < rows.size() ? 0 : 1);
    resp.add("acts", out);
    return json(200, resp);
  }

  // ---- v1 owner JSON (goals, app metadata) -----------------------------------------------------

  Reply retrieveOwnerJson(Req r) {
    Account a = checked(r.q("login"), r.q("passwd"));
    if (a == null) return text(200, "err_bad_login");
    String label = r.q("label");
    JsonElement stored = ownerJson.get(key(a.login) + "\n" + label);
    if (stored != null) return json(200, stored);
    if (label != null && label.endsWith("#goals")) return json(200, new JsonArray());
    return text(200, "nodata");
  }

  /** Body: t_upload, login (URL-encoded), label (URL-encoded), passwd (URL-encoded), app_id, json (URL-encoded). */
  Reply storeOwnerJson(Req r) {
    Account a = checked(r.form("login"), r.form("passwd"));
    if (a == null) return text(200, "err_bad_login");
    String label = r.form("label");
    JsonElement value = parse(r.form("json"));
    if (empty(label) || value == null) return text(400, "ERROR:bad_request label and json (JSON) are required");
    ownerJson.put(key(a.login) + "\n" + label, value);
    return text(200, "OK: json inserted into owner_json for " + a.login + " label " + label);
  }

  // ---- firmware --------------------------------------------------------------------------------

  /**
   * Body: login (URL-encoded), passwd (URL-encoded), revision (plugin), base_revision, ..., sensor_id.
   * A sensor nobody owns is tied to the login checking it (the SDK never claims real sensors).
   */
  Reply checkFirmware(Req r) {
    Account a = checked(r.form("login"), r.form("passwd"));
    if (a == null) return text(403, "err_bad_login");
    String sensor = r.f("sensor_id");
    if (!empty(sensor) && !"null".equals(sensor)) sensorOwners.putIfAbsent(sensor, key(a.login));
    boolean newer = baseRev > parseLong(r.f("base_revision"), Long.MAX_VALUE)
        || pluginRev > parseLong(r.f("revision"), Long.MAX_VALUE);
    JsonObject revs = new JsonObject();
    revs.addProperty("plugin", pluginRev);
    revs.addProperty("base", baseRev);
    JsonObject resp = new JsonObject();
    resp.add(newer ? "NEW_FIRMWARE_REVISION" : "CURRENT_FIRMWARE_REVISION", revs);
    return json(200, resp);
  }

  /** The HEX file gzip-compressed in the body, with no Content-Encoding header. */
  Reply downloadFirmware(Req r) throws IOException {
    if (checked(r.form("login"), r.form("passwd")) == null) return text(403, "err_bad_login");
    String which = r.f("baseorplugin");
    String hex = "base".equals(which) ? baseHex : "plugin".equals(which) ? pluginHex : null;
    if (hex == null) return text(400, "ERROR:bad_request baseorplugin must be base or plugin");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
      gz.write(hex.getBytes(StandardCharsets.UTF_8));
    }
    return new Reply(200, "application/octet-stream", bytes.toByteArray());
  }

  /** 204 when current; else the HEX as one JSON string, the form LBFirmwareLoader.load(fw, bytes) reads. */
  Reply v2Firmware(Req r, int held, String hex) {
    if (held <= parseLong(r.q("revision"), Long.MAX_VALUE)) return NO_CONTENT;
    return new Reply(200, "application/json", GSON.toJson(hex).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Intel HEX as LBFirmwareLoader reads it: ";revision=N", an extended linear address record,
   * 1 KiB of data at the 256-aligned start of the program window, and the EOF record.
   */
  static String intelHex(int revision, int start) {
    StringBuilder sb = new StringBuilder(";revision=" + revision + "\n");
    sb.append(hexRecord(0, 4, new byte[] {(byte) (start >>> 24), (byte) (start >>> 16)}));
    byte[] data = new byte[1024];
    new Random(revision * 31L + start).nextBytes(data);
    for (int off = 0; off < data.length; off += 16) {
      sb.append(hexRecord((start + off) & 0xFFFF, 0, Arrays.copyOfRange(data, off, off + 16)));
    }
    return sb.append(hexRecord(0, 1, new byte[0])).toString();
  }

  static String hexRecord(int address, int type, byte[] data) {
    int sum = data.length + (address >> 8) + (address & 0xFF) + type;
    StringBuilder sb = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
    for (byte b : data) {
      sb.append(String.format("%02X", b & 0xFF));
      sum += b & 0xFF;
    }
    return sb.append(String.format("%02X\n", -sum & 0xFF)).toString();
  }

  // ---- v1 profile images -----------------------------------------------------------------------

  Reply uploadImage(Req r) {
    String ct = r.contentType == null ? "" : r.contentType;
    int b = ct.indexOf("boundary=");
    if (!ct.startsWith("multipart/form-data") || b < 0) return text(400, "ERROR:bad_request multipart/form-data expected");
    String all = new String(r.body, StandardCharsets.ISO_8859_1);
    Map<String, String> fields = new HashMap<>();
    byte[] file = null;
    for (String part : all.split(Pattern.quote("--" + ct.substring(b + 9).replace("\"", "").trim()))) {
      int head = part.indexOf("\r\n\r\n");
      int name = part.indexOf("name=\"");
      if (head < 0 || name < 0 || name > head) continue;
      String field = part.substring(name + 6, part.indexOf('"', name + 6));
      String content = part.substring(head + 4);
      if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
      byte[] raw = content.getBytes(StandardCharsets.ISO_8859_1);
      if (field.equals("file")) {
        file = raw;
      } else {
        fields.put(field, new String(raw, StandardCharsets.UTF_8));
      }
    }
    Account a = checked(fields.get("login"), fields.get("passwd"));
    if (a == null) return text(200, "err_bad_login");
    if (file == null || file.length == 0) return text(400, "ERROR:bad_request no file part");
    images.put(key(a.login) + "\n" + fields.get("label"), file);
    return text(200, "ok_image_stored " + file.length + " bytes");
  }

  Reply downloadImage(Req r) {
    Account a = checked(r.q("login"), r.q("passwd"));
    if (a == null) return text(200, "err_bad_login");
    byte[] image = images.get(key(a.login) + "\n" + r.q("label"));
    return image == null ? text(200, "nodata") : new Reply(200, "image/jpeg", image);
  }

  // ---- v2 (JSON; 204 = nothing; 401/403 unauthorized; other 4xx client error) ------------------

  Reply v2Session(Req r) {
    String[] cred = basic(r);
    Account a = cred == null ? null : checked(cred[0], cred[1]);
    return a == null ? jsonError(401, "bad email or password") : json(200, session(a));
  }

  Reply v2CreateAccount(Req r) {
    String[] cred = basic(r);
    if (cred == null || empty(cred[0]) || empty(cred[1])) return jsonError(400, "basic auth email:password required");
    if (account(cred[0]) != null) return jsonError(409, "account exists");
    return json(201, session(newAccount(cred[0], cred[1])));
  }

  Reply v2ResetPassword(Req r) {
    JsonElement body = parse(r.text);
    Account a = account(body != null && body.isJsonObject() ? str(body.getAsJsonObject(), "email") : null);
    if (a == null) return jsonError(404, "unknown email");
    System.out.println("password reset requested for " + a.login + " (no mail is sent)");
    return NO_CONTENT;
  }

  Reply v2GetProfile(Account a) {
    if (a.profile == null) return NO_CONTENT;
    JsonObject o = record(a.profile);
    o.add("age", JsonNull.INSTANCE);
    try {
      LocalDate d = LocalDate.parse(str(a.profile, "bdate"));
      o.addProperty("age", Integer.toString(Period.between(d, LocalDate.now(ZoneOffset.UTC)).getYears()));
      o.addProperty("birthdateUTC", d.atStartOfDay(ZoneOffset.UTC).toEpochSecond());
    } catch (RuntimeException noDate) {
      // no or bad bdate: age stays null, birthdateUTC absent
    }
    return json(200, o);
  }

  /** Merges the sent fields; the SDK parses the reply as a session (uuid, token). */
  Reply v2PostProfile(Req r, Account a) {
    JsonElement body = parse(r.text);
    if (body == null || !body.isJsonObject()) return jsonError(400, "JSON object expected");
    if (a.profile == null) a.profile = new JsonObject();
    for (String k : RECORD_KEYS) {
      if (body.getAsJsonObject().has(k)) putProfileField(a.profile, k, body.getAsJsonObject().get(k));
    }
    return json(200, session(a));
  }

  /** A JSON array of acts in [start_time_local, end_time_local], from offset start, at most limit. */
  Reply v2DownloadActs(Req r, Account a) {
    String email = r.q("email");
    if (!empty(email) && !"null".equals(email) && !key(email).equals(key(a.login))) {
      return jsonError(403, "email does not match the session");
    }
    long from = parseLong(r.q("start_time_local"), Long.MIN_VALUE);
    long to = parseLong(r.q("end_time_local"), Long.MAX_VALUE);
    long limit = parseLong(r.q("limit"), Long.MAX_VALUE);
    List<Act> rows = new ArrayList<>();
    for (Act act : actsOf(a)) {
      if (act.tlocal >= from && act.tlocal <= to) rows.add(act);
    }
    rows.sort(Comparator.comparingLong((Act x) -> x.tlocal).thenComparingLong(x -> x.t));
    JsonArray out = new JsonArray();
    for (int i = (int) Math.max(0, parseLong(r.q("start"), 0)); i < rows.size() && out.size() < limit; i++) {
      Act act = rows.get(i);
      JsonObject o = new JsonObject();
      o.addProperty("act", act.act);
      o.addProperty("t_upload", act.uploaded);
      o.addProperty("ddelta", act.delta);
      o.addProperty("pct", act.pct);
      o.addProperty("tlocal", act.tlocal);
      o.addProperty("t", act.t);
      out.add(o);
    }
    return json(200, out);
  }

  /** Records carry userId and sensor_id; they belong to the session's account. */
  Reply v2UploadActs(Req r, Account a) {
    JsonElement body = parse(r.text);
    if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("records")) {
      return jsonError(400, "{\"records\":[...]} expected");
    }
    long now = System.currentTimeMillis() / 1000;
    int stored = 0;
    for (JsonElement e : body.getAsJsonObject().getAsJsonArray("records")) {
      if (storeAct(key(a.login), str(e.getAsJsonObject(), "sensor_id"), e.getAsJsonObject(), now)) stored++;
    }
    JsonObject resp = new JsonObject();
    resp.addProperty("records_stored", stored);
    return json(200, resp);
  }

  JsonObject session(Account a) {
    String token = UUID.randomUUID().toString();
    tokens.put(token, key(a.login));
    JsonObject o = new JsonObject();
    o.addProperty("uuid", a.uuid);
    o.addProperty("token", token);
    return o;
  }

  /** The account of a Basic uuid:token pair, or null. */
  Account v2Account(Req r) {
    String[] cred = basic(r);
    Account a = cred == null || !tokens.containsKey(cred[1]) ? null : accounts.get(tokens.get(cred[1]));
    return a != null && a.uuid.equals(cred[0]) ? a : null;
  }

  static String[] basic(Req r) {
    if (r.auth == null || !r.auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
    try {
      String pair = new String(Base64.getDecoder().decode(r.auth.substring(6).trim()), StandardCharsets.UTF_8);
      int colon = pair.indexOf(':');
      return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  // ---- shared helpers --------------------------------------------------------------------------

  Account newAccount(String login, String password) {
    Account a = new Account();
    a.login = login;
    a.password = password;
    accounts.put(key(login), a);
    return a;
  }

  Account account(String login) {
    return login == null ? null : accounts.get(key(login));
  }

  /** The account when the password matches, else null. */
  Account checked(String login, String password) {
    Account a = account(login);
    return a != null && passwordOk(a, password) ? a : null;
  }

  static String key(String login) {
    return login.trim().toLowerCase(Locale.ROOT);
  }

  /** The stored password, or its lowercase md5 hex (what the SDK holds after a metadata upload). */
  static boolean passwordOk(Account a, String sent) {
    return sent != null && (sent.equals(a.password) || sent.equals(md5(a.password)));
  }

  static String md5(String s) {
    try {
      byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, d));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** All seven record keys, null where unknown. */
  static JsonObject record(JsonObject profile) {
    JsonObject rec = new JsonObject();
    for (String k : RECORD_KEYS) {
      rec.add(k, profile.has(k) ? profile.get(k) : JsonNull.INSTANCE);
    }
    return rec;
  }

  /** Nulls are skipped; json_data must stay an object, since the login parser calls getAsJsonObject(). */
  static void putProfileField(JsonObject profile, String k, JsonElement v) {
    if (v == null || v.isJsonNull()) return;
    if (k.equals("json_data") && !v.isJsonObject()) {
      v = v.isJsonPrimitive() ? parse(v.getAsString()) : null;
      if (v == null || !v.isJsonObject()) return;
    }
    profile.add(k, v);
  }

  /** Splits on '&' runs that start a new "name=", so "&&start=" works and a raw '&' in a value mostly survives. */
  static Map<String, String> split(String s) {
    Map<String, String> m = new LinkedHashMap<>();
    if (s == null) return m;
    for (String pair : s.split("&+(?=[A-Za-z_][A-Za-z0-9_]*=)")) {
      int eq = pair.indexOf('=');
      if (eq > 0) m.putIfAbsent(pair.substring(0, eq), pair.substring(eq + 1));
    }
    return m;
  }

  /** Lenient %XX decoding as UTF-8; '+' becomes a space only for real form encoding. */
  static String decode(String s, boolean plusIsSpace) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] in = s.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < in.length; i++) {
      if (in[i] == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
        out.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
        i += 2;
      } else {
        out.write(in[i] == '+' && plusIsSpace ? ' ' : in[i]);
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  static int hex(byte b) {
    return Character.digit((char) b, 16);
  }

  static JsonElement parse(String s) {
    try {
      return s == null || s.trim().isEmpty() ? null : JsonParser.parseString(s);
    } catch (RuntimeException e) {
      return null;
    }
  }

  static String str(JsonObject o, String k) {
    JsonElement v = o == null ? null : o.get(k);
    return v == null || v.isJsonNull() ? null : v.getAsString();
  }

  static long num(JsonObject o, String k) {
    return o.has(k) && o.get(k).isJsonPrimitive() ? parseLong(o.get(k).getAsString(), 0) : 0;
  }

  static long parseLong(String s, long otherwise) {
    try {
      return s == null ? otherwise : (long) Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      return otherwise;
    }
  }

  static boolean empty(String s) {
    return s == null || s.isEmpty();
  }

  static Reply text(int code, String s) {
    return new Reply(code, "text/plain; charset=utf-8", (s + "\n").getBytes(StandardCharsets.UTF_8));
  }

  static Reply json(int code, JsonElement e) {
    return new Reply(code, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
  }

  static Reply jsonError(int code, String message) {
    JsonObject o = new JsonObject();
    o.addProperty("error", message);
    return json(code, o);
  }
}
