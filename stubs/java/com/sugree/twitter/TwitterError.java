// Stand-in for the Twitter helper's TwitterError: an error reported by the service.
package com.sugree.twitter;

public class TwitterError extends Exception {
	public TwitterError(String message) {
		super(message);
	}
}
