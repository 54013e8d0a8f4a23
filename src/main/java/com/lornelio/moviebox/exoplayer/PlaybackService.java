/*
 * Runs a service that connects the shared player from PlayerProvider to a MediaSessionCompat and a
 * PlayerNotificationManager, so playback gets system media controls and a notification. onCreate
 * builds the session, then the connector, then the notification manager, which needs the session
 * token. The notification listener moves the service into the foreground when the notification is
 * posted and stops the service when the notification is cancelled. onDestroy detaches the player,
 * releases the session and broadcasts a finished intent to the app's own package. A bound client
 * can pass in a Context, and the artwork load only runs once one is set.
 */
package com.lornelio.moviebox.exoplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.target.BaseTarget;
import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.Glide;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.ContentItemData;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import app.player.PlayerProvider;

/**
 * Foreground service that keeps playback running with a media session and notification.
 */

public class PlaybackService extends Service implements Player.Listener {

    /**
     * Set only through LocalBinder.setContext; while it is null, getCurrentLargeIcon loads no
     * artwork.
     */
    private Context appContext = null;

    /**
     * Static, so it is shared by every instance. onDestroy detaches it from the notification and
     * session but does not release it.
     */
    private static ExoPlayer exoPlayer;

    private PlayerNotificationManager notificationManager = null;

    private MediaSessionCompat mediaSession = null;
    private MediaSessionConnector mediaSessionConnector = null;

    /**
     * Returned to every client from onBind.
     */
    private final LocalBinder binder = new LocalBinder();

    /**
     * Builds Media Session and notification for player in background.
     */
    private void createNotificationManager(Context context) {
        // Uses notification id 2 on this channel id; the channel name, description and small icon
        // come from app resources.
        notificationManager = new PlayerNotificationManager
                .Builder(context, 2, "com.lornelio.moviebox.audioservice.channel")
                .setChannelNameResourceId(R.string.exo_download_notification_channel_name)
                .setChannelDescriptionResourceId(R.string.exo_download_description)
                .setSmallIconResourceId(R.drawable.ic_player_audio_24_ep)
                .setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {

                    /**
                     * Creates a pending intent that opens {@link MediaPlayerActivity}.
                     *
                     * @param player The {@link Player} for which a notification is being built.
                     */
                    @Nullable
                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        // Tapping the notification opens MediaPlayerActivity, built with request
                        // code 0.
                        Intent playerIntent = new Intent(context, MediaPlayerActivity.class);
                        return PendingIntent.getActivity(context, 0, playerIntent, PendingIntent.FLAG_MUTABLE);
                    }

                    /**
                     * No content text is shown in the notification.
                     */
                    @Nullable
                    @Override
                    public CharSequence getCurrentContentText(Player player) {
                        return null;
                    }

                    /**
                     * Gets the title to be used for showing summary in notification.
                     */
                    @Override
                    public CharSequence getCurrentContentTitle(Player player) {
                        // The title is the summary of the ContentItemData stored as the media
                        // item's tag. A tag of any other type would throw ClassCastException. The
                        // title is an empty string when there is no item, no local configuration
                        // or no tag.
                        MediaItem currentMediaItem = player.getCurrentMediaItem();
                        if (currentMediaItem != null && currentMediaItem.localConfiguration != null) {
                            ContentItemData contentItemData = (ContentItemData) currentMediaItem.localConfiguration.tag;
                            if (contentItemData != null) {
                                return contentItemData.getSummary();
                            }
                        }
                        return "";
                    }

                    /**
                     * Gets the large icon to be used for showing in media notification.
                     */
                    @Nullable
                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        // Always returns null at once; the artwork arrives later through callback
                        // when the Glide load completes.
                        MediaItem currentMediaItem = player.getCurrentMediaItem();

                        if (getContext(PlaybackService.this) != null) {
                            if (player.getCurrentMediaItem() != null && currentMediaItem != null && currentMediaItem.localConfiguration != null) {
                                ContentItemData contentItemData = (ContentItemData) currentMediaItem.localConfiguration.tag;
                                if (contentItemData != null) {
                                    // The value from getAuthor is passed to Glide as the image
                                    // source.
                                    String url = contentItemData.getAuthor();
                                    // Glide is bound to the application instance, so the request
                                    // follows the application's lifecycle, not this service's.
                                    Glide.with(MovieBoxApplication.getInstance())
                                            .asBitmap()
                                            .load(url)
                                            .into(new BaseTarget<Bitmap>() {
                                                // Left empty so that nothing is done with the
                                                // placeholder.
                                                @Override
                                                public void onLoadStarted(@Nullable Drawable placeholder) {

                                                }

                                                @Override
                                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                                    // Hands the bitmap to the notification manager,
                                                    // which rebuilds the notification with it as the
                                                    // large icon.
                                                    callback.onBitmap(resource);
                                                }
                                            });
                                }
                            }
                        }

