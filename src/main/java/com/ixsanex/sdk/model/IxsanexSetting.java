/*
 * Holds the server timeout and language and writes itself back to preferences on every change.
 * Each setter updates its field, then serializes the whole object to JSON and stores it as the
 * user settings, so both values are saved together. The constructor stores nothing, so a new
 * instance is not persisted until a setter runs.
 */
package com.ixsanex.sdk.model;

import com.ixsanex.sdk.utils.IxsanexPreferencesManager;
import com.ixsanex.sdk.utils.GsonHelper;

public class IxsanexSetting {

    private Double serverTimeout;
    private String language;

    public IxsanexSetting(Double serverTimeout, String language) {
        this.serverTimeout = serverTimeout;
        this.language = language;
    }

    public Double getServerTimeout() {
        return serverTimeout;
    }

    public void setServerTimeout(Double serverTimeout) {
        this.serverTimeout = serverTimeout;
        IxsanexPreferencesManager.getInstance().setUserSettings(GsonHelper.getInstance().parseToJSONString(this));
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
        IxsanexPreferencesManager.getInstance().setUserSettings(GsonHelper.getInstance().parseToJSONString(this));
    }
}
