/*
 * Holds one province's name and its list of cities, filled through setters, for example by
 * RegionXmlHandler. toString nests each city's own output, which in turn includes that city's
 * districts.
 */
package cn.calmezo.order_register.region;

import java.util.List;

/**
 * 省份(直辖市)实体类
 */
public class ProvinceModel {

    private String name;
    /**
     * Stays null until setCityList is called; RegionXmlHandler sets an empty list when it reads a
     * province start tag.
     */
    private List<CityModel> cityList;

    public ProvinceModel() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CityModel> getCityList() {
        return cityList;
    }

    public void setCityList(List<CityModel> cityList) {
        this.cityList = cityList;
    }

    @Override
    public String toString() {
        return "ProvinceModel [name=" + name + ", cityList=" + cityList + "]";
    }

}
