package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's back end, which is not part of this project: a JDK HTTP server on
 * 127.0.0.1, on any free port. Every POST must carry Content-Hash, the lowercase hex SHA-1 of
 * (secret key + body); one without it is refused with 403, and every reply carries the same over
 * its own body. It answers each "cm" from what the request holds and its own small state, kept in
 * memory: rewards not yet consumed, saves, friends' progress and invitations. Its "ss" reply comes
 * from ss.json beside it and the offerwall's app list from apps.json; in both, "{address}" stands
 * for its own address and "base64:..." for that text Base64-encoded. GET serves the files under
 * files/ beside it, with Range.
 */
public class Backend
{
    public static final File DATA = new File("stubs/backend");

    private final String key;
    private final HttpServer server;
    /** Every request it took, in order, for a run or a test to read. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final List<JSONObject> rewards = new ArrayList<>();
    private final Map<String, JSONObject> saves = new HashMap<>();
    private final Map<String, String> progress = new HashMap<>();
    private final Map<String, Set<String>> invited = new HashMap<>();

    public Backend(String key) throws IOException
    {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try
        {
            JSONArray initial = new JSONObject(data("ss.json")).optJSONArray("rewards");
            for (int i = 0; initial != null && i < initial.length(); i++)
                rewards.add(initial.getJSONObject(i));
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }

    public String address()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The address the ad system posts to. */
    public String url()
    {
        return address() + "/UDS/update_hd.php";
    }

    public void stop()
    {
        server.stop(0);
    }

