/*
 * Value event holding one sync action; Lombok supplies constructor, getter, equals.
 */
package com.brabera.beepngo.http.sync;

import lombok.Data;

@Data
public class SyncCompleteEvent {
    final private String action;
}
