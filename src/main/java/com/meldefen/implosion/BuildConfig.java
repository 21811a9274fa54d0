package com.meldefen.implosion;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
