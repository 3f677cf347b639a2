/*
 * Builds a list of provinces, each with its cities and their districts, from SAX events of a
 * region XML document. startElement creates a fresh model for each province, city or district tag
 * and fills it from that tag's attributes by position. endElement then adds the district to the
 * current city, the city to the current province, and the province to the result list. The three
 * current fields carry this nesting between the callbacks, so the tags must nest province, then
 * city, then district.
 */
package cn.calmezo.order_register.region;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 省份、城市、区县XML解析类
 */
public class RegionXmlHandler extends DefaultHandler {

    private List<ProvinceModel> provinces = new ArrayList<>();

    /**
     * These start as empty placeholders whose lists are null; a matching start tag replaces each
     * one.
     */
    ProvinceModel currentProvince = new ProvinceModel();
    CityModel currentCity = new CityModel();
    DistrictModel currentDistrict = new DistrictModel();

    public RegionXmlHandler() {
        super();
    }

    public List<ProvinceModel> getProvinces() {
        return provinces;
    }

    @Override
    public void startDocument() {

    }

    // 各个参数的意思
    // namespaceURl：当前命名空间
    // localName：是不带前缀的标签名
    // qName：是带前缀的标签名
    // atts：是当前标签里的属性
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        // Matches on qName, the prefixed name, so these tags are recognised only when they carry
        // no prefix.
        if (qName.equals("province")) {
            currentProvince = new ProvinceModel();
            currentProvince.setName(atts.getValue(0));
            currentProvince.setCityList(new ArrayList<CityModel>());
        } else if (qName.equals("city")) {
            currentCity = new CityModel();
            currentCity.setName(atts.getValue(0));
            currentCity.setDistrictList(new ArrayList<DistrictModel>());
        } else if (qName.equals("district")) {
            currentDistrict = new DistrictModel();
            currentDistrict.setName(atts.getValue(0));
            // Attributes are read by position: the name must come first and the zipcode second.
            currentDistrict.setZipcode(atts.getValue(1));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("district")) {
            // The district is added when its closing tag is read, so it goes to whichever city was
            // opened most recently.
            currentCity.getDistrictList().add(currentDistrict);    //向城市Model中添加“区县”Model
        } else if (qName.equals("city")) {
            currentProvince.getCityList().add(currentCity);    //向省份Model中添加“城市”Model
        } else if (qName.equals("province")) {
            provinces.add(currentProvince);    //向List集合中添加“省份”Model
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {

    }
}
