package com.mivorio.dev31753.app37828;

/**
 * One listener for all three track-info tasks: a live stream's status, or the empty result for a
 * file or asset (whose tags it does not show).
 */
public interface GetAudioInfoListener {
	/**
	 * From FileInfoTask this is always the empty metadata result.
	 */
	void onGetAudioInfoResult(AudioItemResult result);
}
