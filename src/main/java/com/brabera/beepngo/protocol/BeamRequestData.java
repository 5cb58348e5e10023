/*
 * Holds one beam report, filled through setters: an id, status, time, attempt count and an
 * optional location fix. Only the id can be read back, through getId and toString.
 */
package com.brabera.beepngo.protocol;

public class BeamRequestData {
	@KeepGson private String id;
	@KeepGson private String beamStatus;
	/**
	 * Boxed types let any value that was never set stay null rather than zero.
	 */
	@KeepGson private Long beamedAt;
	@KeepGson private Long locationAge;
	@KeepGson private Double latitude;
	@KeepGson private Double longitude;
	@KeepGson private Double locationAccuracy;
	@KeepGson private Integer numberAttempts;
	
	public void setBeamStatus(String beamStatus) {
		this.beamStatus = beamStatus;
	}
	
	public void setBeamedAt(Long beamedAt) {
		this.beamedAt = beamedAt;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	
	public void setLocationAccuracy(Double locationAccuracy) {
		this.locationAccuracy = locationAccuracy;
	}
	
	public void setLocationAge(Long locationAge) {
		this.locationAge = locationAge;
	}
	
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	
	public void setNumberAttempts(Integer numberAttempts) {
		this.numberAttempts = numberAttempts;
	}

	@Override
	public String toString() {
		// Prints only the id and leaves the location fields out of the string.
		return "BeamRequestData(id=" + getId() + ")";
	}

	public String getId() {
		return id;
	}
}
