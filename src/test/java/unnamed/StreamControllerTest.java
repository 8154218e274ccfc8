/*
 * Drives StreamController under Robolectric against a local server that answers the live-event
 * REST calls and accepts RTMP publishing, checking its states, task results and errors, the camera
 * it opens and the video bytes that reach the ingest. Controllers are built from an Identity whose
 * token's middle part carries a member_id, so two member ids act as two members on the server.
 * setUp points the api.url property at the server, sets the app key and registers a back camera
 * and an encoder before any controller exists, and tearDown shuts the server down. Results are
 * read through await and waitFor, which step the main looper and its clock while polling. The
 * camera helper reaches the controller's private camera by reflection, so that Robolectric's
 * ShadowCamera can inspect it and feed it preview frames.
 */
package unnamed;

import static android.os.Looper.getMainLooper;
import static io.straas.android.sdk.streaming.StreamManager.STATE_IDLE;
import static io.straas.android.sdk.streaming.StreamManager.STATE_PREPARED;
import static io.straas.android.sdk.streaming.StreamManager.STATE_STREAMING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.gms.tasks.Task;

import io.straas.android.sdk.base.credential.Credential;
import io.straas.android.sdk.base.identity.Identity;
import io.straas.android.sdk.streaming.BaseImageFilter;
import io.straas.android.sdk.streaming.CameraController;
import io.straas.android.sdk.streaming.LiveEventConfig;
import io.straas.android.sdk.streaming.StreamConfig;
import io.straas.android.sdk.streaming.error.PrepareException;
import io.straas.android.sdk.streaming.error.StreamException;
import io.straas.android.sdk.streaming.interfaces.EventListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.LiveServer;

@RunWith(RobolectricTestRunner.class)
public class StreamControllerTest {

    /**
     * Shared by the tests; its non-empty title is what lets the server accept a create, and a
     * second create with it by the same member, while the first event is not ended, is refused.
     */
    private static final LiveEventConfig EVENT = new LiveEventConfig("title", "synopsis");
    /**
     * A 64x36 output keeps frames small; tests that need the full 1280x720 crop pass new
     * StreamConfig() instead.
     */
    private static final StreamConfig SMALL_OUTPUT = new StreamConfig().setOutputSize(64, 36);

