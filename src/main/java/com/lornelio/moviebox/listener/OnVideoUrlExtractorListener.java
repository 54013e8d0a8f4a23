package com.lornelio.moviebox.listener;

import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;

import java.util.ArrayList;

/**
 * The flag tells whether the extracted URLs came from the default setting.
 */
public interface OnVideoUrlExtractorListener 
{
	void onCompleteExtractUrl(ArrayList<ClaVideoInfo> videoUrls, boolean isDefaultSetting);
}
