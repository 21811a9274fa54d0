package com.meldefen.gamelib;

/**
 * An expected expansion file: main or patch, the versionCode in its name, and its size in bytes
 * (-1 accepts any size).
 */
public class XAPKFile {
	public final boolean mIsMain;
	public final int mFileVersion;
	public final long mFileSize;

	/**
	 * Values are kept as given. Nothing checks the version or the size.
	 */
	public XAPKFile(boolean isMain, int fileVersion, long fileSize) {
		mIsMain = isMain;
		mFileVersion = fileVersion;
		mFileSize = fileSize;
	}
}
