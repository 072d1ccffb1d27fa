/*
 * Holds the one shared record of the song being logged: its channel and song ids, location and
 * sensor readings, suggestion details and the server's log key. PlayLogMgr fills the record when a
 * song starts, reads it to build the start, 60-second and end requests, and resets it with clear()
 * before each new song. setSongId stamps the time that getElapseTime measures from. isEmpty
 * reports whether the server's key has arrived yet.
 */
package kr.dorrara.dingaradioplayerlibrary.player;

import java.util.HashMap;

class PlayLog {
	private static  PlayLog instance = null;
	private PlayLog() {}
	/**
	 * Synchronized, so two threads calling at the same time still create only one instance.
	 */
	public static synchronized PlayLog getInstance() {
		if (instance == null) {
			instance = new PlayLog();
		}
		return instance;
	}
	
	/**
	 * Stays -1 until setSongId runs, so an earlier getElapseTime counts from -1 ms and returns a
	 * very large number.
	 */
	private long logTimeMillis = -1;
	private String log_key = null;
	private int channelId = -1;
	private int songId = -1;
	
	private double latitude = -1;
	private double longitude = -1;
	private int speed = -1;
	private double acceleration = -1;
	private int brightness = -1;
	private String gps_type = null; 
	/**
	 * Set once per song when the 60-second log is attempted, and reset by clear().
	 */
	private boolean send60SecOver = false;

	// add Info
	private double simmilarity = 0;
  	private String sugg_engine = "";
	private String sugg_type = "";
	private String sugg_ver = "";
	private String sugg_date = "";
	private String flow_path = "";
	
	/**
	 * A null map leaves every field as it was. Otherwise each string field goes through
	 * StringUtil.nullToBlank, and simmilarity is reset to 0 before parsing. For example, "0.87"
	 * gives 0.87, while an empty string or "abc" leaves 0; "abc" also prints a stack trace.
	 */
	public void setAddInfo(HashMap<String,Object> data) {
		if(data != null) {
			simmilarity = 0;
			if(data.get("simmilarity") != null && !data.get("simmilarity").toString().equals("")) {
				try {
					simmilarity = Double.parseDouble(StringUtil.nullToBlank(data.get("simmilarity")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    	sugg_engine = StringUtil.nullToBlank(data.get("sugg_engine"));
	    	sugg_type = StringUtil.nullToBlank(data.get("sugg_type"));
	    	sugg_ver = StringUtil.nullToBlank(data.get("sugg_ver"));
	    	sugg_date = StringUtil.nullToBlank(data.get("sugg_date"));
	    	flow_path = StringUtil.nullToBlank(data.get("flow_path"));
	    }
	}
	
	public double getSimmilarity() {
		return simmilarity;
	}

	public void setSimmilarity(double simmilarity) {
		this.simmilarity = simmilarity;
	}
	
	public String getSugg_engine() {
		return sugg_engine;
	}

	public void setSugg_engine(String sugg_engine) {
		this.sugg_engine = sugg_engine;
	}
	
	public String getSugg_type() {
		return sugg_type;
	}
	
	public void setSugg_type(String sugg_type) {
		this.sugg_type = sugg_type;
	}
	
	public String getSugg_ver() {
		return sugg_ver;
	}

	public void setSugg_ver(String sugg_ver) {
		this.sugg_ver = sugg_ver;
	}
	
	
	public String getSugg_date() {
		return sugg_date;
	}

	public void setSugg_date(String sugg_date) {
		this.sugg_date = sugg_date;
	}
	
	public String getFlow_path() {
		return flow_path;
	}

	public void setFlow_path(String flow_path) {
		this.flow_path = flow_path;
	}

	public String getLog_key() {
		return log_key;
	}
	
	public void setLog_key(String log_key) {
		this.log_key = log_key;
	}
	
	public int getChannelId() {
		return channelId;
	}
	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	
	
	public int getSongId() {
		return songId;
	}
	
	
	/**
	 * Stamping the time here ties the elapsed clock to the song id, so the song id must be set at
	 * the moment a song starts.
	 */
	public void setSongId(int songId) {
		logTimeMillis = System.currentTimeMillis();
		this.songId = songId;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public int getSpeed() {
		return speed;
	}
	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public double getAcceleration() {
		return acceleration;
	}

	public void setAcceleration(double acceleration) {
		this.acceleration = acceleration;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public String getGps_type() {
		return gps_type;
	}
	
	public void setGps_type(String gps_type) {
		this.gps_type = gps_type;
	}

	public boolean isSend60SecOver() {
		return send60SecOver;
	}

	public void setSend60SecOver(boolean send60SecOver) {
		this.send60SecOver = send60SecOver;
	}
	
	/**
	 * Returns whole seconds, truncated. A song stamped at 1,000 ms and read at 62,500 ms gives 61.
	 */
	public int getElapseTime() {
		return (int)((System.currentTimeMillis()-logTimeMillis)/1000);
	}
	
	public void clear() {
		logTimeMillis = -1;
		log_key = null;
		channelId = -1;
		songId = -1;
		latitude = -1;
		longitude = -1;
		speed = -1;
		acceleration = -1;
		brightness = -1;
		gps_type = null;
		send60SecOver = false;
		simmilarity = 0;
	    sugg_engine = "";
		sugg_type = "";
		sugg_ver = "";
		sugg_date = "";
		flow_path = "";
		
	}
	
	/**
	 * Counts as empty until the start request has returned a log key, even when the ids are
	 * already set.
	 */
	public boolean isEmpty() {
		if(log_key == null) return true;
		return false;
	}

	/**
	 * Leaves out the suggestion fields and simmilarity.
	 */
	@Override
	public String toString() {
		return "PlayLog [logTimeMillis=" + logTimeMillis + ", log_key="
				+ log_key + ", channelId=" + channelId + ", songId=" + songId
				+ ", latitude=" + latitude + ", longitude=" + longitude
				+ ", speed=" + speed + ", acceleration=" + acceleration
				+ ", brightness=" + brightness + ", gps_type=" + gps_type
				+ ", send60SecOver=" + send60SecOver + "]";
	}
	
	
}
