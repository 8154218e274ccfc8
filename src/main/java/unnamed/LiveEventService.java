package unnamed;

import io.straas.android.sdk.streaming.LiveEventConfig;
import io.straas.android.sdk.streaming.internal.LiveEventStatus;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The live-event API.
 */
interface LiveEventService {

    @POST("live_events")
    Call<LiveEvent> createLiveEvent(@Body CreateEventRequest request);

    @GET("live_events/{id}")
    Call<LiveEvent> getLiveEvent(@Path("id") String id, @Query("key") String key);

    @PUT("live_events/{id}")
    Call<LiveEvent> updateLiveEventStatus(@Path("id") String id, @Body StatusRequest request);

    class CreateEventRequest {
        final String title;
        final String synopsis;

        CreateEventRequest(LiveEventConfig config) {
            title = config.getTitle();
            synopsis = config.getSynopsis();
        }
    }

    class StatusRequest {
        final LiveEventStatus status;

        StatusRequest(LiveEventStatus status) {
            this.status = status;
        }
    }

    /** The body of a 422: the live id of the member's event that has not ended. */
    class ErrorResponse {
        String live_id;

        String parseLiveId() {
            return live_id;
        }
    }

    class LiveEvent {
        String id;
        Owner owner;
        LiveEventStatus status;
        String stream_server_url;
        String stream_key;
        String embed_url;

        static class Owner {
            String id;
        }
    }
}
