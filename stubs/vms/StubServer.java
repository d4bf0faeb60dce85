// Stand-in for the app's HTTP server (the VMS API and the update offer): a small local server on
// 127.0.0.1 that serves the channel directory, each channel's programme guide over a few days
// around the time of the request, and the update offer, all from a small data file
// (stubs/vms/channels.json, read for each request). No video is served. Every answer lets any origin read it, since the
// page's origin is a file.
//
//   GET /api/channels              {"categories":[{"name","channels":[{"no","name","thumbnail",
//                                   "playpath","restricted","url"}]}]}
//   GET /api/guide?playpath=P      {"time":ms,"days":[{"month","day","weekday"(Sunday 0),
//                                   "programmes":[{"name","time":"HH:mm","start":ms,"end":ms,
//                                   "state":"recorded"|"current"|"upcoming","url"(not upcoming)}]}]}
//   GET /update                    {"code","name","size","md5","uri","force"}
//
// Days and times are those of GMT+9. Run: mvn -B -q compile
//   org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=vms.StubServer [-Dexec.args="port [data file]"]
package vms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;

public class StubServer {
    public static final String DATA_FILE = "stubs/vms/channels.json";
    private static final ZoneOffset JST = ZoneOffset.ofHours(9);
    private static final int DAYS_BEFORE = 3, DAYS_AFTER = 1;

    private final HttpServer _server;
    private final String _dataFile;
    private JSONObject _data;

    /** The data file is read again for each request, so edits show at once. */
    private StubServer(int port, String dataFile) throws IOException {
        _dataFile = dataFile;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::_handle);
        _server.start();
    }

    public static StubServer start(int port) throws IOException {
        return start(port, DATA_FILE);
    }

    public static StubServer start(int port, String dataFile) throws IOException {
        return new StubServer(port, dataFile);
    }

    public void stop() {
        _server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port, args.length > 1 ? args[1] : DATA_FILE);
        System.out.println("VMS stub server on http://127.0.0.1:" + port);
    }

    private void _handle(HttpExchange ex) throws IOException {
        _data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(_dataFile)), StandardCharsets.UTF_8));
        String path = ex.getRequestURI().getPath();
        String playpath = _query(ex.getRequestURI().getRawQuery(), "playpath");
        JSONObject channel = null;
        for (Object c : _channels()) {
            if (((JSONObject) c).getString("playpath").equals(playpath)) {
                channel = (JSONObject) c;
            }
        }
        if (path.equals("/api/channels")) {
            _send(ex, 200, _directory());
        } else if (path.equals("/api/guide") && channel != null) {
            _send(ex, 200, _guide(channel, System.currentTimeMillis()));
        } else if (path.equals("/update")) {
            _send(ex, 200, _data.getJSONObject("update"));
        } else {
            _send(ex, 404, new JSONObject().fluentPut("error", "not found: " + path));
        }
    }

    private JSONArray _channels() {
        JSONArray channels = _data.getJSONArray("channels");
        return channels == null ? new JSONArray() : channels;
    }

    /** The channels grouped by category, in the order the categories first appear. */
    private JSONObject _directory() {
        JSONArray cats = new JSONArray();
        JSONObject byName = new JSONObject();
        for (Object o : _channels()) {
            JSONObject c = (JSONObject) o;
            JSONObject cat = byName.getJSONObject(c.getString("category"));
            if (cat == null) {
                cat = new JSONObject().fluentPut("name", c.getString("category")).fluentPut("channels", new JSONArray());
                byName.put(c.getString("category"), cat);
                cats.add(cat);
            }
            cat.getJSONArray("channels").add(new JSONObject()
                    .fluentPut("no", c.getString("no"))
                    .fluentPut("name", c.getString("name"))
                    .fluentPut("thumbnail", c.getString("thumbnail"))
                    .fluentPut("playpath", c.getString("playpath"))
                    .fluentPut("restricted", c.getBooleanValue("restricted"))
                    .fluentPut("url", _url("live_url", c, 0, 0)));
        }
        return new JSONObject().fluentPut("categories", cats);
    }

    /**
     * The daily schedule laid over the days around now: each programme runs until the next one
     * starts, the day's last until the next day's first.
     */
    private JSONObject _guide(JSONObject channel, long now) {
        JSONArray schedule = channel.getJSONArray("schedule");
        LocalDate today = Instant.ofEpochMilli(now).atOffset(JST).toLocalDate();
        JSONArray days = new JSONArray();
        for (int d = -DAYS_BEFORE; d <= DAYS_AFTER; d++) {
            LocalDate date = today.plusDays(d);
            JSONArray programmes = new JSONArray();
            for (int i = 0; i < schedule.size(); i++) {
                JSONObject slot = schedule.getJSONObject(i);
                long start = _at(date, slot.getString("start"));
                long end = i + 1 < schedule.size() ? _at(date, schedule.getJSONObject(i + 1).getString("start"))
                        : _at(date.plusDays(1), schedule.getJSONObject(0).getString("start"));
                String state = end <= now ? "recorded" : start <= now ? "current" : "upcoming";
                JSONObject p = new JSONObject().fluentPut("name", slot.getString("name"))
                        .fluentPut("time", slot.getString("start")).fluentPut("start", start)
                        .fluentPut("end", end).fluentPut("state", state);
                if (start <= now) {
                    p.put("url", _url("record_url", channel, start / 1000, Math.min(end, now) / 1000));
                }
                programmes.add(p);
            }
            days.add(new JSONObject().fluentPut("month", date.getMonthValue()).fluentPut("day", date.getDayOfMonth())
                    .fluentPut("weekday", date.getDayOfWeek().getValue() % 7).fluentPut("programmes", programmes));
        }
        return new JSONObject().fluentPut("time", now).fluentPut("days", days);
    }

    private static long _at(LocalDate date, String hhmm) {
        return date.atTime(LocalTime.parse(hhmm)).toInstant(JST).toEpochMilli();
    }

    private String _url(String pattern, JSONObject channel, long start, long end) {
        return _data.getString(pattern).replace("{playpath}", channel.getString("playpath"))
                .replace("{start}", "" + start).replace("{end}", "" + end);
    }

    private static String _query(String query, String name) {
        if (query != null) {
            for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2 && p[0].equals(name)) {
                    return URLDecoder.decode(p[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void _send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
