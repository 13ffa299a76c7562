/*
 * A mutable holder returned to the caller; metabolism is the only value with a getter here, the
 * rest are write-only through setters, and unset numbers stay 0. It keeps bmi and metabolism as
 * separate fields.
 */
package com.ixsanex.sdk.model;

/**
 * One weight reading as returned to the caller, dateTime "yyyy-MM-dd'T'HH:mm:ssZ".
 */
public class WeightData {
    /**
     * Plain text; nothing here parses or checks its format.
     */
    private String dateTime;
    private double weight;
    private double bmi;
    private double metabolism;
    private double bodyFat;
    private double bodyWater;
    private double boneMass;
    private double muscleMass;

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public double getMetabolism() {
        return metabolism;
    }

    public void setMetabolism(double metabolism) {
        this.metabolism = metabolism;
    }

    public void setBodyFat(double bodyFat) {
        this.bodyFat = bodyFat;
    }

    public void setBodyWater(double bodyWater) {
        this.bodyWater = bodyWater;
    }

    public void setBoneMass(double boneMass) {
        this.boneMass = boneMass;
    }

    public void setMuscleMass(double muscleMass) {
        this.muscleMass = muscleMass;
    }
}
