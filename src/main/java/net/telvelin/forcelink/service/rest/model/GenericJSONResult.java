package net.telvelin.forcelink.service.rest.model;

// Outcome of a server action: success flag and message.
public class GenericJSONResult {

    public boolean success;
    public String message;
}
