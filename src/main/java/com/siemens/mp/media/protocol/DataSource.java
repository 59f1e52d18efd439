package com.siemens.mp.media.protocol;

/**
 * A source of media data, named by its locator.
 */
public abstract class DataSource {

    private String locator;

    /**
     * Keeps the locator as given, null included.
     */
    public DataSource(String locator) {
        this.locator = locator;
    }

    public String getLocator() {
        return locator;
    }
}
