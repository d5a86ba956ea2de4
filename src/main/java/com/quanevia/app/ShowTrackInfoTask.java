package com.quanevia.app;

/**
 * Shows the track info dialog with only the title and description
 * known from the playlist item.
 */
final class ShowTrackInfoTask implements Runnable
{
	final Audio601545 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio601545 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same steps as TrackInfoLoadCallback, but with no loaded info: only title and description
		// come from the item, and the other fields are cleared.
		owner.removeDialog(3);
		owner.initTrackInfoLists();
		owner.resetTitleInfoSource();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.sortTrackInfoLists();
        owner.showingTrackInfo = true;
		owner.showDialog(2);
	}	
}
