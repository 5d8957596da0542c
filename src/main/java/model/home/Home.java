/*
 * Immutable home location: an id, a latitude and longitude, and a radius, each set once in the
 * constructor and read back through getters. toString prints the longitude before the latitude and
 * labels the radius as r.
 */
package model.home;

public class Home {
    private final String id;
    private final double lat;
    private final double lon;
    private final float radius;

    public Home(String id, double lat, double lon, float radius, boolean wifiOnly, boolean mobileOnly) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }

    public String getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "Home{" +
                "id='" + id + '\'' +
                ", lon=" + lon +
                ", lat=" + lat +
                ", r=" + radius +
                '}';
    }
}
