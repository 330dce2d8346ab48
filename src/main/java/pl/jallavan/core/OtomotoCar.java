/*
 * Plain bean for one car listing. It holds identity, names, price, status, links, phone, odometer
 * and modification time. Each field has a getter and a setter, and no method checks or derives
 * anything.
 */
package pl.jallavan.core;

import java.util.Date;

public class OtomotoCar {

    /**
     * Kept as a string, so any id format passes through unchanged.
     */
    private String otomotoId;
    private String carBrandName;
    private String modelName;
    private String modelNameExtension;
    private String versionName;
    /**
     * A free string; nothing here ties it to price or priceNet or checks it against a currency
     * list.
     */
    private String priceCurrency;
    private String priceTypeKey;
    private String vehicleStatus;
    private String shortLink;
    private String photoLink;
    private String phoneNumber;
    /**
     * Boxed Double, so null can mean absent, which a primitive double could not express.
     */
    private Double price;
    /**
     * Held apart from price; neither value is computed from the other here.
     */
    private Double priceNet;
    /**
     * Boxed Integer, so an unknown reading stays null instead of 0.
     */
    private Integer odometer;
    /**
     * A mutable java.util.Date; the getter and setter hand over the same instance, so changing it
     * outside changes this car.
     */
    private Date modificationDatetime;

    public String getOtomotoId() {
        return otomotoId;
    }

    public void setOtomotoId(String otomotoId) {
        this.otomotoId = otomotoId;
    }

    public String getCarBrandName() {
        return carBrandName;
    }

    public void setCarBrandName(String carBrandName) {
        this.carBrandName = carBrandName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelNameExtension() {
        return modelNameExtension;
    }

    public void setModelNameExtension(String modelNameExtension) {
        this.modelNameExtension = modelNameExtension;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public String getPriceTypeKey() {
        return priceTypeKey;
    }

    public void setPriceTypeKey(String priceTypeKey) {
        this.priceTypeKey = priceTypeKey;
    }

    public String getVehicleStatus() {
        return vehicleStatus;
    }

    public void setVehicleStatus(String vehicleStatus) {
        this.vehicleStatus = vehicleStatus;
    }

    public String getShortLink() {
        return shortLink;
    }

    public void setShortLink(String shortLink) {
        this.shortLink = shortLink;
    }

    public String getPhotoLink() {
        return photoLink;
    }

    public void setPhotoLink(String photoLink) {
        this.photoLink = photoLink;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getPriceNet() {
        return priceNet;
    }

    public void setPriceNet(Double priceNet) {
        this.priceNet = priceNet;
    }

    public Integer getOdometer() {
        return odometer;
    }

    public void setOdometer(Integer odometer) {
        this.odometer = odometer;
    }

    public Date getModificationDatetime() {
        return modificationDatetime;
    }

    public void setModificationDatetime(Date modificationDatetime) {
        this.modificationDatetime = modificationDatetime;
    }
}
