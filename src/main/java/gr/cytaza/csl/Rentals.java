/*
 * Holds one rental record as plain strings, set in the constructor and read through getters;
 * nothing is parsed or checked here. The fields have package access, so classes in this package
 * can still change them after construction even though there are no setters.
 */
package gr.cytaza.csl;

public class Rentals {

    //Class variables
    String driver_id;
    String start_date;
    String end_date;
    String start_station;
    String end_station;
    String duration;
    String cost;
    String rentalID;
    String vehicle_image;
    String vehicle_label;
    String km;

    // Class constructor
    public Rentals(String driver_id,
            String start_date,
            String end_date,
            String start_station,
            String end_station,
            String duration,
            String cost,
            String rentalID,
            String vehicle_image,
            String vehicle_label,
            String km) {
        // Arguments are stored in the order given, so swapping two strings at a call site still
        // compiles but files the values under the wrong fields.
        this.driver_id = driver_id;
        this.start_date = start_date;
        this.end_date = end_date;
        this.start_station = start_station;
        this.end_station = end_station;
        this.duration = duration;
        this.cost = cost;
        this.rentalID = rentalID;
        this.vehicle_image = vehicle_image;
        this.vehicle_label = vehicle_label;
        this.km = km;
    }

    public String getDriverID() {
        return driver_id;
    }

    public String getStartDate() {
        return start_date;
    }

    public String getEndDate() {
        return end_date;
    }

    public String getStartStation() {
        return start_station;
    }

    public String getEndStation() {
        return end_station;
    }



    public String getDuration() {
        return duration;
    }

    public String getCost() {
        return cost;
    }

    public String getRentalID() {
        return rentalID;
    }

    public String getVehicleImage() {
        return vehicle_image;
    }

    public String getVehicleLabel() {
        return vehicle_label;
    }



    /**
     * Distance stays a string, so any arithmetic on it needs a parse at the caller.
     */
    public String getKm() {
        return km;
    }

}
