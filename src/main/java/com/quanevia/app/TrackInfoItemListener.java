package com.quanevia.app;

/**
 * Passes fetch results for one item to the activity.
 */
final class TrackInfoItemListener implements ItemFetcher.ItemListener {

    final Audio601414 audio;
    final AudioItem item;

    TrackInfoItemListener(Audio601414 audio, AudioItem item) {

        super();

        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onResult(ItemResult result) {

        this.audio.setTrackInfo(item, result);

    }

    @Override
    public final void onStatus(String html, int status) {

        // Only statuses -3 and -1 keep the html, as lastBadHtml.
        if ((status == -3) || (status == -1)) {

            this.audio.lastBadHtml = html;

        }

    }

}
