// The library's one short example: the app's part, under Robolectric (the Android host here) and
// against the server stand-in. Run it with: mvn -q test -Dtest=Example
package unnamed;

import static org.robolectric.Shadows.shadowOf;
import static unnamed.StreamControllerTest.await;
import static unnamed.StreamControllerTest.camera;
import static unnamed.StreamControllerTest.waitFor;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.view.TextureView;

import io.straas.android.sdk.base.credential.Credential;
import io.straas.android.sdk.base.identity.Identity;
import io.straas.android.sdk.streaming.LiveEventConfig;
import io.straas.android.sdk.streaming.StreamConfig;

import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.LiveServer;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        LiveServer server = new LiveServer("app-key");
        System.setProperty("api.url", server.url());
        // The device: a back camera, and an encoder that passes frames through.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));

        Context context = RuntimeEnvironment.getApplication();
        Credential.setup(context, "app-key");
        StreamController controller = new StreamController(
                new Identity("header." + ByteString.encodeUtf8("{\"member_id\":\"member-1\"}").base64Url() + ".signature"));
        TextureView view = new TextureView(context);
        view.layout(0, 0, 360, 640);

        print("prepare", "camera opened " + await(controller.prepare(new StreamConfig(), view)).isOpened(), controller);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        String id = await(controller.createLiveEvent(new LiveEventConfig("Example", "A few frames")));
        print("createLiveEvent", id, controller);
        print("connect", await(controller.connect(id)), controller);

        for (int i = 0; i < 5; i++) shadowOf(camera(controller)).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        String key = server.streamKey(id);
        waitFor(() -> server.video.containsKey(key) && server.video.get(key).size() == 5);

        print("disconnect", await(controller.disconnect(false)), controller);
        System.out.println("frames received by the stand-in: " + server.video.get(key).size());
        print("endLiveEvent", await(controller.endLiveEvent(id)), controller);
        print("stop", await(controller.stop()), controller);
        server.shutdown();
    }

    private static void print(String step, Object result, StreamController controller) {
        System.out.println(step + ": " + result + "; state " + controller.getState());
    }
}
