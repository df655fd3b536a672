/*
 * Plain holder for a city's name, code and numeric id.
 */
package app.core;

public class CityEntry
{
	public String name;
	public String code;
	public int id;
}
