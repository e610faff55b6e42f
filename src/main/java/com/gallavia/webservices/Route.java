/*
 * Maps each server endpoint to its request settings and builds the URL the client calls. Each
 * RouteEnum constant fixes a path, a host kind, a privacy flag, an HTTP method, a
 * parameter-encryption flag and a response format. A Route wraps one constant together with a
 * service path that starts as that constant's path. The create...Route methods overwrite both
 * fields on the same instance and return it, so one can be chained onto a new Route(). getUrl
 * joins getServerUrl's scheme and host with getServicePath, and the is... predicates read the
 * wrapped constant to say how a request is sent and how its reply is read.
 */
package com.gallavia.webservices;

import android.content.Context;
import android.widget.Toast;

import com.gallavia.platform.Log;
import com.gallavia.platform.Photo;
import com.gallavia.platform.R;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Mutable holder in which mRouteEnum decides the flags and host and mServicePath decides the path.
 * After a create method the two can differ, since the path then carries ids, sizes or a hash
 * appended to the constant's base path.
 */
public class Route {
    private static final String TAG = "Route";

    /**
     * Appended only by createPictureRoute, after the full hash.
     */
    private static final String PICTURE_EXT = ".jpg";

    /**
     * Path appended to the server prefix in getUrl. It equals mRouteEnum.mServicePath after the
     * enum constructor, or an extended path set by a create method.
     */
    private String mServicePath;
    /**
     * Null after the no-argument constructor until a create method sets it. Every predicate and
     * getServerUrl dereference it, so they throw NullPointerException before then.
     */
    private RouteEnum mRouteEnum;

    /**
     * Leaves both fields null, so it is only useful when followed by one of the create methods,
     * which fill them in.
     */
    public Route() {
        super();
    }

    /**
     * Builds a fixed route whose path is the constant's path unchanged; for example
     * Route(RouteEnum.Config) yields "/ws/ui/config".
     */
    public Route(RouteEnum routeEnum) {
        this();
        mRouteEnum = routeEnum;
        // Reads the enum's private field directly, which Java allows because the enum is nested in
        // this class.
        mServicePath = mRouteEnum.mServicePath;
    }

    public RouteEnum getRouteEnum() {
        return mRouteEnum;
    }

    public String getServerUrl(Context context) {
        // Scheme and host depend on the route's host type; the hosts come from string resources
        String prefix = null;
        String host = null;
        // NORMAL routes go over HTTPS, while STATIC routes go over plain HTTP. DefaultPicture,
        // Picture and PictureSized are the only STATIC constants.
        if(mRouteEnum.mHostType == RouteEnum.Host_Type.NORMAL) {
            prefix = "https://";
            host = context.getString(R.string.pf_server_url_prod);
            prefix += host;
        } else if(mRouteEnum.mHostType == RouteEnum.Host_Type.STATIC) {
            prefix = "http://";
            host = context.getString(R.string.pf_server_url_static_prod);
            prefix += host;
        }
        if(null == host || host.isEmpty()) {
            prefix = "";
            // Shows a long toast through the given Context; Android lets a toast be created only
            // on a thread that has a Looper.
            Toast.makeText(context, "Override pf_server_url_dev and pf_server_url_prod", Toast.LENGTH_LONG).show();
        }
        return prefix;
    }

    /**
     * Returns null instead of throwing when the string cannot be parsed, so callers must check for
     * null.
     */
    public URL getUrl(Context context) {
        URL url = null;
        try {
            // getServicePath is read at this point, so a create method has to run before getUrl
            // for its appended ids or hash to appear. With an empty server prefix the string is a
            // bare path such as "/ws/ui/config", which has no protocol, so the URL constructor
            // throws.
            url = new URL(getServerUrl(context) + getServicePath());
        } catch (MalformedURLException e) {
            // The failure is logged and its stack trace printed, then swallowed.
            Log.e(TAG, "Route Url error : " + e.getMessage());
            e.printStackTrace();
        }
        // Still null if the constructor threw.
        return url;
    }

