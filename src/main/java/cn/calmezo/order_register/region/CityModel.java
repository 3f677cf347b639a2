/*
 * Holds one city's name and its list of districts, both filled through setters, for example by
 * RegionXmlHandler while it parses. toString prints the name, then each district through that
 * district's own toString.
 */
package cn.calmezo.order_register.region;

import java.util.List;

/**
 * 城市实体类
 */
public class CityModel {

    private String name;
    /**
     * Stays null until setDistrictList is called; RegionXmlHandler gives each city an empty list
     * when its start tag is read, before any district is added.
     */
    private List<DistrictModel> districtList;

    public CityModel() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DistrictModel> getDistrictList() {
        return districtList;
    }

    public void setDistrictList(List<DistrictModel> districtList) {
        this.districtList = districtList;
    }

    @Override
    public String toString() {
        return "CityModel [name=" + name + ", districtList=" + districtList + "]";
    }
}
