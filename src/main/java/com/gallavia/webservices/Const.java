/*
 * Holds the request parameter names, header names and values, response field names and input
 * limits used by the webservice layer. The string values are wire names, so changing one changes
 * what is sent to or read from the server, not just a Java identifier. Several constants share a
 * value, so a key such as "email" or "password" is reached through different names for different
 * requests.
 */
package com.gallavia.webservices;

public class Const {

    //
    // channel idi,version..
    //
    public static final String CHANNEL_ID = "channelId";

    //
    // PAGE
    //
    public static final int NB_ITEM_PER_PAGE = 20;
    public static final String PAGE = "page";
    public static final String PARAM_NB_ITEM_PER_PAGE = "itemPerPage";

    //
    // Uploads
    //
    public static final String UPLOAD_PICTURE = "uploadPicture";
    public static final String UPLOAD_PICTURE_EXTENDED_RETURN ="extendedReturn";
    /**
     * The trailing [] is the form-encoding convention for a repeated array parameter, so several
     * values go under this one key; idsTo[] below works the same way.
     */
    public static final String UPLOAD_PICTURE_URLS = "urls[]";

    //
    // common
    //
    public static final String MESSAGE = "message";

    //
    // Resulats...
    //
    public static final String ARRAY = "array";
    /**
     * ARRAY above is the key EZJson.createFromString uses to hold a reply that is a bare JSON
     * array, and the "success" and "message" texts match the fields EZJson reads for the outcome
     * and the error text.
     */
    public static final String HTML_RESULT = "html";
    public static final String SUCCESS = "success";
    public static final String TEXT_RESULT = "text";

    //
    // tokens
    //
    public static final String TOKEN = "token";
    /**
     * X-Token is a header name, while the three constants after it hold media-type values rather
     * than header names.
     */
    public static final String HEADER_TOKEN = "X-Token";
    public static final String HEADER_JSON = "application/json";
    public static final String HEADER_FORM_DATA_MULTIPART = "multipart/form-data";
    public static final String HEADER_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
    /**
     * "v", "appId", "PAI" and "expire" are header names as written; Accept and Accept-Language are
     * the standard HTTP header names.
     */
    public static final String HEADER_VERSION = "v";
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String HEADER_APPID = "appId";
    public static final String HEADER_PAI = "PAI";
    public static final String HEADER_EXPIRES = "expire";

    //
    // Inscription
    //
    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";
    public static final String DESCRIPTION = "description";

    //
    // Annonyme
    //
    public static final String REGISTER_GENDER = "gender_id";
    public static final String REGISTER_LOGIN = "display_name";
    public static final String REGISTER_BIRTHDATE = "born_date";
    public static final String REGISTER_EMAIL = "email";
    /**
     * Same text as PASSWORD and UPDATEPASSWORD_NEW, and REGISTER_EMAIL matches EMAIL and
     * UPDATEEMAIL_EMAIL, so these keys send the same field name.
     */
    public static final String REGISTER_PASSWORD = "password";
    public static final String REGISTER_REACHABILITY = "reachability";
    public static final String REGISTER_LANGUAGE = "language";
    public static final String REGISTER_IOVATION_BLACKBOX = "bb";

    //
    // Facebook
    //
    public static final String FACEBOOK_LOGIN = "FBAuth[accessToken]";
    /**
     * FACEBOOK_LOGIN above nests accessToken under FBAuth using bracket syntax, while this
     * constant names the field flat.
     */
    public static final String FACEBOOK_TOKEN = "accessToken";

    public static final String GCM_REGISTRATION_ID = "registrationId";

    //
    // DELETE CONVERSATION..
    //
    public static final String DELETE_CONVERSATION_MESSAGES = "messages";
    public static final String DELETE_CONVERSATION_LISTTYPE = "listType";
    public static final String DELETE_CONVERSATION_USERID = "idsTo[]";

    //
    // Chat..
    //
    public static final String CHAT_USERID = "userId";

    //
    // Critères et Recherches
    //
    public static final String CRITERIAS_USERID = "user_id";
    public static final String CRITERIAS_MANDATORY = "mandatory";

    //
    // renseigner un critère du profil.
    //
    public static final String CRITERIA_SET_PARAM = "criteria";

    //
    // Sauvegarde de la recherche
    //
    public static final String CRITERIA_SEARCH_PARAM = "searchCriteria";

