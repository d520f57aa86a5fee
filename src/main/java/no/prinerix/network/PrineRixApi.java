/*
 * Declares the server's JSON REST endpoints as a Retrofit interface, which Retrofit turns into a
 * working implementation at run time. Each method is synchronous: it blocks until the response
 * arrives, returns the parsed body, throws on failure, and so must run off the main thread. The
 * request classes reach it through getService() and build the Authorization header themselves, as
 * "Token token=" followed by the logged-in user's auth token. Five calls send no header: register,
 * login, currencies, countries and forgotPassword. Names with brackets, such as search[start_at],
 * are sent literally as parameter names.
 */
package no.prinerix.network;

import java.util.Map;

import no.prinerix.data.entity.Country;
import no.prinerix.data.entity.Currency;
import no.prinerix.data.entity.IssuesResponse;
import no.prinerix.data.entity.Order;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.ParkingPlaceStatistics;
import no.prinerix.data.entity.SearchQueryMapBuilder;
import no.prinerix.data.entity.TimeSlot;
import no.prinerix.data.entity.user.AuthUserWrapper;
import no.prinerix.data.entity.user.Authentication;
import no.prinerix.data.entity.user.Setting;
import no.prinerix.data.entity.user.User;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedInput;

public interface PrineRixApi {
    String BASE_DEBUG_URL = "https://app.parking.example/";
    String BASE_PRODUCTION_URL = "https://app.parking.example/";
    /**
     * Every endpoint path below is resolved against BASE_URL, so this one assignment decides which
     * server all requests reach.
     */
    String BASE_URL = BASE_PRODUCTION_URL;

    /**
     * register and login post the same wrapper type, which can carry credentials, an external
     * authentication and a push device; LoginRequest saves the returned User as the logged-in
     * user.
     */
    @POST("/api/users.json")
    public User register(@Body AuthUserWrapper body);

    @POST("/api/login.json")
    public User login(@Body AuthUserWrapper user);

    @GET("/api/currencies.json")
    public Currency[] currencies();

    @GET("/api/countries.json")
    public Country[] countries();

    @PUT("/api/users/me.json")
    public User updateUser(@Body AuthUserWrapper wrappedUser, @Header("Authorization") String token);

    @PUT("/api/users/me/settings.json")
    public Setting updateUserSettings(@Body Setting settings, @Header("Authorization") String token);

    @GET("/api/parking_places.json")
    public ParkingPlace[] placesList(@QueryMap SearchQueryMapBuilder queryMap, @Header("Authorization") String token);

    /**
     * start_at and end_at are boxed Long so callers can pass null; Retrofit leaves a null query
     * value out of the URL, so the place is requested with no time window.
     */
    @GET("/api/parking_places/{id}.json")
    public ParkingPlace place(@Path("id") long parkingPlaceId,
                              @Query("search[start_at]") Long start_at,
                              @Query("search[end_at]") Long end_at,
                              @Header("Authorization") String token);

    @GET("/api/parking_places/statistics.json")
    public ParkingPlaceStatistics getPlacesStatistics(@QueryMap SearchQueryMapBuilder queryMap, @Header("Authorization") String token);

    @POST("/api/parking_places/{parking_place_id}/time_slots.json")
    public TimeSlot createTimeSlot(@Header("Authorization") String token, @Path("parking_place_id") long parkingPlaceId, @Body TimeSlot timeSlot);

    @GET("/api/parking_places/{parking_place_id}/time_slots.json")
    public TimeSlot.TimeSlotList getTimeSlots(@Header("Authorization") String token, @Path("parking_place_id") long parkingPlaceId);

    /**
     * Takes the same parameters as getTimeSlots but calls the separate available.json path;
     * FreeTimeslotListRequest uses it.
     */
    @GET("/api/parking_places/{parking_place_id}/time_slots/available.json")
    public TimeSlot.TimeSlotList getFreeTimeSlots(@Header("Authorization") String token, @Path("parking_place_id") long parkingPlaceId);

    @PUT("/api/parking_places/{parking_place_id}/time_slots/{id}.json")
    public TimeSlot updateTimeSlot(@Header("Authorization") String token, @Path("parking_place_id") long parkingPlaceId, @Path("id") long timeSlotId, @Body TimeSlot timeSlot);