    private final Context context = RuntimeEnvironment.getApplication();
    private LiveServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so events, stream keys and publishing state never carry over
        // between tests; the server answers 401 to any call whose X-App-Token differs from this
        // key, which liveEventRequestsFail relies on when it switches to a wrong key.
        server = new LiveServer("app-key");
        // Sends the API calls to the local server in place of the SDK's base URL.
        System.setProperty("api.url", server.url());
        Credential.setup(context, "app-key");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Only camera id 0, facing back, exists unless a test adds more, so asking for the front
        // camera makes prepareFails fail to open a camera.
        ShadowCamera.addCameraInfo(0, back);
        // The device's encoder passes each frame through.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() throws Exception {
        // Closes the ingest, drops the RTMP connections and stops the API server, so the next test
        // starts with fresh ports and no open sockets.
        server.shutdown();
    }

    @Test
    public void createLiveEventReturnsTheNewEventsId() throws Exception {
        StreamController controller = new StreamController(identity("m1"));
        assertEquals(STATE_IDLE, controller.getState());

        String id = await(controller.createLiveEvent(EVENT));

        // streamKey throws when the server holds no event with that id, so this also proves the
        // returned id is one the server issued.
        assertFalse(server.streamKey(id).isEmpty());
    }

    @Test
    public void endLiveEventLetsTheMemberCreateAgain() throws Exception {
        StreamController controller = new StreamController(identity("m1"));
        String id = await(controller.createLiveEvent(EVENT));

        // On the server an ended event no longer counts as the member's open event, which is what
        // allows the second create below.
        await(controller.endLiveEvent(id));

        // The server gives each event a random UUID, so a different id shows that a new event was
        // made rather than the old one returned.
        assertNotEquals(id, await(controller.createLiveEvent(EVENT)));
    }

    @Test
    public void liveEventRequestsFail() throws Exception {
        StreamController controller = new StreamController(identity("m1"));
        String id = await(controller.createLiveEvent(EVENT));

        // The server answers 422 with the open event's live_id when the member already has an
        // event that is not ended, and the exception exposes that id.
        StreamException.LiveCountLimitException limit = assertThrows(StreamException.LiveCountLimitException.class,
                () -> await(controller.createLiveEvent(EVENT)));
        assertEquals(id, limit.getLiveId());
        // An empty title, a null config and an empty id are all expected as
        // RequestRejectedException; the server itself answers 400 to a missing or empty title.
        assertThrows(StreamException.RequestRejectedException.class, () -> await(controller.createLiveEvent(new LiveEventConfig("", "s"))));
        assertThrows(StreamException.RequestRejectedException.class, () -> await(controller.createLiveEvent(null)));
        assertThrows(StreamException.RequestRejectedException.class, () -> await(controller.endLiveEvent("")));
        // An id the server does not hold gets 404 from its lookup.
        assertThrows(StreamException.NotFoundException.class, () -> await(controller.endLiveEvent("unknown")));
        Credential.setup(context, "wrong-key");
        assertThrows(StreamException.UnauthorizedException.class, () -> await(controller.createLiveEvent(EVENT)));
    }

    @Test
    public void preparePreviewsTheCameraOnTheViewsSurface() throws Exception {
        // Display rotation 270 with the back camera's orientation 90 gives (90 - 270 + 360) % 360
        // = 180, the display orientation checked below.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        StreamController controller = new StreamController(identity("m1"));
        TextureView view = new TextureView(context);

        CameraController cameraController = await(controller.prepare(SMALL_OUTPUT, view));

        assertEquals(STATE_PREPARED, controller.getState());
        assertTrue(cameraController.isOpened());
        ShadowCamera camera = shadowOf(camera(controller));
        assertEquals(180, camera.getDisplayOrientation());
        // The preview waits for the view's surface: it starts only once the texture listener is
        // told the surface is available.
        assertFalse(camera.isPreviewing());
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 36);
        assertTrue(camera.isPreviewing());

        TextureView other = new TextureView(context);
        await(controller.prepare(SMALL_OUTPUT, other));
        // Preparing on a second view releases the first camera and opens a new one, so the camera
        // is read afresh from the controller below.
        assertTrue(camera.isReleased());
        other.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 36);
        assertTrue(shadowOf(camera(controller)).isPreviewing());
    }

    @Test
    public void prepareFails() {
        StreamController controller = new StreamController(identity("m1"));

        assertThrows(PrepareException.RequestRejectedException.class, () -> await(controller.prepare(SMALL_OUTPUT, null)));
        StreamConfig front = new StreamConfig().setCamera(Camera.CameraInfo.CAMERA_FACING_FRONT).setOutputSize(64, 36);
        // setUp registers only a back camera, so the front camera cannot be opened.
        assertThrows(PrepareException.CameraInitFailException.class, () -> await(controller.prepare(front, new TextureView(context))));
        // A failed prepare leaves the controller idle.
        assertEquals(STATE_IDLE, controller.getState());
    }

    @Test
    public void connectStreamsFilteredFramesToTheEvent() throws Exception {
        StreamController controller = new StreamController(identity("m1"));
        BaseImageFilter darken = new BaseImageFilter() {
            @Override
            public void onFrame(byte[] yuv, int width, int height) {
                // Overwrites only the luma plane, the first width*height bytes of the YUV frame,
                // leaving chroma as it was.
                Arrays.fill(yuv, 0, width * height, (byte) 0x10);
            }
        };
        // Setting a filter before streaming returns false and is not kept; the same call returns
        // true below once the controller is streaming.
        assertFalse(controller.setImageFilter(darken));
        // A laid-out 9:16 view crops the 1280x720 frame to 404x720.
        TextureView view = new TextureView(context);
        // Laying the view out gives it the size that the crop follows.
        view.layout(0, 0, 90, 160);
        await(controller.prepare(new StreamConfig(), view));
        String id = await(controller.createLiveEvent(EVENT));

        // connect resolves to the id of the event it published.
        assertEquals(id, await(controller.connect(id)));

        assertEquals(STATE_STREAMING, controller.getState());
        // The first frame goes out unfiltered, since the filter was refused above.
        List<byte[]> video = sendFrame(controller, id, 1);
        // The encoder passes frames through, so the message is the cropped YUV 4:2:0 frame, 404 *
        // 720 * 3 / 2 = 436320 bytes, after a 9-byte prefix; index 9 is the first luma byte.
        assertEquals(9 + 404 * 720 * 3 / 2, video.get(0).length);
        assertEquals(0x50, video.get(0)[9]);
        assertTrue(controller.setImageFilter(darken));
        // Messages pile up per stream key, so the second frame is at index 1, and its luma now
        // carries the filter's 0x10.
        assertEquals(0x10, sendFrame(controller, id, 2).get(1)[9]);
    }

    @Test
    public void framesAreCroppedAroundTheCentreScaledAndMirrored() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Adds a front camera as id 1 next to setUp's back camera.
        ShadowCamera.addCameraInfo(1, front);
        StreamController controller = new StreamController(identity("m1"));
        await(controller.prepare(new StreamConfig().setCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
                .setFrontCameraFlipHorizontally(true).setOutputSize(36, 36), new TextureView(context)));
        String id = connect(controller);
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        // Each byte holds its column over 8 (i % 1280 is the column within a luma row), so a value
        // read back shows which source column was sampled; columns above 1023 wrap to negative
        // bytes, hence the & 0xFF below.
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i % 1280 / 8);

        // The crop starts at column (1280 - 720) / 2 = 280 and scales 720 to 36, one pixel in 20;
        // mirrored, output x = 0 comes from column 280 + 35 * 20 = 980, read as 980 / 8 = 122, and
        // x = 35 from column 280, read as 35.
        byte[] video = sendFrame(controller, id, 1, frame).get(0);

        // The centre 720x720 of each row, a pixel in every 20, from right to left.
        for (int x = 0; x < 36; x++) assertEquals((280 + (35 - x) * 20) / 8, video[9 + x] & 0xFF);
    }

    @Test
    public void connectRejectsWhatItCannotPublish() throws Exception {
        StreamController controller = new StreamController(identity("m1"));
        // connect before prepare is refused.
        assertThrows(StreamException.RequestRejectedException.class, () -> await(controller.connect("id")));
        await(controller.prepare(SMALL_OUTPUT, new TextureView(context)));
        // An empty id is refused even when prepared.
        assertThrows(StreamException.RequestRejectedException.class, () -> await(controller.connect("")));

        String ended = await(controller.createLiveEvent(EVENT));
        await(controller.endLiveEvent(ended));
        // An event already ended when connect looks it up counts as not found, unlike the later
        // case in connectRetriesWhatTheIngestRefuses, and the controller stays prepared.
        assertThrows(StreamException.NotFoundException.class, () -> await(controller.connect(ended)));
        assertEquals(STATE_PREPARED, controller.getState());
        // The server answers m1's lookup of this event too, with m2 as its owner.
        String othersEvent = await(new StreamController(identity("m2")).createLiveEvent(EVENT));
        assertThrows(StreamException.NotFoundException.class, () -> await(controller.connect(othersEvent)));
        assertEquals(STATE_PREPARED, controller.getState());
    }

    @Test
    public void connectRetriesWhatTheIngestRefuses() throws Exception {
        StreamController first = new StreamController(identity("m1"));
        await(first.prepare(SMALL_OUTPUT, new TextureView(context)));
        String id = connect(first);
        StreamController second = new StreamController(identity("m1"));
        await(second.prepare(SMALL_OUTPUT, new TextureView(context)));

        long start = SystemClock.uptimeMillis();
        // The ingest answers 4004 while the first controller still publishes that key; the timing
        // check shows connect waits at least 3 s of the main looper's clock before failing with
        // StreamOccupiedException.
        assertThrows(StreamException.StreamOccupiedException.class, () -> await(second.connect(id)));
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);

        // The event ends after connect has fetched it, before the stream is published.
        Task<String> connect = second.connect(id);
        while (shadowOf(getMainLooper()).isIdle()) Thread.sleep(5);
        // Runs a single queued task of the pending connect rather than idling, so the rest of
        // connect stays queued while endLiveEvent completes.
        shadowOf(getMainLooper()).runOneTask();
        Task<Void> end = second.endLiveEvent(id);
        while (!end.isComplete()) Thread.sleep(5);
        start = SystemClock.uptimeMillis();
        // The ingest answers 4008 once the event is ended, and connect fails with
        // EventExpiredException within 1 s, without the retry delays seen above.
        assertThrows(StreamException.EventExpiredException.class, () -> await(connect));
        assertTrue(SystemClock.uptimeMillis() - start < 1000);

        String next = await(second.createLiveEvent(EVENT));
        // With the ingest closed, connections are refused; connect retries for at least 3 s and
        // then fails with NetworkException.
        server.stopIngest();
        start = SystemClock.uptimeMillis();
        assertThrows(StreamException.NetworkException.class, () -> await(second.connect(next)));
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        // Each failed connect leaves the controller prepared.
        assertEquals(STATE_PREPARED, second.getState());
    }

    @Test
    public void disconnectClosesTheConnection() throws Exception {
        StreamController controller = new StreamController(identity("m1"));
        await(controller.prepare(SMALL_OUTPUT, new TextureView(context)));
        // disconnect is refused while nothing is streaming.
        assertThrows(StreamException.RequestRejectedException.class, () -> await(controller.disconnect(false)));
        String key = server.streamKey(connect(controller));

        await(controller.disconnect(false));

        assertEquals(STATE_PREPARED, controller.getState());
        // The ingest drops the key only when its reader thread sees the socket close, which can
        // come after disconnect's task completes, so the test waits for it.
        waitFor(() -> !server.publishing.contains(key));
        assertFalse(server.publishing.contains(key));
    }

    @Test
    public void droppedConnectionReachesEachAddedListenerOnce() throws Exception {
        StreamController controller = new StreamController(identity("m1"));
        await(controller.prepare(SMALL_OUTPUT, new TextureView(context)));
        String id = connect(controller);
        List<String> errors = new CopyOnWriteArrayList<>();
        // Added and then removed before the drop, so it must never be called.
        EventListener removed = (e, streamId) -> errors.add("removed");
        controller.addEventListeners((e, streamId) -> errors.add("a " + e.getClass().getSimpleName() + " " + streamId),
                (e, streamId) -> errors.add("b " + e.getClass().getSimpleName() + " " + streamId), removed);
        controller.removeEventListener(removed);

        // Closing the server's sockets makes the controller's connection fail.
        server.dropConnections();

        waitFor(() -> errors.size() == 2);
        // Five more seconds of main-looper time let any repeated or late delivery show up in the
        // list before it is compared.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Both remaining listeners get a NetworkException with the event id, once each and in the
        // order they were added.
        assertEquals(Arrays.asList("a NetworkException " + id, "b NetworkException " + id), errors);
        assertEquals(STATE_PREPARED, controller.getState());
    }

    @Test
    public void stopReleasesTheCamera() throws Exception {
        StreamController controller = new StreamController(identity("m1"));
        // stop is refused while idle.
        assertThrows(StreamException.RequestRejectedException.class, () -> await(controller.stop()));
        await(controller.prepare(SMALL_OUTPUT, new TextureView(context)));
        ShadowCamera camera = shadowOf(camera(controller));

        await(controller.stop());

        assertEquals(STATE_IDLE, controller.getState());
        assertTrue(camera.isReleased());
        await(controller.prepare(SMALL_OUTPUT, new TextureView(context)));
        String key = server.streamKey(connect(controller));
        await(controller.stop());
        assertEquals(STATE_IDLE, controller.getState());
        // Stopping while streaming also ends the publishing, seen once the ingest thread notices
        // the closed socket.
        waitFor(() -> !server.publishing.contains(key));
        assertFalse(server.publishing.contains(key));

        TextureView unsized = new TextureView(context);
        // The view has no size and no surface yet, so this prepare cannot finish; its task is not
        // awaited.
        controller.prepare(new StreamConfig(), unsized);
        Task<Void> stopped = controller.stop();
        // stop waits for the pending prepare instead of completing at once.
        assertFalse(stopped.isComplete());
        // Giving the view a size and then a surface lets the prepare finish, after which the stop
        // completes.
        unsized.layout(0, 0, 64, 36);
        unsized.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 36);
        await(stopped);
        assertEquals(STATE_IDLE, controller.getState());
    }

    /**
     * Builds a 1280x720 YUV 4:2:0 frame, 1280 * 720 luma bytes of 0x50 followed by half as many
     * chroma bytes of 0x80.
     */
    private List<byte[]> sendFrame(StreamController controller, String id, int count) throws Exception {
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        Arrays.fill(frame, 0, 1280 * 720, (byte) 0x50);
        Arrays.fill(frame, 1280 * 720, frame.length, (byte) 0x80);
        return sendFrame(controller, id, count, frame);
    }

    /**
     * Feeds the frame to the camera's preview callback and waits until the server holds count
     * video messages for the event's key; the list keeps every message for the key, so count is
     * the running total, not one.
     */
    private List<byte[]> sendFrame(StreamController controller, String id, int count, byte[] frame) throws Exception {
        shadowOf(camera(controller)).invokePreviewCallback(frame);
        String key = server.streamKey(id);
        waitFor(() -> server.video.containsKey(key) && server.video.get(key).size() == count);
        return server.video.get(key);
    }

    /** Creates an event and connects to it; the controller is prepared. */
    private String connect(StreamController controller) throws Exception {
        String id = await(controller.createLiveEvent(EVENT));
        await(controller.connect(id));
        return id;
    }

    private static Identity identity(String memberId) {
        // The server reads only the base64url JSON in the token's middle part to tell members
        // apart; the header and signature parts are never checked.
        return new Identity("header." + ByteString.encodeUtf8("{\"member_id\":\"" + memberId + "\"}").base64Url() + ".signature");
    }

    /**
     * Reads the controller's private cameraStreamer field and then the camera field inside it;
     * either name not matching its class's field throws NoSuchFieldException.
     */
    static Camera camera(StreamController controller) throws Exception {
        Field streamer = StreamController.class.getDeclaredField("cameraStreamer");
        streamer.setAccessible(true);
        Field camera = CameraStreamer.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(streamer.get(controller));
    }

    static <T> T await(Task<T> task) throws Exception {
        waitFor(task::isComplete);
        // Throws the task's own exception, so assertThrows sees the exact StreamException or
        // PrepareException subclass; a task still incomplete after waitFor's 10 s makes getResult
        // throw IllegalStateException.
        if (task.getException() != null) throw task.getException();
        return task.getResult();
    }

    /** Runs the main looper, its clock included, until the condition holds or 10 s have passed. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each of the up to 1000 rounds advances the looper's clock 10 ms and also sleeps 10 ms of
        // real time so the network and server threads can progress; on timeout it returns quietly,
        // leaving the caller's own assertion to fail.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
