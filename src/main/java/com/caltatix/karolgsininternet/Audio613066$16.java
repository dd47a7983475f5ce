package com.caltatix.karolgsininternet;

/**
 * Callback tied to one item; a finished download hands that item and its metadata to the
 * activity's title update.
 */
final class Audio613066$16 implements Downloader.DownloadCallback {
	Audio613066$16(Audio613066 paramAudio613066, AudioItem paramPlaylistItem) { outer = paramAudio613066; item = paramPlaylistItem; }

	final Audio613066 outer;
	final AudioItem item;

	@Override
	public void onMetadata(ShoutcastMetadata result) {
		outer.showTrackInfo(item, result);
	}

	// only response codes -3 and -1 keep the returned text
	@Override
	public void onError(String result, int responseCode) {
		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		outer.lastBadHtml = result;
	}
}
