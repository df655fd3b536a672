/*
 * Named group of saved addresses; its list starts empty and can be changed.
 */
package app.core;

import java.util.ArrayList;

public class AddressGroup
{
	public String name;
	public ArrayList<SavedAddress> addresses;

	public AddressGroup(String name)
	{
		this.name = name;
		addresses = new ArrayList<SavedAddress>();
	}

}
