/*
 * Builds, without applying them, the content provider operations that store one server card. These
 * are an insert or update of the card row, an optional retailer insert the card points to, and,
 * when the card's server id changed, fix-ups for rows keyed by the old id. Operations are appended
 * to the caller's list, and their order matters because back references may only point at earlier
 * entries. CardAuxDataProvider lets a caller share retailer lookups across many cards in one
 * batch.
 */
package com.brabera.beepngo.protocol.responsehandler;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.brabera.beepngo.protocol.CardData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.BeamCountTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CardTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.HistoryTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerLocationTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerTable;

import java.util.ArrayList;

public class CardProtocolToDatabaseConverter {

    protected static final Uri CARD_INSERT_URI = BeepNGoProviderContract.withInsertOrUpdate(CardTable.CONTENT_URI);
    protected static final Uri RETAILER_INSERT_URI = BeepNGoProviderContract.withInsertOrUpdate(RetailerTable.CONTENT_URI);

    /**
     * As used below, a null from either lookup means the retailer is neither stored locally nor
     * pending as an insert in the current batch.
     */
    public interface CardAuxDataProvider {

        public Integer getRetailerIdBackReferenceIndex(String serverRetailerId);
        public void setRetailerIdBackReferenceIndex(String serverRetailerId, Integer backReferenceIndex);
        public Long getRetailerIdFromServerId(String serverRetailerId);

    }

    public static int processCardData(ArrayList< ContentProviderOperation > ops, CardData card,
                                       CardAuxDataProvider provider) {
        return processCardData(ops, card, null, provider);
    }

    /**
     * A non-null existingServerId turns the insert into an update of the row whose server_id
     * matches it.
     */
    public static int processCardData(ArrayList< ContentProviderOperation > ops, CardData card, String existingServerId,
                                       CardAuxDataProvider provider) {

        return processCardData(ops, card, null, existingServerId, provider);

    }

    /**
     * Adds bngCardImage=true to the query of the image address and keeps any parameters already
     * there.
     */
    private static String convertToCardImageUrl(String unprocessedUrl)
    {
        return Uri.parse( unprocessedUrl ).buildUpon().appendQueryParameter( "bngCardImage", "true" ).build().toString();
    }

