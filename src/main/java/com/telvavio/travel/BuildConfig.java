package com.telvavio.travel;

public final class BuildConfig {

	public static final boolean DEBUG = true;
}
