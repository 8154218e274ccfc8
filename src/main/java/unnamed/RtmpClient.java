package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes to an rtmp://host[:port]/app/key address: handshake, connect, createStream and
 * publish, then video messages. Every message it sends goes in one chunk.
 */
class RtmpClient {

    private static final int MAX_CHUNK_SIZE = 0xFFFFFF;

    private final URI uri;
    private final Socket socket = new Socket();
    private DataOutputStream out;
    private DataInputStream in;
    private int streamId;
    private int chunkSize = 128;
    private final Map<Integer, Chunk> chunks = new HashMap<>();
    private boolean closed;
    volatile boolean publishing;

    /** The code of the server's refusal, when it refused. */
    String refusal;

    private static class Chunk {
        int length;
        int type;
        boolean extendedTimestamp;
        byte[] body;
        int received;
    }

    RtmpClient(String url) {
        uri = URI.create(url);
    }

    /** Connects and publishes; a refusal by the server throws with its code in refusal. */
    void open() throws IOException {
        String[] appAndKey = uri.getPath().substring(1).split("/", 2);
        socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()));
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

        // C0 and C1 (time and zero fields, then any bytes), then C2 echoes S1.
        out.write(3);
        out.write(new byte[1536]);
        out.flush();
        byte[] s0s1s2 = new byte[1 + 1536 * 2];
        in.readFully(s0s1s2);
        out.write(s0s1s2, 1, 1536);

        send(1, 2, 0, new byte[]{0, (byte) (MAX_CHUNK_SIZE >> 16), (byte) (MAX_CHUNK_SIZE >> 8), (byte) MAX_CHUNK_SIZE});
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("app", appAndKey[0]);
        app.put("type", "nonprivate");
        app.put("tcUrl", uri.getScheme() + "://" + uri.getAuthority() + "/" + appAndKey[0]);
        send(20, 3, 0, amf("connect", 1, app));
        reply();
        send(20, 3, 0, amf("createStream", 2, null));
        streamId = ((Number) reply().get(3)).intValue();
        send(20, 8, 0, amf("publish", 0, null, appAndKey[1], "live"));
        reply();
        publishing = true;
    }

    /** Reads what the server sends until the connection ends. */
    void readUntilClosed() throws IOException {
        while (true) readCommand();
    }

    void sendVideo(int timestamp, byte[] body) throws IOException {
        send(9, 6, timestamp, body);
    }

    /** Closes the connection; false when it was closed already. */
    synchronized boolean close() {
        publishing = false;
        if (closed) return false;
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
        return true;
    }

    private synchronized void send(int type, int chunkStreamId, int timestamp, byte[] body) throws IOException {
        out.write(chunkStreamId);
        writeInt24(timestamp);
        writeInt24(body.length);
        out.write(type);
        out.writeInt(Integer.reverseBytes(streamId));
        out.write(body);
        out.flush();
    }

    private void writeInt24(int value) throws IOException {
        out.writeShort(value >> 8);
        out.write(value);
    }

    private int readInt24() throws IOException {
        return in.readUnsignedShort() << 8 | in.readUnsignedByte();
    }

    /** The next answer to a command; one whose info has level error is a refusal. */
    private List<Object> reply() throws IOException {
        List<Object> command;
        do {
            command = readCommand();
        } while (!command.get(0).equals("_result") && !command.get(0).equals("_error") && !command.get(0).equals("onStatus"));

        Object info = command.get(command.size() - 1);
        if (info instanceof Map && "error".equals(((Map<?, ?>) info).get("level"))) {
            refusal = String.valueOf(((Map<?, ?>) info).get("code"));
            throw new IOException("refused: " + refusal);
        }
        return command;
    }

    /** Reads chunks until a whole AMF0 command arrives; Set Chunk Size is applied on the way. */
    private List<Object> readCommand() throws IOException {
        while (true) {
            int basicHeader = in.readUnsignedByte();
            int format = basicHeader >> 6;
            int chunkStreamId = basicHeader & 63;
            if (chunkStreamId == 0) chunkStreamId = 64 + in.readUnsignedByte();
            else if (chunkStreamId == 1) chunkStreamId = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();

            Chunk chunk = chunks.computeIfAbsent(chunkStreamId, id -> new Chunk());
            if (format < 3) {
                chunk.extendedTimestamp = readInt24() == 0xFFFFFF;
                if (format < 2) {
                    chunk.length = readInt24();
                    chunk.type = in.readUnsignedByte();
                    if (format == 0) in.readInt();
                }
            }
            if (chunk.extendedTimestamp) in.readInt();

            if (chunk.received == 0) chunk.body = new byte[chunk.length];
            int size = Math.min(chunkSize, chunk.length - chunk.received);
            in.readFully(chunk.body, chunk.received, size);
            chunk.received += size;
            if (chunk.received < chunk.length) continue;

            chunk.received = 0;
            DataInputStream body = new DataInputStream(new ByteArrayInputStream(chunk.body));
            if (chunk.type == 1) {
                chunkSize = body.readInt() & 0x7FFFFFFF;
            } else if (chunk.type == 20) {
                List<Object> values = new ArrayList<>();
                while (body.available() > 0) values.add(readValue(body));
                return values;
            }
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        switch (in.readUnsignedByte()) {
            case 0:
                return in.readDouble();
            case 1:
                return in.readBoolean();
            case 2:
                return in.readUTF();
            case 8:
                in.readInt();
                // an ECMA array is an object after its count
            case 3:
                Map<String, Object> object = new HashMap<>();
                for (String key = in.readUTF(); !key.isEmpty(); key = in.readUTF()) {
                    object.put(key, readValue(in));
                }
                in.readUnsignedByte();
                return object;
            default:
                return null;
        }
    }

    private static byte[] amf(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object value : values) writeValue(out, value);
        return bytes.toByteArray();
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Number) {
            out.write(0);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            out.write(2);
            out.writeUTF((String) value);
        } else if (value instanceof Map) {
            out.write(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.writeUTF((String) entry.getKey());
                writeValue(out, entry.getValue());
            }
            out.writeShort(0);
            out.write(9);
        } else {
            out.write(5);
        }
    }
}
