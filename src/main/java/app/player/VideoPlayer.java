/*
 * Defines the playback contract: lifecycle calls from prepare and start through reset, retry and
 * release; state, size and position queries; speed, surface and render settings. It also declares
 * nested listener interfaces for mute, progress, buffering and playback events.
 */
package app.player;

import android.graphics.SurfaceTexture;

import stats.PlayerStats;

public interface VideoPlayer {

    void prepare();
    void start();
    void reset();
    void retry();
    void release();
    void setOption(boolean flag, String value);

    PlayerStats getStats();
    RenderHost getRenderHost();
    int getVideoWidth();
    boolean setSpeed(float speed);

    int getState();
    boolean isPlaying();//是否在播放
    boolean isReleased();// 是否释放

    void setListener(BufferingListener listener); // 监听器
    void setSurface(SurfaceTexture surfaceTexture);//设置播放器输出到哪个 Surface（实际渲染容器）。
    boolean setRenderConfig(com.bykv.vk.openvk.bvo.bvo.bvo.gta.c_2 config);

    boolean isMuted();//是否静音

    long getCurrentPosition();
    long getDuration();
    long getBufferedPosition();
    /**
     * Takes a long position, matching the values from getCurrentPosition and getDuration.
     */
    void seekTo(long position);

    interface MuteListener {
        void onMuteChanged(boolean muted);
    }

    interface ProgressListener {
        /**
         * Progress callbacks carry int position and duration, while the player's own position
         * queries return long.
         */
        void onProgress(int position, int duration);
    }

    interface BufferingListener {
        void onBufferStart();
        void onBufferUpdate(long bufferedPosition, int duration);
        void onSeekComplete(long currentPosition, long totalDuration);
        void onBufferProgress(long currentPosition, int progress);
    }

    interface PlaybackListener {
        void onPrepared();
        void onPause();
        void onCompletion();
        void onSeekProgress(long currentPosition, long totalDuration);
        void onRelease();
    }
}
