/*
 * Keeps the room's state in fields (tiles by stream id, chat, users, vote counts, files, screen
 * share, zoom, player) and redraws each panel from them with render methods that return while root
 * is null. That way onCreateView can replay them all once a view exists. applyMode picks the video
 * area from mode, surfaceLayoutView.visible and tilesShown, and syncs the tile subscriptions.
 * Tiles, screen share and zoom each keep a subscription only while it still matches the wanted
 * stream, and stop any that arrive late. Actions leave through HomeActivity.sendCmd or
 * EventUserList posts, and file commands arrive as EventEditRoom.
 */
package com.valleno.core.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.valleno.core.Iinterface.HomeInterface;
import com.valleno.core.R;
import com.valleno.core.activity.HomeActivity;
import com.valleno.core.activity.ImagePagerActivity;
import com.valleno.core.bean.UsersBean;
import com.valleno.core.event.EventEditRoom;
import com.valleno.core.event.EventUserList;
import com.valleno.core.utils.ConstUtil;
import com.valleno.core.utils.PublicationUtils;
import com.valleno.core.utils.common.SP;
import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.OwtError;
import com.valleno.sdk.conference.RemoteMixedStream;
import com.valleno.sdk.conference.RemoteStream;
import com.valleno.sdk.conference.Subscription;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The meeting room's page in HomeActivity: the videos (the server's mixed video in layout 0, one
 * tile per remote video in layouts 1-7, or the monitor list) and the panels that the toolbar and
 * the "more" menu open over them (switchFragment's index: 0 chat, 1 room settings, 2 vote,
 * 3 participants, 5 screen share, 8 whiteboard, 9 pull streams, 10 note, 11 player, 12 roll call,
 * 14 review meeting, 15 horn, 17 groups; 4, 6, 7, 13 and 16 show their title). Every public method
 * may be called from any thread, and before the view exists or after it is gone: the data is kept
 * and drawn on the main thread while the view is there.
 */
public class VideoFragment extends Fragment implements HomeInterface {

    /** How the activity gets this page's renderers. */
    public interface VideoFragmentListener {
        /**
         * Called from onCreateView each time a view is built, since each view brings new
         * renderers, and from setListener when a view already exists.
         */
        void onRenderer(SurfaceViewRenderer mixed, SurfaceViewRenderer sip);
    }

    /**
     * The three values of mode. mode stays -1 until onCreateView first picks MIXED or TILES from
     * the saved layout.
     */
    private static final int MIXED = 0, TILES = 1, MONITORING = 2;
    /** Most tiles shown for each layout row 0-7 (the room's videosLayout 0, 1, 2, 3, 4, 6, 8, 10). */
    private static final int[] LAYOUT_TILES = {0, 1, 2, 3, 4, 6, 8, 10};
    /** Room switches of the settings panel, labelled by R.array.mhd_fragment_setting_labels. */
    private static final String[] SETTING_KEYS = {"limitAllMessage", "limitAllAudio", "limitAllVideo",
            "limitOnMic", "limitOnSs", "limitHost", "limitWhisper", "limitMixedStream", "ledNote", "hostSyn"};
    /**
     * Lower-case file types that openFile sends to the player instead of the whiteboard, matched
     * against fileType or the url's extension.
     */
    private static final String[] MEDIA = {"mp4", "mp3", "m4a", "wav", "webm", "mov", "avi", "flv", "m3u8"};

    /** HomeActivity drops server commands while this is false. */
    public boolean EnablerCmd = true;
    /** True once this page's view is gone; HomeActivity then drops commands in layout 0. */
    public boolean mixedSurface;
    public boolean isClickShow = true;
    /**
     * This page's own copy of the room, replaced only by non-null rooms from initInit and
     * initEditRoomInit. renderSettings reads it, while room() prefers HomeActivity.jsonRoom
     * whenever an activity is attached.
     */
    public JSONObject jsonRoom = new JSONObject();
    /** How many tile subscriptions are live, shown in tv_connectId. */
    public int connectId;
    /**
     * Until onCreateView replaces it with the layout's view, this is the detached TextView made in
     * onAttach, so writes to it land nowhere visible.
     */
    public TextView tv_connectId;
    /** The participants' rows, the video tiles' rows and the screen share's renderer box. */
    public ViewGroup clContentLeft, spacesSv1, spaceSv2;
    /** The groups panel; set once the view exists. */
    public GroupPanel groupFragment;
    /**
     * Its views are set in onCreateView; until then render returns without drawing.
     */
    public MonitoringPanel monitoringFragment = new MonitoringPanel();
    public SurfaceLayoutView surfaceLayoutView = new SurfaceLayoutView();

    /**
     * Target of ui() for calls that come from other threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VideoFragmentListener listener;
    /**
     * Kept across view recreation, so a rebuilt view shows the same mode as before.
     */
    private int mode = -1;
    /**
     * Set by isVideos. It only hides the tile grid: syncTiles and the subscriptions ignore it.
     */
    private boolean tilesShown = true;
    /**
     * Insertion order is the grid order, so tiles keep their places as others come and go.
     */
    private final Map<String, Tile> tiles = new LinkedHashMap<>();
    /**
     * Every message since the last clearMsg, kept while no view exists and redrawn in full each
     * time.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    /**
     * Replaced wholesale by userList and onJoin, and changed in place by onLeave and editUser.
     */
    private List<UsersBean> users = new ArrayList<>();
    private String roomMaxUsers = "";
    /**
     * The current vote as set by the last createVote. voteCounts maps each option to its answer
     * count, in the order each option was first answered.
     */
    private JSONObject vote;
    private final Map<String, Integer> voteCounts = new LinkedHashMap<>();
    /**
     * The room's files, at most one entry per id after each EventEditRoom.
     */
    private final List<JSONObject> files = new ArrayList<>();
    private JSONObject wbFileJson;
    /**
     * ssStream and zoomStream name the stream wanted now. A subscribe callback for any other
     * stream stops its subscription rather than keeping it.
     */
    private RemoteStream ssStream;
    private Subscription ssSubscription;
    private RemoteStream zoomStream;
    private Subscription zoomSubscription;
    /**
     * Volatile because getPlayer may read it from a thread other than main, while it is only
     * written on the main thread or in onDestroy.
     */
    private volatile SimpleExoPlayer player;
    /**
     * Wall-clock milliseconds at which the roll call started here ends; 0 or any past time means
     * none is running.
     */
    private long rollcallEndAt;
    /**
     * The index of the visible panel, or -1 when none shows.
     */
    private int openPanel = -1;

    /**
     * Non-null from the end of onCreateView until onDestroyView. Every render and view change
     * checks it first.
     */
    private View root;
    private FrameLayout mixedBox, zoomBox;
    private SurfaceViewRenderer mixedRenderer, sipRenderer, zoomRenderer, ssRenderer;
    private TextView tvMonitor, zoomName, panelTitle, ssName, wbTitle, noteText, itemText;
    private View panelBox;
    /**
     * One slot for each panel index 0 to 17, all built by onCreateView whether or not a panel has
     * content.
     */
    private final View[] panels = new View[18];
    private LinearLayout chatList, settingsBox, voteBox, wbFiles, pullList, playerButtons, rollcallButtons, hornButtons;
    private ScrollView wbFilesScroll;
    private EditText chatInput, rollcallLen, hornText;
    private Button rollcallStart, rollcallStop;
    private TextView usersTitle;
    private WebView wbView, reviewView;
    private SurfaceView playerSurface;

    /** The groups panel (17): the countdown HomeActivity writes and the groups of HomeActivity.groupList. */
    public static class GroupPanel {
        /**
         * Public so HomeActivity can write its countdown into it. It is null until panel 17 is
         * built.
         */
        public TextView tvGroupTime;
        LinearLayout groups;
    }

    /** The monitoring layout: the user's monitors (jsonUser.mvs) and the current time. */
    public class MonitoringPanel {
        /**
         * The monitoring layout's container, its clock text and the list of monitor rows.
         */
        View box;
        TextView tvTime;
        LinearLayout list;

