/*
 * Holds one reservation's eight text fields, set once by the constructor and read through getters;
 * ReservationsAdapter reads the ID, vehicle type, dates, image name and label from it.
 */
package gr.cytaza.csl;

public class Reservations {
    /**
     * The fields are package-private, so classes in this package can also read or change them
     * directly; there are no setters.
     */
    String id, driver_id, vehicle_id, vehicle_label, start_date, end_date, vehicle_image, vehicle_type;

    public Reservations(String id, String driver_id, String vehicle_id, String vehicle_label, String start_date, String end_date, String vehicle_image, String vehicle_type) {
        this.id = id;
        this.driver_id = driver_id;
        this.vehicle_id = vehicle_id;
        this.vehicle_label = vehicle_label;
        this.start_date = start_date;
        this.end_date = end_date;
        this.vehicle_image = vehicle_image;
        this.vehicle_type = vehicle_type;
    }

    public String getID() {
        return this.id;
    }

    public String getDriverID() {
        return this.driver_id;
    }

    public String getVehicleID() {
        return this.vehicle_id;
    }

    public String getVehicleLabel() {
        return this.vehicle_label;
    }

    public String getStartDate() {
        return this.start_date;
    }

    public String getEndDate() {
        return this.end_date;
    }

    public String getVehicleImage() {
        return this.vehicle_image;
    }

    public String getVehicleType() {
        return this.vehicle_type;
    }
}