    /**
     * Not necessarily the constant's path. After createPhotoLikeRoute, for example, it is
     * "/ws/album/like" or "/ws/album/unlike", while the constant's path stays "/ws/album/".
     */
    public String getServicePath() {
        return mServicePath;
    }

    /**
     * Exactly one of isPublic and isPrivate holds for any constant, since Privacy has two values
     * and every constant passes one of them.
     */
    public boolean isPublic() {
        return (mRouteEnum.mPrivacy == RouteEnum.Privacy.PUBLIC);
    }

    public boolean isPrivate() {
        return (mRouteEnum.mPrivacy == RouteEnum.Privacy.PRIVATE);
    }

    /**
     * True only for PairDevice and SignIn. SignIn and FacebookConnect share the same path, host,
     * privacy, method and result type and differ only in this flag.
     */
    public boolean isEncryptedParams() {
        return (mRouteEnum.mEncrypted == RouteEnum.Encrypt_Type.ENCRYPTED);
    }

    /**
     * The four HTTP predicates are mutually exclusive. Several constants share one path and are
     * told apart by method, such as SpeedFlirt (GET), SpeedFlirtYes (POST) and SpeedFlirtNo
     * (DELETE) on "/ws/list/fanlist".
     */
    public boolean isHttpGet() {
        return (mRouteEnum.mHttpType == RouteEnum.Http_Type.GET);
    }

    public boolean isHttpPost() {
        return (mRouteEnum.mHttpType == RouteEnum.Http_Type.POST);
    }

    public boolean isHttpPut() {
        return (mRouteEnum.mHttpType == RouteEnum.Http_Type.PUT);
    }

    public boolean isHttpDelete() {
        return (mRouteEnum.mHttpType == RouteEnum.Http_Type.DELETE);
    }

    /**
     * Exactly one of the three result predicates holds. Terms is the only HTML constant, and
     * constants such as DeletePhoto or SaveCriterias answer TEXT.
     */
    public boolean isJson() {
        return (mRouteEnum.mResultType == RouteEnum.Result_Type.JSON);
    }

    public boolean isHtml() {
        return (mRouteEnum.mResultType == RouteEnum.Result_Type.HTML);
    }

    public boolean isText() {
        return (mRouteEnum.mResultType == RouteEnum.Result_Type.TEXT);
    }

    /**
     * Tests the constant's base path, not mServicePath, so the answer is the same before and after
     * a create method appends to the path. User ("/f/profile/"), Search ("/f/") and Config
     * ("/ws/ui/config") return true, while DefaultPicture ("/g/") and Picture ("/media") return
     * false.
     */
    public boolean needsPAIHeader() {
        return (mRouteEnum.mServicePath.startsWith("/ws/")
                || mRouteEnum.mServicePath.startsWith("/f/"));
    }

    /**
     * Only UploadPicture counts. UploadPictureURL posts to "/ws/album/uploadUrls" and is not a
     * file upload here.
     */
    public boolean isFileUpload() {
        boolean isFileUpload;
        // Switching on a null mRouteEnum throws NullPointerException.
        switch (mRouteEnum) {
            case UploadPicture:
                isFileUpload = true;
                break;
            default:
                isFileUpload = false;
                break;
        }
        return isFileUpload;
    }

    /**
     * Switches this route to DefaultPicture and returns this. For example, id 42, size 200 and a
     * channel_id resource of "c1" give "/g/42/c1/200", served from the static host over HTTP.
     */
    public Route createUserPictureRoute(Context context, long id, int size) {
        String channelId = context.getString(R.string.channel_id);
        // Overwrites any constant given to the constructor, so host, privacy and every other flag
        // now follow DefaultPicture.
        mRouteEnum = RouteEnum.DefaultPicture;
        mServicePath = mRouteEnum.mServicePath + id + "/" + channelId + "/" + size;
        return this;
    }

