package com.mivorio.dev31753.app37828;

/**
 * FeedContract.ItemsTable under the short name the screens use.
 */
public final class ItemsTable extends FeedContract.ItemsTable {
}
