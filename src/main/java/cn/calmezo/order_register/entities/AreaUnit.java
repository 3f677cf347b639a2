/*
 * Pairs one cityArea string with a map from string keys to lists of Area.
 */
package cn.calmezo.order_register.entities;

import java.util.List;
import java.util.Map;

public class AreaUnit {

    private String cityArea;
    private Map<String, List<Area>> areaMap;

    public AreaUnit() {
    }

    public AreaUnit(String cityArea, Map<String, List<Area>> areaMap) {
        this.cityArea = cityArea;
        // The map reference is stored as given, so later changes the caller makes to it show
        // through getAreaMap.
        this.areaMap = areaMap;
    }

    public String getCityArea() {
        return cityArea;
    }

    public void setCityArea(String cityArea) {
        this.cityArea = cityArea;
    }

    public Map<String, List<Area>> getAreaMap() {
        return areaMap;
    }

    public void setAreaMap(Map<String, List<Area>> areaMap) {
        this.areaMap = areaMap;
    }
}
