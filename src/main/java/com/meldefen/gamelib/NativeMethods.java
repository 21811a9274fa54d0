/*
 * Java side of the native bridge. Static helpers act like C stdio calls over one region of a
 * FileChannel that starts at dataPackOffset and spans dataPackSize bytes. A read maps the bytes
 * into the shared byteBuffer for native code to read. The channel and offsets must be set before
 * fopenDataPack is called. The class also runs a throttled background connectivity check and
 * declares the native entry points, with executeCommandJava routing calls back to the activity.
 */
package com.meldefen.gamelib;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class NativeMethods
{
	/**
	 * Start of the data pack within the channel; every position reported to native code is
	 * relative to it.
	 */
	public static long 		dataPackOffset = 0;
	public static long  		dataPackSize = 0;
	public static FileChannel 	dataPackChannel = null;
	public static MappedByteBuffer byteBuffer = null;
	
	/**
	 * Opening only moves the channel to the pack start; dataPackChannel must already be set.
	 */
	public static void fopenDataPack() 
	{
		try {
			dataPackChannel.position(dataPackOffset);
		} catch (IOException e) {
			e.printStackTrace();
		}
	} 
	 
	public static void fcloseDataPack() 
	{
		try {
			// Closes the shared channel, so every later data-pack call fails until a new channel
			// is assigned.
			dataPackChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	public static int ftellDataPack() 
	{
		try {
			// With offset 1000 and channel position 1500 this reports 500; an IOException reports
			// 0.
			return (int) (dataPackChannel.position() - dataPackOffset);
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return 0;
	}
	
	/**
	 * Maps the next count bytes into byteBuffer for the native side to read, then advances the
	 * channel by count; if mapping fails, byteBuffer is cleared and 0 is returned, as fread does.
	 */
	public static int freadDataPack(int count) 
	{
		// Kept because map does not move the channel, so the position must be advanced by hand
		// afterwards.
		long curPos = 0;
		try {
			curPos = dataPackChannel.position();
		} catch (IOException e1) {
			e1.printStackTrace();
		} 
		
		try {
			byteBuffer = dataPackChannel.map(FileChannel.MapMode.READ_ONLY,dataPackChannel.position(), count);
		} catch (IOException e) {
			e.printStackTrace();
			byteBuffer = null;
			return 0;
		} 

		// Asks the system to bring the mapped pages into memory before native code reads them.
		byteBuffer.load();
		
		try {
			// With curPos 1500 and count 200 the channel moves to 1700, as if the bytes had been
			// read.
			dataPackChannel.position(count+curPos);
		} catch (IOException e) {
			e.printStackTrace();
		} 
            	
        return count;
    } 
	
	/**
	 * Type 0 seeks from the pack start, type 1 from the current position, and any other value from
	 * the pack end; with offset 1000, size 5000 and a -10 argument, the end case lands at 5990.
	 */
	public static int	fseekDataPack(int offset,int type) 
	{
		int result = 0;
		try {
		// On success the result is 0, as fseek returns; -1 only on IOException.
		if(type == 0) // SEEK_SET
			dataPackChannel.position(dataPackOffset+offset);
		else if(type == 1) // SEEK_CUR
			dataPackChannel.position(dataPackChannel.position()+offset);
		else
			dataPackChannel.position((dataPackSize+dataPackOffset)+offset);
		} catch (IOException e) {
			Log.e("GameLib", "fseekDataPack reasult"+result);
			e.printStackTrace();
			result = -1;
		} 
		
		return result;
	}
	
	
	public  static final Boolean bUseNative = true;

	/**
	 * Last check result, shared between the check thread and callers; it is false until the first
	 * check succeeds.
	 */
	static boolean bIsDNSReccordFound = false;
	static Thread testthread = null;
	static Object testthreadLock = new Object();
	
	
	/**
	 * Only its length is read here; it sets how many failures pass before the long wait.
	 */
	static String[] check = { "google.com", "cnn.com", "apple.com", "microsoft.com" }; 
	/**
	 * Counts failed checks and is never reset, so the wait cycle continues across successes.
	 */
	static int index = 0;
	/**
	 * Never blocks: it starts a check thread only when none exists and returns the previous result
	 * at once, so the first call returns false. The thread clears testthread after its sleep,
	 * which limits checks to one per sleep period.
	 */
	public static boolean isConnected(Context context) 
	{
		synchronized (testthreadLock) 
		{
			if(testthread == null)
			{
				testthread = new Thread(new Runnable() 
		        {
		            public void run() 
		            {
		            	try
		            	{
		            		if(bUseNative)
		            		{
			            		// A positive native result counts as online.
			            		if(is_online() > 0)
		        		    		bIsDNSReccordFound = true;
			            		else
			            		{
			            			index++;
			            			bIsDNSReccordFound = false;
			            		}
		            		}else
		            			bIsDNSReccordFound = true;
		        		} catch (UnsatisfiedLinkError e) 
		        		{
		        			// A missing native is_online is treated as online so the game is not
		        			// blocked.
		        			bIsDNSReccordFound = true;
		        		} 
		            	
		            	// After a success, or after every check.length-th failure, the next check
		            	// waits a minute; other failures retry after 3 seconds.
		            	long sleepTime = 60*1000;
		            	// With four entries, failures 1 to 3 retry after 3 seconds and failure 4
		            	// waits 60 seconds.
		            	if(!bIsDNSReccordFound)
		            	   if (index % check.length == 0)
		            		   sleepTime = 60*1000;
		            	   else
		            		   sleepTime = 3000;
		            		
			            
		            	try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		            	testthread = null;
		            }
		        });
				testthread.start();
			}
		}
        return bIsDNSReccordFound;
    }
	
    public static native int 	is_online();
    public static native void 	do_onDeviceCreated					();
    public static native void 	do_onDeviceDeleting					();
    public static native void 	do_onActivate						(int activate);
    public static native void 	do_onDeviceAccelerometer			(float gx, float gy, float gz);
    public static native void 	do_onTouchBegin						(int x, int y, int touchNum);
    public static native void 	do_onTouchEnded						(int x, int y, int touchNum);
    public static native void 	do_onTouchMoved						(int x, int y, int touchNum);
    public static native void 	do_setWindowSize					(int w, int h);

	public static native void do_main_game_init();
	public static native void do_main_header(String libpath);
	public static native void do_main_footer();
	public static native int  do_render(int refresh);

	/**
	 * Used elsewhere as "getCVar <name>" to read a setting string from native code.
	 */
	public static native String executeCommand(String command,byte responcehandle[]);
	
	/**
	 * Lets native code reach the activity's command dispatcher, which includes the plugins.
	 */
	public static String executeCommandJava(String command,String handle){
		return IGameActivity.s_activity.executeCommand(command,handle);
	}
	
}
