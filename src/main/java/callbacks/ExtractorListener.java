/*
 * Callback that receives the collected video info list when extraction finishes.
 */
package callbacks;

import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;

import java.util.ArrayList;

public interface ExtractorListener 
{
	void onFinished(ArrayList<ClaVideoInfo> videoInfos);
}
