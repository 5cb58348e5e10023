/*
 * Turns one server offer into an ordered list of ContentProviderOperations appended to the
 * caller's list, so the caller can apply them as one batch. Rows that link to the offer (details,
 * category maps, retailer maps, the search row) use back references. A back reference is the list
 * index of an insert queued earlier, which is how they find the offer and video ids before any of
 * them exist. The OfferAuxDataProvider can be shared across many calls for one batch. It maps
 * brand, card and category server ids to stored row ids or to inserts already queued, so a
 * repeated id is inserted only once. Category and retailer mappings are refreshed in three steps:
 * old rows are flagged unsynced, the current ones are upserted as synced, and rows left unsynced
 * are deleted. The method also fills in defaults for the redeem threshold, redeem action and code
 * on the OfferData itself.
 */
package com.brabera.beepngo.protocol.responsehandler;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.brabera.beepngo.geofence.GeoLocation;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.offers.OfferType;
import com.brabera.beepngo.protocol.Code;
import com.brabera.beepngo.protocol.OfferData;
import com.brabera.beepngo.protocol.OfferRewardPurchaseData;
import com.brabera.beepngo.protocol.OfferVideoData;
import com.brabera.beepngo.protocol.RetailerData;
import com.brabera.beepngo.protocol.RetailerLocationData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.BrandTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CardTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CategoryTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferCategoryMap;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferDetailTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferFtsTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferRetailerLocationMap;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferVideoTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerLocationTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerTable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfferProtocolToDatabaseConverter
{
	private static final Logger logger =
			LoggerFactory.getLogger(OfferProtocolToDatabaseConverter.class);
	
	/**
	 * Lookups used while building a batch. The FromServerId methods return a local row id that is
	 * already stored, or null. The BackReferenceIndex getters and setters read and record the
	 * roles index of an insert queued earlier for that server id. onHasOpenLoopOffer fires for
	 * each processed offer whose type is the open-loop protocol value.
	 */
	public interface OfferAuxDataProvider
	{
		Long getCategoryIdFromServerId(String serverId);
		Integer getCategoryIdBackReferenceIndex(String serverId);
		void setCategoryIdBackReferenceIndex(final String serverId, final Integer index);
		Long getBrandIdFromServerId(String serverId);
		Integer getBrandIdBackReferenceIndex(String serverId);
		void setBrandIdBackReferenceIndex(final String serverId, final Integer index);
		Long getCardIdFromServerId(String serverId);
		Integer getCardIdBackReferenceIndex(String serverId);
		void setCardIdBackReferenceIndex(final String serverId, final Integer index);
		void onHasOpenLoopOffer();
	}
	
	/**
	 * Targets for every insert in the batch, each wrapped by withInsertOrUpdate. The update and
	 * delete steps below use the plain content URIs instead.
	 */
	private static final Uri VIDEO_INSERT_URI = BeepNGoProviderContract
			.withInsertOrUpdate(OfferVideoTable.CONTENT_URI);
	private static final Uri OFFER_CATEGORY_MAP_INSERT_URI = BeepNGoProviderContract
			.withInsertOrUpdate(OfferCategoryMap.CONTENT_URI);
	private static final Uri CATEGORY_INSERT_URI = BeepNGoProviderContract
			.withInsertOrUpdate(CategoryTable.CONTENT_URI);
	private static final Uri OFFER_INSERT_URI = BeepNGoProviderContract
			.withInsertOrUpdate(OfferTable.CONTENT_URI);
	private static final Uri CARD_INSERT_URI = BeepNGoProviderContract
			.withInsertOrUpdate(CardTable.CONTENT_URI);
	private static final Uri OFFER_DETAIL_INSERT_URI = BeepNGoProviderContract
			.withInsertOrUpdate(OfferDetailTable.CONTENT_URI);
	private static final Uri RETAILER_INSERT_URI = BeepNGoProviderContract
			.withInsertOrUpdate(RetailerTable.CONTENT_URI);
	private static final Uri RETAILER_LOCATION_INSERT_URI = BeepNGoProviderContract
			.withInsertOrUpdate(RetailerLocationTable.CONTENT_URI);
	private static final Uri OFFER_RETAILER_LOCATION_MAP_INSERT_URI = BeepNGoProviderContract
			.withInsertOrUpdate(OfferRetailerLocationMap.CONTENT_URI);
	private static final Uri BRAND_INSERT_URI = BeepNGoProviderContract
			.withInsertOrUpdate(BrandTable.CONTENT_URI);
	private static final Uri OFFER_SEARCH_INSERT_URI = BeepNGoProviderContract
			.withInsertOrUpdate(OfferFtsTable.CONTENT_URI);
	
	/**
	 * Used when the server sends no redeem threshold: 15 minutes, which is 900 seconds.
	 */
	private static final long OFFER_REDEMPTION_THRESHOLD_SECONDS_DEFAULT = TimeUnit.MINUTES
			.toSeconds(15);

	/**
	 * Sets synced_server to false. The update steps apply it to flag an offer's existing mapping
	 * rows before the current mappings are re-inserted as synced.
	 */
	public static final ContentValues sClearServerSyncValues
			= new ContentValues();
	static
	{
		sClearServerSyncValues.put(
				"synced_server",
				false);
	}

	/**
	 * Returns the roles index of the offer insert, or -1 for an unknown type. Back references are
	 * indices into roles, so the caller must apply exactly this list in this order.
	 * auxDataProvider may be null; then every brand, card and category gets a fresh insert.
	 * offer.getRedeemAction() must be non-null because it is dereferenced without a check.
	 */
	public static int processOfferData(Context context,
									   ArrayList<ContentProviderOperation> roles, OfferData offer,
									   OfferAuxDataProvider auxDataProvider)
	{
		OfferType offerType = OfferType.fromProtocolValue(offer.getType());
		// Returns before anything is added to roles, so the list is left unchanged for skipped
		// offers.
		if (OfferType.UNKNOWN.equals(offerType))
		{
			logger.debug("Ignoring offer {} with unknown type {}",
					offer.getId(), offer.getType());
			return -1;
		}

		Integer videoId = null;
		ContentProviderOperation.Builder b = null;
		ContentValues values = new ContentValues();

		OfferVideoData videoData = offer.getVideo();
		if (videoData != null)
		{
			values.put("server_id",
					videoData.getId());

			values.put("is_active",
					videoData.getActive());
			values.put("synced_server", true);

			values.put("title",
					videoData.getTitle());
			values.put("short_desc",
					videoData.getShortDesc());
			values.put("talent_name",
					videoData.getTalentName());
			values.put("talent_pic_url",
					videoData.getTalentPicUrl());
			values.put("url",
					videoData.getVideoUrl());

			b = ContentProviderOperation.newInsert(VIDEO_INSERT_URI);
			b.withValues(values);
			// The index is read before the add, so it equals the new operation's position. For
			// example, if roles already holds 3 operations, the video insert is at 3, and that
			// becomes the offer's video_id back reference.
			videoId = roles.size();
			roles.add(b.build());

			// A fresh ContentValues keeps the video columns, such as title, short_desc and url,
			// from spilling into the offer row.
			values = new ContentValues();
		}

		values.put("offer_id", offer.getId());
		values.put("title", offer.getTitle());
		values.put("image_url", offer.getImageUrl());
		values.put("brand_name", offer.getBrandName());
		values.put("display_begin",
				offer.getDisplayBegin());
		values.put("display_expiry",
				offer.getDisplayExpiry());
		values.put("expiry", offer.getExpiry());
		values.put("ext_url", offer.getExtUrl());
		values.put("feature_position",
				offer.getFeaturePosition());
		values.put("hero_image_url",
				offer.getHeroImageUrl());
		values.put("is_active", offer.getActive());
		values.put("is_featured", offer.getFeatured());
		values.put("is_hero", offer.getIsHero());
		values.put("is_new", offer.getIsNew());
		values.put("is_recommended", offer.getIsPersonalized());
		values.put("last_update", offer.getLastUpdate());
		values.put("manufacturer_name",
				offer.getManufacturerName());
		values.put("max_use", offer.getMaxUse());
		values.put("direct_link", offer.getDirectLink());
		values.put("promo_name", offer.getPromoName());
		values.put("geofence_offer", offer.getAutoGeofence());

		String[] impressionUrls = offer.getImpressionUrls();
		String impressionUrlsJson = null;
		// The URLs are stored as one JSON array string. A null or empty array, or a failure while
		// encoding, leaves the column null.
		if (impressionUrls != null && impressionUrls.length > 0)
		{
			JSONArray jsonArray = new JSONArray();
			try
			{
				for (int i = 0; i < impressionUrls.length; ++i)
				{
					jsonArray.put(i, impressionUrls[i]);
				}
				impressionUrlsJson = jsonArray.toString();
			}
			catch (JSONException e)
			{
			}
		}
		values.put("impression_urls", impressionUrlsJson);

		OfferRewardPurchaseData purchaseData = offer.getPurchase();
		// Explicit nulls are written so the offer row always carries all four purchase columns,
		// even when the block is absent. The reward block below follows the same rule.
		if (purchaseData == null)
		{
			values.putNull("purchase_max");
			values.putNull("purchase_min");
			values.putNull("purchase_type");
			values.putNull("purchase_value");
		}
		else
		{
			values.put("purchase_max",
					purchaseData.getMax());
			values.put("purchase_min",
					purchaseData.getMin());
			values.put("purchase_type",
					purchaseData.getType());
			values.put("purchase_value",
					purchaseData.getValue());
		}

		OfferRewardPurchaseData rewardData = offer.getReward();
		if (rewardData == null)
		{
			values.putNull("reward_max");
			values.putNull("reward_min");
			values.putNull("reward_type");
			values.putNull("reward_value");
		}
		else
		{
			values.put("reward_max", rewardData.getMax());
			values.put("reward_min", rewardData.getMin());
			values.put("reward_type",
					rewardData.getType());
			values.put("reward_value",
					rewardData.getValue());
		}

		values.put("rank", offer.getRank());
		values.put("rated_down", offer.getRatedDown());
		values.put("rated_up", offer.getRatedUp());
		values.put("short_desc", offer.getShortDesc());
		values.put("offer_type", offer.getType());
		// The open-loop callback is skipped when no provider is given.
		if (auxDataProvider != null && OfferType.OPENLOOP.getProtocolValue()
				.equals(offer.getType()))
		{
			auxDataProvider.onHasOpenLoopOffer();
		}
		values.put("user_clipped",
				offer.getUserClipped());
		values.put("user_clipped_time",
				offer.getUserClippedTime());
		values.put("user_redeemed",
				offer.getUserRedeemed());
		values.put("user_redeemed_time",
				offer.getUserRedeemedTime());
		values.put("issuer_image_url",
				offer.getIssuerImageUrl());
		values.put("hd_image_url",
				offer.getHdImageUrl());
		values.put("view_html",
				offer.getViewHtml());
		values.put("redeem_html",
				offer.getRedeemHtml());
		values.put("source", offer.getSource());
		values.put("synced_server", true);
		values.put("coupon_link", offer.getCouponLink());
		values.put("layout_type", offer.getLayoutType());
		values.put("clip_action",
				(offer.getClipAction() == null) ? null :
						offer.getClipAction().name());
		values.put("currency_code",
				offer.getCurrency());
		values.put("promo_link",
				offer.getPromoLink());
		values.put("promo_link_label",
				offer.getPromoLinkLabel());
		// The default is written back onto the offer, so the caller sees the same value that is
		// stored.
		if (offer.getRedeemTimeThreshold() == null)
		{
			offer.setRedeemTimeThreshold(OFFER_REDEMPTION_THRESHOLD_SECONDS_DEFAULT);
		}
		values.put("redeem_time_threshold",
				offer.getRedeemTimeThreshold());

		Code code = offer.getCode();
		OfferData.RedeemAction redeemAction = offer.getRedeemAction();
		// A LOCAL offer with no code and no action, or action none, is switched to showCode.
		if (OfferType.LOCAL.equals(offerType))
		{
			if (code == null && (redeemAction.getAction() == null || redeemAction.getAction()
					.equals(OfferData.RedeemAction.Action.none)))
			{
				offer.getRedeemAction()
						.setAction(OfferData.RedeemAction.Action.showCode);
			}
		}
		else if (OfferType.VOUCHER.equals(offerType))
		{
			// A VOUCHER offer with no code and no real action uses its retailers. With one
			// retailer, a barcode code is built from that retailer's barcode data and the code
			// method stays none. With several retailers, the code method is set to retailer, and
			// each retailer's barcode goes on its map rows below. With no retailers, nothing
			// changes.
			if (code == null && (redeemAction.getAction() == null || redeemAction.getAction()
					.equals(OfferData.RedeemAction.Action.none)))
			{
				RetailerData[] retailerData = offer.getRetailers();
				if (retailerData != null && retailerData.length > 0)
				{
					redeemAction
							.setAction(OfferData.RedeemAction.Action.showCode);
					if (retailerData.length == 1)
					{
						redeemAction.setCodeMethod(
								OfferData.RedeemAction.CodeMethod.none);

						// create code from retailer data
						code = new Code();
						code.setType(Code.Type.barcode);
						code.setData(retailerData[0].getOfferBarcodeData());
						code.setSymbology(retailerData[0].getOfferBarcodeType());
						offer.setCode(code);
					}
					else
					{
						redeemAction.setCodeMethod(
								OfferData.RedeemAction.CodeMethod.retailer);
					}
				}
			}
		}

		// The defaults guarantee the toString calls below never see a null action or code method.
		if (redeemAction.getCodeMethod() == null)
		{
			redeemAction
					.setCodeMethod(OfferData.RedeemAction.CodeMethod.none);
		}
		if (redeemAction.getAction() == null)
		{
			redeemAction
					.setAction(OfferData.RedeemAction.Action.none);
		}

		values.put("redeem_action_action",
				redeemAction.getAction().toString());
		values.put("redeem_action_must_clip",
				redeemAction.isMustClip());
		values.put("code_method",
				redeemAction.getCodeMethod().toString());

		// The code columns are written only when a code exists or was built above. Otherwise they
		// are absent from the row.
		if (code != null)
		{
			if (code.getType() == null)
			{
				code.setType(Code.Type.none);
			}
			values.put("code_type",
					code.getType().toString());
			values.put("barcode_data_display",
					code.getDisplayText());
			values.put("code_is_hidden",
					code.isHidden());
			if (code.getType() == Code.Type.barcode)
			{
				values.put("barcode_data",
						code.getData());
				values.put("barcode_type",
						code.getSymbology());
				values.putNull("offer_code");
				values.put("barcode_has_counter",
						code.isHasCounter());
				if (code.isHasCounter())
				{
					values.put(
							"barcode_counter_position",
							code.getCounterPositionStart());
					// When the counter end is missing or negative, it defaults to one past the
					// start. For example, start 5 with end null gives end 6. A null start leaves
					// the end as it is.
					if ((code.getCounterPositionStart() != null) &&
							((code.getCounterPositionEnd() == null) ||
									(code.getCounterPositionEnd() < 0)))
					{
						code.setCounterPositionEnd(
								code.getCounterPositionStart() + 1);
					}
					values.put(
							"barcode_counter_position_end",
							code.getCounterPositionEnd());
					values.put("barcode_counter_start",
							code.getCounterStart());
					values.put("barcode_counter_end",
							code.getCounterEnd());
				}
			}
			else if (code.getType() == Code.Type.text)
			{
				values.put("offer_code", code.getData());
				values.putNull("barcode_data");
				values.putNull(
						"barcode_type");
				values.put("barcode_has_counter",
						false);
			}
		}

		// The offer builder is started here, but its values are attached only after the brand and
		// card ids are resolved.
		b = ContentProviderOperation.newInsert(OFFER_INSERT_URI);

		if (videoId == null)
		{
			b.withValue("video_id", null);
		}
		else
		{
			b.withValueBackReference("video_id",
					videoId);
		}

		// insert brand back references
		String brandId = offer.getBrandId();
		// A brand is resolved in order. A stored local id goes straight into values. Otherwise an
		// earlier queued insert is used as a back reference. Otherwise a new brand insert is
		// queued and its index is recorded for later offers.
		if (!TextUtils.isEmpty(brandId))
		{
			Long brandIdIndex = null;
			if (auxDataProvider != null)
			{
				brandIdIndex = auxDataProvider
						.getBrandIdFromServerId(brandId);
			}
			if (brandIdIndex == null)
			{
				// try looking for back reference value instead
				Integer brandBackReferenceIndex = null;
				if (auxDataProvider != null)
				{
					brandBackReferenceIndex = auxDataProvider
							.getBrandIdBackReferenceIndex(brandId);
				}
				if (brandBackReferenceIndex == null)
				{
					// add brand to insert queue
					ContentValues catValues = new ContentValues();
					catValues.put("server_id", brandId);
					catValues.put("name",
							offer.getBrandName());
					catValues.put("manufacturer_name",
							offer.getManufacturerName());

					ContentProviderOperation.Builder catBuilder = ContentProviderOperation
							.newInsert(BRAND_INSERT_URI);
					catBuilder.withValues(catValues);
					// The index is taken before the add, so it points at the brand insert itself.
					// It is recorded so later offers with the same brand id reuse this insert.
					brandBackReferenceIndex = roles.size();
					if (auxDataProvider != null)
					{
						auxDataProvider.setBrandIdBackReferenceIndex(brandId,
								brandBackReferenceIndex);
					}
					roles.add(catBuilder.build());
				}
				b.withValueBackReference("brand_id",
						brandBackReferenceIndex);
			}
			else
			{
				// add found brand id
				values.put("brand_id", brandIdIndex);
			}
		}

		// insert card for user clip back reference
		String userClippedCardId = offer.getUserClippedCardId();
		// The card is resolved the same way as the brand. An empty card id writes an explicit
		// null.
		if (!TextUtils.isEmpty(userClippedCardId))
		{
			Long cardIdIndex = null;
			if (auxDataProvider != null)
			{
				cardIdIndex = auxDataProvider
						.getCardIdFromServerId(userClippedCardId);
			}
			if (cardIdIndex == null)
			{
				// try looking for back reference value instead
				Integer cardBackReferenceIndex = null;
				if (auxDataProvider != null)
				{
					cardBackReferenceIndex = auxDataProvider
							.getCardIdBackReferenceIndex(userClippedCardId);
				}
				if (cardBackReferenceIndex == null)
				{
					// add card to insert queue
					ContentProviderOperation.Builder catBuilder = ContentProviderOperation
							.newInsert(CARD_INSERT_URI);
					catBuilder.withValue("server_id",
							userClippedCardId);
					cardBackReferenceIndex = roles.size();
					if (auxDataProvider != null)
					{
						auxDataProvider
								.setCardIdBackReferenceIndex(userClippedCardId,
										cardBackReferenceIndex);
					}
					roles.add(catBuilder.build());
				}
				b.withValueBackReference(
						"user_clipped_card_id",
						cardBackReferenceIndex);
			}
			else
			{
				// add found card id
				values.put("user_clipped_card_id",
						cardIdIndex);
			}
		}
		else
		{
			values.putNull("user_clipped_card_id");
		}

		// Values are attached only now so that the brand and card ids found directly above are
		// part of the offer row.
		b.withValues(values);

		// offerId is a position in roles, not a database id. Each later back reference to the
		// offer uses it, and the method returns it.
		int offerId = roles.size();
		roles.add(b.build());

		// Each detail becomes its own row with its position, and the details are joined with
		// newlines for search. For example, ["a","b"] gives rows 0 and 1 and the search text
		// "a\nb".
		String[] details = offer.getDetails();
		String detailFTS = null;
		if (details != null)
		{
			for (int i = 0; i < details.length; ++i)
			{
				if (i == 0)
				{
					detailFTS = details[i];
				}
				else
				{
					detailFTS = detailFTS + "\n" + details[i];
				}
				values = new ContentValues();
				values.put("detail", details[i]);
				values.put("detail_index", i);

				b = ContentProviderOperation.newInsert(OFFER_DETAIL_INSERT_URI);
				b.withValues(values);
				b.withValueBackReference("offer_id",
						offerId);

				roles.add(b.build());
			}
		}

		// flag existing offer category mapping records as out of sync
		b = ContentProviderOperation.newUpdate(OfferCategoryMap.CONTENT_URI);
		// Flags every existing category mapping of this offer as unsynced. The one-element array
		// is a placeholder that the back reference fills with the offer's resulting id.
		b.withValues(OfferProtocolToDatabaseConverter.sClearServerSyncValues);
		b.withSelection("offer_id=?",
				new String[1]);
		b.withSelectionBackReference(0, offerId);
		roles.add(b.build());

		// insert category back references
		String[] categoryIds = null;
		// Category numbers are turned into string server ids. A LOCAL offer also gets "<local>"
		// appended, so [3,7] becomes ["3","7","<local>"].
		Integer[] categoryIndices = offer.getCategories();
		if (categoryIndices != null)
		{
			categoryIds = new String[categoryIndices.length];
			for (int i = 0; i < categoryIds.length; ++i)
			{
				categoryIds[i] = categoryIndices[i].toString();
			}
		}
		if (OfferType.LOCAL.equals(offerType))
		{
			if(categoryIds == null)
			{
				categoryIds = new String[] { "<local>" };
			}
			else
			{
				categoryIds = ArrayUtils.addAll(categoryIds, new String[]
						{
								"<local>" });
			}
		}
		Integer featureCategory = offer.getFeatureCategory();
		if (categoryIds != null)
		{
			// A featured offer with no feature category is featured in each of its categories.
			// Otherwise, only the category whose id equals featureCategory is marked: with
			// featureCategory 7, only the "7" mapping is featured.
			boolean categoryFeatured =
					Boolean.TRUE.equals(offer.getFeatured()) &&
							(featureCategory == null);
			for (String categoryId : categoryIds)
			{
				// set category insert as role back reference
				Long catIdIndex = null;
				if (auxDataProvider != null)
				{
					catIdIndex = auxDataProvider
							.getCategoryIdFromServerId(categoryId);
				}
				b = ContentProviderOperation.newInsert(OFFER_CATEGORY_MAP_INSERT_URI);
				values = new ContentValues();
				values.put("synced_server", true);
				values.put("is_featured",
						(categoryFeatured || ((featureCategory != null) &&
								(featureCategory.toString().equals(categoryId))))
				);
				// The category is resolved in the same three steps as the brand: stored id, then
				// queued insert, then a new queued insert.
				if (catIdIndex == null)
				{
					// try looking for back reference value instead
					Integer catBackReferenceIndex = null;
					if (auxDataProvider != null)
					{
						catBackReferenceIndex = auxDataProvider
								.getCategoryIdBackReferenceIndex(categoryId);
					}
					if (catBackReferenceIndex == null)
					{
						// add cat to insert queue
						ContentProviderOperation.Builder catBuilder = ContentProviderOperation
								.newInsert(CATEGORY_INSERT_URI);
						catBuilder.withValue("server_id",
								categoryId);
						catBackReferenceIndex = roles.size();
						if (auxDataProvider != null)
						{
							auxDataProvider
									.setCategoryIdBackReferenceIndex(categoryId,
											catBackReferenceIndex);
						}
						roles.add(catBuilder.build());
					}
					b.withValueBackReference("category_id",
							catBackReferenceIndex);
				}
				else
				{
					// add found category id
					values.put("category_id",
							catIdIndex);
				}
				b.withValues(values);
				b.withValueBackReference("offer_id", offerId);

				roles.add(b.build());
			}
		}

		// now remove any existing offer category records that we didn't update with a matching
		// category from offerData
		b = ContentProviderOperation.newDelete(OfferCategoryMap.CONTENT_URI);
		// Deletes the offer's mapping rows still flagged unsynced, meaning the categories no
		// longer sent. The null second argument is filled by the back reference to the offer
		// insert.
		b.withSelection("synced_server=? AND " +
						"offer_id=?",
				new String[] {"0", null});
		b.withSelectionBackReference(1, offerId);
		roles.add(b.build());

		// flag existing offer retailer mapping records as out of sync
		b = ContentProviderOperation.newUpdate(OfferRetailerLocationMap.CONTENT_URI);
		// Flags the offer's existing retailer and location mappings as unsynced before the current
		// ones are upserted.
		b.withValues(OfferProtocolToDatabaseConverter.sClearServerSyncValues);
		b.withSelection("offer_id=?",
				new String[1]);
		b.withSelectionBackReference(0, offerId);
		roles.add(b.build());

		// insert retailer/location back references
		String retailerFTS = null;
		RetailerData[] retailers = offer.getRetailers();
		if (retailers != null)
		{
			// Each retailer row is queued on every call; the aux provider is not consulted. Names
			// are joined with newlines for search, and an empty joined value restarts the text.
			// For example, names null then "B" give "B".
			for (RetailerData retailer : retailers)
			{
				if (TextUtils.isEmpty(retailerFTS))
				{
					retailerFTS = retailer.getName();
				}
				else
				{
					retailerFTS = retailerFTS + "\n" + retailer.getName();
				}
				values = new ContentValues();
				values.put("server_id",
						retailer.getId());
				values.put("name",
						retailer.getName());
				values.put("logo_url",
						retailer.getLogoUrl());
				values.put("synced_server", true);

				ContentProviderOperation.Builder retailerBuilder =
						ContentProviderOperation
								.newInsert(RETAILER_INSERT_URI);
				retailerBuilder.withValues(values);
				int retailerId = roles.size();
				roles.add(retailerBuilder.build());

				RetailerLocationData[] locations = retailer.getLocations();
				// A retailer without locations still gets one mapping row with a null location,
				// carrying its barcode data.
				if ((locations == null) || (locations.length < 1))
				{
					ContentValues omValues = new ContentValues();
					omValues.put("synced_server", true);
					omValues
							.putNull("retailer_location_id");
					omValues.put("offer_barcode_type",
							retailer.getOfferBarcodeType());
					omValues.put("offer_barcode_data",
							retailer.getOfferBarcodeData());

					b = ContentProviderOperation.newInsert(OFFER_RETAILER_LOCATION_MAP_INSERT_URI);
					b.withValues(omValues);
					b.withValueBackReference("offer_id", offerId);
					b.withValueBackReference("retailer_id",
							retailerId);

					roles.add(b.build());
				}
				else
				{
					// For each location, a location row is queued with a back reference to its
					// retailer. Then a mapping row is queued that links the offer, the retailer
					// and that location.
					for (RetailerLocationData location : locations)
					{
						values = new ContentValues();
						values.put("server_id", location.getId());
						values.put("address",
								location.getAddress());
						values.put("addr", location.getAddr());
						values.put("city", location.getCity());
						values.put("state", location.getState());
						values.put("zip", location.getZip());
						values.put("latitude",
								location.getLatitude());
						values.put("longitude",
								location.getLongitude());
						values.put("phone", location.getPhone());
						values.put("fence_request_id",
								GeoLocation.buildRetailerRequestId(retailer.getId(), location)
						);

						b = ContentProviderOperation
								.newInsert(RETAILER_LOCATION_INSERT_URI);
						b.withValues(values);
						b.withValueBackReference(
								"retailer_id", retailerId);

						int retailerLocationId = roles.size();
						roles.add(b.build());

						ContentValues omValues = new ContentValues();
						omValues.put("synced_server", true);
						omValues.put("offer_barcode_type",
								retailer.getOfferBarcodeType());
						omValues.put("offer_barcode_data",
								retailer.getOfferBarcodeData());

						b = ContentProviderOperation.newInsert(OFFER_RETAILER_LOCATION_MAP_INSERT_URI);
						b.withValues(omValues);
						b.withValueBackReference("offer_id", offerId);
						b.withValueBackReference("retailer_id",
								retailerId);
						b.withValueBackReference(
								"retailer_location_id",
								retailerLocationId);

						roles.add(b.build());
					}
				}
			}
		}

		// now remove any existing retailer/offer/location records that we didn't upsert
		b = ContentProviderOperation.newDelete(OfferRetailerLocationMap.CONTENT_URI);
		// Deletes the retailer and location mappings that were not upserted above.
		b.withSelection("synced_server" +
						"=0 AND " +
						"offer_id" + "=?",
				new String[1]);
		b.withSelectionBackReference(0, offerId);
		roles.add(b.build());

		// The search row's docid is a back reference to the offer insert, tying the full-text
		// entry to the offer row.
		b = ContentProviderOperation.newInsert(OFFER_SEARCH_INSERT_URI);
		values = new ContentValues();
		values.put("fts_title",
				offer.getTitle());
		values.put("fts_brand_name",
				offer.getBrandName());
		values.put("fts_manufacturer_name",
				offer.getManufacturerName());
		values.put("fts_short_desc",
				offer.getShortDesc());
		values.put("fts_details",
				detailFTS);
		values.put("fts_retailer_names",
				retailerFTS);
		b.withValues(values);
		b.withValueBackReference("docid", offerId);

		roles.add(b.build());

		// Prefetches the hero image through Picasso when the offer is a hero with a non-blank URL.
		// This happens while the batch is being built, before it is applied.
		if (offer.getIsHero() && StringUtils.isNotBlank(offer.getHeroImageUrl()))
		{
			ImageLoader.getInstance(context).getPicasso()
					.load(offer.getHeroImageUrl())
					.fetch();
		}

		return offerId;
	}
}
