package com.lornelio.moviebox.videourlextractor.extractors;

/**
 * The registry's extractor for youku.com. The app reads no video of that site itself: start()
 * finishes with no videos, and the caller goes on to yt-dlp.
 */
public class ClaVideoExtractorYouku extends ClaVideoExtractor {
    public ClaVideoExtractorYouku(String url) {
        super(url);
    }
}
