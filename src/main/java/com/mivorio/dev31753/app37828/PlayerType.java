package com.mivorio.dev31753.app37828;

/**
 * How an episode is played by default: streamed, or downloaded first. Stored by name
 * (DEFAULT_PLAY_MODE), so the constants keep their names.
 */
public enum PlayerType {
	/**
	 * A renamed constant no longer matches names already stored.
	 */
	STREAM,
	DOWNLOAD
}
