/*
 * Forwards download callbacks for one audio item to its owner: metadata goes to showTrackInfo, and
 * the text from certain errors is stored in lastBadHtml.
 */
package com.caltatix.karolgsininternet;

final class Audio613066$16 implements Downloader.DownloadCallback {
	Audio613066$16(Audio613066 audio613066, AudioItem audioItem) { owner = audio613066; item = audioItem; }

	final Audio613066 owner;
	final AudioItem item;

	@Override
	public void onMetadata(ShoutcastMetadata result) {
		owner.showTrackInfo(item, result);
	}

	// only response codes -3 and -1 keep the returned text
	@Override
	public void onError(String result, int responseCode) {
		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		// Replaces any text stored by an earlier error; every other code leaves it as it was.
		owner.lastBadHtml = result;
	}
}
