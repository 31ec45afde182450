/*
 * One instance, built eagerly, passes settings from the caller to GallazaMainViewModel. The view
 * model reads them once when it is created, so later changes do not reach a view model already
 * made.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization;

/** Holds the settings that a caller puts here before it starts GallazaMainActivity. */
public final class GallazaController {
    private static final GallazaController INSTANCE = new GallazaController();
    private GallazaSettings settings;

    private GallazaController() {
    }

    public static GallazaController getInstance() {
        return INSTANCE;
    }

    public GallazaSettings getSettings() {
        return settings;
    }

    /**
     * Stores whatever it is given; the value is null until this is called.
     */
    public void setSettings(GallazaSettings settings) {
        this.settings = settings;
    }
}
