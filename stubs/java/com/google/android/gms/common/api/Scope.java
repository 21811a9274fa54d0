// Stand-in for Google Play services' Scope: an OAuth scope name added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Scope
{
	public final String name;

	public Scope(String name)
	{
		this.name = name;
	}
}
