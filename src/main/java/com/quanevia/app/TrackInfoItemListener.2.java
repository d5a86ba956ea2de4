package com.quanevia.app;

/**
 * Listener of events from a single item (track) in the playlist.<br>
 * Once the item is loaded, the listener takes care of showing the
 * track info.
 */
final class TrackInfoItemListener implements ItemLoader.ItemListener
{	
	final Audio601545 owner;
	final AudioItem item;

	TrackInfoItemListener(Audio601545 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(ItemResult result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onRawItem(String rawItemXmlSource, int priority)
	{
        // Only priorities -3 and -1 keep the raw source, as owner.lastBadHtml; every other
        // priority ignores it.
        if (priority == -3 || priority == -1)
        {
            owner.lastBadHtml = rawItemXmlSource;
        }
	}
}
