/*
 * Declares the server's /v2 REST endpoints as a Retrofit 1 interface. BraberaRestApiFactory turns
 * it into a proxy whose methods each make one blocking HTTP call on the calling thread and return
 * the response body converted by Gson. @Body arguments are serialized to JSON, @Query and @Path
 * values go into the URL, and the multipart methods send form fields and image files as separate
 * parts. Failures surface through the declared exceptions, so the adapter's error handler can
 * throw BraberaServerErrorException as a checked exception. Because the calls block, they belong
 * off Android's main thread, where network access throws.
 */
package com.brabera.beepngo.protocol;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Retrofit interface for connecting to and invoking the server's RESTful API.
 */
public interface BraberaRestApi {

  @GET("/v2/app/updatecheck")
  UpdateCheckResponse updateCheck() throws BraberaServerErrorException, IOException;

  @GET("/v2/app/timestamps")
  TimestampsData getTimestamps() throws BraberaServerErrorException, IOException;

  @GET("/v2/retailers/all")
  List<RetailerData> getRetailers() throws BraberaServerErrorException, IOException;

  @GET("/v2/brands/all")
  List<BrandData> getBrands() throws BraberaServerErrorException, IOException;

  /**
   * Sends the retailer ids as a JSON array body while the position travels as query parameters.
   * The Doubles are boxed so a caller can pass null, and Retrofit 1 leaves a null query value out
   * of the URL.
   */
  @POST("/v2/retailers/locations")
  List<RetailerLocationResponseData> getRetailerLocations(
      @Body List<String> retailerIds,
      @Query("latitude") Double latitude,
      @Query("longitude") Double longitude) throws BraberaServerErrorException, IOException;

  /**
   * The offer id replaces the {id} path segment. Latitude and longitude are Strings here, unlike
   * getRetailerLocations, so the caller formats them.
   */
  @GET("/v2/offers/details/{id}")
  OfferData getOfferDetails(
      @Path("id") String offerId,
      @Query("latitude") String latitude,
      @Query("longitude") String longitude) throws BraberaServerErrorException, IOException;

  /**
   * The if-modified-since header is passed through exactly as given, and Retrofit 1 sends no such
   * header when the value is null.
   */
  @GET("/v2/offers/categories")
  List<CategoryData> getCategories(@Header("if-modified-since") String ifModifiedSince)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/cards/beam")
  SimpleResponse beamCard(@Body BeamRequestData beamRequestData) throws BraberaServerErrorException, IOException;

  @POST("/v2/offers/beam")
  SimpleResponse beamOffer(@Body OfferBeamRequestData offerBeamRequestData) throws BraberaServerErrorException, IOException;

  /**
   * Multipart upload: each entry of fields becomes its own text part, and the two files go under
   * the part names imageFile and backImageFile. A null file is left out of the request.
   */
  @Multipart
  @POST("/v2/cards/uploadcard")
  CardData uploadCard(
      @PartMap Map<String, String> fields,
      @Part("imageFile") TypedFile imageFile,
      @Part("backImageFile") TypedFile backImageFile) throws BraberaServerErrorException, IOException;

  /**
   * Uses the same part layout as uploadCard but posts to the update endpoint, so both requests can
   * be built from the same field map.
   */
  @Multipart
  @POST("/v2/cards/update")
  CardData updateCard(
      @PartMap Map<String, String> fields,
      @Part("imageFile") TypedFile imageFile,
      @Part("backImageFile") TypedFile backImageFile) throws BraberaServerErrorException, IOException;

  @POST("/v2/cards/remove")
  RemoveCardResponseData removeCard(@Body RemoveCardRequestData removeCardRequestData)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/offers/clip")
  ClipOfferResponseData clipOffer(@Body ClipMemberOfferRequestData clipMemberOfferRequestData)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/offers/unclip")
  SimpleResponse unclipOffer(@Body UnclipOfferRequestData unclipOfferRequestData)
      throws BraberaServerErrorException, IOException;

  @GET("/v2/cards/my")
  List<CardData> getMyCards() throws BraberaServerErrorException, IOException;

  /**
   * Carries the same conditional header as getCategories, here for the account data.
   */
  @GET("/v2/users/myaccount")
  UserData getUserAccount(@Header("if-modified-since") String ifModifiedSince)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/app/referralinstall")
  SimpleResponse referralInstall(@Body ReferralRequestData referralRequestData)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/users/register")
  UserData registerUser(@Body RegisterUserRequestData registerUserRequestData)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/users/update")
  UserData updateUser(@Body UpdateUserRequestData updateUserRequestData)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/users/authenticate")
  UserData authenticateUser(@Body AuthenticateUserRequestData authenticateUserRequestData)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/users/resetpassword")
  SimpleResponseWithMessage resetPassword(@Body ResetPasswordRequestData resetPasswordRequestData)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/users/facebooksignin")
  UserData facebookSignIn(@Body FacebookSignInRequestData facebookSignInRequestData)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/users/googlesignin")
  UserData googleSignIn(@Body GoogleSignInRequestData googleSignInRequestData)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/users/anonymoussignin")
  UserData doAnonymousSignIn(@Body AnonymousSignInRequestData anonymousSignInRequestData)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/offers/rate")
  RateOfferResponseData rateOffer(@Body RateOfferRequestData rateOfferRequestData)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/users/favorite")
  SimpleResponse setFavorites(@Body SetFavoriteRequestData setFavoriteRequestData)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/offers/getcode")
  OfferCodeResponseData getOfferCode(@Body OfferCodeRequestData offerCodeRequestData)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/users/logevent")
  SimpleResponse logEvent(@Body LogEventRequestData logEventRequestData)
      throws BraberaServerErrorException, IOException;

  @GET("/v2/users/myaccounthistory")
  List<HistoryData> getMyAccountHistory(@Header("if-modified-since") String ifModifiedSince)
      throws BraberaServerErrorException, IOException;

  @POST("/v2/users/removehistory")
  SimpleResponse removeHistory(@Body RemoveHistoryRequestData removeHistoryRequestData)
      throws BraberaServerErrorException, IOException;
}
