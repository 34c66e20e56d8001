/*
 * A plain holder for five API strings. Only the label, latitude and longitude have getters; the id
 * and vehicle count remain package-private fields. Latitude and longitude stay text for callers to
 * parse.
 */
package gr.cytaza.csl;

/**
 * Holds one station's fields exactly as the strings received from the API.
 */
public class Stations {

    String station_id, station_label, available_vehicles, station_lat, station_lng;

    public Stations(String station_id, String station_label, String available_vehicles, String station_lat, String station_lng) {
        this.station_id = station_id;
        this.station_label = station_label;
        this.available_vehicles = available_vehicles;
        this.station_lat = station_lat;
        this.station_lng = station_lng;
    }

    public String getStationLabel() {
        return station_label;
    }

    public String getStationLat() {
        return station_lat;
    }

    public String getStationLng() {
        return station_lng;
    }

}
