/*
 * Track-info callback that closes one dialog and clears the activity's lookup task. It fills the
 * activity's track-info fields from the item and the lookup result, then shows another dialog.
 */
package com.caltatix.karolgsininternet;

final class Audio613074$17 implements TrackInfoCallback
{
	Audio613074$17(final Audio613074 activity, final AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown. Title and description always come from the item.
		if (trackInfo == null)
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} //if (trackInfo == null)
		else
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShowing = true;
		owner.clearPendingTrackItem();
		owner.showDialog(2);
	}

	final Audio613074 owner;
	final AudioItem   item;
}
