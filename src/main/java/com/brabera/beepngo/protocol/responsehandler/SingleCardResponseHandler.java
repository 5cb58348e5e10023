/*
 * Handles the server's reply for one card. It builds the card's operations with
 * CardProtocolToDatabaseConverter, moves the uploaded front and back image files into the card
 * image cache under the card's image URLs, and then applies the batch. After a batch that returns
 * results, getLocalId and getServerId expose the stored row id and the server id. Before that,
 * both return null.
 */
package com.brabera.beepngo.protocol.responsehandler;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.brabera.beepngo.cards.CardImageFileCache;
import com.brabera.beepngo.protocol.CardData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleCardResponseHandler extends BaseGsonResponseHandler<CardData>
{
	private static final Logger logger = LoggerFactory.getLogger(SingleCardResponseHandler.class);
    private Uri mUpdateUri;
	private String mCardServerId;
	private File mFrontImageUploaded;
	private File mBackImageUploaded;
	private String serverId;
	private Long localId;

    public String getServerId()
    {
        return serverId;
    }

	public Long getLocalId()
	{
		return localId;
	}

	public SingleCardResponseHandler(Uri updateUri,
									 String cardServerId,
									 File frontImageUploaded,
									 File backImageUploaded)
    {
	    mUpdateUri = updateUri;
	    mCardServerId = cardServerId;
	    mFrontImageUploaded = frontImageUploaded;
	    mBackImageUploaded = backImageUploaded;
    }

	/**
	 * The images are moved before the batch is applied, so the cache is filled even if applying
	 * fails. The local id comes from the update URI when one was given, and otherwise from the
	 * result at the card insert's index. A null results array leaves both ids unset.
	 */
	@Override
	public void processResponse(Context context,
							   CardData cardData)
		throws RemoteException, OperationApplicationException
	{
		ArrayList<ContentProviderOperation> roles =
				new ArrayList<ContentProviderOperation>();
		int cardRole = CardProtocolToDatabaseConverter.processCardData(roles,
				cardData, mUpdateUri, mCardServerId, null);

		moveTempCardImageToCache(context, mFrontImageUploaded, cardData.getImageUrl());
		moveTempCardImageToCache(context, mBackImageUploaded, cardData.getBackImageUrl());

		ContentProviderResult[] results = BeepNGoProviderContract.applyBatch(
				context.getContentResolver(), roles, logger);
		if (results != null)
		{
			Uri uri = (mUpdateUri == null ? results[cardRole].uri : mUpdateUri);
			if (uri != null)
			{
				localId = ContentUris.parseId(uri);
			}
			serverId = cardData.getId();
		}
	}

	/**
	 * Skips the move when there is no file or the URL is empty. The stream is closed in the
	 * finally block, and the temporary file is deleted only after a successful save. On an
	 * IOException the file is kept and the error is logged.
	 */
	private void moveTempCardImageToCache(Context context, File imageFile, String imageUri)
	{
		if ((imageFile != null) && !TextUtils.isEmpty(imageUri))
		{
			try
			{
				FileInputStream in = new FileInputStream(imageFile);
				try {
					CardImageFileCache.getInstance(context).saveToCache(Uri.parse(imageUri), in);
				} finally {
					in.close();
				}
				imageFile.delete();
				logger.info("Moved uploaded file:{} to card image cache for Uri:{}", imageFile,
						imageUri);
			}
			catch (IOException ioe)
			{
				logger.error("Unable to copy uploaded file to card image cache: " +
						imageFile, ioe);
			}
		}
	}
}
