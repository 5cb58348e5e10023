package com.brabera.beepngo.protocol;

/**
 * Used when deleting cards from the server.
 */
public class RemoveCardResponseData extends SimpleResponse {
}
