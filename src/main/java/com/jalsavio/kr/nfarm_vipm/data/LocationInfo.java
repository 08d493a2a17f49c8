/*
 * A plain holder for one location row's coordinates and title.
 */
package com.jalsavio.kr.nfarm_vipm.data;

public class LocationInfo {
    public double latitude;
    public double longitude;
    public String title;
}
