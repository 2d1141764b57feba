/*
 * A stand-in for the agent service that the Embedded Agent talks to (AgentAPIUrl's), which can't be
 * had here. It registers agents and gives them ids, keeps what each agent sends, and answers from its
 * data file: the app's configuration groups, the active version to enforce and the devices to disable.
 * Files of File items are served from the folder of the data file.
 *
 * Run: main(port, data file); tests start and stop it in-process.
 */
package agentservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentServiceStub {

    private final File dataFile;
    // agent id -> every request that agent made: {method, path, body}
    private final Map<String, List<JSONObject>> agents = new HashMap<>();
    private HttpServer server;

    public AgentServiceStub(File dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        new AgentServiceStub(new File(args.length > 1 ? args[1] : "stubs/agent-server.json"))
                .start(Integer.parseInt(args[0]));
        System.out.println("Agent service stand-in listening on http://localhost:" + args[0] + "/");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @return the bodies of the agent's requests to kind/ (agent: its registration and updates; app: its
     * group downloads; event, timed_event, session, log, log47: what it posted), oldest first
     */
    public synchronized List<JSONObject> received(String agentId, String kind) throws JSONException {
        List<JSONObject> bodies = new ArrayList<>();
        for (JSONObject request : agents.get(agentId)) {
            if (request.getString("path").split("/")[0].equals(kind)) {
                String body = request.getString("body");
                bodies.add(body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        }
        return bodies;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " /" + path + " " + body);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String[] parts = path.split("/");
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            File file = new File(dataFile.getParentFile(), path);
            if (method.equals("POST") && path.equals("agent")) {
                String agentId = "agent-" + (agents.size() + 1);
                agents.put(agentId, new ArrayList<JSONObject>());
                record(agentId, method, path, body);
                answer(exchange, 200, agentAnswer(data, agentId, new JSONObject(body), base));
            }
            else if (parts.length < 2 || !agents.containsKey(parts[1])) {
                if (method.equals("GET") && file.isFile()) {
                    exchange.sendResponseHeaders(200, file.length());
                    write(exchange, Files.readAllBytes(file.toPath()));
                }
                else {
                    answer(exchange, 404, null);
                }
            }
            else if (method.equals("PUT") && parts[0].equals("agent")) {
                record(parts[1], method, path, body);
                answer(exchange, 200, agentAnswer(data, parts[1], new JSONObject(body), base));
            }
            else if (method.equals("GET") && parts[0].equals("app") && parts.length == 4) {
                record(parts[1], method, path, body);
                JSONObject group = group(data, parts[3], base);
                answer(exchange, group == null ? 404 : 200, group);
            }
            else if (method.equals("POST") && parts.length == 2) {
                record(parts[1], method, path, body);
                answer(exchange, 200, new JSONObject());
            }
            else {
                answer(exchange, 404, null);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            answer(exchange, 400, null);
        }
    }

    private void record(String agentId, String method, String path, String body) throws JSONException {
        agents.get(agentId).add(new JSONObject().put("method", method).put("path", path).put("body", body));
    }

    private JSONObject agentAnswer(JSONObject data, String agentId, JSONObject agent, String base) throws JSONException {
        JSONArray groups = new JSONArray();
        JSONArray stored = data.optJSONArray("configuration_groups");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject group = stored.getJSONObject(i);
            groups.put(new JSONObject().put("id", group.getString("id")).put("updated_at", group.getString("updated_at")));
        }
        boolean enabled = true;
        JSONArray disabled = data.optJSONArray("disabled_devices");
        for (int i = 0; disabled != null && i < disabled.length(); i++) {
            enabled &= !disabled.getString(i).equals(agent.optString("device_identifier"));
        }
        JSONObject answer = new JSONObject()
                .put("agent_id", agentId)
                .put("agent_enabled", true)
                .put("agent_log_level", data.optString("agent_log_level", "error"))
                .put("realtime_data_endpoint", base)
                .put("session_data_endpoint", base)
                .put("server_time_epoch", System.currentTimeMillis() / 1000)
                .put("configuration_groups", groups)
                .put("device_enabled", enabled);
        JSONObject active = data.optJSONObject("active_version");
        if (active != null && !active.getString("version").equals(agent.optString("app_version"))) {
            answer.put("enforce_active_version", true);
            answer.put("version_management", new JSONObject()
                    .put("active_version", active.getString("version"))
                    .put("file_url", active.getString("file_url"))
                    .put("message", active.optString("message"))
                    .put("ignore_upgrade_limit", active.optInt("ignore_upgrade_limit")));
        }
        return answer;
    }

    // the group with its items, a File item's value made the URL of the file served here
    private JSONObject group(JSONObject data, String groupId, String base) throws JSONException {
        JSONArray groups = data.optJSONArray("configuration_groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = new JSONObject(groups.getJSONObject(i).toString());
            if (group.getString("id").equals(groupId)) {
                JSONArray items = group.getJSONArray("configuration_items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    if (item.getString("type").equals("File") && !item.getString("value").startsWith("http")) {
                        item.put("value", base + item.getString("value"));
                    }
                }
                return group;
            }
        }
        return null;
    }

    private void answer(HttpExchange exchange, int status, JSONObject data) throws IOException {
        byte[] bytes = (data == null ? "{}" : "{\"data\": " + data + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        write(exchange, bytes);
    }

    private static void write(HttpExchange exchange, byte[] bytes) throws IOException {
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
