/*
 * Holds one vehicle's data as plain strings, set once in the constructor and read through one
 * getter per field. There are no setters, though the package-private fields can be written by code
 * in the same package.
 */
package gr.cytaza.csl;

public class Vehicles {

    /**
     * VehiclesAdapter treats "-" in type or image and "0" in fuel or battery as markers for no
     * value.
     */
    String vehicle_id, vehicle_label, vehicle_image, vehicle_type, vehicle_cost, vehicle_battery, vehicle_fuel;

    public Vehicles(String vehicle_id, String vehicle_label, String vehicle_image, String vehicle_type, String vehicle_cost, String vehicle_battery, String vehicle_fuel) {
        this.vehicle_id = vehicle_id;
        this.vehicle_label = vehicle_label;
        this.vehicle_image = vehicle_image;
        this.vehicle_type = vehicle_type;
        this.vehicle_cost = vehicle_cost;
        this.vehicle_battery = vehicle_battery;
        this.vehicle_fuel = vehicle_fuel;
    }

    public String getVehicleID() {
        return vehicle_id;
    }

    public String getVehicleLabel() {
        return vehicle_label;
    }

    public String getVehicleImage() {
        return vehicle_image;
    }

    public String getVehicleType() {
        return vehicle_type;
    }

    public String getVehicleCost() {
        return vehicle_cost;
    }

    public String getVehicleBattery() {
        return vehicle_battery;
    }

    public String getVehicleFuel() {
        return vehicle_fuel;
    }

}
