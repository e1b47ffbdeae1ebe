/*
 * Public, mutable weather fields, mostly strings with an int pm; toString joins them into one
 * line.
 */
package com.tormetra.ebrowser.entity;

public class WeatherInfo {
    public String area;
    public String city;
    public String currentTemp;
    public String picDay;
    public String picNight;
    public int pm;
    public String temperature;
    public String weather;

    @Override
    public String toString() {
        // currentTemp is printed under the label wendu, while temperature has its own entry.
        return "Weather{area='" + this.area + "'city='" + this.city + "', pm=" + this.pm + ", wendu='" + this.currentTemp + "', weather='" + this.weather + "', picDay='" + this.picDay + "', picNight='" + this.picNight + "', temperature='" + this.temperature + "'}";
    }
}