    public String sign(byte[] body)
    {
        try
        {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(key.getBytes(StandardCharsets.UTF_8));
            return hex(sha1.digest(body));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    private static String md5(byte[] bytes) throws Exception
    {
        return hex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    private static long now()
    {
        return System.currentTimeMillis() / 1000;
    }

    private static String base64(String text)
    {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A data file with its own address put in. */
    private String data(String name) throws IOException
    {
        String text = Files.readString(new File(DATA, name).toPath()).replace("{address}", address());
        Matcher encoded = Pattern.compile("base64:([^\"]*)").matcher(text);
        StringBuilder out = new StringBuilder();
        while (encoded.find())
            encoded.appendReplacement(out, base64(encoded.group(1)));
        encoded.appendTail(out);
        return out.toString();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            if (exchange.getRequestMethod().equals("GET"))
            {
                serve(exchange);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!sign(body).equals(exchange.getRequestHeaders().getFirst("Content-Hash")))
            {
                reply(exchange, 403, "Content-Hash does not match".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String text = new String(body, StandardCharsets.UTF_8);
            Object answer;
            try
            {
                JSONObject request = new JSONObject(text);
                received.add(request);
                answer = answer(request);
            }
            catch (JSONException e)
            {
                answer = new JSONObject().put("Stamp", now()).put("received", text);
            }
            System.out.println("Backend: " + shorten(text) + " -> " + shorten(answer.toString()));
            reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String shorten(String text)
    {
        return text.length() > 400 ? text.substring(0, 400) + "..." : text;
    }

    private void reply(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Content-Hash", sign(body));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private synchronized Object answer(JSONObject request) throws Exception
    {
        switch (request.optString("cm"))
        {
            case "ss":
                return refresh(request);
            case "err":
                return new JSONObject().put("status", "OK");
            case "save":
                return save(request);
            case "DLC":
                return dlcList();
            case "invite":
                return invite(request);
            case "fp":
                JSONObject found = new JSONObject();
                JSONArray targets = request.getJSONArray("fbtarget");
                for (int i = 0; i < targets.length(); i++)
                    found.putOpt(targets.getString(i), progress.get(targets.getString(i)));
                return found;
            case "pl":
                JSONArray challengers = new JSONArray();
                for (String id : progress.keySet())
                    if (!id.equals(request.optString("fbid")))
                        challengers.put(id);
                return challengers;
            case "appsWall":
                return new JSONArray(data("apps.json"));
            default:
                return new JSONObject().put("Stamp", now()).put("received", request);
        }
    }

    private JSONObject refresh(JSONObject request) throws Exception
    {
        JSONArray consumed = request.optJSONArray("consume");
        for (int i = 0; consumed != null && i < consumed.length(); i++)
            for (JSONObject reward : rewards)
                if (reward.optString("name").equals(consumed.getJSONObject(i).optString("name")))
                {
                    rewards.remove(reward);
                    break;
                }
        if (request.has("progress"))
        {
            JSONArray ids = request.optJSONArray("fbid");
            if (ids == null)
                ids = new JSONArray().put(request.getString("fbid"));
            for (int i = 0; i < ids.length(); i++)
                progress.put(ids.getString(i), request.getString("progress"));
        }
        return new JSONObject(data("ss.json")).put("Stamp", now()).put("rewards", new JSONArray(rewards));
    }

    private JSONObject save(JSONObject request) throws Exception
    {
        String uid = request.getString("uid");
        String save = request.optString("save");
        JSONObject stored = saves.get(uid);
        JSONObject reply = new JSONObject().put("Stamp", now());
        // A login (empty save) or a write over a newer save gets the stored one back as a conflict.
        if (stored != null && (save.isEmpty() || !request.optString("sid").equals(stored.getString("sid"))
            && !request.optString("conflict").equals("1")))
            return reply.put("status", "fail").put("sid", stored.get("sid")).put("save", stored.get("save"))
                .put("t", stored.get("t")).put("did", stored.get("did"));
        if (save.isEmpty())
            return reply.put("status", "OK").put("sid", 0).put("t", 0);
        if (!md5(save.getBytes(StandardCharsets.UTF_8)).equals(request.optString("sh")))
            return reply.put("status", "damaged");
        String sid = String.valueOf(stored == null ? 1 : Integer.parseInt(stored.getString("sid")) + 1);
        saves.put(uid, new JSONObject().put("sid", sid).put("save", save).put("t", now()).put("did", request.optString("did")));
        return reply.put("status", "OK").put("sid", sid).put("t", now());
    }

    private JSONObject dlcList() throws Exception
    {
        JSONObject files = new JSONObject();
        File root = new File(DATA, "files/dlc");
        List<File> found = new ArrayList<>();
        list(root, found);
        for (File file : found)
        {
            String folder = root.toPath().relativize(file.getParentFile().toPath()).toString();
            files.put(file.getName(), new JSONObject().put("h", md5(Files.readAllBytes(file.toPath())))
                .put("p", folder).put("s", file.length() / 1000));
        }
        return new JSONObject().put("Stamp", now()).put("dataResponce", 1)
            .put("DLCV", new JSONObject(data("ss.json")).getString("DLCV")).put("Files", files);
    }

    private static void list(File folder, List<File> found)
    {
        File[] children = folder.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            if (children[i].isDirectory())
                list(children[i], found);
            else
                found.add(children[i]);
    }

    private JSONObject invite(JSONObject request) throws Exception
    {
        String from = request.getString("fbid");
        JSONArray targets = request.getJSONArray("fbtarget");
        Set<String> done = invited.computeIfAbsent(from, id -> new HashSet<>());
        JSONObject status = new JSONObject();
        for (int i = 0; i < targets.length(); i++)
        {
            String target = targets.getString(i);
            status.put(target, target.equals(from) ? "self" : status.has(target) ? "duplicate"
                : done.add(target) ? "ok" : "invited");
        }
        return new JSONObject().put("Stamp", now()).put("Status", status);
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        File file = new File(new File(DATA, "files"), exchange.getRequestURI().getPath());
        if (!file.isFile() || exchange.getRequestURI().getPath().contains(".."))
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes="))
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
        byte[] body = new byte[(int) Math.max(file.length() - from, 0)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r"))
        {
            in.seek(from);
            in.readFully(body);
        }
        if (range != null)
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
        exchange.sendResponseHeaders(range != null ? 206 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
