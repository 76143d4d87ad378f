package net.telvelin.forcelink.service.rest.model;

// The image servlet's probe answer: MD5 hex of the bytes it holds for an image, and their length.
public class MobileImageResponse {

    public String checksum;
    public long length;

    public String getChecksum() {
        return checksum;
    }

    public long getLength() {
        return length;
    }
}
