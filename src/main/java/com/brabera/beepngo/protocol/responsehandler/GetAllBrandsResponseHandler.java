/*
 * Replaces the local brand table with the server's brand list in one batch. Every row is first
 * marked unsynced, each received brand is upserted as synced, and whatever is still unsynced is
 * deleted. Afterwards the code restarts the brand sync timestamp if anything arrived and recounts
 * favorite brands for the banner counter.
 */
package com.brabera.beepngo.protocol.responsehandler;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.brabera.beepngo.offers.BannerCountManager;
import com.brabera.beepngo.protocol.BrandData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.BrandTable;
import com.brabera.beepngo.sync.TimestampsManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAllBrandsResponseHandler extends BaseGsonResponseHandler< BrandData[] > {

    private static final Logger logger = LoggerFactory.getLogger(GetAllBrandsResponseHandler.class);

    @Override
    public void processResponse(Context context, BrandData[] items) throws RemoteException, OperationApplicationException {
        ArrayList< ContentProviderOperation > ops = new ArrayList<>();

        // There is no selection, so this marks every brand row, including the ones the response
        // will not mention.
        ContentProviderOperation.Builder opBuilder =
                ContentProviderOperation.newUpdate( BrandTable.CONTENT_URI );
        opBuilder.withValue( "synced_server", 0L ); //false
        ops.add( opBuilder.build() );

        Uri insertUri = BeepNGoProviderContract.withInsertOrUpdate( BrandTable.CONTENT_URI );
        int numFavorites = 0;
        boolean receivedBrand = false;
        // An empty array leaves every row marked unsynced, so the final delete empties the table.
        for( BrandData brand : items ) {
            ContentValues cv = new ContentValues();
            cv.put( "server_id", brand.getId() );
            cv.put( "synced_server", true );
            cv.put( "name", brand.getName() );
            cv.put( "logo_url", brand.getLogoUrl() );
            cv.put( "manufacturer_name", brand.getManufacturerName() );
            cv.put( "manufacturer_logo_url", brand.getManufacturerLogoUrl() );
            cv.put( "can_favorite", brand.getAllowFavorite() );
            cv.put( "is_favorite", brand.getIsFavorite() );

            opBuilder =
                    ContentProviderOperation.newInsert( insertUri );
            opBuilder.withValues( cv );
            ops.add( opBuilder.build() );

            if( brand.getIsFavorite() ) {
                numFavorites++;
            }

            receivedBrand = true;
        }

        // This must stay the last operation, because the log below reads the deleted row count
        // from the final result.
        opBuilder = ContentProviderOperation.newDelete( BrandTable.CONTENT_URI );
        opBuilder.withSelection( "synced_server=0", null ); //false
        ops.add( opBuilder.build() );

        ContentProviderResult[] results = BeepNGoProviderContract.applyBatch( context.getContentResolver(), ops, logger );

        logger.info( "::processResponse processed {}, deleted {}, favs:{}",
                     items.length, results[ results.length - 1 ].count, numFavorites );

        // Only a response with at least one brand resets the brand sync timestamp.
        if( receivedBrand ) {
            TimestampsManager.getInstance( context ).resetBrandsSync();
        }

        // A brand counts when it can be favorited and either flag is set. For example, is_favorite
        // 0 and is_favorite_client_only 1 sum to 1, which passes. The count is read from the
        // database rather than taken from numFavorites, so client-only favorites are included.
        Cursor countCursor = context.getContentResolver().query( BrandTable.CONTENT_URI,
                                                                 new String[]{ "COUNT(_id) AS _count" },
                                                                 "can_favorite=1 AND (is_favorite + is_favorite_client_only) > 0", null, null );

        // A null cursor or an empty result leaves the banner count untouched.
        if( countCursor != null ) {
            if( countCursor.moveToFirst() ) {
                int updatedFavoriteBrandCount = countCursor.getInt( 0 );
                logger.debug("Updating favorites count to:{}", updatedFavoriteBrandCount );
                BannerCountManager.getInstance( context ).setFavoriteBrandCount( updatedFavoriteBrandCount );
            }

            countCursor.close();
        }
    }
}
