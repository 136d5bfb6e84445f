/*
 * Contract between a location source and its user: the implementer gives the interval in
 * milliseconds and receives each fix as a BaseLocation. BaseLocation is a plain holder filled
 * through its setters. describe builds a multi-line text from a few of its fields.
 */
package com.dalsanor.gpslib;

/**
 * 通用的定位回调
 * */
public interface IBaseLocation {

	/**
	 * 定位间隔时间，ms
	 * @return 时间间隔
	 * */
	int getLocationInterval();

	/**
	 * 收到定位,线程回调
	 */
	void onLocationReceived(BaseLocation location);

	/**
	 * A class declared inside an interface is implicitly public and static, so it can be created
	 * without an IBaseLocation instance.
	 */
	class BaseLocation {
		/**
		 * Holds the provider's type value unchanged.
		 */
		private int locationType;//定位类型，可能是网络，可能是GPS
		private String address;
		private double longitude;//经度
		private double latitude;//纬度
		/**
		 * Already formatted by the producer; AMapGpsService uses "yyyy-MM-dd HH:mm:ss".
		 */
		private String time;//时间
		/**
		 * Written only by describe and has no getter.
		 */
		private String description;
		private String country;//国家信息
		private String province;//省信息
		private String city;//城市信息
		private String district;//城区信息
		private String street;//街道信息

		/**
		 * Rebuilds description on each call from latitude, longitude, country, address and time.
		 * An unset string prints as "null" and an unset coordinate as 0.0.
		 */
		public String describe(){
			description = "\n纬度：" + getLatitude()
					+"\n经度：" + getLongitude()
					+"\n国家：" + getCountry()
					+"\n地点：" + getAddress()
					+"\n时间：" + getTime();
			return description;
		}

		public String getAddress() {
			return address;
		}

		public String getCountry() {
			return country;
		}

		public void setCountry(String country) {
			this.country = country;
		}

		public void setProvince(String province) {
			this.province = province;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public void setDistrict(String district) {
			this.district = district;
		}

		public void setStreet(String street) {
			this.street = street;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		/**
		 * Returns the same field as getAddress.
		 */
		public String getAddressValue() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public int getLocationType() {
			return locationType;
		}

		public void setLocationType(int locationType) {
			this.locationType = locationType;
		}
	}

}
