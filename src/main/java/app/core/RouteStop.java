/*
 * Plain record of a stop: address, id, order and driver counts and cost, all zero by default.
 */
package app.core;

public class RouteStop {

    public String address;
    public int id = 0;
    public int orderCount = 0;
    public int driverCount = 0;
    public int cost = 0;

}
