/*
 * Holds one stream's identity and a renderer view built on demand. Each constructor sets streamId
 * to "LOCAL_STREAM_ID" followed by the next GlobalState.idBase value, taken under sessionLock, so
 * stream ids and request ids share one counter. getView builds a SurfaceViewRenderer from the
 * stored Context on its first call, with aspect-fit scaling, and returns that same instance
 * afterwards.
 */
package com.milatro.video;

import app.network.GlobalState;

import android.content.Context;

import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class MilatroStream {
    /**
     * Public fields only, filled in by whatever code produces the stats and passed to
     * MilatroStreamStatsListener.onCallStats.
     */
    public static class MilatroStreamStats {
        public double timeStamp;
        public int packetsReceived;
        public int packetsLost;
        public int bytesReceived;

        public MilatroStreamStats() {

        }
    }

    public static enum StreamState {
        UNKNOWN,
        OPENING,
        ACTIVE,
        CLOSING,
        DESTROYED,
        LOCAL,
        BLOCKED;
    }


    public interface MilatroStreamListener {
        void onStreamMediaAvailable(MilatroStream stream);
    }

    public interface MilatroStreamStatsListener {
        void onCallStats(MilatroStreamStats stats);
    }

    public String userId;
    public String customId;
    public String streamId;
    public SurfaceViewRenderer view;
    public MilatroRoom room;

    public Context context;

    public MilatroStream(Context context) {
        new JSONObject();
        StreamState state = StreamState.UNKNOWN;
        synchronized (GlobalState.sessionLock) {
            // If idBase was 41, the counter becomes 42 and the id becomes "LOCAL_STREAM_ID42", so
            // no request can use 42 afterwards.
            this.streamId = "LOCAL_STREAM_ID" + (++GlobalState.idBase);
        }

        this.context = context;
    }

    /**
     * config must be non-null, since its audio and video fields are read directly.
     */
    public MilatroStream(Context context, MilatroVideoTrack.Options config) {
        new JSONObject();
        StreamState state = StreamState.UNKNOWN;
        synchronized (GlobalState.sessionLock) {
            this.streamId = "LOCAL_STREAM_ID" + (++GlobalState.idBase);
        }

        this.context = context;

        boolean audioEnable = config.audio;
        boolean videoEnable = config.video;
    }

    public void setStreamListener(MilatroStreamListener listener) {

    }

    public String getId() {
        return this.streamId;
    }

    public MilatroRoom getRoom() {
        return this.room;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getCustomId() {
        return this.customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public SurfaceViewRenderer getView() {
        // There is no locking here, so calls from two threads at once could each build a renderer.
        if (view == null) {
            view = new SurfaceViewRenderer(context);
            view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        }
        return view;
    }

    public void renderView(boolean local) {
        if (this.room != null) {

        }
    }

    public void mute(boolean mute) {
        if (this.room != null) {
        }
    }

    public void enableVideo(boolean enable) {
        if (this.room != null) {
        }
    }

    public void switchCamera() {
        if (this.room != null) {

        }
    }

    public void getStats(MilatroStreamStatsListener listener) {
        if (this.room != null) {

        }
    }

}
