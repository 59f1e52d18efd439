package com.siemens.mp.media.protocol;

/**
 * Describes the content type of a bytes source.
 */
public class ContentDescriptor {

    /**
     * The MIME type passed to the constructor is kept as given, including null; no parsing or
     * validation is done.
     */
    private String encoding;

    /**
     * Constructs a ContentDescriptor describing the content type of a bytes
     * source.
     * @param contentType the MIME-type that describes the bytes of this
     *        descriptor
     */
    public ContentDescriptor(String contentType) {
        encoding = contentType;
    }

    /**
     * Returns the MIME-type of the bytes that this ContentDescriptor
     * describes.
     * @return the MIME-type
     */
    public String getContentType() {
        return encoding;
    }
}
