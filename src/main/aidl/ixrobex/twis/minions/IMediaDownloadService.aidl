package ixrobex.twis.minions;

interface IMediaDownloadService {
	void downloadPodcast(String url, String destination);
	void clearQueue();
	int getQueueLength();
	boolean isDownloading(String filename);
	boolean isInQueue(String filename);
	boolean isUpdatingRSS();
	String lastRSSUpdate();
	void updateRSS();
	String[] getDownloadQueue();
}
