/*
 * Stand-in for the game's high-score server, which can't be had: an HTTP server on 127.0.0.1 that
 * answers ServerClient's two requests. /hs/user.asp registers a nick for the phone's IMEI and
 * answers with one of the texts ServerClient.registerNick looks for; /hs/hs.asp takes a scrambled
 * score, keeps each nick's best and answers the hex table ServerClient.parseResponse reads.
 * Nicks and scores live as long as the process. Start: java phone.ScoreServer [PORT] (default
 * 8089, 0 = a free port); PhotoGuess.jad's PhotoGuess-Server attribute points the game at it.
 */
package phone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

    /** Nicks one phone may hold. */
    public static final int MAX_NICKS = 3;

    /** What ServerClient.submitScore XORs into the score's bytes, lowest byte first. */
    private static final int SCRAMBLE = 0xA1B3D2ED;

    private final HttpServer http;

    /** nick -> IMEI of the phone that registered it. */
    public final Map<String, String> owners = new LinkedHashMap<String, String>();

    /** nick -> best score, in the order the nicks first scored. */
    public final Map<String, Integer> best = new LinkedHashMap<String, Integer>();

    public ScoreServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/hs/user.asp", ex -> answer(ex, register(query(ex))));
        http.createContext("/hs/hs.asp", ex -> answer(ex, score(query(ex))));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Score server on http://127.0.0.1:" + server.port());
    }

    synchronized String register(Map<String, String> q) {
        String imei = q.get("imei");
        String nick = decodeNick(q.get("nick"));
        if (imei == null || imei.isEmpty() || nick == null || q.get("appid") == null)
            return "Error";
        if (nick.trim().isEmpty() || nick.length() > 12 || !nick.matches("[\\p{L}\\p{N} ._-]+"))
            return "registration not successful";
        if (imei.equals(owners.get(nick)))
            return "registration successful";
        int held = 0;
        for (String owner : owners.values())
            if (owner.equals(imei))
                held++;
        if (held >= MAX_NICKS)
            return "too many nicks";
        if (owners.containsKey(nick)) {
            String free = nick;
            for (int n = 2; owners.containsKey(free); n++)
                free = nick.substring(0, Math.min(nick.length(), 12 - String.valueOf(n).length())) + n;
            return "alternative nick:" + encodeNick(free);
        }
        owners.put(nick, imei);
        return "registration successful";
    }

    synchronized String score(Map<String, String> q) {
        String nick = decodeNick(q.get("nick"));
        String hs = q.get("hs");
        if (nick == null || q.get("imei") == null || !q.get("imei").equals(owners.get(nick)) || hs == null
                || !hs.matches("[0-9A-Fa-f]{8}"))
            return "Error";
        // ServerClient sends the scrambled bytes highest first
        int points = (int) Long.parseLong(hs, 16) ^ SCRAMBLE;
        if (points < 0)
            return "Error";
        if (!best.containsKey(nick) || best.get(nick) < points)
            best.put(nick, points);

        List<String> table = new ArrayList<String>(best.keySet());
        table.sort((a, b) -> best.get(b) - best.get(a));
        StringBuilder answer = new StringBuilder("00").append(String.format("%08X", table.indexOf(nick) + 1));
        for (int i = 0; i < 4; i++)
            answer.append(i < table.size() ? encodeNick(table.get(i)) : encodeNick(""))
                    .append(String.format("%08X", i < table.size() ? best.get(table.get(i)) : 0));
        return answer.toString();
    }

    /** The nick as ServerClient sends it: each UTF-8 byte as 4 hex digits. */
    static String decodeNick(String hex) {
        if (hex == null)
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < hex.length(); i += 4)
                bytes.write(Integer.parseInt(hex.substring(i, i + 4), 16));
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    /** A nick as ServerClient.hexToString reads it: 4 hex digits a character, 12 characters. */
    static String encodeNick(String nick) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 12; i++)
            hex.append(String.format("%04X", i < nick.length() ? (int) nick.charAt(i) : 0));
        return hex.toString();
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return q;
    }

    private static void answer(HttpExchange ex, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
