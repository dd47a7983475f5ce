/*
 * Forwards download callbacks for one audio item to its owner: metadata goes to showTrackInfo, and
 * the text from certain errors is stored in lastBadHtml.
 */
package com.caltatix.karolgsininternet;

final class Audio613068$16 implements Downloader.DownloadCallback {
	Audio613068$16(Audio613068 audio613068, AudioItem audioItem) { owner = audio613068; item = audioItem; }
	final Audio613068 owner;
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
