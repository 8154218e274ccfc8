// Stand-in for the live-event servers (not to be had here), for tests and the example: the REST API
// on a MockWebServer and an RTMP ingest on loopback, sharing one in-memory store of live events.
package standin;

import com.squareup.moshi.Moshi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class LiveServer {

    private static final Logger API_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final String appKey;
    private final Moshi moshi = new Moshi.Builder().build();
    private final MockWebServer api = new MockWebServer();
    private final ServerSocket ingest = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> events = new ConcurrentHashMap<>();
    /** The stream keys that are publishing now. */
    public final Set<String> publishing = ConcurrentHashMap.newKeySet();
    /** The video messages received, by stream key. */
    public final Map<String, List<byte[]>> video = new ConcurrentHashMap<>();

    public LiveServer(String appKey) throws IOException {
        this.appKey = appKey;
        API_LOG.setLevel(Level.WARNING);
        api.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return serve(request);
            }
        });
        api.start(InetAddress.getLoopbackAddress(), 0);
        new Thread(this::accept).start();
    }

    /** The API's base URL, for the api.url property. */
    public String url() {
        return api.url("/").toString();
    }

    public String streamKey(String eventId) {
        return (String) events.get(eventId).get("stream_key");
    }

    /** Drops the open RTMP connections. */
    public void dropConnections() throws IOException {
        for (Socket socket : connections) socket.close();
    }

    /** Stops the RTMP ingest listening. */
    public void stopIngest() throws IOException {
        ingest.close();
    }

    public void shutdown() throws IOException {
        stopIngest();
        dropConnections();
        api.shutdown();
    }

    private MockResponse serve(RecordedRequest request) {
        String member = memberId(request.getHeader("Authorization"));
        if (member == null || !appKey.equals(request.getHeader("X-App-Token"))) return json(401, Map.of());

        List<String> path = request.getRequestUrl().pathSegments();
        Map<?, ?> body = request.getBodySize() > 0 ? parse(request.getBody().readUtf8()) : Map.of();
        if (request.getMethod().equals("POST")) {
            if (!(body.get("title") instanceof String) || ((String) body.get("title")).isEmpty()) return json(400, Map.of());
            for (Map<String, Object> event : events.values()) {
                if (member.equals(((Map<?, ?>) event.get("owner")).get("id")) && !"ended".equals(event.get("status"))) {
                    return json(422, Map.of("live_id", event.get("id")));
                }
            }
            String id = UUID.randomUUID().toString();
            Map<String, Object> event = new HashMap<>(Map.of("id", id, "owner", Map.of("id", member), "status", "ready",
                    "stream_server_url", "rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live",
                    "stream_key", UUID.randomUUID().toString(), "embed_url", url() + "embed/" + id));
            events.put(id, event);
            return json(201, event);
        }

        Map<String, Object> event = events.get(path.get(path.size() - 1));
        if (event == null || request.getMethod().equals("GET") && !appKey.equals(request.getRequestUrl().queryParameter("key"))) {
            return json(404, Map.of());
        }
        if (request.getMethod().equals("PUT")) event.put("status", body.get("status"));
        return json(200, event);
    }

    private String memberId(String authorization) {
        try {
            Object id = parse(ByteString.decodeBase64(authorization.split("\\.")[1]).utf8()).get("member_id");
            return id instanceof String ? (String) id : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Map<?, ?> parse(String json) {
        try {
            return moshi.adapter(Map.class).fromJson(json);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private MockResponse json(int code, Map<?, ?> body) {
        return new MockResponse().setResponseCode(code).setBody(moshi.adapter(Map.class).toJson(body));
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = ingest.accept();
                connections.add(socket);
                new Thread(() -> ingest(socket)).start();
            }
        } catch (IOException e) {
            // no longer listening
        }
    }

    /** One RTMP connection: handshake, then chunks read into messages until it closes. */
    private void ingest(Socket socket) {
        String key = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            byte[] c0c1 = new byte[1537];
            in.readFully(c0c1);
            out.write(3);
            out.write(new byte[1536]);
            out.write(c0c1, 1, 1536);
            in.readFully(new byte[1536]);

            int chunkSize = 128;
            Map<Integer, int[]> headers = new HashMap<>();
            Map<Integer, ByteArrayOutputStream> messages = new HashMap<>();
            for (int first; (first = in.read()) >= 0; ) {
                int csid = first & 63;
                if (csid < 2) csid = 64 + in.readUnsignedByte() + (csid == 1 ? in.readUnsignedByte() << 8 : 0);
                int[] header = headers.computeIfAbsent(csid, id -> new int[2]);
                int format = first >> 6;
                if (format < 3) {
                    boolean extended = (in.readUnsignedShort() << 8 | in.readUnsignedByte()) == 0xFFFFFF;
                    if (format < 2) {
                        header[0] = in.readUnsignedShort() << 8 | in.readUnsignedByte();
                        header[1] = in.readUnsignedByte();
                        if (format == 0) in.readInt();
                    }
                    // Only chunks of type 0 to 2 read an extended timestamp here; in RTMP a type 3
                    // chunk that continues such a message carries one as well, which this stub
                    // does not read.
                    if (extended) in.readInt();
                }
                ByteArrayOutputStream message = messages.computeIfAbsent(csid, id -> new ByteArrayOutputStream());
                byte[] chunk = new byte[Math.min(chunkSize, header[0] - message.size())];
                in.readFully(chunk);
                message.write(chunk);
                if (message.size() < header[0]) continue;

                ByteBuffer body = ByteBuffer.wrap(message.toByteArray());
                message.reset();
                // Only set chunk size (1), video (9) and AMF0 commands (20) are acted on; every
                // other message, audio included, is read and dropped, and this stub sends none of
                // the protocol control messages an RTMP server sends after connect, such as window
                // acknowledgement size.
                if (header[1] == 1) {
                    chunkSize = body.getInt();
                } else if (header[1] == 9 && key != null) {
                    video.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(body.array());
                } else if (header[1] == 20) {
                    List<Object> command = new ArrayList<>();
                    while (body.hasRemaining()) command.add(amf(body));
                    if (command.get(0).equals("connect")) {
                        reply(out, "_result", command.get(1), null, Map.of("level", "status", "code", "NetConnection.Connect.Success"));
                    } else if (command.get(0).equals("createStream")) {
                        reply(out, "_result", command.get(1), null, 1.0);
                    } else if (command.get(0).equals("publish")) {
                        String code = publish((String) command.get(3));
                        if (code == null) key = (String) command.get(3);
                        reply(out, "onStatus", 0.0, null, code == null ? Map.of("level", "status", "code", "NetStream.Publish.Start")
                                : Map.of("level", "error", "code", code));
                    }
                }
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            if (key != null) publishing.remove(key);
            connections.remove(socket);
        }
    }

    /** Null when the key may publish, else the reason: 4003 unknown key, 4008 ended event, 4004 publishing already. */
    private String publish(String key) {
        for (Map<String, Object> event : events.values()) {
            if (!key.equals(event.get("stream_key"))) continue;
            if ("ended".equals(event.get("status"))) return "4008";
            return publishing.add(key) ? null : "4004";
        }
        return "4003";
    }

    private static Object amf(ByteBuffer in) {
        int type = in.get();
        if (type == 0) return in.getDouble();
        if (type == 2) return string(in);
        // AMF0 types other than number, string and object give null here without their payload
        // being read, unlike AMF0, where a boolean, for example, carries one more byte.
        if (type != 3) return null;
        Map<String, Object> object = new HashMap<>();
        for (String name = string(in); !name.isEmpty(); name = string(in)) object.put(name, amf(in));
        in.get();
        return object;
    }

    private static String string(ByteBuffer in) {
        byte[] bytes = new byte[in.getShort() & 0xFFFF];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Sends an AMF0 command in one chunk on chunk stream 3 (all of them stay under 128 bytes). */
    private static void reply(OutputStream socket, Object... values) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        for (Object value : values) {
            if (value instanceof Double) {
                out.write(0);
                out.writeDouble((Double) value);
            } else if (value instanceof String) {
                out.write(2);
                out.writeUTF((String) value);
            } else if (value instanceof Map) {
                out.write(3);
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.writeUTF((String) entry.getKey());
                    out.write(2);
                    out.writeUTF((String) entry.getValue());
                }
                out.write(new byte[]{0, 0, 9});
            } else {
                out.write(5);
            }
        }
        int length = body.size();
        socket.write(new byte[]{3, 0, 0, 0, (byte) (length >> 16), (byte) (length >> 8), (byte) length, 20, 0, 0, 0, 0});
        body.writeTo(socket);
    }
}
