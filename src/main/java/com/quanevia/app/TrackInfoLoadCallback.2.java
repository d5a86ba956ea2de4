package com.quanevia.app;

/**
 * Shows the track info dialog once the track info has been loaded.
 */
final class TrackInfoLoadCallback implements LoadCallback
{
	final Audio601545 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio601545 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null TrackInfo gives empty artist, album
		// and year, so values from an earlier track never remain.
		owner.removeDialog(3);
		owner.initTrackInfoLists();
		owner.trackInfoTitle = item.title;
		if (ti != null)
		{
		    owner.trackInfoArtist = ti.artist;
		    owner.trackInfoAlbum = ti.album;
		    owner.trackInfoYear = ti.year;
		}
		else
		{
		    owner.trackInfoArtist = "";
		    owner.trackInfoAlbum = "";
		    owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.sortTrackInfoLists();
		owner.showingTrackInfo = true;
		owner.resetTitleInfoSource();
		owner.showDialog(2);
	}	
}
