package com.meldefen.facebookplugin;

import android.os.AsyncTask;

import com.meldefen.gamelib.IGameActivity;
import com.meldefen.gamelib.NativeMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a profile picture into the app's files folder under the name tokens[2] of
 * "FacebookPlugin.CacheProfilePicture:ID:FILE:WIDTH:HEIGHT" and answers the engine's response
 * handle with the saved path, or with a failure.
 */
public class ImageDownloaderTask extends AsyncTask<String, Void, String> {
	String[] tokens;
	String responce;

	public ImageDownloaderTask(String[] _tokens, String _responce) {
		tokens = _tokens;
		responce = _responce;
	}

	@Override
	protected String doInBackground(String... urls) {
		// The picture goes into the files folder under the name tokens[2], used exactly as given.
		File file = new File(IGameActivity.s_activity.getApplicationContext().getFilesDir(), tokens[2]);
		// Written beside the file first, so a failed download leaves an earlier picture in place.
		File part = new File(file.getPath() + ".part");
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(urls[0]).openConnection();
			con.setInstanceFollowRedirects(true);
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			// Any status but 200, after redirects are followed, answers failure and leaves any
			// earlier picture untouched.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at end of stream.
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			} finally {
				out.close();
				in.close();
			}
			// The old picture is replaced only once the whole body has arrived. A failed rename
			// answers failure.
			return part.renameTo(file) ? file.getAbsolutePath() : null;
		} catch (Exception e) {
			// Any error, timeouts included, deletes the partial file and answers failure.
			part.delete();
			return null;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String path) {
		// A null path becomes the failure answer. responce is the engine's handle, echoed back.
		String answer = path != null ? "FacebookPlugin.CacheProfilePictureSuccess:" + path : "FacebookPlugin.CacheProfilePictureFailed";
		NativeMethods.executeCommand("CMDRESPONSESTR#" + responce + "#" + answer, null);
	}
}
