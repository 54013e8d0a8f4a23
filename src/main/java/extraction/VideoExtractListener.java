package extraction;

import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;

import java.util.ArrayList;

/**
 * The flag tells whether the extraction was cancelled or found no extractor for the URL.
 */
public interface VideoExtractListener 
{
	void onResult(ArrayList<ClaVideoInfo> videoUrls, boolean cancelled);
}
