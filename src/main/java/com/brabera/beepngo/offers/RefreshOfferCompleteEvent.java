/*
 * Bus event carrying the refreshed OfferData; Lombok @Data supplies its accessors.
 */
package com.brabera.beepngo.offers;

import com.brabera.beepngo.protocol.OfferData;

import lombok.Data;

@Data
public class RefreshOfferCompleteEvent {

    private final OfferData offerData;
}
