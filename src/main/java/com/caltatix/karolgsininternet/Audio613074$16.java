/*
 * Download callback tied to one activity and audio item. Stream metadata goes to the activity's
 * showTrackInfo along with the stored item, and some error codes save the failing URI on the
 * activity.
 */
package com.caltatix.karolgsininternet;

final class Audio613074$16 implements Downloader.DownloadCallback
{
	Audio613074$16(final Audio613074 activity, final AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(final ShoutcastMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String uri, final int errorCode)
	{
        // Only codes -3 and -1 record the URI in lastBadHtml; all other codes are ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
            	// Each matching error overwrites the earlier value, so only the latest failing URI
            	// is kept.
            	owner.lastBadHtml = uri;
            	break;

            default:
            	break;
        }
	}

	final Audio613074 owner;
	final AudioItem item;
}