    @DELETE("/api/parking_places/{id}.json")
    public ParkingPlace deletePlace(@Path("id") long parkingPlaceId, @Header("Authorization") String token);

    /**
     * With a Void return the response body is ignored; a failed delete is reported only by the
     * thrown exception.
     */
    @DELETE("/api/parking_places/{parking_place_id}/time_slots/{id}.json")
    public Void deleteTimeSlot(@Header("Authorization") String token, @Path("parking_place_id") long parkingPlaceId, @Path("id") long timeSlotId);

    @POST("/api/orders.json")
    public Order createBooking(@Body Order order, @Header("Authorization") String token);

    @GET("/api/orders/{id}.json")
    public Order getOrder(@Header("Authorization") String token, @Path("id") long id);

    @FormUrlEncoded
    @PUT("/api/orders/{id}/purchase.json")
    public Order purchaseOrder(@Path("id") long orderId,
                               @Field("payment_info[identifier]") String paymentId,
                               @Field("payment_info[provider]") String paymentProvider,
                               @Header("Authorization") String token);

    /**
     * getOrdersList and getRentersList take the same parameters and differ only in path, me/orders
     * versus me/sales; per_page sets the page size.
     */
    @GET("/api/users/me/orders.json")
    public Order.OrderList getOrdersList(@Query("per_page") int perPage, @Query("search[purchased_or_pending]") String purchasedOrPending, @Header("Authorization") String token);

    @GET("/api/users/me/sales.json")
    public Order.OrderList getRentersList(@Query("per_page") int perPage, @Query("search[purchased_or_pending]") String purchasedOrPending, @Header("Authorization") String token);

    /**
     * Takes a raw TypedInput rather than an entity, so the body bytes go out exactly as
     * ForgotPassword prepared them, with no converter step.
     */
    @POST("/api/password_resets.json")
    public Void forgotPassword(@Body TypedInput credentialsJson);

    /**
     * The reply is read as a plain string map; ChangePasswordRequest takes the new token from its
     * auth_token key.
     */
    @FormUrlEncoded
    @PUT("/api/users/change_password.json")
    public Map<String, String> changePassword(@Field("user[current_password]") String currentPassword,
                                              @Field("user[password]") String newPassword,
                                              @Header("Authorization") String token);

    /**
     * Create and update both send a multipart body, which lets a file travel with the text fields;
     * CreateOwnParkingPlaceRequest builds it with prepareTypedOutput, and update also puts the
     * place id in the path.
     */
    @POST("/api/parking_places.json")
    public ParkingPlace createOwnParkingPlace(@Header("Authorization") String token, @Body MultipartTypedOutput multipartTypedOutput);

    @PUT("/api/parking_places/{id}.json")
    public ParkingPlace updateOwnParkingPlace(@Header("Authorization") String token, @Path("id") long parkingPlaceId, @Body MultipartTypedOutput multipartTypedOutput);

    /**
     * The provider string fills the path: given "facebook", as LinkAuthenticationRequest passes,
     * link calls /api/authentications/link/facebook.json, and unlink uses the same pattern.
     */
    @PUT("/api/authentications/link/{provider}.json")
    public Authentication linkAuthentication(@Path("provider") String provider,
                                             @Body Authentication authentication,
                                             @Header("Authorization") String token);

    @DELETE("/api/authentications/unlink/{provider}.json")
    public Void unlinkAuthentication(@Path("provider") String provider,
                                       @Header("Authorization") String token);


    @POST("/api/orders/{orderId}/issues.json")
    public IssuesResponse sendIssues(@Header("Authorization") String token, @Path("orderId") long orderId, @Body MultipartTypedOutput multipartTypedOutput);

    @GET("/api/issues/{issueId}.json")
    public IssuesResponse getIssue(@Header("Authorization") String token, @Path("issueId") long issueId);

    /**
     * action fills the path, and ActionIssueRequest passes accept or reject. issue[answer] is a
     * query parameter even on this PUT, and a null answer drops it from the URL.
     */
    @PUT("/api/issues/{issueId}/{action}.json")
    IssuesResponse actionIssue(@Header("Authorization") String token,
                               @Path("issueId") long issueId,
                               @Path("action") String action,
                               @Query("issue[answer]") String issueAnswer);


}
