package com.lornelio.moviebox.listener;

import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;

import java.util.ArrayList;

/**
 * Receives the list of video infos once extraction ends.
 */
public interface OnExtractFinishListener 
{
	void onExtractFinished(ArrayList<ClaVideoInfo> videoInfos);
}
