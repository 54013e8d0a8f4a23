/*
 * Lazily created singleton that pairs one libVLC MediaPlayer with a MediaWrapperList built on the
 * same player. playIndex looks up an entry's MRL and wrapper, wraps the wrapper's URI in a libVLC
 * Media, applies VLC options for the combined flags, sets it on the player and starts playback.
 */
package com.lornelio.moviebox.player;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.application.MovieBoxPlayerInstance;
import com.lornelio.moviebox.data.MediaWrapper;
import com.lornelio.moviebox.player.util.VLCOptions;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class MediaWrapperListPlayer
{
	private final MediaPlayer mMediaPlayer;
	private final MediaWrapperList mMediaList;

	private static MediaWrapperListPlayer sMediaWrapperListPlayer;

	/**
	 * Only the first call's player is kept; the argument on any later call is ignored.
	 */
	public synchronized static MediaWrapperListPlayer getInstance(
			MediaPlayer mp)
	{
		if (sMediaWrapperListPlayer == null)
			sMediaWrapperListPlayer = new MediaWrapperListPlayer(mp);

		return sMediaWrapperListPlayer;
	}

	private MediaWrapperListPlayer(MediaPlayer mp)
	{
		mMediaPlayer = mp;
		mMediaList = new MediaWrapperList(mp);
	}

	public MediaWrapperList getMediaList()
	{
		return mMediaList;
	}

	public void playIndex(int position, int flags)
	{
		final String mrl = mMediaList.getMRL(position);
		// A missing MRL or wrapper makes playIndex return without touching the player.
		if (mrl == null)
		{
			return;
		}
		final MediaWrapper mw = mMediaList.getMedia(position);
		if (mw == null)
			return;
		final Media media = new Media(MovieBoxPlayerInstance.getVLC(),
				mw.getUri());
		VLCOptions.setMediaOptions(media, MovieBoxApplication.getContext(),
				flags | mw.getFlags());
		MediaWrapperListPlayer.this.mMediaPlayer.setMedia(media);
		media.release();
		MediaWrapperListPlayer.this.mMediaPlayer.play();
	}

	public int expand()
	{

		return -1;
	}
}