    //
    // Recherche de ville pour la modification ds critères
    //
    public static final String CITYSEARCH_CITY_SEARCH = "restrictedName";
    public static final String CITYSEARCH_COUNTRY_ID = "countryId";

    //
    // Enregistrement des critères
    //
    public static final String PROFILE_INFOS_BORNDATE_YEAR_PARAM = "borndate-year";
    /**
     * The birth date goes out as three separate year, month and day fields, unlike
     * REGISTER_BIRTHDATE, which uses the single born_date key.
     */
    public static final String PROFILE_INFOS_BORNDATE_MONTH_PARAM = "borndate-month";
    public static final String PROFILE_INFOS_BORNDATE_DAY_PARAM = "borndate-day";
    public static final String PROFILE_INFOS_DISPLAYNAME_PARAM = "displayname";

    //
    // Enregistrement des critères pour les addons...
    //
    public static final String WELCOME_MESSAGE_PARAM = "message";

    //
    // Sauvegarde de la ville
    //
    public static final String SAVELOCATION_CITY_PARAM = "locationId";

    //
    // Sauvegarde des sexes pour la recherche
    //
    public static final String SAVEGENDERSEARCH_PARAM = "genderIds";

    //
    // Sauvegarde des âges pour la recherche
    //
    public static final String PROFILE_SEARCH_AGE_PARAM = "ageRange";
    public static final String PROFILE_SEARCH_LOCATION_ID_PARAM = "searchLocationId";
    public static final String PROFILE_SEARCH_LOCATION_RANGE_PARAM = "searchLocationRange";

    //Recherche
    public static final int RANGE_DEFAULT = 55;

    //
    // Subscription
    //
    public static final String TYPE = "type";

    //
    // Unsubscribe
    //
    public static final String UNSUBSCRIBE_CANCEL = "cancel";

    //
    // Cryptage contenu hyperlink pour images protégées
    //
    public static final String CRYPTED_PARAM = "c";

    //
    // actions sur les photos
    //
    public static final String PHOTO_ACCESS_PARAM = "action";
    public static final String PHOTO_LIKE_PARAM = "like";
    public static final String PHOTO_UNLIKE_PARAM = "unlike";

    /**
     * Named passwordNew, unlike UPDATEPASSWORD_NEW, which sends plain "password".
     */
    public static final String CHOOSE_PASSWORD = "passwordNew";

    //
    // Réinitialiser le password
    //
    public static final String UPDATEPASSWORD_OLD = "oldPassword";
    public static final String UPDATEPASSWORD_NEW = "password";

    //
    // update mail
    //
    public static final String UPDATEEMAIL_EMAIL = "email";

    //
    // Tailles des photos de profil que l'on va chopper.
    //
    public static final int PHOTO_MAX_SIZE = 500;

    //
    // Age
    //
    public static final int MIN_AGE = 18;
    public static final int MAX_AGE = 99;

    //
    // pseudo
    //
    public static final int REGISTER_PSEUDO_MIN_LENGTH = 3;
    public static final int REGISTER_PSEUDO_MAX_LENGTH = 15;

    //
    // password
    //
    public static final int REGISTER_PASSWORD_MIN_LENGTH = 8;
    public static final int REGISTER_PASSWORD_MAX_LENGTH = 15;

    //
    // Settings Compte
    //
    public static final String ACCOUNT_SAVE_FIRSTNAME = "firstname";
    public static final String ACCOUNT_SAVE_LASTNAME = "lastname";
    public static final String EMAIL = "email";

    //
    // Géolocalisation
    //
    public static final int LOCATION_ACCURACY_THRESHOLD = 1000;
    /**
     * Request keys nest the coordinates under user[location], while replies carry them as the flat
     * keys below; note "long" here versus "lon" there.
     */
    public static final String LONGITUDE = "user[location][long]";
    public static final String LATITUDE = "user[location][lat]";
    public static final String LOCATE_COORDINATE_LONGITUDE = "lon";     //retour item.
    public static final String LOCATE_COORDINATE_LATTITUDE = "lat";     //retour item..
    /**
     * Request code passed with the runtime permission request; the result callback recognizes the
     * location answer by comparing against this value, so it must differ from other request codes
     * handled by the same component.
     */
    public static final int PERMISSION_REQUEST_CODE_LOCATION = 101;

    //ID
    public static final String ID = "id";

    public static final String USER = "user";

    //Signalement abus
    public static final String ABUSE="abuse";
    public static final String USERID_TO="userIdTo";
}
