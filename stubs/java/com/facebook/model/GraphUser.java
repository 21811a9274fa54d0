// Stand-in for the Facebook SDK's GraphUser: the signed-in user a /me request answers with.
package com.facebook.model;

public class GraphUser {
	private final String id;
	private final String firstName;

	public GraphUser(String id, String firstName) {
		this.id = id;
		this.firstName = firstName;
	}

	public String getId() { return id; }

	public String getFirstName() { return firstName; }
}
