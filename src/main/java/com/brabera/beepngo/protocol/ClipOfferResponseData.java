/*
 * Reply to an offer clip: an id, a message and a card, plus whatever SimpleResponse carries.
 */
package com.brabera.beepngo.protocol;

public class ClipOfferResponseData extends SimpleResponse {
	@KeepGson private String id;
	@KeepGson private CardData card;
	@KeepGson private String message;

	@Override
	public String toString() {
		// Includes the parent's string but not the card.
		return "ClipOfferResponseData(super=" + super.toString() + ", id=" + getId() + ", message=" +
				getMessage() + ")";
	}

	public String getId() {
		return id;
	}

	public CardData getCard() {
		return card;
	}

	public String getMessage() {
		return message;
	}
}
