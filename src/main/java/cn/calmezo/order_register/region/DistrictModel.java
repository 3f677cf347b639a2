/*
 * Holds one district's name and zipcode as plain strings, set either through the two-argument
 * constructor or through the setters. toString shows both values.
 */
package cn.calmezo.order_register.region;

/**
 * 地区(区县)实体类
 */
public class DistrictModel {

    private String name;
    private String zipcode;

    public DistrictModel() {
        super();
    }

    /**
     * Sets both fields at once; RegionXmlHandler instead uses the no-argument constructor and the
     * setters.
     */
    public DistrictModel(String name, String zipcode) {
        super();
        this.name = name;
        this.zipcode = zipcode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    @Override
    public String toString() {
        return "DistrictModel [name=" + name + ", zipcode=" + zipcode + "]";
    }
}