    /**
     * Builds a path that fans out on the first four characters of the photo hash; a hash "ab12ef"
     * gives "/media/a/b/1/2/ab12ef.jpg". The hash needs at least four characters or substring
     * throws StringIndexOutOfBoundsException, and a null hash throws NullPointerException.
     */
    public Route createPictureRoute(Photo photo) {
        mRouteEnum = RouteEnum.Picture;
        // Picture's base path has no trailing slash, unlike "/g/" and "/p/", so a "/" is added
        // before the first character.
        mServicePath = mRouteEnum.mServicePath + "/"
                + photo.getHash().substring(0, 1) + "/"
                + photo.getHash().substring(1, 2) + "/"
                + photo.getHash().substring(2, 3) + "/"
                + photo.getHash().substring(3, 4) + "/"
                + photo.getHash() + PICTURE_EXT;
        return this;
    }

    /**
     * Same shape as createUserPictureRoute but keyed by photo.getId() on PictureSized. For
     * example, id 7, channel "c1" and size 400 give "/p/7/c1/400".
     */
    public Route createPictureSizedRoute(Context context, Photo photo, int size) {
        String channelId = context.getString(R.string.channel_id);
        mRouteEnum = RouteEnum.PictureSized;
        mServicePath = mRouteEnum.mServicePath + photo.getId() + "/" + channelId + "/" + size;
        return this;
    }

    /**
     * Both verbs share the PhotoLike constant and therefore the same POST method and TEXT result.
     * Only the last path segment differs.
     */
    public Route createPhotoLikeRoute(boolean like) {
        String url;
        if (like) {
            url = "like";
        } else {
            url = "unlike";
        }
        mRouteEnum = RouteEnum.PhotoLike;
        mServicePath = mRouteEnum.mServicePath + url;
        return this;
    }

