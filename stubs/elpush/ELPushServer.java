/*
 * スタンドイン: ELPush API サーバー (start.php, response.php) の代わり。
 * この端末の 127.0.0.1 で待ち受ける小さな HTTP サーバー。ELPush はシステムプロパティ
 * elpush.url (url() の値) でここに接続する。保持する配信は起動時にファイル
 * (例: stubs/elpush/pushes.tsv) から読む。応答したリクエストごとに1行出力し、log に記録する。
 */
package elpush;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ELPushServer {
  private final HttpServer server;
  // 配信ID -> {Title, Message, LinkURL, LandingPageURL}
  private final Map<String, String[]> pushes = new HashMap<String, String[]>();
  public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

  /** pushFile: 1行1配信、タブ区切りで ID, Title, Message, LinkURL, LandingPageURL (# の行は読まない) */
  public ELPushServer(String pushFile) throws IOException {
    for (String line : Files.readAllLines(Paths.get(pushFile), StandardCharsets.UTF_8)) {
      if (!line.isEmpty() && !line.startsWith("#")) {
        String[] f = Arrays.copyOf(line.split("\t", -1), 5);
        pushes.put(f[0], Arrays.copyOfRange(f, 1, 5));
      }
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/start.php", this::start);
    server.createContext("/api/response.php", this::response);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
  }

  public void stop() {
    server.stop(0);
  }

  // 起動API: 端末を記録し、AppliId と DeviceId があれば Code 1
  private void start(HttpExchange ex) throws IOException {
    Map<String, String> form = form(ex);
    String appId = header(ex, "AppliId");
    String deviceId = header(ex, "DeviceId");
    String code = appId.isEmpty() || deviceId.isEmpty() ? "0" : "1";
    answer(ex, "start.php AppliId=" + appId + " DeviceId=" + deviceId + " AppliCode=" + header(ex, "AppliCode")
        + " agent=" + form.get("agent") + " osv=" + form.get("osv") + " appv=" + form.get("appv") + (form.containsKey("dl") ? " dl=" + form.get("dl") : "")
        + " -> Code " + code, "<Status><Code>" + code + "</Code></Status>");
  }

  // レスポンスAPI: 保持している配信IDなら Code 1 と配信内容、なければ Code 0
  private void response(HttpExchange ex) throws IOException {
    String id = form(ex).get("id");
    String[] push = pushes.get(id);
    String code = push == null ? "0" : "1";
    String xml = "<push_asp><Status><Code>" + code + "</Code></Status>";
    if (push != null) {
      String[] tags = {"Title", "Message", "LinkURL", "LandingPageURL"};
      for (int i = 0; i < tags.length; i++) {
        xml += "<" + tags[i] + ">" + escape(push[i] == null ? "" : push[i]) + "</" + tags[i] + ">";
      }
    }
    answer(ex, "response.php DeviceId=" + header(ex, "DeviceId") + " id=" + id + " -> Code " + code,
        xml + "</push_asp>");
  }

  private void answer(HttpExchange ex, String line, String xml) throws IOException {
    System.out.println("[ELPush stand-in] " + line);
    log.add(line);
    byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    ex.sendResponseHeaders(200, body.length);
    OutputStream out = ex.getResponseBody();
    out.write(body);
    out.close();
  }

  private static String header(HttpExchange ex, String name) {
    String value = ex.getRequestHeaders().getFirst(name);
    return value == null ? "" : value;
  }

  private static Map<String, String> form(HttpExchange ex) throws IOException {
    InputStream in = ex.getRequestBody();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    for (int n; (n = in.read(buf)) != -1; ) {
      body.write(buf, 0, n);
    }
    Map<String, String> form = new HashMap<String, String>();
    for (String pair : body.toString("UTF-8").split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return form;
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