                        // Null means the first notification build has no large icon.
                        return null;

                    }
                }).setNotificationListener(notificationListener).build();
        // Requires mediaSession to exist already, which setUpPlayback ensures by calling this
        // method last.
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        // Attaching the player lets the manager post the notification, which in turn fires
        // notificationListener.
        notificationManager.setPlayer(exoPlayer);


    }

    private void setUpPlayback() {
        // The service uses the player that PlayerProvider holds; it does not create one.
        exoPlayer = PlayerProvider.getPlayer();

        // Creates the session this service owns, later released in onDestroy.
        mediaSession = new MediaSessionCompat(this, "MovieBox_PlaybackService");
        mediaSession.setActive(true); // enabled

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // Builds each queue entry's description for the session from the tag's summary, falling
        // back to an empty string when there is no tag.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @NonNull
            @Override
            public MediaDescriptionCompat getMediaDescription(@NonNull Player player, int windowIndex) {
                MediaItem mediaItem = player.getMediaItemAt(windowIndex);
                String summary = "";
                if (mediaItem.localConfiguration != null) {
                    ContentItemData contentItemData = (ContentItemData) mediaItem.localConfiguration.tag;
                    if (contentItemData != null) {
                        summary = contentItemData.getSummary();
                    }

                }
                return new MediaDescriptionCompat.Builder()
                        .setDescription(summary)
                        .build();
            }
        });

        // Links player state and commands to the media session.
        mediaSessionConnector.setPlayer(exoPlayer);
        // Runs last because it reads mediaSession's token and the exoPlayer set above.
        createNotificationManager(PlaybackService.this);

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Playback wiring happens once per service instance, before any client binds or any start
        // command arrives.
        setUpPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the base class's return value for restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This is the last function that will be hit when our service {@link PlaybackService} has
     * stopped.  We want to make sure we release all of the handles to avoid leaks.
     */
    @Override
    public void onDestroy() {
        // The notification manager is detached only when exoPlayer is also non-null.
        if (exoPlayer != null && notificationManager != null) {
            notificationManager.setPlayer(null);
            notificationManager = null;
        }

        if (mediaSessionConnector != null) {
            mediaSessionConnector.setPlayer(null);
            mediaSessionConnector = null;
        }

        // Deactivates the session before release so controllers see it end.
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }


        // setPackage limits delivery of the broadcast to receivers in this app.
        sendBroadcast(new Intent("com.lornelio.moviebox.player.finished").setPackage("com.lornelio.moviebox"));
        super.onDestroy();
    }

    private final PlayerNotificationManager.NotificationListener notificationListener = new PlayerNotificationManager.NotificationListener() {
        /**
         * Called when the notification is cancelled; stops the service.
         *
         * @param notificationId The unique id associated with the notification.
         * @param ongoing        Whether the notification can be cleared without dismissing the service.
         */
        @Override
        public void onNotificationCancelled(int notificationId, boolean ongoing) {
            // Removes the notification together with the foreground state, then ends the service,
            // which leads to onDestroy.
            stopForeground(true);
            stopSelf();
        }

        /**
         * Moves the service to the foreground with the posted notification.
         *
         * @param notificationId The unique id associated with the notification.
         * @param notification   The built notification.
         * @param ongoing        Whether the notification can be cleared without dismissing the service.
         */
        @Override
        public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
            // Each posted or updated notification makes the service a foreground service under the
            // manager's notification id.
            startForeground(notificationId, notification);
        }
    };

    /**
     * Lets a bound client pass a Context into the service through setContext.
     */
    public class LocalBinder extends Binder {
        public void setContext(final Context context) {
            PlaybackService.setContext(PlaybackService.this, context);
        }
    }

    /**
     * Static accessors used by the inner classes to read and write appContext.
     */
    static Context getContext(PlaybackService playbackService) {
        return playbackService.appContext;
    }

    static void setContext(PlaybackService playbackService, final Context context) {
        playbackService.appContext = context;
    }
}
