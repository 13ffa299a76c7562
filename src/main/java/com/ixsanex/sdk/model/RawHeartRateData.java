/*
 * Groups heart-rate samples under one date string; each sample pairs an Integer rate with its own
 * timestamp string. Both date and timestamp stay as text and are not parsed here.
 */
package com.ixsanex.sdk.model;

import java.util.List;

public class RawHeartRateData {

    private String date;
    private List<RawHeartRate> heartRate;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<RawHeartRate> getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(List<RawHeartRate> heartRate) {
        this.heartRate = heartRate;
    }

    /**
     * Declared non-static, so each RawHeartRate holds a hidden reference to an enclosing
     * RawHeartRateData, and outside code can create one only through an outer instance.
     */
    public class RawHeartRate {
        private Integer hr;
        private String timeStamp;

        public String getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
        }

        public Integer getHr() {
            return hr;
        }

        public void setHr(Integer hr) {
            this.hr = hr;
        }
    }
}
