/*
 * Runnable fallback that shows the track-info dialog using only the item's title and description.
 */
package com.caltatix.karolgsininternet;

final class Audio613074$18 implements Runnable
{
	Audio613074$18(final Audio613074 activity, final AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

@Override
public final void run()
{
	owner.removeDialog(3);
	owner.clearTrackInfoTask();
	// Unlike the callback, this clears the pending item before setting the fields. Artist, album,
	// year and shoutcast are always blank here.
	owner.clearPendingTrackItem();
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.resetTrackInfoScroll();
	owner.trackInfoShowing = true;
	owner.showDialog(2);
}

	final Audio613074 owner;
	final AudioItem   item;
}
