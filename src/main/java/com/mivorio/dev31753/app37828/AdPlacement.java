package com.mivorio.dev31753.app37828;

/**
 * Where on a screen a banner goes.
 */
public enum AdPlacement { CONTENT }
