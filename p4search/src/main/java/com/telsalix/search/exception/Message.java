package com.telsalix.search.exception;

import com.telsalix.search.model.ReturnModel;

import io.javalin.http.Context;

import java.util.Map;

/**
 * Turns the message keys thrown by the service ({@code hs.key} or {@code hs.key^detail}) into readable text.
 * Plain messages and unknown keys are returned as they are.
 */
public class Message {

    /**
     * Keys must match exactly, including case. Map.ofEntries rejects a duplicate key when the
     * class loads.
     */
    private static final Map<String, String> TEXT = Map.ofEntries(
            Map.entry("hs.unauthorized", "Unauthorized"),
            Map.entry("hs.unavailable", "Service unavailable"),
            Map.entry("hs.queryException", "Invalid query"),
            Map.entry("hs.badCredential", "Invalid or missing service credentials"),
            Map.entry("hs.p4javaError", "P4 server error"),
            Map.entry("hs.p4Error", "P4 server error"),
            Map.entry("hs.submitFailed", "Submit failed"),
            Map.entry("hs.noP4", "Unable to connect to the P4 server"),
            Map.entry("hs.nullP4URI", "Invalid P4PORT"),
            Map.entry("hs.noConnection", "Not connected to the P4 server"),
            Map.entry("hs.noIpAddress", "No client IP address"),
            Map.entry("hs.badAddress", "Address not trusted"),
            Map.entry("hs.badExpire", "Unable to read the ticket expiry"),
            Map.entry("hs.nullTicket", "No P4 ticket"),
            Map.entry("hs.noThumb", "No thumbnail"),
            Map.entry("hs.noRevision", "No such file revision"),
            Map.entry("hs.fstatError", "Unable to read file details"),
            Map.entry("hs.noXAuthToken", "Missing X-Auth-Token header"),
            Map.entry("hs.badXAuthToken", "Invalid X-Auth-Token header"),
            Map.entry("hs.noUserTicket", "Missing user or ticket"),
            Map.entry("hs.noBasicAuth", "Missing Basic authorization"),
            Map.entry("hs.badBasicAuth", "Invalid Basic authorization"),
            Map.entry("hs.basicIpTrust", "Basic authorization address not trusted"),
            Map.entry("hs.noBearer", "Missing Bearer authorization"),
            Map.entry("hs.badBearAuth", "Invalid or expired session"));

    /**
     * @param message a message, possibly {@code key} or {@code key^detail}
     * @return the readable text: {@code text: detail} for a known key, otherwise the message as is
     */
    public static String decode(String message) {
        // Only messages starting with "hs." are looked up; null comes back as null.
        if (message == null || !message.startsWith("hs.")) {
            return message;
        }
        // Only the first split mark separates the key from the detail; later marks stay in the
        // detail. With the mark as ^, "hs.noP4^timeout" becomes "Unable to connect to the P4
        // server: timeout".
        final int split = message.indexOf(ReturnModel.MESSAGE_SPLIT);
        final String key = split < 0 ? message : message.substring(0, split);
        final String text = TEXT.get(key);
        // An unknown key returns the whole message, detail and mark included.
        if (text == null) {
            return message;
        }
        return split < 0 ? text : text + ": " + message.substring(split + 1);
    }

    /**
     * Decode a message for the response of a request.
     *
     * @param ctx     the request
     * @param message the message
     * @return the readable text
     */
    public static String decode(Context ctx, String message) {
        // The request is not used, so every request gets the same text.
        return decode(message);
    }
}