    /**
     * Returns the index in ops of the card operation, so a caller can back-reference the card row
     * or read its result after the batch runs. existingUri takes precedence over existingServerId.
     */
    public static int processCardData(ArrayList< ContentProviderOperation > ops, CardData card,
                                       Uri existingUri, String existingServerId,
                                       CardAuxDataProvider provider) {
        ContentValues cv = new ContentValues();
        cv.put( "synced_server", true );
        cv.put( "server_id", card.getId() );
        cv.put( "amount", card.getAmount() );
        cv.put( "barcode_data", card.getBarcodeData() );
        cv.put( "barcode_type", card.getBarcodeType() );
        cv.put( "card_color", card.getCardColor() );
        cv.put( "card_sync_status", 0 ); // sync is done
        cv.put( "card_name", card.getCardName() );
        cv.put( "card_number", card.getCardNumber() );
        cv.put( "card_source", card.getCardSource() );
        cv.put( "created", card.getCreated() );
        cv.put( "expiry_month", card.getExpiryMonth() );
        cv.put( "expiry_year", card.getExpiryYear() );
        cv.put( "image_attrs", card.getImageAttrs() );

        final String frontCardUrl = convertToCardImageUrl( card.getImageUrl() );
        final String backCardUrl = convertToCardImageUrl( card.getBackImageUrl() );

        cv.put( "image_url", frontCardUrl );
        cv.put( "back_image_url", backCardUrl );

        cv.put( "is_giftcard", card.getGiftCard() );
        cv.put( "notes", card.getNotes() );
        cv.put( "pin_text", card.getPinCode() );
        cv.put( "retailer_verified", card.getRetailerVerified() );
        cv.put( "retailer_name", card.getRetailerName() );
        cv.put( "server_beam_count", card.getBeamCount() );
        cv.put( "server_beam_time", card.getLastBeamTime() );
        cv.put( "updated", card.getUpdated() );
        cv.put( "has_custom_back_image", card.getUseCustomCardBackImage() );
        cv.put( "has_custom_front_image", card.getUseCustomCardImage() );
        cv.put( "currency_code", card.getCurrency() );

        ContentProviderOperation.Builder cardOpBuilder;
        // There are three cases: a known row uri gives a plain update; a non-null existingServerId
        // gives an update on the upsert uri, narrowed below by server_id; otherwise the card is
        // inserted.
        if( existingUri != null ) {
            cardOpBuilder = ContentProviderOperation.newUpdate( existingUri );
        } else {
            boolean cardExists = existingServerId != null;
            if( cardExists ) {
                cardOpBuilder = ContentProviderOperation.newUpdate( CARD_INSERT_URI );
            } else {
                cardOpBuilder = ContentProviderOperation.newInsert( CARD_INSERT_URI );
            }
        }

        String retailerId = card.getRetailerId();
        int cardType;
        // A gift card is type 2 even when it also has a retailer. For example, a non-gift card
        // with retailer id "r7" is type 1, and one with an empty or null retailer id is type 3.
        if( card.getGiftCard() ) {
            cardType = 2; // gift card
        } else {
            if( !TextUtils.isEmpty( retailerId ) ) {
                cardType = 1; // card with a retailer
            } else {
                cardType = 3; // card without a retailer
            }
        }

        cv.put( "card_type", cardType );
        if( !TextUtils.isEmpty( retailerId ) ) {

            // With no provider, both lookups yield null, so every such card gets its own retailer
            // insert.
            Long foundRetailerId = provider != null ? provider.getRetailerIdFromServerId(retailerId) : null;

            if( foundRetailerId == null ) {

                Integer backReferenceIndex = provider != null ? provider.getRetailerIdBackReferenceIndex(retailerId) : null;

                // The retailer insert is appended before the card operation so its index is lower,
                // which back references require. Recording the index lets later cards in the same
                // batch reuse it. Example: with an empty list, the retailer operation lands at 0
                // and the card operation at 1.
                if( backReferenceIndex == null ) {

                    ContentProviderOperation.Builder retailerOpBuilder = ContentProviderOperation.newInsert(
                            RETAILER_INSERT_URI );

                    retailerOpBuilder.withValue( "server_id", retailerId );
                    retailerOpBuilder.withValue( "name", card.getRetailerName() );

                    backReferenceIndex = ops.size();
                    ops.add( retailerOpBuilder.build() );

                    if( provider != null ) {
                        provider.setRetailerIdBackReferenceIndex(retailerId, backReferenceIndex);
                    }
                }

                // When the batch is applied, retailer_id is filled from the result of the
                // operation at that index.
                cardOpBuilder.withValueBackReference( "retailer_id", backReferenceIndex );
            } else {
                cv.put( "retailer_id", foundRetailerId );
            }
        } else {
            // An empty or null retailer id clears any retailer link that an updated row had.
            cv.putNull( "retailer_id" );
        }


        cardOpBuilder.withValues( cv );
        if( existingUri == null && existingServerId != null ) {
            // update the existing card row matched by its server id
            cardOpBuilder.withSelection( "server_id=?",
                                         new String[]{ existingServerId } );
        }

        // Captured before the follow-up operations are appended, so it indexes the card operation
        // itself.
        int backReferenceId = ops.size();
        ops.add( cardOpBuilder.build() );

        // Runs only when an old server id was given and the server returned a different one. These
        // operations follow the card operation in the list.
        if( existingServerId != null && !existingServerId.equals( card.getId() ) ) {
            // card sync has returned a new server_id, so whatever refers to the OLD server id
            // is moved to the NEW one

            // delete the local-only history for this particular card
            ContentProviderOperation.Builder histDelOpBuilder = ContentProviderOperation.newDelete( HistoryTable.CONTENT_URI );
            // Only rows with history_source 1 are dropped; history received from the server is
            // stored with history_source 0.
            histDelOpBuilder.withSelection( "card_id=? AND history_source=?",
                                            new String[]{
                                                    existingServerId, Integer.toString( 1 )
                                            } );
            ops.add( histDelOpBuilder.build() );


            // retailer locations need their card server id adjusted
            ContentProviderOperation.Builder retailerLocWhereOpBuilder = ContentProviderOperation.newUpdate( RetailerLocationTable.CONTENT_URI );
            retailerLocWhereOpBuilder.withSelection( "card_server_id=?",
                                                     new String[]{ existingServerId } );

            cv = new ContentValues();
            cv.put( "card_server_id", card.getId() );

            retailerLocWhereOpBuilder.withValues( cv );
            ops.add( retailerLocWhereOpBuilder.build() );


            // beam counts will need to have their server id updated
            ContentProviderOperation.Builder beamCountWhereOpBuilder = ContentProviderOperation.newUpdate( BeamCountTable.CONTENT_URI );
            // Only beam counts still flagged with card_sync_status 1 move to the new id, and they
            // are marked 0 in the same update.
            beamCountWhereOpBuilder.withSelection( "server_id=? AND card_sync_status=?",
                                                   new String[]{
                                                           existingServerId, Integer.toString( 1 )
                                                   } );

            cv = new ContentValues();
            cv.put( "server_id", card.getId() );
            cv.put( "card_sync_status", 0 );

            beamCountWhereOpBuilder.withValues( cv );
            ops.add( beamCountWhereOpBuilder.build() );

        }

        return backReferenceId;
    }

}
