// Stand-in for the Realsil (Realtek) OTA SDK (not served; a device: it plays the OTA target).
package com.realsil.sdk.dfu.model;

/** What to update: the target's address and the image file (fileLocation 0: a file path). */
public class DfuConfig {
    private String address;
    private int fileLocation;
    private String filePath;
    private int otaWorkMode;
    private int channelType;
    private int protocolType;

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public int getFileLocation() { return fileLocation; }
    public void setFileLocation(int fileLocation) { this.fileLocation = fileLocation; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public int getOtaWorkMode() { return otaWorkMode; }
    public void setOtaWorkMode(int otaWorkMode) { this.otaWorkMode = otaWorkMode; }
    public int getChannelType() { return channelType; }
    public void setChannelType(int channelType) { this.channelType = channelType; }
    public int getProtocolType() { return protocolType; }
    public void setProtocolType(int protocolType) { this.protocolType = protocolType; }
}
