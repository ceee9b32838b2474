package com.mivorio.dev31753.app37828;

/**
 * FeedContract.ChannelsTable under the short name the screens use.
 */
public final class ChannelsTable extends FeedContract.ChannelsTable {
}
