/*
 * Runs one camera live-stream session as a state machine. prepare builds camera settings from a
 * StreamConfig and binds a TextureView. createLiveEvent and endLiveEvent call the live-event REST
 * service. connect fetches an event, checks that the token's member owns it, and publishes to its
 * stream URL with retries. disconnect and stop tear the session down. The shared state field, the
 * connectTask and disconnectTask sources completed by connectionListener, and the interrupted and
 * writeFailed flags tie these steps together, so the order is prepare, then connect from
 * STATE_PREPARED, then disconnect or stop, which returns to STATE_IDLE.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.ikala.android.controller.Retriable;
import com.ikala.android.controller.RetryDelayController;
import com.ikala.android.httptask.CallManager;
import com.ikala.android.httptask.error.HttpTaskError;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import io.straas.android.sdk.base.credential.Credential;
import io.straas.android.sdk.base.identity.Identity;
import io.straas.android.sdk.base.internal.Configuration;
import io.straas.android.sdk.base.internal.Utils;
import io.straas.android.sdk.streaming.BaseImageFilter;
import io.straas.android.sdk.streaming.CameraController;
import io.straas.android.sdk.streaming.LiveEventConfig;
import io.straas.android.sdk.streaming.Resolution;
import io.straas.android.sdk.streaming.StreamConfig;
import io.straas.android.sdk.streaming.StreamManager;
import io.straas.android.sdk.streaming.error.PrepareException;
import io.straas.android.sdk.streaming.error.StreamException;
import io.straas.android.sdk.streaming.interfaces.EventListener;
import io.straas.android.sdk.streaming.internal.LiveEventStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import unnamed.LiveEventService.CreateEventRequest;
import unnamed.LiveEventService.ErrorResponse;
import unnamed.LiveEventService.LiveEvent;
import unnamed.LiveEventService.StatusRequest;

/**
 * Every public operation reports through a Play services Task, and the state changes happen inside
 * the callbacks that complete those tasks.
 */
public class StreamController {

    private static final String TAG = StreamController.class.getSimpleName();

    /**
     * Gates every Log.d call here, including the ones that print the full stream address with its
     * key.
     */
    private static final boolean DEBUG = Configuration.ENABLE_LOG;

    /**
     * Moves IDLE to PREPARING to PREPARED to CONNECTING to STREAMING, and back to PREPARED after a
     * disconnect or a failed connect; stop returns it to IDLE. disconnect and onWriteError also
     * assign the raw value 5 while a close is running.
     */
    private @StreamManager.StreamState
    int state;

    /**
     * Task of the most recent prepare call; stop chains on it when it is called while the state is
     * still PREPARING.
     */
    private Task<CameraController> prepareTask;

    /**
     * Create and fetch calls register with this manager so disconnect can cancel them in flight;
     * endLiveEvent passes null instead.
     */
    private final CallManager callManager = new CallManager();

    /**
     * A no-argument Handler binds to the looper of the thread that builds the controller, and
     * notifyError posts listener callbacks to it.
     */
    private Handler handler = new Handler();

    private CameraStreamer cameraStreamer;

    /**
     * Built once in the constructor and reused by every publish attempt; it decides whether
     * another attempt is allowed and when it runs.
     */
    private RetryDelayController retryController;

    private Identity identity;
    private LiveEventService api;

    /**
     * Created lazily on the first add; it stays null until then, which the remove, clear and
     * notify paths all check for.
     */
    private List<EventListener> eventListeners;

    /**
     * Replaced for each publish attempt in scheduleRetry, and completed by onOpenConnectionResult,
     * or by the retry action when the session was interrupted.
     */
    private TaskCompletionSource<String> connectTask;

    /**
     * The pending close of the stream connection. It completes on onCloseConnectionResult, on a
     * failed open result, or at once when nothing is streaming.
     */
    private TaskCompletionSource<Void> disconnectTask;

    /**
     * Set by startPublishing to the event id. It becomes the result of a successful connect and is
     * the id passed to error listeners.
     */
    private String streamId;

    /**
     * Set by disconnect and by the first write error, so later retries and failed open results end
     * with InterruptedException, which isRetryable refuses. startPublishing clears it.
     */
    private boolean interrupted;

    /**
     * Keeps onWriteError from handling more than one write error per publish; startPublishing
     * clears it.
     */
    private boolean writeFailed;

    /**
     * The view bound by the last prepare. Its listener is detached on a re-prepare and on stop.
     */
    private TextureView preview;

