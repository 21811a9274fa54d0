// Stand-in for the Twitter helper's DialogError: an error of the sign-in dialog.
package com.sugree.twitter;

public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
