/*
 * Holds one order: sender and receiver contacts, goods and carrier, identity details, a local and
 * a remote address, photo paths and two int counters. _id is the key column; every other field is
 * a plain string or int with a getter and setter and no checks. Because the class is Serializable,
 * a whole order can go through Java serialization, which covers every field listed here.
 */
package cn.calmezo.order_register.entities;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

/**
 * 运单. pid is held encrypted (Crypto.encrypt); url, orderImgUrl and avatarImgUrl are local photo paths.
 */
public class OrderInfo implements Serializable {
    @Id(column = "id")
    private int _id;
    /**
     * uid and oid are kept as given; no format is checked.
     */
    private String uid;
    private String oid;
    private String sender;
    /**
     * tel sits with sender and receiverTel with receiver; both are free text and are not
     * validated.
     */
    private String tel;
    private String receiver;
    private String receiverTel;
    /**
     * pid holds ciphertext: read it back through Crypto.decrypt, which returns an empty string for
     * plain text or any value it did not produce, instead of failing.
     */
    private String pid;
    private String nation;
    private String addrId;
    private String dest;
    private String goods;
    private String carrieCompany;
    /**
     * sex, birthday and birthplace are strings, so their coding and date format are whatever the
     * caller writes.
     */
    private String sex;
    private String birthday;
    private String birthplace;
    private String headPicUrl;
    private String consignerAddr;
    /**
     * time is a string, not a timestamp, so ordering orders by it depends on the format callers
     * store.
     */
    private String time;
    /**
     * Each address is split into province, city, district and a detail line; only the local one
     * carries coordinates.
     */
    private String localProvince;
    private String localCity;
    private String localDistrict;
    private String localDetailAddr;
    /**
     * Longitude and latitude are strings and must be parsed before any arithmetic.
     */
    private String localLongitude;
    private String localLatitude;
    private String remoteProvince;
    private String remoteCity;
    private String remoteDistrict;
    private String remoteDetailAddr;
    private String url;
    private String orderImgUrl;
    private String avatarImgUrl;
    /**
     * amount and svType are ints and read 0 when never set.
     */
    private int amount;
    private int svType;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getReceiverTel() {
        return receiverTel;
    }

    public void setReceiverTel(String receiverTel) {
        this.receiverTel = receiverTel;
    }

    public String getPid() {
        return pid;
    }

    /**
     * Stores the value as is and encrypts nothing, so callers pass Crypto.encrypt output;
     * Crypto.encrypt turns null into an empty string.
     */
    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getAddrId() {
        return addrId;
    }

    public void setAddrId(String addrId) {
        this.addrId = addrId;
    }

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public String getGoods() {
        return goods;
    }

    public void setGoods(String goods) {
        this.goods = goods;
    }

    public String getCarrieCompany() {
        return carrieCompany;
    }

    public void setCarrieCompany(String carrieCompany) {
        this.carrieCompany = carrieCompany;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getBirthplace() {
        return birthplace;
    }

    public void setBirthplace(String birthplace) {
        this.birthplace = birthplace;
    }

    public String getHeadPicUrl() {
        return headPicUrl;
    }

    public void setHeadPicUrl(String headPicUrl) {
        this.headPicUrl = headPicUrl;
    }

    public String getConsignerAddr() {
        return consignerAddr;
    }

    public void setConsignerAddr(String consignerAddr) {
        this.consignerAddr = consignerAddr;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLocalProvince() {
        return localProvince;
    }

    public void setLocalProvince(String localProvince) {
        this.localProvince = localProvince;
    }

    public String getLocalCity() {
        return localCity;
    }

    public void setLocalCity(String localCity) {
        this.localCity = localCity;
    }

    public String getLocalDistrict() {
        return localDistrict;
    }

    public void setLocalDistrict(String localDistrict) {
        this.localDistrict = localDistrict;
    }

    public String getLocalDetailAddr() {
        return localDetailAddr;
    }

    public void setLocalDetailAddr(String localDetailAddr) {
        this.localDetailAddr = localDetailAddr;
    }

    public String getLocalLongitude() {
        return localLongitude;
    }

    public void setLocalLongitude(String localLongitude) {
        this.localLongitude = localLongitude;
    }

    public String getLocalLatitude() {
        return localLatitude;
    }

    public void setLocalLatitude(String localLatitude) {
        this.localLatitude = localLatitude;
    }

    public String getRemoteProvince() {
        return remoteProvince;
    }

    public void setRemoteProvince(String remoteProvince) {
        this.remoteProvince = remoteProvince;
    }

    public String getRemoteCity() {
        return remoteCity;
    }

    public void setRemoteCity(String remoteCity) {
        this.remoteCity = remoteCity;
    }

    public String getRemoteDistrict() {
        return remoteDistrict;
    }

    public void setRemoteDistrict(String remoteDistrict) {
        this.remoteDistrict = remoteDistrict;
    }

    public String getRemoteDetailAddr() {
        return remoteDetailAddr;
    }

    public void setRemoteDetailAddr(String remoteDetailAddr) {
        this.remoteDetailAddr = remoteDetailAddr;
    }

    public String getUrl() {
        return url;
    }

    /**
     * url, orderImgUrl and avatarImgUrl take paths as given; nothing checks that the file exists.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getOrderImgUrl() {
        return orderImgUrl;
    }

    public void setOrderImgUrl(String orderImgUrl) {
        this.orderImgUrl = orderImgUrl;
    }

    public String getAvatarImgUrl() {
        return avatarImgUrl;
    }

    public void setAvatarImgUrl(String avatarImgUrl) {
        this.avatarImgUrl = avatarImgUrl;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getSvType() {
        return svType;
    }

    public void setSvType(int svType) {
        this.svType = svType;
    }
}
