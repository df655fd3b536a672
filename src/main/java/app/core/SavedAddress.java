package app.core;

import java.io.Serializable;

/**
 * Saved address fields; Serializable so it can be passed between components.
 */
public class SavedAddress implements Serializable
{
	public int id;
	public String cityName;
	public String street;
	public int streetId;
	public int houseNum;
	public String description;
	public String comment;
	/** When the driver last chose it (FavoriteAddresses.TimeStamp). */
	public long usedAt;
}