    /**
     * Static table of endpoints. Each constant's six arguments are read only through Route's
     * predicates and builders. Paths are not unique: constants that share a path are told apart by
     * method, encryption or result type, and some pairs are identical in every field.
     */
    public enum RouteEnum {
        Abuse                       ("/f/profile/abuse",                                Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.TEXT),
        Account                     ("/ws/account/getAccountInformations",              Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        AccountSave                 ("/ws/account/save",                                Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.TEXT),
        /**
         * AddToFavorites (PUT) and RemoveFromFavorites (DELETE) use the same path; the removal
         * answers TEXT while the addition answers JSON.
         */
        AddToFavorites              ("/ws/profile/favorite",                            Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.PUT,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        AddToSelection              ("/ws/profile/selection",                           Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.PUT,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        Blacklist                   ("/ws/profile/blacklist",                           Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.PUT,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ChatConversation            ("/ws/chat/conversation",                           Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ChatEvents                  ("/ws/chat/events",                                 Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ChatKey                     ("/ws/chat/sendMessageKey",                         Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        CityCompletion              ("/f/autocompletion/city",                          Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        Colors                      ("/ws/mobile/style/",                               Host_Type.NORMAL,   Privacy.PUBLIC,     Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        Config                      ("/ws/ui/config",                                   Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        Counters                    ("/ws/ui/counters",                                 Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        CriteriaData                ("/ws/public/criterias",                            Host_Type.NORMAL,   Privacy.PUBLIC,     Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        Criterias                   ("/ws/profile/criteria",                            Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        CriteriaValue               ("/ws/profile/criterias",                           Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        /**
         * DefaultPicture, Picture and PictureSized are the only STATIC constants, so getServerUrl
         * serves them from the static host over HTTP. Their full paths are built by the three
         * picture create methods.
         */
        DefaultPicture              ("/g/",                                             Host_Type.STATIC,   Privacy.PUBLIC,     Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        DeleteConversation          ("/ws/list/remove/messages",                        Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        DeletePhoto                 ("/ws/album/deletePicture",                         Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.TEXT),
        EditGeneral                 ("/f/profile/editGeneral",                          Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        FacebookConnect             ("/ws/public/auth",                                 Host_Type.NORMAL,   Privacy.PUBLIC,     Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        FacebookRegister            ("/ws/registration/facebook",                       Host_Type.NORMAL,   Privacy.PUBLIC,     Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        IsOnline                    ("/ws/profile/online",                              Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        Kiss                        ("/ws/profile/kiss",                                Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.PUT,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListActivity                ("/f/list/myActivity",                              Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListVisitedProfiles         ("/f/list/visitFrom",                               Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListKissed                  ("/f/list/kissFrom",                                Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListPictureLiked            ("/f/list/pictureLike",                             Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListPictureAuthGiven        ("/f/list/pictureAuthorizationFrom",                Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListBlacklist               ("/f/list/blacklist",                               Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListFans                    ("/f/list/conquest",                                Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListFavorites               ("/f/list/favoritesFrom",                           Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListGayFans                 ("/f/list/favoritesTo",                             Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListLesbianFans             ("/f/list/selectionTo",                             Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListLikesPhoto              ("/ws/list/getPictureLikes",                        Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListMessage                 ("/f/list/messages",                                Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListMessagePretender        ("/f/list/messagesPretendant",                      Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListVisitors                ("/f/list/visitTo",                                 Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        ListWomanFavorites          ("/f/list/selectionFrom",                           Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        LocateCoordinate            ("/ws/registration/locate",                         Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        LostPassword                ("/ws/public/lostPassword",                         Host_Type.NORMAL,   Privacy.PUBLIC,     Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        Notifications               ("/f/account/parameters",                           Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        PairDevice                  ("/ws/mobile/devicepairing",                        Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.ENCRYPTED,     Result_Type.JSON),
        Password                    ("/f/account/password",                             Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        /**
         * PhotoAuthDelete and PhotoAuthGive share this path and differ in method and result type.
         */
        PhotoAuthDelete             ("/ws/profile/picturesAuthorization",               Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.DELETE,   Encrypt_Type.NOT_ENCRYPTED, Result_Type.TEXT),
        PhotoAuthGive               ("/ws/profile/picturesAuthorization",               Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.PUT,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        /**
         * The base path ends in "/" so that createPhotoLikeRoute can append "like" or "unlike".
         * Used directly through the constructor, the path is just "/ws/album/".
         */
        PhotoLike                   ("/ws/album/",                                      Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.TEXT),
        PhotoAllLikes               ("/ws/album/allLike",                               Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        Picture                     ("/media",                                          Host_Type.STATIC,   Privacy.PUBLIC,     Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        PictureSized                ("/p/",                                             Host_Type.STATIC,   Privacy.PUBLIC,     Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        PlaystorePolePositionCheck  ("/ws/mobile/playstorePolePositionCheck",           Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        PlaystorePurchase           ("/ws/mobile/playstorePurchase",                    Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        PlaystoreSubscriptionCheck  ("/ws/mobile/playstoreSubscriptionCheck",           Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        Register                    ("/ws/registration/register",                       Host_Type.NORMAL,   Privacy.PUBLIC,     Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        RemoveFromFavorites         ("/ws/profile/favorite",                            Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.DELETE,   Encrypt_Type.NOT_ENCRYPTED, Result_Type.TEXT),
        RemoveFromSelection         ("/ws/profile/selection",                           Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.DELETE,   Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        SaveAgeSearch               ("/ws/profile/ageRange",                            Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.PUT,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        SaveCriterias               ("/ws/profile/saveCriteria",                        Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.TEXT),
        SaveDescription             ("/ws/profile/description",                         Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        SaveGenderSearch            ("/ws/profile/searchGenders",                       Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        SaveLocation                ("/ws/profile/location",                            Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        SaveLocationSearch          ("/ws/profile/searchLocation",                      Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.PUT,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        SaveNotifications           ("/ws/account/saveNotification",                    Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        SavePhotoAccess             ("/ws/album/setAccess",                             Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.TEXT),
        /**
         * The base path "/f/" also makes needsPAIHeader return true for Search.
         */
        Search                      ("/f/",                                             Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        SearchInLocation            ("/ws/search/searchLocationSession",                Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        SendActivationLink          ("/ws/account/resendConfirmationEmail",             Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.TEXT),
        SetEventRead                ("/f/chat/viewEvent",                               Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        SetMessageRead              ("/ws/chat/setMessageRead",                         Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        SetViewed                   ("/ws/list/viewed",                                 Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        SignIn                      ("/ws/public/auth",                                 Host_Type.NORMAL,   Privacy.PUBLIC,     Http_Type.POST,     Encrypt_Type.ENCRYPTED,     Result_Type.JSON),
        SpeedFlirt                  ("/ws/list/fanlist",                                Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        SpeedFlirtYes               ("/ws/list/fanlist",                                Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.TEXT),
        SpeedFlirtNo                ("/ws/list/fanlist",                                Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.DELETE,   Encrypt_Type.NOT_ENCRYPTED, Result_Type.TEXT),
        Spotlight                   ("/f/list/spotlight",                               Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        Terms                       ("/ws/public/cgu",                                  Host_Type.NORMAL,   Privacy.PUBLIC,     Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.HTML),
        Unsubscribe                 ("/f/account/unsubscription",                       Host_Type.NORMAL,   Privacy.PUBLIC,     Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        UpdateBirthday              ("/ws/profile/borndate",                            Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        UpdateDisplayName           ("/ws/profile/displayname",                         Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        /**
         * AccountSave, UpdateEmail and UpdatePassword all post to "/ws/account/save". AccountSave
         * answers TEXT, the other two answer JSON, and those two are identical in every field.
         */
        UpdateEmail                 ("/ws/account/save",                                Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        UpdatePassword              ("/ws/account/save",                                Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        UploadPicture               ("/ws/album/uploadPicture",                         Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        UploadPictureURL            ("/ws/album/uploadUrls",                            Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        User                        ("/f/profile/",                                     Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        UserMini                    ("/f/profile/mini",                                 Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        /**
         * Same six values as ListVisitedProfiles, so every Route predicate and the built URL agree
         * for both constants.
         */
        VisitedProfiles             ("/f/list/visitFrom",                               Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON),
        Welcome                     ("/ws/registration/welcome",                        Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.POST,     Encrypt_Type.NOT_ENCRYPTED, Result_Type.TEXT),
        WelcomeMessage              ("/f/mailbox/nfMsg",                                Host_Type.NORMAL,   Privacy.PUBLIC,     Http_Type.GET,      Encrypt_Type.NOT_ENCRYPTED, Result_Type.TEXT),
        Whitelist                   ("/ws/profile/blacklist",                           Host_Type.NORMAL,   Privacy.PRIVATE,    Http_Type.DELETE,   Encrypt_Type.NOT_ENCRYPTED, Result_Type.JSON);

        /**
         * Assigned only by the enum constructor. Route reads them directly as fields rather than
         * through getters.
         */
        private String mServicePath;
        private Host_Type mHostType;
        private Privacy mPrivacy;
        private Http_Type mHttpType;
        private Encrypt_Type mEncrypted;
        private Result_Type mResultType;

        /**
         * These nested enums are private, so code outside Route cannot name them and must use
         * Route's boolean predicates instead.
         */
        private enum Host_Type {
            NORMAL,
            STATIC
        }

        private enum Result_Type {
            JSON,
            HTML,
            TEXT
        }

        private enum Privacy {
            PUBLIC,
            PRIVATE
        }

        private enum Encrypt_Type {
            NOT_ENCRYPTED,
            ENCRYPTED
        }

        private enum Http_Type {
            GET,
            POST,
            PUT,
            DELETE
        }

        /**
         * Enum constructors are implicitly private. Arguments are stored as given with no null
         * checks, and every constant above passes all six.
         */
        RouteEnum(String servicePath, Host_Type host_type, Privacy privacy, Http_Type httpType, Encrypt_Type encryptType, Result_Type resultType) {
            mServicePath = servicePath;
            mHostType = host_type;
            mPrivacy = privacy;
            mHttpType = httpType;
            mEncrypted = encryptType;
            mResultType = resultType;
        }
    }
}