        /** Shows the monitor list the activity keeps in jsonUser.mvs. */
        public void getMvsData() {
            // Deferred through ui(), so a call from a worker thread redraws on the main thread.
            ui(this::render);
        }

        /** Shows the current time; called each second from a timer thread. */
        public void showMvsDate() {
            ui(() -> {
                if (tvTime != null) {
                    tvTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                }
            });
        }

        /**
         * Reads jsonUser's "mvs" as a JSON array string and adds one row per object, labelled by
         * name, else id. For example, '[{"id":"7"}]' shows one row "7". A missing key parses as
         * "[]" and shows an empty list.
         */
        void render() {
            HomeActivity home = home();
            if (root == null || home == null || home.jsonUser == null) {
                return;
            }
            // Cleared before parsing, so invalid JSON leaves the list empty rather than stale.
            list.removeAllViews();
            try {
                JSONArray mvs = new JSONArray(home.jsonUser.optString("mvs", "[]"));
                for (int i = 0; i < mvs.length(); i++) {
                    JSONObject mv = mvs.optJSONObject(i);
                    if (mv != null) {
                        list.addView(text(mv.optString("name", mv.optString("id"))));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** The tile layout's visibility. */
    public class SurfaceLayoutView {
        /**
         * False hides the tile grid, and through applyMode also stops the tile subscriptions (the
         * tiles themselves are kept).
         */
        boolean visible = true;

        public void visSurface(boolean visible) {
            ui(() -> {
                this.visible = visible;
                // Mixed video may be subscribed only when the saved layout is 0.
                applyMode(SP.getLayout(0) == 0);
            });
        }
    }

    /** One remote video: its renderer, name and subscription. */
    private static class Tile {
        RemoteStream stream;
        SurfaceViewRenderer renderer;
        TextView name;
        FrameLayout view;
        Subscription subscription;
        /**
         * True from the moment syncTiles hands the tile to HomeActivity until a subscribe result
         * arrives. It keeps syncTiles from asking twice, and stopTiles clears it so a late result
         * is stopped.
         */
        boolean pending;
    }

    private static class ChatMessage {
        /**
         * Kind 0 is text, 1 an image and 2 a file; json is the whole envelope, including userName
         * and "o".
         */
        final int kind;
        final JSONObject json;

        ChatMessage(int kind, JSONObject json) {
            this.kind = kind;
            this.json = json;
        }
    }

    // ------------------------------------------------------------------ lifecycle

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // HomeActivity's disconnect handler writes it without a null check, even before the view exists.
        if (tv_connectId == null) {
            tv_connectId = new TextView(context);
        }
        // Routes the activity's stream events to this page from attach time on, even before a view
        // exists.
        home().setHomeInterface(this);
        // Registered for the page's whole attachment, so file commands are collected into files
        // even while no view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        if (home() != null) {
            home().setHomeInterface(null);
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mhd_fragment_video, container, false);
        Context c = v.getContext();
        mixedBox = v.findViewById(R.id.mhd_frag_mixed);
        zoomBox = v.findViewById(R.id.mhd_frag_zoom);
        spacesSv1 = v.findViewById(R.id.mhd_frag_tiles);
        tv_connectId = v.findViewById(R.id.mhd_frag_connect_id);
        tvMonitor = v.findViewById(R.id.mhd_frag_monitor);
        zoomName = v.findViewById(R.id.mhd_frag_zoom_name);
        panelBox = v.findViewById(R.id.mhd_frag_panel);
        panelTitle = v.findViewById(R.id.mhd_frag_panel_title);
        monitoringFragment.box = v.findViewById(R.id.mhd_frag_monitoring);
        monitoringFragment.tvTime = v.findViewById(R.id.mhd_frag_mvs_time);
        monitoringFragment.list = v.findViewById(R.id.mhd_frag_mvs);
        v.findViewById(R.id.mhd_frag_panel_close).setOnClickListener(view -> hideAllFragment());

        mixedRenderer = new SurfaceViewRenderer(c);
        // The SIP renderer is added after the mixed one, so when it is shown it covers the mixed
        // video.
        mixedBox.addView(mixedRenderer, new FrameLayout.LayoutParams(-1, -1));
        sipRenderer = new SurfaceViewRenderer(c);
        sipRenderer.setVisibility(View.GONE);
        mixedBox.addView(sipRenderer, new FrameLayout.LayoutParams(-1, -1));
        zoomRenderer = new SurfaceViewRenderer(c);
        // Index 0 puts the zoomed video beneath the zoom box's other children, such as the name
        // text.
        zoomBox.addView(zoomRenderer, 0, new FrameLayout.LayoutParams(-1, -1));
        // A tap anywhere on the zoomed video closes it and stops its subscription.
        zoomBox.setOnClickListener(view -> closeZoom());

        FrameLayout body = v.findViewById(R.id.mhd_frag_panel_body);
        // All panels are built once and hidden; switchFragment only changes which one is visible.
        for (int i = 0; i < panels.length; i++) {
            panels[i] = buildPanel(i, c);
            panels[i].setVisibility(View.GONE);
            body.addView(panels[i], new FrameLayout.LayoutParams(-1, -1));
        }

        root = v;
        // Tells HomeActivity the view exists again, so it no longer drops commands in layout 0.
        mixedSurface = false;
        // Only a first view picks the mode from the layout; a recreated view keeps the earlier
        // mode.
        if (mode < 0) {
            mode = SP.getLayout(0) == 0 ? MIXED : TILES;
        }
        // Replays everything gathered while no view existed: counter, monitor flag, chat,
        // settings, vote, users, whiteboard, note, groups and monitors.
        setConnectId(connectId);
        setTvMonitor();
        renderChat();
        renderSettings();
        renderVote();
        renderUsers();
        renderWb();
        renderNote();
        renderGroups();
        monitoringFragment.render();
        // The new view brings new renderers, so the listener is handed them again.
        if (listener != null) {
            listener.onRenderer(mixedRenderer, sipRenderer);
        }
        // True lets the mixed video be subscribed when the mode is MIXED.
        applyMode(true);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Tile renderers belong to the old view, so the tiles are stopped and dropped; the next
        // view builds fresh ones.
        stopTiles(true);
        stopSs();
        closeZoom();
        // Cleared only after the stops above, so stopTiles and closeZoom can still clear the old
        // views.
        root = null;
        groupFragment = null;
        openPanel = -1;
        mixedSurface = true;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The player outlives the view and is released only here or by releasePlayer, so playback
        // continues while the view is rebuilt.
        releasePlayerNow();
        super.onDestroy();
    }

    public void setListener(VideoFragmentListener listener) {
        // Kept even without a view; onCreateView hands over the renderers later in that case.
        ui(() -> {
            this.listener = listener;
            if (root != null && listener != null) {
                listener.onRenderer(mixedRenderer, sipRenderer);
                // Re-applies the mode now that a listener has renderers, allowing mixed video only
                // in layout 0.
                applyMode(SP.getLayout(0) == 0);
            }
        });
    }

    public void showToast(String msg) {
        if (home() != null) {
            home().showToast(msg);
        }
    }

    // ------------------------------------------------------------------ videos

    /** 0: the mixed video (split false) or the tiles (split true). */
    public void showVideos(boolean split) {
        ui(() -> {
            mode = split ? TILES : MIXED;
            applyMode(true);
        });
    }

    /** As showVideos(split); value is always 0 here (the monitoring value 1 goes to initVideosLayout). */
    public void initVideos(int value, boolean split) {
        showVideos(split);
    }

    /** "monitoring" shows the monitor list in place of the videos. */
    public void initVideosLayout(String layout) {
        ui(() -> {
            // Any other layout string is ignored and the mode is unchanged.
            if ("monitoring".equals(layout)) {
                mode = MONITORING;
                // False keeps the mixed video from being subscribed. Since the mode is no longer
                // TILES, applyMode stops the tile subscriptions.
                applyMode(false);
            }
        });
    }

    /** Whether the tile layout has videos to show. */
    public void isVideos(boolean has) {
        ui(() -> {
            // Only the grid's visibility follows this; syncTiles still runs in tile mode.
            tilesShown = has;
            applyMode(false);
        });
    }

    public void showVideosSurface(boolean show) {
        isVideos(show);
    }

    /** Subscribes what the current layout shows: the tiles, or (in layout 0) the mixed video. */
    public void subscribeStreams() {
        // Layout 0 is the only case in which the mixed video may be subscribed.
        ui(() -> applyMode(SP.getLayout(0) == 0));
    }

    /** Stops the tiles' subscriptions and drops the tiles. */
    public void vStop() {
        // Drops the tiles and releases their renderers, so the next sync builds new tiles.
        ui(() -> stopTiles(true));
    }

    /** Stops the tiles' subscriptions; subscribeStreams starts them again. */
    public void vSubStop() {
        // Keeps the tiles and renderers, so a later sync subscribes the same renderers again.
        ui(() -> stopTiles(false));
    }

    /** Stops the screen share and the zoomed video. */
    public void confStop() {
        ui(() -> {
            stopSs();
            // Redrawn after stopSs, so panel 5 loses its renderer at once.
            renderSs();
            closeZoom();
        });
    }

    public void mixedStop() {
        if (home() != null) {
            home().mixedStop();
        }
    }

    /** The host cleared this video from the screen. */
    public void removeVideo(String streamID) {
        ui(() -> {
            // If tileStreams still lists the stream, the next syncTiles adds it back.
            removeTile(streamID);
            layoutTiles();
        });
    }

    @Override
    public void onStreamAdded(RemoteStream remoteStream) {
        // Re-syncs the tiles to pick up the new stream; false means the mixed video is never
        // subscribed from here.
        ui(() -> applyMode(false));
    }

    @Override
    public void onEnded(RemoteStream remoteStream) {
        ui(() -> {
            // Only the tile and zoom are handled here. The screen share has its own observer,
            // added in sScreenSharing.
            removeTile(remoteStream.id());
            layoutTiles();
            if (remoteStream == zoomStream) {
                closeZoom();
            }
        });
    }

    /** Subscribes remoteStream for a tile and shows it in the tile's renderer. */
    @Override
    public void showVideo(RemoteStream remoteStream, SurfaceViewRenderer renderer) {
        // The subscribe request starts on the caller's thread; only its results are moved to the
        // main thread.
        HomeActivity home = home();
        if (home == null || home.conferenceClient == null) {
            return;
        }
        home.conferenceClient.subscribe(remoteStream, null, new ActionCallback<Subscription>() {
            @Override
            public void onSuccess(Subscription subscription) {
                ui(() -> {
                    Tile tile = tiles.get(remoteStream.id());
                    // The result is stale if the tile is gone, was rebuilt with another renderer,
                    // or is no longer pending because stopTiles ran. Stopping it keeps no orphan
                    // subscription running.
                    if (tile == null || tile.renderer != renderer || !tile.pending) {
                        subscription.stop();
                        return;
                    }
                    tile.pending = false;
                    tile.subscription = subscription;
                    remoteStream.attach(renderer);
                    // Tiles always start unmuted here, following the activity's isSpeaker,
                    // whatever mute an earlier mySubscriptionVoice gave.
                    speaker(subscription, false);
                    // Counts one more live tile subscription. removeTile subtracts one and
                    // stopTiles resets the count to 0.
                    setConnectId(connectId + 1);
                });
            }

            @Override
            public void onFailure(OwtError error) {
                ui(() -> {
                    Tile tile = tiles.get(remoteStream.id());
                    // Clearing pending lets the next syncTiles ask for this tile again.
                    if (tile != null && tile.renderer == renderer) {
                        tile.pending = false;
                    }
                });
            }
        });
    }

    /** Shows the stream HomeActivity named in zoomStreamID over the videos; a tap closes it. */
    public void showZoomSubscribe() {
        ui(() -> {
            HomeActivity home = home();
            if (root == null || home == null || home.conferenceClient == null) {
                return;
            }
            // Does nothing if zoomStreamID names no known stream, leaving any current zoom as it
            // is.
            RemoteStream stream = home.getRemoteStreamByID(home.zoomStreamID);
            if (stream == null) {
                return;
            }
            // Stops any earlier zoom first, so at most one zoom subscription runs.
            closeZoom();
            zoomStream = stream;
            zoomName.setText(home.zoomUserName);
            zoomBox.setVisibility(View.VISIBLE);
            home.conferenceClient.subscribe(stream, null, new ActionCallback<Subscription>() {
                @Override
                public void onSuccess(Subscription subscription) {
                    ui(() -> {
                        // Stale if the zoom was closed or replaced, or the view is gone, while the
                        // subscription was pending.
                        if (zoomStream != stream || root == null) {
                            subscription.stop();
                            return;
                        }
                        zoomSubscription = subscription;
                        stream.attach(zoomRenderer);
                        speaker(subscription, false);
                    });
                }

                // On failure the zoom box stays shown without video until a tap closes it.
                @Override
                public void onFailure(OwtError error) {
                }
            });
        });
    }

    /** The shared screen: subscribed and shown in panel 5 until it ends. */
    public void sScreenSharing(RemoteStream remoteStream) {
        ui(() -> {
            HomeActivity home = home();
            // Runs before the null checks, so a new share always drops the old one even if it
            // cannot be subscribed.
            stopSs();
            if (home == null || home.conferenceClient == null) {
                return;
            }
            ssStream = remoteStream;
            // Only the current share reacts to its end; an ended earlier share is ignored by the
            // ssStream check.
            remoteStream.addObserver(new com.valleno.sdk.base.RemoteStream.StreamObserver() {
                @Override
                public void onEnded() {
                    ui(() -> {
                        if (ssStream == remoteStream) {
                            sScreenSharing();
                        }
                    });
                }

                @Override
                public void onUpdated() {
                }
            });
            home.conferenceClient.subscribe(remoteStream, null, new ActionCallback<Subscription>() {
                @Override
                public void onSuccess(Subscription subscription) {
                    ui(() -> {
                        // A share replaced or stopped while pending stops its subscription here.
                        if (ssStream != remoteStream) {
                            subscription.stop();
                            return;
                        }
                        ssSubscription = subscription;
                        speaker(subscription, false);
                        // Attaches the renderer now that a subscription exists.
                        renderSs();
                    });
                }

                @Override
                public void onFailure(OwtError error) {
                }
            });
            // Shows the sharer's name at once; the renderer is added only once subscribed.
            renderSs();
        });
    }

    /** The screen share ended: stops it and closes its panel. */
    public void sScreenSharing() {
        ui(() -> {
            stopSs();
            renderSs();
            // Only the screen-share panel is closed; any other open panel stays.
            if (openPanel == 5) {
                hideAllFragment();
            }
        });
    }

    /** true mutes the screen share, false lets it play as the speaker allows. */
    public void ssSpeaker(boolean mute) {
        ui(() -> {
            // Has no effect before the subscription arrives, which then starts unmuted by the
            // speaker rule.
            if (ssSubscription != null) {
                speaker(ssSubscription, mute);
            }
        });
    }

    /** Applies the speaker to the tiles and the zoomed video (true mutes them). */
    public void mySubscriptionVoice(boolean mute) {
        ui(() -> {
            // The screen share is not included here; ssSpeaker sets it on its own.
            for (Tile tile : tiles.values()) {
                if (tile.subscription != null) {
                    speaker(tile.subscription, mute);
                }
            }
            if (zoomSubscription != null) {
                speaker(zoomSubscription, mute);
            }
        });
    }

    /** The page shows no preview of this user's own camera (the publish callback hands it none). */
    public void hideLocalSurface() {
    }

    /** A SIP stream was added or removed; on "del" its renderer is hidden. */
    public void sipStream(JSONObject json) {
        // Read on the caller's thread; only the view change is posted.
        JSONObject o = json.optJSONObject("o");
        ui(() -> {
            // Only act "del" changes anything here; any other act leaves sipRenderer as it is.
            if (root != null && o != null && "del".equals(o.optString("act"))) {
                sipRenderer.setVisibility(View.GONE);
            }
        });
    }

    public void setTvMonitor() {
        ui(() -> {
            if (root != null) {
                // Shown only while the room's monitorModel is "1".
                tvMonitor.setVisibility("1".equals(room().optString("monitorModel")) ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** After a reconnect: asks the activity for the monitor list again. */
    public void initMonitoring() {
        if (home() != null) {
            home().getMvs();
        }
    }

    // ------------------------------------------------------------------ room and panels

    public void initInit(JSONObject jsonRoom) {
        ui(() -> {
            // A null room keeps the previous copy but still redraws.
            if (jsonRoom != null) {
                this.jsonRoom = jsonRoom;
            }
            renderSettings();
            renderNote();
            setTvMonitor();
            // Tile names are read again because hideVideoUserName may have changed.
            for (Tile tile : tiles.values()) {
                tile.name.setText(tileName(tile.stream));
            }
        });
    }

    public void initEditRoomInit(JSONObject jsonRoom) {
        ui(() -> {
            if (jsonRoom != null) {
                this.jsonRoom = jsonRoom;
            }
            renderSettings();
        });
    }

    /** Opens (show true) or closes panel index; item is the menu entry that opened it. */
    public void switchFragment(boolean show, int index, String item) {
        ui(() -> {
            // Out-of-range indexes and calls without a view are ignored.
            if (root == null || index < 0 || index >= panels.length) {
                return;
            }
            if (!show) {
                // Closing a panel that is not the open one does nothing.
                if (openPanel == index) {
                    hideAllFragment();
                }
                return;
            }
            // Hides every panel first, so only one shows at a time.
            for (View panel : panels) {
                panel.setVisibility(View.GONE);
            }
            openPanel = index;
            panels[index].setVisibility(View.VISIBLE);
            // The titles array is read at index, so it needs an entry for each of the 18 panels.
            panelTitle.setText(getResources().getStringArray(R.array.mhd_fragment_panel_titles)[index]);
            panelBox.setVisibility(View.VISIBLE);
            refreshPanel(index, item);
        });
    }

    public void hideAllFragment() {
        ui(() -> {
            // Reset even without a view. initSendView(0) is called each time as well.
            openPanel = -1;
            if (root != null) {
                panelBox.setVisibility(View.GONE);
            }
            if (home() != null) {
                home().initSendView(0);
            }
        });
    }

    /** The open panel, or null. */
    public View isImmobilization() {
        // Null while no view exists, even if a panel index is remembered.
        return root != null && openPanel >= 0 ? panels[openPanel] : null;
    }

    // chat

    /** A message to show: kind 0 text, 1 image, 2 file; msg is the sendCmd envelope. */
    public void initMsg(int kind, JSONObject msg) {
        ui(() -> {
            // Kept while no view exists; renderChat rebuilds every line each time.
            messages.add(new ChatMessage(kind, msg));
            renderChat();
        });
    }

    public void clearMsg() {
        ui(() -> {
            messages.clear();
            renderChat();
        });
    }

    public void limitWhisper() {
        // The chat has no private messages, so there is nothing to close.
    }

    // participants

    public void userList(List<UsersBean> list, String roomMaxUsers) {
        // Copied on the caller's thread before posting. The copy is shallow, so editUser's setters
        // change the same UsersBean objects the caller passed.
        List<UsersBean> copy = new ArrayList<>(list);
        ui(() -> {
            users = copy;
            this.roomMaxUsers = roomMaxUsers;
            renderUsers();
        });
    }

    public void onJoin(List<UsersBean> list) {
        // Replaces the whole list and keeps the last roomMaxUsers.
        List<UsersBean> copy = new ArrayList<>(list);
        ui(() -> {
            users = copy;
            renderUsers();
        });
    }

    public void onLeave(UsersBean usersBean) {
        ui(() -> {
            // Removes every entry with that id. Since getId returns "" for null, a leaving user
            // without an id removes all users without an id.
            for (Iterator<UsersBean> it = users.iterator(); it.hasNext(); ) {
                if (it.next().getId().equals(usersBean.getId())) {
                    it.remove();
                }
            }
            renderUsers();
        });
    }

    public void addSomeone() {
        // This method, renewalData and presidedOverLimit only redraw from the current list; type
        // is ignored.
        ui(this::renderUsers);
    }

    /** kind 0 onMic, 1 limitAudio, 2 name, 3 headImg, 5 publishAudio. */
    public void editUser(int kind, String userID, String value) {
        ui(() -> {
            // Updates every user with this id. Kind 4 and unknown kinds change nothing, but the
            // list is still redrawn.
            for (UsersBean user : users) {
                if (user.getId().equals(userID)) {
                    if (kind == 0) {
                        user.setOnMic(value);
                    } else if (kind == 1) {
                        user.setLimitAudio(value);
                    } else if (kind == 2) {
                        user.setName(value);
                    } else if (kind == 3) {
                        user.setHeadImg(value);
                    } else if (kind == 5) {
                        user.setPublishAudio(value);
                    }
                }
            }
            renderUsers();
        });
    }

    /** 0 a host was set, 1 the host was released. */
    public void renewalData(int type) {
        ui(this::renderUsers);
    }

    public void editHost() {
        ui(() -> {
            // Settings are redrawn too, because whether they can be changed depends on who is
            // host.
            renderUsers();
            renderSettings();
        });
    }

    public void presidedOverLimit() {
        ui(this::renderUsers);
    }

    public List<UsersBean> getUserList() {
        // A shallow copy: callers may change the list but share its UsersBean objects.
        return new ArrayList<>(users);
    }

    // vote

    /** createVote starts a vote, okVote counts one answer. */
    public void initStartVote(JSONObject jsonObject) {
        // Read on the caller's thread; a message without an "o" object does nothing.
        JSONObject o = jsonObject.optJSONObject("o");
        ui(() -> {
            if (o == null) {
                return;
            }
            if ("createVote".equals(o.optString("act"))) {
                // The vote is the nested "vote" object if present, else the whole message.
                vote = o.optJSONObject("vote") != null ? o.optJSONObject("vote") : o;
                // A new vote drops all earlier counts.
                voteCounts.clear();
            } else if ("okVote".equals(o.optString("act"))) {
                String option = o.optString("voteOption");
                Integer n = voteCounts.get(option);
                // For example, answers "A", "A", "B" give A 2 and B 1. An answer without
                // voteOption counts under "", and answers before any createVote are still counted.
                voteCounts.put(option, n == null ? 1 : n + 1);
            }
            renderVote();
        });
    }

    // whiteboard

    /** Runs fn(args) in the whiteboard page; arguments go in as JSON values. */
    public void doJs(String fn, Object... args) {
        // Builds the script on the caller's thread. For example, doJs("go", 3, "a\"b") gives
        // go(3,"a\"b"): strings are JSON-quoted, while numbers, booleans and JSON objects and
        // arrays go in as their JSON text.
        StringBuilder js = new StringBuilder(fn).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                js.append(',');
            }
            Object arg = args[i];
            if (arg == null || arg == JSONObject.NULL) {
                js.append("null");
            } else if (arg instanceof Number || arg instanceof Boolean || arg instanceof JSONObject || arg instanceof JSONArray) {
                js.append(arg);
            } else {
                js.append(JSONObject.quote(arg.toString()));
            }
        }
        String script = js.append(')').toString();
        ui(() -> {
            if (root != null) {
                // Dropped, not queued, when no view exists.
                wbView.evaluateJavascript(script, null);
            }
        });
    }

    /** The whiteboard's file changed; json carries it as "wbFile". */
    public void wbFile(JSONObject json) {
        ui(() -> {
            // A missing "wbFile" sets null, and the title then shows "".
            wbFileJson = json.optJSONObject("wbFile");
            renderWb();
        });
    }

    public void wbLoadCountStatus() {
        ui(this::renderWb);
    }

    public void setRotateImage() {
        // The whiteboard page turns its own image; this page draws none.
    }

    /** The room's files, from the "file" commands RoomCommandListener passes on. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventEditRoom event) {
        // Only type 3 with an "o" object is handled; other types are ignored. EventBus already
        // delivers on the main thread, so no ui() is needed.
        JSONObject o = event.type == 3 && event.jsonObject != null ? event.jsonObject.optJSONObject("o") : null;
        if (o == null) {
            return;
        }
        // Removes every file with the same id first, so "add" of a known id moves it to the end
        // and any other act removes it. Files without an id all share "" and replace one another.
        for (Iterator<JSONObject> it = files.iterator(); it.hasNext(); ) {
            if (it.next().optString("id").equals(o.optString("id"))) {
                it.remove();
            }
        }
        if ("add".equals(o.optString("act"))) {
            files.add(o);
        }
        renderWb();
    }

    // the other panels

    public void pullStreams() {
        ui(this::renderPull);
    }

    public void initNote() {
        ui(this::renderNote);
    }

    public void setSwitchLedNote() {
        ui(this::renderSettings);
    }

    public void setRoomNavText() {
        // The page shows no navigation-mode label.
    }

    /** Loads plFile into the player; play starts it at once, otherwise it waits for playPlayer. */
    public void initPlayer(String plFile, boolean play) {
        // Any earlier player is released first, even if plFile turns out empty.
        ui(() -> initPlayerNow(plFile, play));
    }

    public void playPlayer() {
        ui(() -> {
            if (player != null) {
                player.setPlayWhenReady(true);
            }
        });
    }

    public void pausePlayer() {
        ui(() -> {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        });
    }

    /**
     * Releases the player, which refreshPanel or initPlayer must then build again.
     */
    public void releasePlayer() {
        ui(this::releasePlayerNow);
    }

    /** Stops playing and drops the media, keeping the player. */
    public void clearPlayer() {
        ui(() -> {
            if (player != null) {
                player.stop();
                player.clearMediaItems();
            }
        });
    }

    public SimpleExoPlayer getPlayer() {
        // May be null, and may change at any time from the main thread.
        return player;
    }

    // ------------------------------------------------------------------ inside

    private HomeActivity home() {
        // Null while detached; callers that may run then check it.
        return (HomeActivity) getActivity();
    }

    private JSONObject room() {
        // Falls back to this page's copy only when no activity is attached.
        return home() != null ? home().jsonRoom : jsonRoom;
    }

    /** Runs r on the main thread: at once when already there, else posted. */
    private void ui(Runnable r) {
        // Runs synchronously on the main thread, so a main-thread caller sees the change before
        // the call returns; posted tasks run later in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    private boolean mayChair() {
        // True for the host (own user id equals the host id) or for a user whose type is
        // ConstUtil.isServer.
        return (SP.getHostId() != null && SP.getUserId().equals(SP.getHostId())) || ConstUtil.isServer.equals(SP.getUserType());
    }

    private void speaker(Subscription subscription, boolean mute) {
        // Opens the sound only when not muted and the activity's speaker is on; with no activity
        // it always closes it.
        if (!mute && home() != null && home().isSpeaker) {
            PublicationUtils.openSpeaker(subscription);
        } else {
            PublicationUtils.closeSpeaker(subscription);
        }
    }

    /**
     * Kept while no view exists and shown by onCreateView later.
     */
    private void setConnectId(int n) {
        connectId = n;
        if (root != null) {
            tv_connectId.setText(String.valueOf(n));
        }
    }

    /** Shows the current mode; in layout 0 (mixedAllowed) it also subscribes the mixed video. */
    private void applyMode(boolean mixedAllowed) {
        // Without a view nothing changes, but mode keeps its value.
        if (root == null) {
            return;
        }
        mixedBox.setVisibility(mode == MIXED ? View.VISIBLE : View.GONE);
        if (home() != null) {
            home().setMixedStreamNameBox(mode == MIXED);
        }
        // The grid shows only in tile mode, with surfaceLayoutView visible and tilesShown true.
        spacesSv1.setVisibility(mode == TILES && surfaceLayoutView.visible && tilesShown ? View.VISIBLE : View.GONE);
        monitoringFragment.box.setVisibility(mode == MONITORING ? View.VISIBLE : View.GONE);
        // Subscriptions follow mode and surfaceLayoutView.visible, not tilesShown.
        if (mode == TILES && surfaceLayoutView.visible) {
            syncTiles();
        } else {
            // Leaving tile mode stops the subscriptions but keeps the tiles for a later return.
            stopTiles(false);
        }
        if (mode == MIXED && mixedAllowed) {
            showMixed();
        }
    }

    /** Subscribes the room's mixed video through the activity unless it is on already (or SIP shows). */
    private void showMixed() {
        HomeActivity home = home();
        // No mixed video while isConfluence is set or SIP is "1".
        if (home == null || home.conferenceClient == null || home.isConfluence || "1".equals(SP.getSip())) {
            return;
        }
        // Searched only while no mixed stream is set; if several ids contain "-common", the last
        // one listed wins.
        if (home.mixedStream == null && home.conferenceClient.info() != null) {
            for (RemoteStream stream : home.conferenceClient.info().getRemoteStreams()) {
                if (stream instanceof RemoteMixedStream && stream.id().contains("-common")) {
                    home.mixedStream = stream;
                }
            }
        }
        // Called even when mixedStream was already set, or none was found.
        home.showMixedStreamVideo();
    }

    /** The room's videos as tiles: attributes with stype "v", or (not SIP) no attributes and no mix. */
    private List<RemoteStream> tileStreams() {
        List<RemoteStream> list = new ArrayList<>();
        HomeActivity home = home();
        if (home == null || home.conferenceClient == null || home.conferenceClient.info() == null) {
            return list;
        }
        // The layout is clamped to 0-7. For example, layout 5 gives at most 6 tiles, and layout 0
        // gives 0, meaning no limit.
        int max = LAYOUT_TILES[Math.max(0, Math.min(7, SP.getLayout(0)))];
        for (RemoteStream stream : home.conferenceClient.info().getRemoteStreams()) {
            HashMap<String, String> attributes = stream.getAttributes();
            // With attributes, only stype "v" counts. Without them, any stream counts unless SIP
            // is "1" or its id contains "-common" or "-wap".
            boolean video = attributes != null ? "v".equals(attributes.get("stype"))
                    : !"1".equals(SP.getSip()) && !stream.id().contains("-common") && !stream.id().contains("-wap");
            // Takes the first max qualifying streams in the room's order.
            if (video && (max == 0 || list.size() < max)) {
                list.add(stream);
            }
        }
        return list;
    }

    /** Makes the tiles match the room's videos, lays them out and subscribes the new ones. */
    private void syncTiles() {
        List<RemoteStream> streams = tileStreams();
        List<String> ids = new ArrayList<>();
        for (RemoteStream stream : streams) {
            ids.add(stream.id());
        }
        // Iterates over a copy because removeTile changes the map.
        for (String id : new ArrayList<>(tiles.keySet())) {
            if (!ids.contains(id)) {
                removeTile(id);
            }
        }
        for (RemoteStream stream : streams) {
            Tile tile = tiles.get(stream.id());
            if (tile == null) {
                tile = new Tile();
                tile.renderer = new SurfaceViewRenderer(root.getContext());
                tile.name = new TextView(root.getContext());
                tile.name.setTextColor(0xFFFFFFFF);
                tile.view = new FrameLayout(root.getContext());
                tile.view.addView(tile.renderer, new FrameLayout.LayoutParams(-1, -1));
                // The name sits at the tile's bottom start, over the video.
                tile.view.addView(tile.name, new FrameLayout.LayoutParams(-2, -2, android.view.Gravity.BOTTOM | android.view.Gravity.START));
                tiles.put(stream.id(), tile);
            }
            // Updated on each sync, so an existing tile holds the room's latest stream object.
            tile.stream = stream;
            tile.name.setText(tileName(stream));
        }
        // Laid out before subscribing, so each renderer is in the tree when its video attaches.
        layoutTiles();
        for (Tile tile : tiles.values()) {
            // Only tiles with neither a subscription nor a pending request are asked for; without
            // an activity they stay unrequested until a later sync.
            if (tile.subscription == null && !tile.pending && home() != null) {
                tile.pending = true;
                home().showStreamVideo(tile.stream, tile.renderer);
            }
        }
    }

    /** Puts the tiles in a grid of the layout's size: up to 3 in one row, more in two rows. */
    private void layoutTiles() {
        if (root == null) {
            return;
        }
        spacesSv1.removeAllViews();
        int max = LAYOUT_TILES[Math.max(0, Math.min(7, SP.getLayout(0)))];
        // No limit gives a square-ish grid, e.g. 5 tiles give ceil(sqrt 5) = 3 columns. Limits up
        // to 3 use one row of max columns; larger ones use (max + 1) / 2 columns, so 4 gives 2, 6
        // gives 3, 8 gives 4 and 10 gives 5.
        int cols = max == 0 ? Math.max(1, (int) Math.ceil(Math.sqrt(tiles.size()))) : max <= 3 ? max : (max + 1) / 2;
        ((LinearLayout) spacesSv1).setWeightSum(max == 0 ? -1 : (max + cols - 1) / cols);
        // The grid's weight sum is ceil(max / cols) rows, e.g. 2 for 6 tiles, so a single row of 2
        // tiles fills half the height. -1 (no limit) lets the rows share it all.
        LinearLayout row = null;
        int i = 0;
        for (Tile tile : tiles.values()) {
            if (i % cols == 0) {
                row = new LinearLayout(root.getContext());
                // Each tile weighs 1 of cols, so a short last row keeps full-size tiles rather
                // than stretching them.
                row.setWeightSum(cols);
                spacesSv1.addView(row, new LinearLayout.LayoutParams(-1, 0, 1));
            }
            // Tile views still sit in the rows just removed, and a view can have only one parent,
            // so each tile is detached before being added again.
            ViewParent parent = tile.view.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(tile.view);
            }
            row.addView(tile.view, new LinearLayout.LayoutParams(0, -1, 1));
            i++;
        }
    }

    private void removeTile(String id) {
        Tile tile = tiles.remove(id);
        if (tile != null) {
            if (tile.subscription != null) {
                tile.subscription.stop();
                // Decremented only for a live subscription, never below 0. A pending result for a
                // removed tile is stopped in showVideo because the tile is gone.
                setConnectId(Math.max(0, connectId - 1));
            }
            tile.renderer.release();
        }
    }

    /**
     * drop false keeps the tiles and renderers for resubscribing. Clearing pending makes any
     * result still in flight stop itself on arrival.
     */
    private void stopTiles(boolean drop) {
        for (Tile tile : tiles.values()) {
            if (tile.subscription != null) {
                tile.subscription.stop();
                tile.subscription = null;
            }
            tile.pending = false;
            if (drop) {
                tile.renderer.release();
            }
        }
        if (drop) {
            tiles.clear();
            if (root != null) {
                spacesSv1.removeAllViews();
            }
        }
        // Every tile subscription is stopped, so the counter restarts at 0 either way.
        setConnectId(0);
    }

    private String tileName(RemoteStream stream) {
        HashMap<String, String> attributes = stream.getAttributes();
        // Empty when the stream has no attributes or the room's hideVideoUserName is "1".
        if (attributes == null || "1".equals(room().optString("hideVideoUserName"))) {
            return "";
        }
        return attributes.get("userName") == null ? "" : attributes.get("userName");
    }

    private void stopSs() {
        if (ssSubscription != null) {
            ssSubscription.stop();
            ssSubscription = null;
        }
        // Clearing the stream makes late subscribe results and the end observer ignore the old
        // share.
        ssStream = null;
    }

    private void closeZoom() {
        if (zoomSubscription != null) {
            zoomSubscription.stop();
            zoomSubscription = null;
        }
        // Clearing the stream makes a pending zoom result stop itself.
        zoomStream = null;
        if (root != null) {
            zoomBox.setVisibility(View.GONE);
        }
    }

    private void initPlayerNow(String plFile, boolean play) {
        // The earlier player is released first, so a failed start leaves no player at all.
        releasePlayerNow();
        if (getContext() == null || plFile == null || plFile.isEmpty()) {
            return;
        }
        SimpleExoPlayer p = new SimpleExoPlayer.Builder(getContext()).build();
        // RoomCommandListener reads and seeks the player on the socket thread: let it, as older
        // players did (in 2.19 the switch is package-private, hence reflection).
        try {
            java.lang.reflect.Method tolerate = SimpleExoPlayer.class.getDeclaredMethod("setThrowsWhenUsingWrongThread", boolean.class);
            tolerate.setAccessible(true);
            tolerate.invoke(p, false);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
        p.setMediaItem(MediaItem.fromUri(plFile));
        // Without panel 11's surface the player runs without video; refreshPanel attaches the
        // surface when the panel opens.
        if (playerSurface != null) {
            p.setVideoSurfaceView(playerSurface);
        }
        p.prepare();
        p.setPlayWhenReady(play);
        // Stored only after setup, so readers of the volatile field see a prepared player.
        player = p;
    }

    private void releasePlayerNow() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // ------------------------------------------------------------------ panels

    private View buildPanel(int index, Context c) {
        // Each case builds its panel and keeps the references its render method uses. Indexes 4,
        // 6, 7 and 16 get an empty box, and 13 gets only itemText.
        LinearLayout box = vbox(c);
        switch (index) {
            case 0:
                chatList = vbox(c);
                // The list takes all height above the send row.
                box.addView(scroll(c, chatList), new LinearLayout.LayoutParams(-1, 0, 1));
                LinearLayout send = hbox(c);
                chatInput = new EditText(c);
                chatInput.setHint(R.string.mhd_fragment_message_hint);
                send.addView(chatInput, new LinearLayout.LayoutParams(0, -2, 1));
                send.addView(button(c, R.string.mhd_fragment_send, v -> sendMsg()));
                box.addView(send);
                return box;
            case 1:
                settingsBox = vbox(c);
                // The settings and vote panels are only a scroll of their box; the outer box is
                // left unused.
                return scroll(c, settingsBox);
            case 2:
                voteBox = vbox(c);
                return scroll(c, voteBox);
            case 3:
                usersTitle = text("");
                box.addView(usersTitle);
                LinearLayout rows = vbox(c);
                // Public so that code outside this page can reach the participants' rows.
                clContentLeft = rows;
                box.addView(scroll(c, rows), new LinearLayout.LayoutParams(-1, 0, 1));
                return box;
            case 5:
                ssName = text("");
                box.addView(ssName);
                FrameLayout ssBox = new FrameLayout(c);
                spaceSv2 = ssBox;
                // Created here but added to its box only by renderSs, once a subscription exists.
                ssRenderer = new SurfaceViewRenderer(c);
                box.addView(ssBox, new LinearLayout.LayoutParams(-1, 0, 1));
                return box;
            case 8:
                LinearLayout top = hbox(c);
                wbTitle = text("");
                top.addView(wbTitle, new LinearLayout.LayoutParams(0, -2, 1));
                top.addView(button(c, R.string.mhd_fragment_files, v ->
                        wbFilesScroll.setVisibility(wbFilesScroll.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)));
                box.addView(top);
                FrameLayout board = new FrameLayout(c);
                wbView = new WebView(c);
                wbView.getSettings().setJavaScriptEnabled(true);
                board.addView(wbView, new FrameLayout.LayoutParams(-1, -1));
                wbFiles = vbox(c);
                wbFilesScroll = scroll(c, wbFiles);
                wbFilesScroll.setBackgroundColor(0xFFFFFFFF);
                // Starts hidden over the board; refreshPanel shows it when the opening item is
                // "file".
                wbFilesScroll.setVisibility(View.GONE);
                board.addView(wbFilesScroll, new FrameLayout.LayoutParams(-1, -1));
                box.addView(board, new LinearLayout.LayoutParams(-1, 0, 1));
                return box;
            case 9:
                pullList = vbox(c);
                return scroll(c, pullList);
            case 10:
                noteText = text("");
                box.addView(noteText);
                // The note is the only panel whose box sits inside a scroll.
                return scroll(c, box);
            case 11:
                playerSurface = new SurfaceView(c);
                box.addView(playerSurface, new LinearLayout.LayoutParams(-1, 0, 1));
                playerButtons = hbox(c);
                playerButtons.addView(button(c, R.string.mhd_fragment_play, v -> playState("play")));
                playerButtons.addView(button(c, R.string.mhd_fragment_pause, v -> playState("pause")));
                box.addView(playerButtons);
                return box;
            case 12:
                rollcallButtons = hbox(c);
                rollcallLen = new EditText(c);
                rollcallLen.setHint(R.string.mhd_fragment_rollcall_len_hint);
                // Digits only, but startRollcall still rejects blank or unparsable input.
                rollcallLen.setInputType(InputType.TYPE_CLASS_NUMBER);
                rollcallButtons.addView(rollcallLen, new LinearLayout.LayoutParams(0, -2, 1));
                rollcallStart = button(c, R.string.mhd_fragment_start, v -> startRollcall());
                rollcallStop = button(c, R.string.mhd_fragment_end, v -> endRollcall());
                rollcallButtons.addView(rollcallStart);
                rollcallButtons.addView(rollcallStop);
                box.addView(rollcallButtons);
                return box;
            case 14:
                reviewView = new WebView(c);
                reviewView.getSettings().setJavaScriptEnabled(true);
                box.addView(reviewView, new LinearLayout.LayoutParams(-1, -1));
                return box;
            case 15:
                hornButtons = vbox(c);
                hornText = new EditText(c);
                hornText.setHint(R.string.mhd_fragment_horn_hint);
                hornButtons.addView(hornText);
                LinearLayout horn = hbox(c);
                horn.addView(button(c, R.string.mhd_fragment_start, v -> sendHorn("start")));
                horn.addView(button(c, R.string.mhd_fragment_pause, v -> sendHorn("pause")));
                horn.addView(button(c, R.string.mhd_fragment_resume, v -> sendHorn("resume")));
                horn.addView(button(c, R.string.mhd_fragment_cancel, v -> sendHorn("cancel")));
                hornButtons.addView(horn);
                box.addView(hornButtons);
                return box;
            case 17:
                // groupFragment exists only after this panel is built, which is why renderGroups
                // checks it.
                groupFragment = new GroupPanel();
                groupFragment.tvGroupTime = text("");
                box.addView(groupFragment.tvGroupTime);
                groupFragment.groups = vbox(c);
                box.addView(scroll(c, groupFragment.groups), new LinearLayout.LayoutParams(-1, 0, 1));
                return box;
            default:
                if (index == 13) {
                    itemText = text("");
                    box.addView(itemText);
                }
                return box;
        }
    }

    /** Brings an opened panel up to date. */
    private void refreshPanel(int index, String item) {
        if (index == 0) {
            renderChat();
        } else if (index == 1) {
            renderSettings();
        } else if (index == 2) {
            renderVote();
        } else if (index == 3) {
            renderUsers();
        } else if (index == 5) {
            renderSs();
        } else if (index == 8) {
            renderWb();
            // Opening with item "file" shows the file list at once; any other item hides it.
            wbFilesScroll.setVisibility("file".equals(item) ? View.VISIBLE : View.GONE);
        } else if (index == 9) {
            renderPull();
        } else if (index == 10) {
            renderNote();
        } else if (index == 11) {
            // Builds the player lazily from the room's plFile, starting it only if plVideoState is
            // "play".
            String plFile = room().optString("plFile");
            if (player == null && !plFile.isEmpty()) {
                initPlayerNow(plFile, "play".equals(room().optString("plVideoState")));
            }
            if (player != null) {
                // Re-attaches the current panel's surface, which is new after a view rebuild.
                player.setVideoSurfaceView(playerSurface);
            }
            // Play and pause only for the host or a server user.
            playerButtons.setVisibility(mayChair() ? View.VISIBLE : View.GONE);
        } else if (index == 12) {
            renderRollcall();
        } else if (index == 13) {
            itemText.setText(item);
        } else if (index == 14) {
            HomeActivity home = home();
            // Loads only a changed URL, so reopening the panel keeps the page as it was.
            if (home != null && home.reviewMeetingURL != null && !home.reviewMeetingURL.isEmpty()
                    && !home.reviewMeetingURL.equals(reviewView.getUrl())) {
                reviewView.loadUrl(home.reviewMeetingURL);
            }
        } else if (index == 15) {
            hornButtons.setVisibility(mayChair() ? View.VISIBLE : View.GONE);
        } else if (index == 17) {
            renderGroups();
        }
    }

    private void renderChat() {
        if (root == null) {
            return;
        }
        chatList.removeAllViews();
        ArrayList<String> images = new ArrayList<>();
        for (ChatMessage message : messages) {
            // "o" may be an object holding "msg" or a plain value shown as its string.
            Object o = message.json.opt("o");
            JSONObject body = o instanceof JSONObject ? (JSONObject) o : new JSONObject();
            String text = o instanceof JSONObject ? body.optString("msg") : String.valueOf(o);
            // An image's or file's link is the body's "url", else the text itself.
            String url = body.optString("url", text);
            if (message.kind == 1) {
                text = getString(R.string.mhd_fragment_image);
            } else if (message.kind == 2) {
                text = getString(R.string.mhd_fragment_file) + " " + body.optString("fileName", body.optString("name", url));
            }
            TextView line = text(getString(R.string.mhd_fragment_chat_line, message.json.optString("userName"), text));
            if (message.kind == 1) {
                // All image lines share one list, so a tap opens the pager over every image in the
                // chat at this image's position.
                int position = images.size();
                images.add(url);
                line.setOnClickListener(v -> ImagePagerActivity.startImagePagerActivity(getActivity(), images, position, 0, ""));
            }
            chatList.addView(line);
        }
    }

    /** Sends the typed text as a sendMsg command; the server relays it to the whole room. */
    private void sendMsg() {
        HomeActivity home = home();
        String text = chatInput.getText().toString().trim();
        // Blank text after trimming, or a missing user or activity, sends nothing.
        if (home == null || home.jsonUser == null || text.isEmpty()) {
            return;
        }
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("cmd", "sendMsg");
            envelope.put("roomID", home.jsonRoom.optString("id"));
            envelope.put("userID", home.jsonUser.optString("id"));
            envelope.put("userName", home.jsonUser.optString("name"));
            envelope.put("o", new JSONObject().put("msg", text));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posted as EventUserList type 2; nothing is added to messages here.
        EventBus.getDefault().post(new EventUserList(2, "sendMsg", envelope));
        chatInput.setText("");
    }

    /** The room's name and switches; only the host (or a server user) may change them. */
    private void renderSettings() {
        if (root == null) {
            return;
        }
        Context c = root.getContext();
        boolean chair = mayChair();
        settingsBox.removeAllViews();
        EditText name = new EditText(c);
        name.setHint(R.string.mhd_fragment_room_name_hint);
        // Filled from this page's copy of the room, not from room().
        name.setText(jsonRoom.optString("roomName"));
        name.setEnabled(chair);
        settingsBox.addView(name);
        Button save = button(c, R.string.mhd_fragment_save, v -> editRoom("roomName", name.getText().toString()));
        save.setEnabled(chair);
        settingsBox.addView(save);
        // Labels are matched to SETTING_KEYS by position, so the array needs at least as many
        // entries.
        String[] labels = getResources().getStringArray(R.array.mhd_fragment_setting_labels);
        for (int i = 0; i < SETTING_KEYS.length; i++) {
            String key = SETTING_KEYS[i];
            CheckBox box = new CheckBox(c);
            box.setText(labels[i]);
            // A switch is on only when its key is "1"; missing keys show off.
            box.setChecked("1".equals(jsonRoom.optString(key)));
            box.setEnabled(chair);
            // Set after setChecked, so drawing the box sends nothing; each toggle then sends
            // editRoom with "1" or "0".
            box.setOnCheckedChangeListener((v, checked) -> editRoom(key, checked ? "1" : "0"));
            settingsBox.addView(box);
        }
    }

    private void editRoom(String key, String value) {
        try {
            // Sends a one-key editRoom command through the activity.
            home().sendCmd("editRoom", new JSONObject().put(key, value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void renderVote() {
        if (root == null) {
            return;
        }
        voteBox.removeAllViews();
        if (vote != null) {
            // Titled by "title", else "name"; counts show even when no vote is set.
            voteBox.addView(text(vote.optString("title", vote.optString("name"))));
        }
        for (Map.Entry<String, Integer> entry : voteCounts.entrySet()) {
            voteBox.addView(text(getString(R.string.mhd_fragment_vote_count, entry.getKey(), entry.getValue())));
        }
    }

    private void renderUsers() {
        if (root == null) {
            return;
        }
        // Count and limit come from the list size and the last roomMaxUsers string.
        usersTitle.setText(getString(R.string.mhd_fragment_users, users.size(), roomMaxUsers));
        clContentLeft.removeAllViews();
        for (UsersBean user : users) {
            StringBuilder line = new StringBuilder(user.getName());
            if (user.getId().equals(SP.getHostId())) {
                line.append(getString(R.string.mhd_fragment_host));
            }
            // onMic "2" means on the microphone and "1" queued; anything else adds nothing.
            if ("2".equals(user.getOnMic())) {
                line.append(getString(R.string.mhd_fragment_on_mic));
            } else if ("1".equals(user.getOnMic())) {
                line.append(getString(R.string.mhd_fragment_queued));
            }
            // Muted when limited ("1") or not publishing ("0"); empty values mark neither.
            if ("1".equals(user.getLimitAudio()) || "0".equals(user.getPublishAudio())) {
                line.append(getString(R.string.mhd_fragment_muted));
            }
            clContentLeft.addView(text(line.toString()));
        }
    }

    private void renderSs() {
        if (root == null) {
            return;
        }
        HashMap<String, String> attributes = ssStream == null ? null : ssStream.getAttributes();
        ssName.setText(attributes == null || attributes.get("userName") == null ? "" : attributes.get("userName"));
        if (ssSubscription != null) {
            // Added once and removed once the subscription is gone; attach runs on each redraw.
            if (ssRenderer.getParent() == null) {
                spaceSv2.addView(ssRenderer, new FrameLayout.LayoutParams(-1, -1));
            }
            ssStream.attach(ssRenderer);
        } else if (ssRenderer.getParent() != null) {
            spaceSv2.removeView(ssRenderer);
        }
    }

    /** The current file's name and the room's files: a tap opens a document or plays a media file. */
    private void renderWb() {
        if (root == null) {
            return;
        }
        wbTitle.setText(wbFileJson == null ? "" : wbFileJson.optString("fileName"));
        wbFiles.removeAllViews();
        for (JSONObject file : files) {
            TextView line = text(file.optString("fileName", file.optString("url")));
            line.setOnClickListener(v -> openFile(file));
            wbFiles.addView(line);
        }
    }

    private void openFile(JSONObject file) {
        String url = file.optString("url");
        // The type is fileType, else the text after the url's last dot (the whole url when there
        // is none), lower-cased. For example, "a/b.MP4" gives "mp4".
        String type = file.optString("fileType", url.substring(url.lastIndexOf('.') + 1)).toLowerCase(Locale.ROOT);
        for (String media : MEDIA) {
            if (media.equals(type)) {
                try {
                    // Media goes to the player as type 7 and leaves the file list open.
                    EventBus.getDefault().post(new EventUserList(7, "", new JSONObject().put("plFile", url)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        // Any other file goes out whole as type 8, and the list closes.
        EventBus.getDefault().post(new EventUserList(8, "", file));
        wbFilesScroll.setVisibility(View.GONE);
    }

    private void renderPull() {
        HomeActivity home = home();
        if (root == null || home == null) {
            return;
        }
        pullList.removeAllViews();
        // Reads the activity's pullStreamsList; each row shows name, else url, else id.
        for (int i = 0; home.pullStreamsList != null && i < home.pullStreamsList.length(); i++) {
            JSONObject pull = home.pullStreamsList.optJSONObject(i);
            if (pull != null) {
                pullList.addView(text(pull.optString("name", pull.optString("url", pull.optString("id")))));
            }
        }
    }

    private void renderNote() {
        if (root != null) {
            // Reads room(), so it follows the activity's room when attached.
            noteText.setText(room().optString("note"));
        }
    }

    private void playState(String state) {
        try {
            // Sends the state with this user's id, then applies it locally without waiting for the
            // server.
            home().sendCmd("editRoom", new JSONObject().put("plVideoState", state).put("userID", SP.getUserId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ("play".equals(state)) {
            playPlayer();
        } else {
            pausePlayer();
        }
    }

    private void renderRollcall() {
        // Computed only when drawn, from the wall clock against rollcallEndAt.
        boolean running = System.currentTimeMillis() < rollcallEndAt;
        rollcallButtons.setVisibility(mayChair() ? View.VISIBLE : View.GONE);
        rollcallStart.setEnabled(!running);
        rollcallStop.setEnabled(running);
    }

    /** Starts a roll call of the typed length (seconds) with a new id, and the activity's countdown. */
    private void startRollcall() {
        long len;
        try {
            // Blank, non-numeric, zero or negative lengths start nothing.
            len = Long.parseLong(rollcallLen.getText().toString().trim());
        } catch (NumberFormatException e) {
            return;
        }
        if (len <= 0) {
            return;
        }
        // The current time in milliseconds serves as the roll call's new id.
        home().initSign("start", String.valueOf(len), String.valueOf(System.currentTimeMillis()));
        home().initTime(len);
        // For example, 60 seconds ends at now plus 60000 milliseconds.
        rollcallEndAt = System.currentTimeMillis() + len * 1000;
        renderRollcall();
    }

    /** Ends the running roll call early; the activity sends "end", stops its countdown and fetches the sheet. */
    private void endRollcall() {
        if (System.currentTimeMillis() < rollcallEndAt) {
            // Posts type 4 only while the roll call still runs; the buttons reset either way.
            EventBus.getDefault().post(new EventUserList(4, "", "", false, 0L));
        }
        rollcallEndAt = 0;
        renderRollcall();
    }

    private void sendHorn(String type) {
        try {
            JSONObject o = new JSONObject();
            o.put("act", "sendHorn");
            o.put("type", type);
            o.put("horn", hornText.getText().toString());
            // Sends a cmdRoom command with act sendHorn, the action type and the typed text.
            home().sendCmd("cmdRoom", o);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void renderGroups() {
        if (root == null || groupFragment == null) {
            return;
        }
        groupFragment.groups.removeAllViews();
        // Reads the activity's static list; each row shows name, else id, with the member count (0
        // when memberList is missing).
        JSONArray groupList = HomeActivity.groupList;
        for (int i = 0; groupList != null && i < groupList.length(); i++) {
            JSONObject group = groupList.optJSONObject(i);
            if (group != null) {
                JSONArray members = group.optJSONArray("memberList");
                groupFragment.groups.addView(text(getString(R.string.mhd_fragment_group_line,
                        group.optString("name", group.optString("id")), members == null ? 0 : members.length())));
            }
        }
    }

    // ------------------------------------------------------------------ view helpers

    private TextView text(String s) {
        // Uses requireContext while root is null, as when buildPanel runs inside onCreateView.
        TextView t = new TextView(root != null ? root.getContext() : requireContext());
        t.setText(s);
        t.setPadding(0, 8, 0, 8);
        return t;
    }

    private static Button button(Context c, int text, View.OnClickListener click) {
        Button b = new Button(c);
        b.setText(text);
        b.setOnClickListener(click);
        return b;
    }

    private static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        return l;
    }

    private static ScrollView scroll(Context c, View content) {
        ScrollView s = new ScrollView(c);
        s.addView(content);
        return s;
    }
}
