package kr.dorrara.dingaradioplayerlibrary;

/**
 * The listener's position as the app knows it; the start log sends it.
 */
public class Location {
	private double latitude;
	private double longitude;
	private int speed;
	private String gpsType;

	public Location(double latitude, double longitude, int speed, String gpsType) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.gpsType = gpsType;
	}

	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public int getSpeed() {
		return speed;
	}
	public String getGpsType() {
		return gpsType;
	}
}
