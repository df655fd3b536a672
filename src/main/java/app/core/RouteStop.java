package app.core;

/**
 * Numeric fields start at zero until the owner fills them in.
 */
public class RouteStop {

    public String address;
    public int status = 0;
    public int waitTime = 0;
    public int distance = 0;
    public int cost = 0;

}
