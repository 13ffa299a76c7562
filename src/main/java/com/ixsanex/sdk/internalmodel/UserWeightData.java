/*
 * A mutable holder with no checks: doubles stay 0 and strings null until set. Accessors are
 * uneven. timestamp and boneWeight have only getters here, deviceUniqueID and productCode only
 * setters, and the rest both, so the only-getter fields are filled by code other than these
 * methods.
 */
package com.ixsanex.sdk.internalmodel;

/**
 * One scale reading. The band layer fills weight, the body values, boneWeight, weightUnit and
 * timestamp (epoch milliseconds as text); the sync copies them into the form uploaded to the
 * server (boneMass, metabolism holding the BMI, date, device and product code).
 */
public class UserWeightData {
    private String date;
    /**
     * Kept as text; any date arithmetic must parse it to a long first.
     */
    private String timestamp;
    private String deviceUniqueID;
    private String productCode;
    /**
     * Names the unit of weight; nothing here converts between units.
     */
    private String weightUnit;
    private double weight;
    private double metabolism;
    private double bodyFat;
    private double bodyWater;
    /**
     * Separate from boneWeight: the sync fills this one from that one for the upload form.
     */
    private double boneMass;
    /**
     * Has no setter in this class, so it stays 0 unless filled some other way.
     */
    private double boneWeight;
    private double muscleMass;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setDeviceUniqueID(String deviceUniqueID) {
        this.deviceUniqueID = deviceUniqueID;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getMetabolism() {
        return metabolism;
    }

    public void setMetabolism(double metabolism) {
        this.metabolism = metabolism;
    }

    public double getBodyFat() {
        return bodyFat;
    }

    public void setBodyFat(double bodyFat) {
        this.bodyFat = bodyFat;
    }

    public double getBodyWater() {
        return bodyWater;
    }

    public void setBodyWater(double bodyWater) {
        this.bodyWater = bodyWater;
    }

    public double getBoneMass() {
        return boneMass;
    }

    public void setBoneMass(double boneMass) {
        this.boneMass = boneMass;
    }

    public double getBoneWeight() {
        return boneWeight;
    }

    public double getMuscleMass() {
        return muscleMass;
    }

    public void setMuscleMass(double muscleMass) {
        this.muscleMass = muscleMass;
    }
}
