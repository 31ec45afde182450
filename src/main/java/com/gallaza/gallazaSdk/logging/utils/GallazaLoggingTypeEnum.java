/*
 * Two log categories, each with a fixed tag string that getTag returns for use in log calls.
 */
package com.gallaza.gallazaSdk.logging.utils;

/** Tags of the analytics log lines. */
public enum GallazaLoggingTypeEnum {
    CAMERALOG("CameraLog"),
    CAMERASESSION("CameraSession");

    private final String tag;

    GallazaLoggingTypeEnum(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
