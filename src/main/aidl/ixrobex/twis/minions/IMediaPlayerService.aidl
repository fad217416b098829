package ixrobex.twis.minions;

interface IMediaPlayerService {
	void playFile(String filename);
	void reset();
	void skipBack();
	void skipForward();
	int getPosition();
	boolean setPosition(int seconds);
	boolean isPlaying();
	void pause();
	void stop();
	int getLength();
	String getFile();
}