    /**
     * Starts in STATE_IDLE with an API client that carries the identity's credentials; nothing
     * touches the camera until prepare.
     */
    public StreamController(Identity identity) {
        state = StreamManager.STATE_IDLE;
        this.identity = identity;

        api = createApi(identity);

        initRetryController();
    }

    @StreamManager.StreamState
    public int getState() {
        return state;
    }

    /**
     * Allowed from IDLE or PREPARED, so a prepared session can be prepared again with a new config
     * or view. Rejections come back as failed tasks instead of thrown exceptions. With an explicit
     * output size the camera starts before this returns; otherwise it starts once the view has a
     * size, so its aspect ratio can be used.
     */
    public Task<CameraController> prepare(StreamConfig config, @NonNull final TextureView view) {
        if (state != StreamManager.STATE_IDLE && state != StreamManager.STATE_PREPARED) {
            return Tasks.forException(new PrepareException.RequestRejectedException(new IllegalStateException("This method should only be called when the StreamManager status is STATE_IDLE or STATE_PREPARED.")));
        }

        if (view == null) {
            return Tasks.forException(new PrepareException.RequestRejectedException(new IllegalArgumentException("preview shouldn't be null")));
        }

        final TaskCompletionSource<CameraController> source = new TaskCompletionSource<>();
        state = StreamManager.STATE_PREPARING;

        // On a re-prepare, the old preview's listener is detached and its camera released before
        // the same streamer is reconfigured, so surface callbacks from the old view no longer
        // reach it.
        if (cameraStreamer == null) {
            cameraStreamer = new CameraStreamer();
        } else {
            preview.setSurfaceTextureListener(null);
            cameraStreamer.releaseCamera(false);
            cameraStreamer.release();
        }

        preview = view;

        final CameraConfig cameraConfig;

        // A failure while reading camera info puts the state back to IDLE and surfaces as
        // CameraInitFailException; by then preview already points at the new view.
        try {
            cameraConfig = buildCameraSettings(Credential.getContext(), config);
        } catch (Exception e) {
            state = StreamManager.STATE_IDLE;
            return Tasks.forException(new PrepareException.CameraInitFailException(e));
        }

        // Both dimensions must be positive to force an output size; for example 1280 by 0 falls
        // through to the aspect-ratio branch.
        if (config.getOutputWidth() > 0 && config.getOutputHeight() > 0) {
            cameraConfig.setOutputSize(new FrameSize(config.getOutputWidth(), config.getOutputHeight()));
            startCamera(cameraConfig, view, source);
        } else {
            cameraConfig.setFitAllCamera(config.getFitAllCamera());

            // wait until the preview has a size to take its aspect ratio
            waitForSurface(view).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // The float cast avoids integer division: a 1080 by 1920 view gives 0.5625,
                    // where int division would give 0.
                    cameraConfig.setAspectRatio(view.getWidth() / (float) view.getHeight());
                    startCamera(cameraConfig, view, source);
                }
            });
        }

        // Kept so stop can wait for this task when it is called while preparing.
        return prepareTask = source.getTask();
    }

    /**
     * The only step that moves PREPARING to PREPARED. Any exception while configuring or binding
     * sends the state back to IDLE and fails the prepare task. The connection listener installed
     * here is what later completes the connect and disconnect tasks.
     */
    private void startCamera(CameraConfig cameraConfig, TextureView view, TaskCompletionSource<CameraController> source) {
        try {
            cameraStreamer.setCameraConfig(cameraConfig);
            cameraStreamer.setConnectionListener(connectionListener);

            bindPreview(view);
            state = StreamManager.STATE_PREPARED;
            source.setResult(createCameraController(cameraStreamer));
        } catch (Exception e) {
            state = StreamManager.STATE_IDLE;
            source.setException(e);
        }
    }

    /**
     * The CameraStatus answers each query live from the streamer passed in, not from the field, so
     * the controller keeps pointing at that streamer even after stop clears the field.
     */
    @SuppressWarnings("ConstantConditions")
    private CameraController createCameraController(final CameraStreamer cameraStreamer) {
        return new CameraController(new CameraStatus() {
            @Override
            public int getCameraState() {
                return cameraStreamer.getCameraState();
            }

            @Override
            public boolean isReady() {
                return cameraStreamer.isReady();
            }

            // Records the camera state, loops on the calling thread while the streamer reports
            // busy, and returns true only if the state afterwards differs from the one recorded.
            @Override
            public boolean waitForStateChange() {
                int currState = getCameraState();

                while (cameraStreamer.isBusy()) {
                    // spin until the camera has opened or failed
                }

                return currState != getCameraState();
            }

            @Override
            public boolean isOpened() {
                return cameraStreamer.isOpened();
            }
        });
    }

    /**
     * Installs the shared surfaceListener for later surface events, and hands over a surface that
     * already exists with a non-zero size now, because TextureView does not call
     * onSurfaceTextureAvailable for a surface that is already available.
     */
    private void bindPreview(TextureView view) {
        view.setSurfaceTextureListener(surfaceListener);

        if (view.getSurfaceTexture() != null && view.getWidth() > 0 && view.getHeight() > 0) {
            cameraStreamer.setSurface(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
        }
    }

    /**
     * Completes once the view has a surface, or right away if it is already laid out. The
     * temporary listener is removed on completion, and bindPreview later installs surfaceListener.
     * The task never fails, so prepare stays PREPARING until a surface arrives.
     */
    private Task<Void> waitForSurface(final TextureView view) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();

        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                view.setSurfaceTextureListener(null);
                source.trySetResult(null);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // ignore
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // ignore
            }
        });

        // Checked after the listener is installed. If both paths fire, trySetResult makes the
        // second completion a no-op.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            view.setSurfaceTextureListener(null);
            source.trySetResult(null);
        }

        return source.getTask();
    }

    /**
     * Returns false while no camera is prepared. It works in PREPARED and in every later state; a
     * null filter clears the current one.
     */
    public boolean setImageFilter(BaseImageFilter filter) {
        if (state == StreamManager.STATE_IDLE || state == StreamManager.STATE_PREPARING || cameraStreamer == null) {
            return false;
        }

        cameraStreamer.setFilter(filter != null ? new FilterHolder(filter) : null);
        return true;
    }

    /**
     * Allowed before or during preparation but not while connecting or streaming; the task's
     * result is the new event's id.
     */
    public Task<String> createLiveEvent(@NonNull LiveEventConfig config) {
        if (state != StreamManager.STATE_IDLE && state != StreamManager.STATE_PREPARING && state != StreamManager.STATE_PREPARED) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalStateException("State must be STATE_IDLE, STATE_PREPARING, or STATE_PREPARED")));
        }

        if (config == null) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalArgumentException()));
        }

        return createEvent(new CreateEventRequest(config));
    }

    /**
     * The created event's id comes from the response body. Non-2xx responses, and 2xx responses
     * without a body, are mapped by toException.
     */
    private Task<String> createEvent(CreateEventRequest requestBody) {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();

        Call<LiveEvent> call = api.createLiveEvent(requestBody);
        call.enqueue(new CallManager.Callback<LiveEvent>(callManager, call, null) {
            @Override
            public void onResponse(Call<LiveEvent> call, Response<LiveEvent> response) {
                super.onResponse(call, response);

                if (DEBUG) {
                    Log.d(TAG, "create Event response code: " + response.code());
                }

                // Both conditions are required; a 2xx response with an empty body still goes
                // through toException, which maps 2xx codes to InternalException.
                if (response.isSuccessful() && response.body() != null) {
                    source.setResult(response.body().id);
                } else {
                    source.setException(toException(response));
                }
            }

            @Override
            public void onFailure(Call<LiveEvent> call, Throwable t) {
                super.onFailure(call, t);

                // A canceled call becomes an interruption, an unreadable body an internal error,
                // and anything else a network error.
                switch (HttpTaskError.getThrowableMappingId(call, t)) {
                    case HttpTaskError.CANCELED:
                        source.setException(new StreamException.InterruptedException());
                        break;

                    case HttpTaskError.UNREADABLE_BODY:
                        source.setException(new StreamException.InternalException(t));
                        break;

                    default:
                        source.setException(new StreamException.NetworkException(t));
                        break;
                }
            }
        });

        return source.getTask();
    }

    /**
     * Reads the event with the credential key as the second argument. Failures map the same way as
     * in createEvent.
     */
    private Task<LiveEvent> fetchLiveEvent(LiveEventService api, String liveEventId) {
        Call<LiveEvent> call = api.getLiveEvent(liveEventId, Credential.getKey());

        final TaskCompletionSource<LiveEvent> source = new TaskCompletionSource<>();

        call.enqueue(new CallManager.Callback<LiveEvent>(callManager, call, null) {
            @Override
            public void onResponse(Call<LiveEvent> call, Response<LiveEvent> response) {
                super.onResponse(call, response);

                if (response.isSuccessful() && response.body() != null) {
                    source.setResult(response.body());
                } else {
                    source.setException(toException(response));
                }
            }

            @Override
            public void onFailure(Call<LiveEvent> call, Throwable t) {
                super.onFailure(call, t);

                switch (HttpTaskError.getThrowableMappingId(call, t)) {
                    case HttpTaskError.CANCELED:
                        source.setException(new StreamException.InterruptedException());
                        break;

                    case HttpTaskError.UNREADABLE_BODY:
                        source.setException(new StreamException.InternalException(t));
                        break;

                    default:
                        source.setException(new StreamException.NetworkException(t));
                        break;
                }
            }
        });

        return source.getTask();
    }

    /**
     * Only the id is validated, so an event can be ended in any state. The call is registered with
     * a null manager rather than callManager.
     */
    public Task<Void> endLiveEvent(String liveEventId) {
        if (TextUtils.isEmpty(liveEventId)) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalArgumentException("Live event id shouldn't be empty")));
        }

        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();

        Call<LiveEvent> call = api.updateLiveEventStatus(liveEventId, new StatusRequest(LiveEventStatus.ended));
        call.enqueue(new CallManager.Callback<LiveEvent>(null, call, null) {
            @Override
            public void onResponse(Call<LiveEvent> call, @NonNull Response<LiveEvent> response) {
                super.onResponse(call, response);

                // Unlike create and fetch, any 2xx code counts as success here, with or without a
                // body.
                if (response.isSuccessful()) {
                    source.setResult(null);
                } else {
                    source.setException(toException(response));
                }
            }

            @Override
            public void onFailure(Call<LiveEvent> call, Throwable t) {
                super.onFailure(call, t);

                switch (HttpTaskError.getThrowableMappingId(call, t)) {
                    case HttpTaskError.CANCELED:
                        source.setException(new StreamException.InterruptedException());
                        break;

                    // An unreadable body on ending an event resolves successfully instead of
                    // failing.
                    case HttpTaskError.UNREADABLE_BODY:
                        // treated as success
                        source.setResult(null);
                        break;

                    default:
                        source.setException(new StreamException.NetworkException(t));
                        break;
                }
            }
        });

        return source.getTask();
    }

    /**
     * Only from PREPARED. The state moves to CONNECTING before the network fetch, so a second
     * connect made meanwhile is rejected. The result is the stream id once the connection opens.
     */
    public Task<String> connect(@NonNull String liveEventId) {
        if (state != StreamManager.STATE_PREPARED) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalStateException("State must be STATE_PREPARED.")));
        }

        if (TextUtils.isEmpty(liveEventId)) {
            return Tasks.forException(new StreamException.RequestRejectedException(new IllegalArgumentException()));
        }

        // Every failure path below sets the state back to PREPARED, so connect can be called again
        // after a failure.
        state = StreamManager.STATE_CONNECTING;
        return fetchAndConnect(liveEventId);
    }

    /**
     * Clears streamId first so an id from an earlier publish cannot leak into this one. A failed
     * fetch rethrows its own exception unchanged, keeping the mapping done in fetchLiveEvent.
     */
    private Task<String> fetchAndConnect(String liveEventId) {
        streamId = null;

        return fetchLiveEvent(api, liveEventId).continueWithTask(new Continuation<LiveEvent, Task<String>>() {
            @Override
            public Task<String> then(@NonNull Task<LiveEvent> task) throws Exception {
                if (task.isSuccessful()) {
                    LiveEvent event = task.getResult();
                    String memberId = extractMemberId(identity.getToken());

                    // A token without a member id is treated as unauthorized before the event is
                    // inspected.
                    if (TextUtils.isEmpty(memberId)) {
                        state = StreamManager.STATE_PREPARED;
                        throw new StreamException.UnauthorizedException();
                    }

                    // The event must be owned by the token's member and must not be ended. An
                    // event that belongs to someone else fails as NotFoundException, the same as a
                    // missing one.
                    if (event != null && event.owner != null && memberId.equals(event.owner.id) && event.status != LiveEventStatus.ended) {
                        return startPublishing(event);
                    } else {
                        state = StreamManager.STATE_PREPARED;
                        throw new StreamException.NotFoundException();
                    }
                } else {
                    state = StreamManager.STATE_PREPARED;
                    throw task.getException();
                }
            }
        });
    }

    /**
     * Joins the server URL and the stream key with a slash; for example server S and key K give
     * S/K. The streamer gets this address, and the first attempt is scheduled immediately.
     */
    public Task<String> startPublishing(LiveEvent event) {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();

        // This string contains the stream key and is logged in full when DEBUG is on.
        String rtmpAddr = String.format("%s/%s", event.stream_server_url, event.stream_key);

        if (DEBUG) {
            Log.d(TAG, "embed url: " + event.embed_url);
            Log.d(TAG, "rtmpAddr: " + rtmpAddr);
        }

        streamId = event.id;

        cameraStreamer.setStreamUrl(rtmpAddr);

        // Reset per publish, so an earlier disconnect or write error does not make this publish
        // fail at once.
        interrupted = false;
        writeFailed = false;

        retryController.stop();

        scheduleRetry(source, null, true);
        return source.getTask();
    }

    /**
     * Each attempt gets a fresh connectTask. Success forwards the stream id to the outer source. A
     * retryable failure schedules a delayed attempt with that exception, and a non-retryable
     * failure, or a refused retry, ends through failConnect. For example, an attempt failing with
     * NetworkException is retried, while one failing with EventExpiredException closes at once.
     */
    private void scheduleRetry(final TaskCompletionSource<String> source, final Exception exception, boolean isImmediate) {
        if (!retryController.canRetry()) {
            failConnect(source, exception);
            return;
        }

        // connectTask is replaced before the attempt starts, so callbacks from the connection
        // always complete the current attempt's source.
        connectTask = new TaskCompletionSource<>();
        connectTask.getTask().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                source.setResult(s);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The recursion passes isImmediate false, so every attempt after the first goes
                // through the controller's delayed retry.
                if (isRetryable(e)) {
                    scheduleRetry(source, e, false);
                } else {
                    failConnect(source, e);
                }
            }
        });

        if (isImmediate) {
            retryController.retryImmediately();
        } else {
            retryController.retry();
        }
    }

    /**
     * The retry action fails the current attempt if the session was interrupted. Otherwise it sets
     * CONNECTING, closes any existing connection without force, and starts streaming only after
     * that close succeeds.
     */
    private void initRetryController() {
        retryController = new RetryDelayController(new Retriable() {
            @Override
            public void retry() {
                if (interrupted) {
                    connectTask.trySetException(new StreamException.InterruptedException());
                } else {
                    state = StreamManager.STATE_CONNECTING;
                    closeConnection(false).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            cameraStreamer.startStreaming();
                        }
                    });
                }
            }
        });

        retryController.enableExponentialBackoff(true);
        // Together with exponential backoff, this bounds how many attempts the controller allows
        // for one publish.
        retryController.setMaxCount(2);
    }

    /**
     * Without force, this requires CONNECTING or STREAMING. The state returns to PREPARED whether
     * the close succeeds or fails, and the returned task carries the close's own outcome.
     */
    public Task<Void> disconnect(boolean force) {
        if (!(
                force ||
                        state == StreamManager.STATE_CONNECTING ||
                        state == StreamManager.STATE_STREAMING
        )) {
            return Tasks.forException(
                    new StreamException.RequestRejectedException(
                            new IllegalStateException("State should be STATE_CONNECTING or STATE_STREAMING.")
                    )
            );
        }

        // Setting interrupted first makes any pending retry or failed open result end with
        // InterruptedException instead of scheduling another attempt.
        interrupted = true;
        state = 5;
        callManager.cancelAllCalls();

        // The close is forced only when the caller forced the disconnect; otherwise a close
        // already pending fails it with IllegalStateException.
        return closeConnection(force).continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<Void> task) throws Exception {
                state = StreamManager.STATE_PREPARED;
                return task;
            }
        });
    }

    /**
     * Refused only in IDLE. It always forces the disconnect and releases the camera, streamer and
     * preview only if that disconnect succeeded; on failure the state stays PREPARED and the
     * resources are kept.
     */
    public Task<Void> stop() {
        if (state == StreamManager.STATE_IDLE) {
            return Tasks.forException(
                    new StreamException.RequestRejectedException(
                            new IllegalStateException("State should be STATE_IDLE.")
                    )
            );
        }

        // While prepare is still running, the teardown below waits for its task, on success or
        // failure, so it does not race a camera that is still starting. The wait does not block
        // the caller, so the main thread stays free to complete prepare's task.
        Task<Void> disconnected = state != StreamManager.STATE_PREPARING ? disconnect(true)
                : prepareTask.continueWithTask(new Continuation<CameraController, Task<Void>>() {
                    @Override
                    public Task<Void> then(@NonNull Task<CameraController> task) throws Exception {
                        return disconnect(true);
                    }
                });

        return disconnected.continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<Void> task) throws Exception {
                // After this branch the streamer is gone, and the session needs prepare again
                // before connect.
                if (task.isSuccessful()) {
                    cameraStreamer.releaseCamera(false);
                    cameraStreamer.release();
                    cameraStreamer = null;
                    preview.setSurfaceTextureListener(null);
                    preview = null;
                    state = StreamManager.STATE_IDLE;
                }
                return task;
            }
        });
    }

    /**
     * Keeps at most one close pending. A non-forced call while one is pending fails with
     * IllegalStateException. A forced call fails the older close with InterruptedException and
     * replaces it.
     */
    private Task<Void> closeConnection(boolean force) {
        if (DEBUG) {
            Log.d(TAG, "disconnect");
        }

        // A completed disconnectTask is simply replaced, so sequential closes never conflict.
        if (disconnectTask != null && !disconnectTask.getTask().isComplete()) {
            if (!force) {
                return Tasks.forException(new IllegalStateException());
            }

            disconnectTask.trySetException(new StreamException.InterruptedException());
        }

        disconnectTask = new TaskCompletionSource<>();

        // If nothing is streaming, the close is already done. Otherwise the streamer is asked to
        // close, and the task completes when onCloseConnectionResult or a failed open result fires.
        if (cameraStreamer != null && !cameraStreamer.isStreaming()) {
            disconnectTask.setResult(null);
        } else if (cameraStreamer != null) {
            cameraStreamer.stopStreaming();
        }

        return disconnectTask.getTask();
    }

    /**
     * Refuses null and any listener already present by equals, returning false in both cases.
     */
    public boolean addEventListener(EventListener listener) {
        if (listener == null) return false;

        if (eventListeners == null) {
            eventListeners = new ArrayList<>();
        }

        if (eventListeners.contains(listener)) return false;

        return eventListeners.add(listener);
    }

    /**
     * A null array is ignored; null or duplicate entries are skipped one by one through
     * addEventListener.
     */
    public void addEventListeners(EventListener... listeners) {
        if (listeners == null) return;

        for (EventListener listener : listeners) {
            addEventListener(listener);
        }
    }

    /**
     * False when the listener is null, no list exists yet, or it was never added.
     */
    public boolean removeEventListener(EventListener listener) {
        return listener != null && eventListeners != null && eventListeners.remove(listener);
    }

    public void clearEventListeners() {
        if (eventListeners == null) return;

        eventListeners.clear();
    }

    /**
     * Closes without force and waits for the close to finish, success or failure, before returning
     * to PREPARED and failing the connect task with the exception passed in.
     */
    private void failConnect(final TaskCompletionSource<String> source, final Exception exception) {
        closeConnection(false).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                state = StreamManager.STATE_PREPARED;
                source.setException(exception);
            }
        });
    }

    /**
     * Skips notification if no listener was ever added. The loop runs later on the handler's
     * thread over the live list, so listeners added or removed before it runs are seen.
     */
    private void notifyError(final List<EventListener> listeners, final Exception exception, final String id) {
        if (listeners == null) return;

        // Posting keeps listener code off the thread that reported the error.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners) {
                    l.onError(exception, id);
                }
            }
        });
    }

    /**
     * Builds the service on the member-aware Retrofit from Utils with the identity, plus one
     * interceptor.
     */
    private LiveEventService createApi(Identity identity) {
        Interceptor[] interceptors = new Interceptor[]{
                new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        // The key is read again on each request, so every call carries the current
                        // credential key in the X-App-Token header.
                        Request request = chain.request().newBuilder()
                                .addHeader("X-App-Token", Credential.getKey())
                                .build();

                        return chain.proceed(request);
                    }
                }
        };

        return Utils.createMemberRetrofit("https://api.example", identity, interceptors).create(LiveEventService.class);
    }

    /**
     * Picks the frame size and the front and back display orientations. The orientation of each
     * camera is looked up separately, and a lookup failure is rethrown only for the camera the
     * config selects, so a device missing the other camera can still prepare.
     */
    private CameraConfig buildCameraSettings(Context context, StreamConfig config) throws Exception {
        CameraConfig cameraConfig = CameraConfig.create();
        cameraConfig.setCamera(config.getCamera());
        // Only Resolution._720p selects 1280 by 720; every other value gets 1920 by 1080.
        if (config.getHighestResolution() == Resolution._720p) {
            cameraConfig.setFrameSize(new FrameSize(1280, 720));
        } else {
            cameraConfig.setFrameSize(new FrameSize(1920, 1080));
        }
        cameraConfig.setFlipHorizontally(config.getFrontCameraFlipHorizontally());

        try {
            // degreesToFlag returns 16, 32, 64 or 128, so OR-ing in 1 sets a bit that none of
            // those flags use.
            cameraConfig.setFrontDisplayOrientation(1 | getDisplayOrientation(context, getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT)));
        } catch (Exception e) {
            // A failure for the unselected camera is swallowed and its orientation is left unset.
            if (config.getCamera() == Camera.CameraInfo.CAMERA_FACING_FRONT) throw e;
        }

        try {
            cameraConfig.setBackDisplayOrientation(getDisplayOrientation(context, getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK)));
        } catch (Exception e) {
            if (config.getCamera() == Camera.CameraInfo.CAMERA_FACING_BACK) throw e;
        }

        return cameraConfig;
    }

    /**
     * Fills a fresh CameraInfo from Camera.getCameraInfo; its exceptions propagate to
     * buildCameraSettings.
     */
    private Camera.CameraInfo getCameraInfo(int facing) throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        //noinspection ResourceType
        Camera.getCameraInfo(facing, info);
        return info;
    }

    /**
     * Combines the display rotation with the sensor orientation. For example, a back camera with
     * orientation 90 on a display at rotation 0 gives (90 - 0 + 360) % 360 = 90, which maps to
     * flag 32. A front camera with orientation 270 at rotation 90 gives (270 + 90) % 360 = 0, then
     * (360 - 0) % 360 = 0, which maps to flag 16.
     */
    private int getDisplayOrientation(Context context, Camera.CameraInfo info) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            // Any unknown rotation value is treated as 0 degrees.
            default:
                break;
        }

        int result;
        // For the front camera the angle is mirrored, so the sum is subtracted from 360; the outer
        // % 360 turns 360 back into 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Adding 360 keeps the value non-negative, for example orientation 0 at rotation 270
            // gives (0 - 270 + 360) % 360 = 90.
            result = (info.orientation - degrees + 360) % 360;
        }


        return degreesToFlag(result);
    }

    /**
     * Maps the four right angles to their flags; any other value gets the same flag as 0.
     */
    private int degreesToFlag(int degrees) {
        switch (degrees) {
            case 0:
                return 16;
            case 180:
                return 64;
            case 270:
                return 128;
            case 90:
                return 32;
            default:
                return 16;
        }
    }

    /**
     * Maps HTTP error codes to stream exceptions. 401, 404 and 423 get their own types, and 400
     * counts as a rejected request. 403, 409 and codes outside 5xx count as internal, so 302 or
     * 418 become InternalException, while 503 becomes ServerException(503).
     */
    private Exception toException(Response response) {

        switch (response.code()) {
            case 400:
                return new StreamException.RequestRejectedException(new IllegalArgumentException());
            case 401:
                return new StreamException.UnauthorizedException();
            case 403:
                return new StreamException.InternalException();
            case 404:
                return new StreamException.NotFoundException();
            case 409:
                return new StreamException.InternalException();
            case 422:
                // A 422 becomes LiveCountLimitException only when the error body yields a live id;
                // an unparsable body or one without an id counts as a rejected request.
                ErrorResponse errorResponse = parseErrorBody(response.errorBody());
                if (errorResponse == null || TextUtils.isEmpty(errorResponse.parseLiveId())) {
                    return new StreamException.RequestRejectedException(new IllegalArgumentException());
                }
                return new StreamException.LiveCountLimitException(errorResponse.parseLiveId());
            case 423:
                return new StreamException.UnavailableException();
            default:
                // Only 500 through 599 carry the code as a server error.
                if (response.code() >= 500 && response.code() < 600) {
                    return new StreamException.ServerException(response.code());
                } else {
                    return new StreamException.InternalException();
                }
        }
    }

    /**
     * Returns an empty ErrorResponse when parsing throws, and whatever Moshi returns otherwise,
     * which can be null; toException handles both through its null and empty-id check.
     */
    private ErrorResponse parseErrorBody(ResponseBody responseBody) {
        Moshi moshi = new Moshi.Builder().build();
        ErrorResponse errorResponse = null;

        try {
            // Parses a clone of the body's buffer, leaving the buffer itself unread.
            errorResponse = moshi.adapter(ErrorResponse.class).fromJson(responseBody.source().buffer().clone());
        } catch (IOException | JsonDataException e) {
            e.printStackTrace();
            errorResponse = new ErrorResponse();
        }

        return errorResponse;
    }

    /**
     * Everything except interruptions and expired events is retried, including unauthorized,
     * occupied-stream and server errors.
     */
    private boolean isRetryable(Exception e) {
        return !(e instanceof StreamException.InterruptedException ||
                e instanceof StreamException.EventExpiredException);
    }

    /**
     * Splits the token on dots, base64-decodes the second segment, and reads member_id from its
     * JSON. A JSON error, including a missing key, leaves the result null, which fetchAndConnect
     * treats as unauthorized.
     */
    private String extractMemberId(String token) {
        String[] splitToken = token.split("\\.");
        String payload = splitToken[1];

        String memberId = null;

        try {
            String payloadStr = ByteString.decodeBase64(payload).utf8();

            // JSONObject.getString throws JSONException when the key is absent, which lands in the
            // catch below.
            JSONObject json = new JSONObject(payloadStr);
            memberId = json.getString("member_id");

        } catch (JSONException e) {
            // ignore
        }

        return memberId;
    }

    /**
     * Forwards surface events to whichever streamer is current; the null checks matter because
     * stop clears the field while the view may still send callbacks.
     */
    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (cameraStreamer != null) cameraStreamer.setSurface(surface, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (cameraStreamer != null) cameraStreamer.setSurfaceSize(width, height);
        }

        // With a streamer present, it releases the camera and returns false, which tells
        // TextureView not to release the SurfaceTexture itself.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (cameraStreamer != null) {
                cameraStreamer.releaseCamera(true);
                return false;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // ignore
        }
    };

    /**
     * Turns the streamer's callbacks into completions of connectTask and disconnectTask, plus
     * state changes and listener errors.
     */
    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onOpenConnectionResult(Exception e, String errorCode) {
            if (DEBUG) {
                Log.d(TAG, "onOpenConnectionResult: " + e + ", " + errorCode);
            }

            // An open counts as successful only when there is no exception and the error code is
            // empty.
            if (e == null && TextUtils.isEmpty(errorCode)) {
                state = StreamManager.STATE_STREAMING;
                connectTask.trySetResult(streamId);
            } else {
                // A failed open also completes any pending close, so a disconnect waiting on this
                // attempt does not stay pending.
                if (disconnectTask != null) {
                    disconnectTask.trySetResult(null);
                }

                if (interrupted) {
                    connectTask.trySetException(new StreamException.InterruptedException());
                } else {
                    Exception exception = null;

                    // Without an error code, the throwable is classified by HttpTaskError; the
                    // Integer.MIN_VALUE result is treated as internal and every other result as a
                    // network error.
                    if (errorCode == null) {
                        if (HttpTaskError.getThrowableMappingId(null, e) == Integer.MIN_VALUE) {
                            exception = new StreamException.InternalException();
                        } else {
                            exception = new StreamException.NetworkException(e);
                        }
                    } else {

                        // The code string is parsed as an integer. 4008 becomes
                        // EventExpiredException, which isRetryable refuses, while 4004 and any
                        // other code stay retryable.
                        switch (Integer.parseInt(errorCode)) {
                            case 4004:
                                exception = new StreamException.StreamOccupiedException();
                                break;
                            case 4008:
                                exception = new StreamException.EventExpiredException();
                                break;
                            default:
                                exception = new StreamException.ServerException(errorCode);
                        }
                    }

                    connectTask.trySetException(exception);
                }
            }
        }

        // Handles only the first write error per publish. It marks the session interrupted so no
        // retry follows, closes without force, and only once that close succeeds returns to
        // PREPARED and reports a NetworkException with the stream id to the listeners.
        @Override
        public void onWriteError(final Exception e) {
            if (DEBUG) {
                Log.d(TAG, "onWriteError: " + e.getMessage());
            }

            // The flag is cleared only by startPublishing, so later write errors in the same
            // publish are ignored.
            if (!writeFailed) {
                writeFailed = true;
                interrupted = true;
                state = 5;

                closeConnection(false).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        state = StreamManager.STATE_PREPARED;
                        notifyError(eventListeners, new StreamException.NetworkException(e), streamId);
                    }
                });
            }
        }

        // The numeric result is only logged; any close result completes the pending close as a
        // success.
        @Override
        public void onCloseConnectionResult(int result) {
            if (DEBUG) {
                Log.d(TAG, "onCloseConnectionResult: " + result);
            }

            if (disconnectTask != null) {
                disconnectTask.trySetResult(null);
            }
        }
    };
}
