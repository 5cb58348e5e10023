package com.brabera.beepngo.protocol;

/**
 * POJO class used to delete card usage history. It carries no data.
 */
public class RemoveHistoryRequestData {
}
