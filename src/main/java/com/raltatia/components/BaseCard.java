package com.raltatia.components;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltatia.purple.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents one card. Every pass/pcdl gets parsed
 * into a object of this type.
 */
public class BaseCard implements Parcelable, Comparable {

    public static final Parcelable.Creator<BaseCard> CREATOR = new Parcelable.Creator<BaseCard>() {

        public BaseCard createFromParcel(Parcel parcel) {
            return new BaseCard(parcel);
        }

        public BaseCard[] newArray(int size) {
            return new BaseCard[size];
        }
    };
    public static final String TAG = BaseCard.class.getSimpleName();
    public boolean mIsRegistered = false;
    /**
     * One of the .pkpass types (coupon, storeCard, boardingPass, eventTicket, generic)
     */
    public String passType = "";
    /**
     * Name of the organization that issued the pass
     */
    public String organizationName = "";
    /**
     * Description of the pass
     */
    public String description = "";
    /**
     * Format version of the pass
     */
    public String formatVersion = "";
    /**
     * Color for the background of the front of the pass
     * The color format has to be one of: #RRGGBB or rgb( 255, 25, 199 )
     */
    public String backgroundColor = "#000000";
    public String teamIdentifier = "";
    /**
     * URL used to share the pass
     */
    public String shareUrl = "";
    /**
     * This is the text that will appear next to your logo on the front
     * of the card.
     */
    public String logoText = "";
    public String authenticationToken = "";
    public String foregroundColor;
    public String labelColor;
    public UniqueCardId uniqueId;
    public Barcode barcode;
    public TriTag headerFields;
    public List<TriTag> primaryFields;
    public List<TriTag> secondaryFields;
    public List<TriTag> auxiliaryFields;
    public List<TriTag> backFields;
    /**
     * Flags to determine if the pass/pcdl has geofences or scheduled relevance
     */
    public boolean hasGeofences = false;
    public boolean hasTimes = false;
    /**
     * Flags to determine of the pass/pcdl is hidden or void
     */
    private boolean isVoid = false;
    /**
     * Flags copied from the pcdl file, if the values are set
     */
    public boolean hidden = false;
    public boolean fullscreen = false;
    public boolean deletable = true;
    public boolean isHome = false;
    /**
     * The message to display when the pass/pcdl updates
     */
    public String changeMessage = "";
    /**
     * Flag to determine if this is a content card or card
     */
    public boolean isContentCard = false;
    /**
     * Directory containing all the files
     */
    public String directoryPath = "";
    /**
     * PCDL UserData path
     */
    public String userDataPath = "";
    /**
     * PCDL Html path
     */
    private String htmlPath = "";
    /**
     * Last known coordinate that this card was 'downloaded' at
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Download URL of this card
     */
    private String downloadUrl = "";
    /**
     * Bundle tags for this pass/pcdl
     */
    public ArrayList<String> bundleTags;
    /**
     * Dependencies of this pass/pcdl, read from the 'installurls' section
     */
    ArrayList<UniqueCardId> dependencies;
    /**
     * List of datetimes that are considered relevant for this pass/pcdl
     */
    public ArrayList<RelevantDate> relevantDates;
    /**
     * The pass's own relevantDate (pass.json top level); kept in the RelevantDate table
     */
    public ArrayList<RelevantDate> passRelevantDates = new ArrayList<>();

    /**
     * Contructor for building a BaseCard from cursors
     *
     * @param uniqueId     Identifier of this card (serial number, web service url,
     *                     pass type identifier and download url)
     * @param cardCursor   Cursor for one of the cards
     * @param fieldCursor  Cursor for all the fields that belong to this card,
     *                     the field type is read from column 3 and can be
     *                     'secondary', 'auxiliary' or 'back'
     * @param context      Android Context
     */
    public BaseCard(UniqueCardId uniqueId, Cursor cardCursor, Cursor fieldCursor, Context context) {
        this.headerFields = new TriTag();
        this.primaryFields = new ArrayList<>();
        this.secondaryFields = new ArrayList<>();
        this.auxiliaryFields = new ArrayList<>();
        this.backFields = new ArrayList<>();
        this.organizationName = cardCursor.getString(0);
        this.description = cardCursor.getString(1);
        this.passType = cardCursor.getString(2);
        this.foregroundColor = cardCursor.getString(3);
        this.labelColor = cardCursor.getString(4);
        this.authenticationToken = cardCursor.getString(5);
        this.formatVersion = cardCursor.getString(6);
        this.backgroundColor = cardCursor.getString(7);
        this.teamIdentifier = cardCursor.getString(8);
        this.shareUrl = cardCursor.getString(9);
        this.userDataPath = cardCursor.getString(10);
        String jsonData = readFile(context, this.userDataPath);
        int sequence = 0;
        this.headerFields = new TriTag(0, cardCursor.getString(11), cardCursor.getString(12), "", "");
        this.primaryFields.add(new TriTag(sequence++, cardCursor.getString(13), cardCursor.getString(14), "", ""));
        this.primaryFields.add(new TriTag(sequence++, cardCursor.getString(15), cardCursor.getString(16), "", ""));
        this.barcode = new Barcode(cardCursor.getString(17), cardCursor.getString(18), "", cardCursor.getString(19));
        this.logoText = cardCursor.getString(20);
        this.parseCardData(context, jsonData);
        this.uniqueId = uniqueId;
        fieldCursor.moveToFirst();
        this.secondaryFields = BaseCard.parseTriTags(fieldCursor, "secondary");
        fieldCursor.moveToFirst();
        this.auxiliaryFields = BaseCard.parseTriTags(fieldCursor, "auxiliary");
        fieldCursor.moveToFirst();
        this.backFields = BaseCard.parseTriTags(fieldCursor, "back");
        this.relevantDates = this.relevantDatesFromJson(jsonData);
    }

    /**
     * Rebuild constructor
     *
     * @param parcel Parcel Built from object of the same type
     */
    public BaseCard(Parcel parcel) {
        super();
        this.foregroundColor = parcel.readString();
        this.organizationName = parcel.readString();
        this.description = parcel.readString();
        this.labelColor = parcel.readString();
        this.uniqueId = parcel.readParcelable(UniqueCardId.class.getClassLoader());
        this.authenticationToken = parcel.readString();
        this.formatVersion = parcel.readString();
        this.backgroundColor = parcel.readString();
        this.teamIdentifier = parcel.readString();
        this.directoryPath = parcel.readString();
        this.userDataPath = parcel.readString();
        this.htmlPath = parcel.readString();
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
        this.barcode = parcel.readParcelable(Barcode.class.getClassLoader());
        this.dependencies = parcel.readArrayList(UniqueCardId.class.getClassLoader());
        this.relevantDates = parcel.readArrayList(RelevantDate.class.getClassLoader());
        this.changeMessage = parcel.readString();
        this.hidden = parcel.readInt() == 0;
        this.isContentCard = parcel.readInt() == 0;
        this.fullscreen = parcel.readInt() == 0;
        this.deletable = parcel.readInt() == 0;
        this.hasGeofences = parcel.readInt() == 0;
        this.hasTimes = parcel.readInt() == 0;
        this.passType = parcel.readString();
        this.shareUrl = parcel.readString();
        this.logoText = parcel.readString();
        this.headerFields = parcel.readParcelable(TriTag.class.getClassLoader());
        this.primaryFields = parcel.readArrayList(TriTag.class.getClassLoader());
        this.secondaryFields = parcel.readArrayList(TriTag.class.getClassLoader());
        this.auxiliaryFields = parcel.readArrayList(TriTag.class.getClassLoader());
        this.backFields = parcel.readArrayList(TriTag.class.getClassLoader());
        this.bundleTags = parcel.createStringArrayList();
        this.downloadUrl = parcel.readString();
        this.mIsRegistered = parcel.readInt() == 1;
        this.isHome = parcel.readInt() == 1;
    }

    /**
     * Main contructor
     *
     * @param context  Android Context
     * @param jsonData String JSON data that needs to be parsed
     * @param tmpDir   Temporary Directory for this BaseCard
     * @param dlUrl    Download URL for this BaseCard
     * @throws IOException if the json data cannot be read or the user data cannot be saved
     */
    public BaseCard(Context context, String jsonData, File tmpDir, String dlUrl) throws IOException {
        super();
        this.headerFields = new TriTag();
        this.primaryFields = new ArrayList<>();
        this.secondaryFields = new ArrayList<>();
        this.auxiliaryFields = new ArrayList<>();
        this.backFields = new ArrayList<>();
        // set the tmp directory
        this.directoryPath = tmpDir.getAbsolutePath();
        // parse the json data using gson library and set the variables
        File userDataFile = this.saveUserData(context, parsePassJson(jsonData, dlUrl, context));
        if (userDataFile != null) {
            this.userDataPath = userDataFile.getAbsolutePath();
        }
        if (jsonData.contains("\"coupon\"")) {
            this.passType = "coupon";
        } else if (jsonData.contains("\"storeCard\"")) {
            this.passType = "storeCard";
        } else if (jsonData.contains("\"boardingPass\"")) {
            this.passType = "boardingPass";
        } else if (jsonData.contains("\"eventTicket\"")) {
            this.passType = "eventTicket";
        } else if (jsonData.contains("\"generic\"")) {
            this.passType = "generic";
        }
        if (this.passType.equals("eventTicket")) {
            this.labelColor = "#ffffff";
            this.foregroundColor = "#dddddd";
        } else {
            if (this.labelColor == null) {
                this.labelColor = isDarkColor(BaseCard.parseColor(this.backgroundColor)) ? "#ffffff" : "#aa000000";
            }
            if (this.foregroundColor == null) {
                this.foregroundColor = isDarkColor(BaseCard.parseColor(this.backgroundColor)) ? "#ffffff" : "#aa000000";
            }
        }
        this.relevantDates = this.relevantDatesFromJson(jsonData);
    }

    /**
     * Utility method to get all the fields held in a cursor that match a certain type
     *
     * @param cursor Cursor for this BaseCard
     * @param type   Type to look for. Can be one of:
     *               'primary', 'secondary', 'auxiliary', 'back', ...
     * @return List with all TriTags that match the provided type
     */
    private static List<TriTag> parseTriTags(Cursor cursor, String type) {
        List<TriTag> triTags = new ArrayList<>();
        int mSequence = 0;
        for (int i = 0; i < cursor.getCount(); ++i) {
            if (cursor.getString(3).equals(type)) {
                TriTag triTag = new TriTag(mSequence++, cursor.getString(4), cursor.getString(5), "", "");
                if (!triTag.getLabel().isEmpty() || !triTag.getValue().isEmpty()) {
                    triTags.add(triTag);
                }
            }
            cursor.moveToNext();
        }
        return triTags;
    }

    /**
     * Get the relevant dates from the json file, the data will be picked from
     * the 'userInfo\pcdl' branch.
     *
     * @param jsonData String containing the json file in Gson Json format
     *                 <p>
     *                 "userInfo" : {
     *                 "pcdl" : {
     *                 "relevantDate" : [{
     *                 "message" : ...,
     *                 "date" :    ...,
     *                 "start" :   ...,
     *                 "end" :     ...
     *                 }],
     *                 }
     *                 }
     * @return ArrayList of RelevantDate objects
     */
    private ArrayList<RelevantDate> relevantDatesFromJson(String jsonData) {
        if (jsonData == null || jsonData.isEmpty()) {
            return new ArrayList<>();
        }
        JsonObject json = new Gson().fromJson(jsonData.trim(), JsonObject.class);
        if (json == null) {
            return null;
        }
        ArrayList<RelevantDate> dates = this.relevantDatesFrom(json);
        if (dates == null) {
            dates = new ArrayList<>();
        }
        return dates;
    }

    /**
     * Extracts the relevantdate objects from the json file
     *
     * @param json Input json data
     * @return List of relevantdates
     */
    private ArrayList<RelevantDate> relevantDatesFrom(JsonObject json) {
        if (json == null) {
            return null;
        }
        ArrayList<RelevantDate> relevantDates = new ArrayList<>();
        JsonObject jsonData = json.getAsJsonObject("userInfo");
        if (jsonData == null) {
            jsonData = json;
        }
        if ((jsonData = jsonData.getAsJsonObject("pcdl")) != null) {
            JsonArray relevantDateArray = jsonData.getAsJsonArray("relevantDate");
            if (relevantDateArray != null) {
                for (int i = 0; i < relevantDateArray.size(); ++i) {
                    RelevantDate relevantDate;
                    JsonElement el = relevantDateArray.get(i);
                    if (el != null) {
                        JsonObject rdObj = el.getAsJsonObject();
                        JsonElement jDate = rdObj.get("date");
                        Date date = jDate != null ? RelevantDate.parseDate(jDate.getAsString()) : null;
                        JsonElement jMessage = rdObj.get("message");
                        String message = jMessage != null ? jMessage.getAsString() : null;
                        JsonElement jStart = rdObj.get("start");
                        Date startDate = jStart != null ? RelevantDate.parseDate(jStart.getAsString()) : null;
                        JsonElement jEnd = rdObj.get("end");
                        Date endDate = jEnd != null ? RelevantDate.parseDate(jEnd.getAsString()) : null;
                        if (date != null) {
                            long start = startDate != null && endDate != null ? startDate.getTime() : date.getTime() - 900000;
                            long end = startDate != null && endDate != null ? endDate.getTime() : date.getTime() + 900000;
                            relevantDate = new RelevantDate(0, this.uniqueId, date.getTime(), start, end, message);
                        } else {
                            relevantDate = null;
                        }
                        if (relevantDate != null) {
                            relevantDates.add(relevantDate);
                        }
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return relevantDates;
    }

    /**
     * Parses the '*Fields' attributes in the json format and loads them into the object's
     * attributes
     *
     * @param context Android Context
     * @param reader  JsonReader used to read the file
     */
    private void parseHeaderFields(Context context, JsonReader reader) throws IOException {
        reader.beginArray();
        int mSequence = 0;
        while (reader.hasNext() && reader.peek() != JsonToken.END_ARRAY) {
            String label = "";
            String value = "";
            String key = "";
            String changeMessage = "";
            reader.beginObject();
            while (reader.hasNext() && reader.peek() != JsonToken.END_OBJECT) {
                String name = reader.nextName();
                if (name.equals(context.getString(R.string.pkpass_label))) {
                    label = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_value))) {
                    value = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_key))) {
                    key = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_changeMessage))) {
                    changeMessage = reader.nextString();
                } else {
                    reader.skipValue();
                }
                if (reader.peek() == JsonToken.END_OBJECT) {
                    this.headerFields = new TriTag(mSequence++, label, value, key, changeMessage);
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Parse the barcode data from the json format
     *
     * @param reader JsonReader
     */
    private void parseBarcode(JsonReader reader) throws IOException {
        String message = "";
        String altText = "";
        String messageEncoding = "";
        String format = "";
        reader.beginObject();
        while (reader.hasNext() && reader.peek() != JsonToken.END_OBJECT) {
            String name = reader.nextName();
            switch (name) {
                case "message":
                    message = reader.nextString();
                    break;
                case "altText":
                    altText = reader.nextString();
                    break;
                case "messageEncoding":
                    messageEncoding = reader.nextString();
                    break;
                case "format":
                    format = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
            if (reader.peek() == JsonToken.END_OBJECT) {
                this.barcode = new Barcode(message, altText, messageEncoding, format);
            }
        }
        reader.endObject();
    }

    /**
     * Updates the flags for this pass/pcdl
     */
    private void updateFlags(String jsonData, JsonObject target) {
        JsonObject json = new Gson().fromJson(jsonData, JsonObject.class);
        // validate the relevantDate
        if (jsonData.contains("relevantDate")) {
            this.hasTimes = true;
        }
        // validate the geofences
        if (json.get("locations") != null) {
            this.hasGeofences = true;
        }
        JsonObject flags = new JsonObject();
        flags.addProperty("hasTimes", this.hasTimes);
        flags.addProperty("hasGeofences", this.hasGeofences);
        target.add("cbpflags", flags);
    }

    /**
     * Check whether a color is dark
     *
     * @param color Android color integer
     * @return true if the HSV value of the color is below 0.4
     */
    private static boolean isDarkColor(int color) {
        float[] hsv = new float[5];
        Color.colorToHSV(color, hsv);
        return hsv[2] < 0.4f;
    }

    /**
     * Parse a color string to the corresponding integer in Android
     *
     * @param colorString String, must start with # or rgb( )
     * @return Integer, corresponding to the same color as the string provided
     */
    public static int parseColor(String colorString) {
        int color = 0;
        try {
            if (colorString != null) {
                if (colorString.startsWith("#")) {
                    if (colorString.length() > 3) {
                        color = Color.parseColor(colorString);
                    }
                } else if (colorString.startsWith("rgb(")) {
                    String[] rgbStrings = colorString.substring(4, colorString.length() - 1).replace(" ", "").split(",");
                    color = Color.argb(255, Integer.parseInt(rgbStrings[0]), Integer.parseInt(rgbStrings[1]), Integer.parseInt(rgbStrings[2]));
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Read the fields and other data used directly in this class
     *
     * @param context  Android context
     * @param jsonData String with the data to be parsed must be in gson json
     *                 format
     */
    private String parseCardData(Context context, String jsonData) {

        if (jsonData == null || jsonData.isEmpty()) {
            return "";
        }

        // a card created with its own directory keeps that directory and its html path
        boolean hasDirectory = this.directoryPath != null && !this.directoryPath.isEmpty();
        Gson gson = new Gson();
        StringReader stringReader = new StringReader(jsonData.trim());
        JsonReader reader = new JsonReader(stringReader);
        reader.setLenient(true);
        // unroll the userInfo branch if necessary
        JsonObject header = gson.fromJson(reader, JsonObject.class);
        if (header == null) {
            return "";
        }
        JsonObject info = header.getAsJsonObject("userInfo");
        if (info == null) {
            info = header;
        }
        info = info.getAsJsonObject("pcdl");
        // read the relevant information
        if (info != null) {
            JsonElement temp;
            if ((temp = info.get("voided")) != null) {
                this.isVoid = temp.getAsBoolean();
            }
            if ((temp = info.get("isRegistered")) != null) {
                this.mIsRegistered = temp.getAsBoolean();
            } else {
                info.addProperty("isRegistered", this.mIsRegistered);
            }
            if ((temp = info.get("share_url")) != null) {
                this.shareUrl = temp.getAsString();
            }
            if ((temp = info.get("is_hidden")) != null) {
                this.hidden = temp.getAsBoolean();
            }
            if ((temp = info.get("is_content_only")) != null) {
                this.isContentCard = temp.getAsBoolean();
            }
            if ((temp = info.get("changeMessage")) != null) {
                this.changeMessage = temp.getAsString();
            }
            if ((temp = info.get("is_fullscreen")) != null) {
                this.fullscreen = temp.getAsBoolean();
            }
            if ((temp = info.get("deletable")) != null) {
                this.deletable = temp.getAsBoolean();
            }
            if ((temp = info.get("is_home")) != null) {
                this.isHome = temp.getAsBoolean();
            }
            info.getAsJsonArray("cbpversions");
            if (this.bundleTags == null) {
                this.bundleTags = new ArrayList<>();
            }
            JsonArray bundleTags = info.getAsJsonArray("bundles");
            if (bundleTags != null) {
                for (int i = 0; i < bundleTags.size(); ++i) {
                    this.bundleTags.add(bundleTags.get(i).getAsString());
                }
            }
            if (this.dependencies == null) {
                this.dependencies = new ArrayList<>();
            }
            JsonArray installurls = info.getAsJsonArray("installurls");
            if (installurls != null) {
                for (int i = 0; i < installurls.size(); ++i) {
                    JsonObject dependency = installurls.get(i).getAsJsonObject();
                    if (dependency != null) {
                        String downloadUrl = "";
                        String serialNumber = "";
                        String webServiceUrl = "";
                        String passTypeIdentifier = "";
                        if ((temp = dependency.get("url")) != null) {
                            downloadUrl = temp.getAsString();
                        }
                        if ((temp = dependency.get("sn")) != null) {
                            serialNumber = temp.getAsString();
                        }
                        if ((temp = dependency.get("wsurl")) != null) {
                            webServiceUrl = temp.getAsString();
                        }
                        if ((temp = dependency.get("typeid")) != null) {
                            passTypeIdentifier = temp.getAsString();
                        }
                        this.dependencies.add(new UniqueCardId(serialNumber, webServiceUrl, passTypeIdentifier, downloadUrl));
                    }
                }
            }
            JsonObject cbplocations = info.getAsJsonObject("cbplocations");
            if (cbplocations != null) {
                if ((temp = cbplocations.get("latitude")) != null) {
                    this.latitude = temp.getAsDouble();
                }
                if ((temp = cbplocations.get("longitude")) != null) {
                    this.longitude = temp.getAsDouble();
                }
            } else {
                Location lastLocation = LocationUtils.getBestLastLocation(context, true);
                if (lastLocation != null) {
                    JsonObject jLastLocation = new JsonObject();
                    jLastLocation.addProperty("latitude", lastLocation.getLatitude());
                    jLastLocation.addProperty("longitude", lastLocation.getLongitude());
                    info.add("cbplocations", jLastLocation);
                }
            }
            if (hasDirectory) {
                info.remove("html_path");
            }
            JsonElement jHtmlPathDepr;
            if (!hasDirectory && (jHtmlPathDepr = info.get("html_path")) != null && (jHtmlPathDepr instanceof JsonPrimitive)) {
                this.htmlPath = jHtmlPathDepr.getAsString();
            }
            JsonArray jHtml;
            if ((jHtml = info.getAsJsonArray("html")) != null && jHtml.size() > 0) {
                JsonElement jHtmlElement;
                if ((jHtmlElement = jHtml.get(0)) != null && (jHtmlElement instanceof JsonPrimitive)) {
                    String htmlSource = jHtmlElement.getAsString();
                    // make sure we have a tmp directory
                    if (this.directoryPath == null || this.directoryPath.isEmpty()) {
                        this.ensureDirectory(context);
                    }
                    // write the html to file
                    String filePath = this.directoryPath + "/" + "pass.html";
                    File file = null;
                    try {
                        if ((file = LocationUtils.writeStringToFile(filePath, htmlSource)) != null && file.exists()) {
                            // delete the original html file if necessary
                            if (this.htmlPath != null && !this.htmlPath.isEmpty() && !this.htmlPath.equals(filePath)) {
                                File tmpFile = new File(this.htmlPath);
                                if (tmpFile.exists()) {
                                    tmpFile.delete();
                                }
                            }
                            this.htmlPath = filePath;
                            info.addProperty("html_path", this.htmlPath);
                            info.remove("html");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            JsonObject flags = info.getAsJsonObject("cbpflags");
            if (flags != null) {
                if ((temp = flags.get("hasTimes")) != null) {
                    this.hasTimes = temp.getAsBoolean();
                }
                if ((temp = flags.get("hasGeofences")) != null) {
                    this.hasGeofences = temp.getAsBoolean();
                }
            } else {
                this.updateFlags(jsonData, info);
            }
            if ((temp = info.get("this_download_url")) != null) {
                this.downloadUrl = temp.getAsString();
            } else if (this.downloadUrl != null && !this.downloadUrl.isEmpty()) {
                info.addProperty("this_download_url", this.downloadUrl);
            }
        } else {
            info = new JsonObject();
            this.updateFlags(jsonData, info);
        }
        if (context != null && info != null) {
            JsonElement jCurrentDirectory = info.get("directory_path");
            if (hasDirectory || jCurrentDirectory == null || !(jCurrentDirectory instanceof JsonPrimitive)) {
                if (this.directoryPath == null || this.directoryPath.isEmpty()) {
                    this.ensureDirectory(context);
                }
                info.addProperty("directory_path", this.directoryPath);
            } else {
                this.directoryPath = jCurrentDirectory.getAsString();
            }
        }
        JsonObject output = new JsonObject();
        JsonObject _userInfo = new JsonObject();
        output.add("userInfo", _userInfo);
        _userInfo.add("pcdl", info);
        try {
            reader.close();
            stringReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output.toString();
    }

    /**
     * Read the fields and other data that should appear on the front
     * of the pass
     *
     * @param context Android context
     * @param reader  JsonReader positioned at the fields array
     */
    private void parsePrimaryFields(Context context, JsonReader reader) throws IOException {
        reader.beginArray();
        int sequenceNum = 0;
        while (reader.hasNext() && reader.peek() != JsonToken.END_ARRAY) {
            String label = "";
            String value = "";
            String key = "";
            String changeMessage = "";
            reader.beginObject();
            while (reader.hasNext() && reader.peek() != JsonToken.END_OBJECT) {
                String name = reader.nextName();
                if (name.equals(context.getString(R.string.pkpass_label))) {
                    label = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_value))) {
                    value = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_key))) {
                    key = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_changeMessage))) {
                    changeMessage = reader.nextString();
                } else {
                    reader.skipValue();
                }
                if (reader.peek() == JsonToken.END_OBJECT) {
                    this.primaryFields.add(new TriTag(sequenceNum++, label, value, key, changeMessage));
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Read the secondary fields of the pass
     *
     * @param context Android context
     * @param reader  JsonReader positioned at the fields array
     */
    private void parseSecondaryFields(Context context, JsonReader reader) throws IOException {
        reader.beginArray();
        int sequenceNum = 0;
        while (reader.hasNext() && reader.peek() != JsonToken.END_ARRAY) {
            String label = "";
            String value = "";
            String key = "";
            String changeMessage = "";
            reader.beginObject();
            while (reader.hasNext() && reader.peek() != JsonToken.END_OBJECT) {
                String name = reader.nextName();
                if (name.equals(context.getString(R.string.pkpass_label))) {
                    label = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_value))) {
                    value = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_key))) {
                    key = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_changeMessage))) {
                    changeMessage = reader.nextString();
                } else {
                    reader.skipValue();
                }
                if (reader.peek() == JsonToken.END_OBJECT) {
                    this.secondaryFields.add(new TriTag(sequenceNum++, label, value, key, changeMessage));
                }
            }
            reader.endObject();
        }
        reader.endArray();

    }

    /**
     * Read the auxiliary fields of the pass
     *
     * @param context Android context
     * @param reader  JsonReader positioned at the fields array
     */
    private void parseAuxiliaryFields(Context context, JsonReader reader) throws IOException {
        reader.beginArray();
        int sequenceNum = 0;
        while (reader.hasNext() && reader.peek() != JsonToken.END_ARRAY) {
            String label = "";
            String value = "";
            String key = "";
            String changeMessage = "";
            reader.beginObject();
            while (reader.hasNext() && reader.peek() != JsonToken.END_OBJECT) {
                String name = reader.nextName();
                if (name.equals(context.getString(R.string.pkpass_label))) {
                    label = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_value))) {
                    value = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_key))) {
                    key = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_changeMessage))) {
                    changeMessage = reader.nextString();
                } else {
                    reader.skipValue();
                }
                if (reader.peek() == JsonToken.END_OBJECT) {
                    this.auxiliaryFields.add(new TriTag(sequenceNum++, label, value, key, changeMessage));
                }
            }
            reader.endObject();
        }
        reader.endArray();

    }

    /**
     * Read the fields and other data that should appear on the back
     * of the pass
     *
     * @param context Android context
     * @param reader  JsonReader positioned at the fields array
     */
    private void parseBackFields(Context context, JsonReader reader) throws IOException {
        reader.beginArray();
        int sequenceNum = 0;
        while (reader.hasNext() && reader.peek() != JsonToken.END_ARRAY) {
            String label = "";
            String value = "";
            String key = "";
            String changeMessage = "";
            reader.beginObject();
            while (reader.hasNext() && reader.peek() != JsonToken.END_OBJECT) {
                String name = reader.nextName();
                if (name.equals(context.getString(R.string.pkpass_label))) {
                    label = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_value))) {
                    value = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_key))) {
                    key = reader.nextString();
                } else if (name.equals(context.getString(R.string.pkpass_changeMessage))) {
                    changeMessage = reader.nextString();
                } else {
                    reader.skipValue();
                }
                if (reader.peek() == JsonToken.END_OBJECT) {
                    this.backFields.add(new TriTag(sequenceNum++, label, value, key, changeMessage));
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Public accessor to check for the barcode field
     *
     * @return true or false
     */
    public final boolean hasBarcode() {
        return this.barcode != null && this.barcode.message != null && !this.barcode.message.isEmpty();
    }

    /**
     * Alternative formatting and processing of the json file used in the passes
     * The final product is then writen to userdata.txt
     *
     * @param jsonData - Original json file
     * @param dlUrl    - Download url
     * @param context  - Android context
     * @return String containing the parsed json file
     */
    private String parsePassJson(String jsonData, String dlUrl, Context context) throws IOException {
        String jSN = "";
        String jWS = "";
        String jPT = "";
        Date jRelevantDate = null;
        String mJsonData = (jsonData == null ? "" : jsonData.replaceAll("(\\\"\\s*\\,\\s*\\})", "\"}"));
        JsonReader reader = new JsonReader(new StringReader(mJsonData));
        reader.setLenient(true);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.compareTo("organizationName") == 0) {
                this.organizationName = reader.nextString();
            } else if (name.compareTo("description") == 0) {
                this.description = reader.nextString();
            } else if (name.compareTo("serialNumber") == 0) {
                jSN = reader.nextString();
            } else if (name.compareTo("passTypeIdentifier") == 0) {
                jPT = reader.nextString();
            } else if (name.compareTo("webServiceURL") == 0) {
                jWS = reader.nextString();
            } else if (name.compareTo("authenticationToken") == 0) {
                this.authenticationToken = reader.nextString();
            } else if (name.compareTo("formatVersion") == 0) {
                this.formatVersion = reader.nextString();
            } else if (name.compareTo("teamIdentifier") == 0) {
                this.teamIdentifier = reader.nextString();
            } else if (name.compareTo("foregroundColor") == 0) {
                this.foregroundColor = reader.nextString();
            } else if (name.compareTo("backgroundColor") == 0) {
                this.backgroundColor = reader.nextString();
            } else if (name.compareTo("labelColor") == 0) {
                this.labelColor = reader.nextString();
            } else if (name.compareTo("logoText") == 0) {
                this.logoText = reader.nextString();
            } else if (name.compareTo("relevantDate") == 0 && reader.peek() == JsonToken.STRING) {
                jRelevantDate = RelevantDate.parseDate(reader.nextString());
            } else if (name.compareTo("barcode") == 0) {
                this.parseBarcode(reader);
            } else if (name.equals(context.getString(R.string.pt_coupon)) ||
                    name.equals(context.getString(R.string.pt_store)) ||
                    name.equals(context.getString(R.string.pt_event)) ||
                    name.equals(context.getString(R.string.pt_boarding)) ||
                    name.equals(context.getString(R.string.pt_generic))) {
                reader.beginObject();
                while (reader.hasNext() && reader.peek() != JsonToken.END_OBJECT) {
                    String pTName = reader.nextName();
                    if (pTName.compareTo("headerFields") == 0) {
                        this.parseHeaderFields(context, reader);
                    } else if (pTName.compareTo("primaryFields") == 0) {
                        this.parsePrimaryFields(context, reader);
                    } else if (pTName.compareTo("secondaryFields") == 0) {
                        this.parseSecondaryFields(context, reader);
                    } else if (pTName.compareTo("auxiliaryFields") == 0) {
                        this.parseAuxiliaryFields(context, reader);
                    } else if (pTName.compareTo("backFields") == 0) {
                        this.parseBackFields(context, reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        try {
            JSONObject passJson = new JSONObject(mJsonData.trim());
            if (passJson.has("barcodes")) {
                JSONArray barCodesArray = passJson.getJSONArray("barcodes");
                if (barCodesArray != null && barCodesArray.length() > 0) {
                    if (barCodesArray.length() > 0) {
                        JSONObject barcodeMessage = barCodesArray.getJSONObject(0);
                        String message = barcodeMessage.getString("message");
                        String messageEncoding = barcodeMessage.getString("messageEncoding");
                        String jsonAltText = barcodeMessage.has("altText") ? barcodeMessage.getString("altText") : "";
                        String jsonFormat = barcodeMessage.has("format") ? barcodeMessage.getString("format") : "";
                        this.barcode = new Barcode(message, jsonAltText, messageEncoding, jsonFormat);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.downloadUrl = dlUrl;
        String output = this.parseCardData(context, mJsonData);
        this.uniqueId = new UniqueCardId(jSN, jWS, jPT, this.downloadUrl);
        if (jRelevantDate != null) {
            long time = jRelevantDate.getTime();
            this.passRelevantDates.add(new RelevantDate(0, this.uniqueId, time, time, time, null));
        }
        reader.endObject();
        reader.close();
        return output;
    }

    /**
     * Make a QR code bitmap from the barcode data that should
     * be visible in the passViewer
     *
     * @param context   Android Context
     * @param barcodeEx String to encode in the barcode
     * @return Bitmap containing the barcode to be shown
     */
    private Bitmap makeQrCode(Context context, String barcodeEx) {
        Bitmap bitmap = null;
        Point point = this.getBarcodeSize(context);
        int widthGaps = 10;
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BitMatrix bitMatrix = new QRCodeWriter().encode(barcodeEx, BarcodeFormat.QR_CODE, point.x, point.y, hints);
            int bmWidth = bitMatrix.getWidth();
            int bmHeight = bitMatrix.getHeight();
            int[] data = new int[bmWidth * bmHeight];
            for (int y = 0; y < bmHeight; y++) {
                int offSet = y * bmWidth;
                for (int x = 0; x < bmWidth; x++) {
                    data[offSet + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(data, 0, bmWidth, 0, 0, bmWidth, bmHeight);
            bitmap = Bitmap.createBitmap(bitmap, widthGaps, widthGaps, bitmap.getWidth() - (widthGaps * 2), bitmap.getHeight() - (widthGaps * 2));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Make a PDF417 code bitmap from the barcode data that should
     * be visible in the passViewer
     *
     * @param context   Android Context
     * @param barcodeEx String to encode in the barcode
     * @return Bitmap containing the barcode to be shown
     */
    private Bitmap makePdf417Code(Context context, String barcodeEx) {
        Bitmap bitmap = null;
        Point point = this.getBarcodeSize(context);
        int widthGaps = Math.min(60, point.x / 4);
        int heightGaps = Math.min(60, point.y / 4);
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BitMatrix bitMatrix = new PDF417Writer().encode(barcodeEx, BarcodeFormat.PDF_417, point.x, point.y, hints);
            int[] symbol = bitMatrix.getEnclosingRectangle(); // crop no more than the white margin left by the writer
            widthGaps = Math.min(widthGaps, symbol[0] * point.x / bitMatrix.getWidth());
            heightGaps = Math.min(heightGaps, symbol[1] * point.y / bitMatrix.getHeight());
            int bmWidth = bitMatrix.getWidth();
            int bmHeight = bitMatrix.getHeight();
            int[] data = new int[bmWidth * bmHeight];
            for (int y = 0; y < bmHeight; y++) {
                int offSet = y * bmWidth;
                for (int x = 0; x < bmWidth; x++) {
                    data[offSet + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(data, 0, bmWidth, 0, 0, bmWidth, bmHeight);
            bitmap = Bitmap.createScaledBitmap(bitmap, point.x, point.y, false);
            bitmap = Bitmap.createBitmap(bitmap, widthGaps, heightGaps, bitmap.getWidth() - (widthGaps * 2), bitmap.getHeight() - (heightGaps * 2));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Make a Code128 code bitmap from the barcode data that should
     * be visible in the passViewer
     *
     * @param context   Android Context
     * @param barcodeEx String to encode in the barcode
     * @return Bitmap containing the barcode to be shown
     */
    private Bitmap makeCode128Code(Context context, String barcodeEx) {
        Bitmap bitmap = null;
        Point point = this.getBarcodeSize(context);
        int widthGaps = Math.min(60, point.x / 4);
        int heightGaps = Math.min(60, point.y / 4);
        Writer writer = new Code128Writer();
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix bitMatrix = writer.encode(barcodeEx, BarcodeFormat.CODE_128, point.x, point.y, hints);
            int[] symbol = bitMatrix.getEnclosingRectangle(); // crop no more than the white margin left by the writer
            widthGaps = Math.min(widthGaps, symbol[0] * point.x / bitMatrix.getWidth());
            heightGaps = Math.min(heightGaps, symbol[1] * point.y / bitMatrix.getHeight());
            int bmWidth = bitMatrix.getWidth();
            int bmHeight = bitMatrix.getHeight();
            int[] data = new int[bmWidth * bmHeight];
            for (int y = 0; y < bmHeight; y++) {
                int offSet = y * bmWidth;
                for (int x = 0; x < bmWidth; x++) {
                    data[offSet + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(data, 0, bmWidth, 0, 0, bmWidth, bmHeight);
            bitmap = Bitmap.createScaledBitmap(bitmap, point.x, point.y, false);
            bitmap = Bitmap.createBitmap(bitmap, widthGaps, heightGaps, bitmap.getWidth() - (widthGaps * 2), bitmap.getHeight() - (heightGaps * 2));

        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Make a Aztec code bitmap from the barcode data that should
     * be visible in the passViewer
     *
     * @param context   Android Context
     * @param barcodeEx String to encode in the barcode
     * @return Bitmap containing the barcode to be shown
     */
    private Bitmap makeAztecCode(Context context, String barcodeEx) {
        Bitmap bitmap = null;
        Point point = this.getBarcodeSize(context);
        int imageMargin = 40;
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BitMatrix bitMatrix = new AztecWriter().encode(barcodeEx, BarcodeFormat.AZTEC, point.x, point.y, hints);
            int bmWidth = bitMatrix.getWidth();
            int bmHeight = bitMatrix.getHeight();
            int[] data = new int[bmWidth * bmHeight];
            for (int y = 0; y < bmHeight; y++) {
                int offSet = y * bmWidth;
                for (int x = 0; x < bmWidth; x++) {
                    data[offSet + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(data, 0, bmWidth, 0, 0, bmWidth, bmHeight);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, false);

            Bitmap marginBitmap = Bitmap.createBitmap(scaledBitmap.getWidth() + imageMargin, scaledBitmap.getHeight() + imageMargin, scaledBitmap.getConfig());

            Canvas canvas = new Canvas(marginBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(scaledBitmap, (float) imageMargin / 2, (float) imageMargin / 2, null);
            bitmap = marginBitmap;
            bitmap = Bitmap.createBitmap(bitmap, 10, 10, bitmap.getWidth() - (10 * 2), bitmap.getHeight() - (10 * 2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Get the optimal size for the barcode, based on the screen
     * dimensions and barcode type, that should be visible
     * in the passViewer
     *
     * @param context Android Context
     * @return Point containing the dimensions
     */
    private Point getBarcodeSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        wm.getDefaultDisplay().getSize(screenSize);
        Point barcodeSize = new Point();
        switch (this.barcode.format) {
            case "PKBarcodeFormatCode128":
            case "PKBarcodeFormatPDF417":
                int screenSizeXAux = (int) ((float) screenSize.x / 1.1);
                barcodeSize.x = screenSizeXAux;
                barcodeSize.y = (int) (((float) screenSizeXAux / 2.7));
                break;
            case "PKBarcodeFormatQR":
            case "PKBarcodeFormatAztec":
            default:
                int screenSizeYAux = screenSize.y / 4;
                barcodeSize.x = screenSizeYAux;
                barcodeSize.y = screenSizeYAux;
                break;
        }
        return barcodeSize;
    }

    /**
     * Show a verbose string that summaries the card/pass/pcdl
     *
     * @param context Android Context, required to read localised strings
     * @return String summary
     */
    public final String toSummary(Context context) {
        if (context == null) {
            Log.e(BaseCard.class.getSimpleName(), "toSummary - Invalid input parameters");
            return "";
        }
        // Is there a html payload?
        String cardType = context.getString(this.getHtml(context) != null && !this.getHtml(context).isEmpty()
                ? R.string.basecard_summary_card_type_pcdl
                : R.string.basecard_summary_card_type_pkpass);
        // Get the size of jsonData
        double cardSize = 0;
        try {
            String jsonData = this.readUserData(context);
            if (jsonData != null) {
                cardSize += jsonData.getBytes(context.getString(R.string.utf8)).length;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return context.getString(R.string.basecard_summary_description) + " " + this.description + "\n"
                + context.getString(R.string.basecard_summary_download_url) + " " + this.downloadUrl + "\n"
                + context.getString(R.string.basecard_summary_card_type) + " " + cardType + "\n"
                + context.getString(R.string.basecard_summary_authtoken) + " " + (this.authenticationToken == null ? "" : this.authenticationToken) + "\n"
                + context.getString(R.string.basecard_summary_hidden) + " " + this.hidden + "\n"
                + context.getString(R.string.basecard_summary_memory) + " " + String.format("%.5f", (float) cardSize / 1024) + "Kb";
    }

    /**
     * Create a directory for this card in the app's files directory,
     * if no directory is set yet
     *
     * @param context Android Context, required to access the files directory
     */
    private void ensureDirectory(Context context) {

        if (this.directoryPath != null && !this.directoryPath.isEmpty()) {
            return;
        }
        // make a directory for this pass/pcdl
        this.directoryPath = context.getFilesDir() + "/" + UUID.randomUUID().toString();
        File dirToSaveData = new File(this.directoryPath);
        if (!dirToSaveData.exists()) {
            dirToSaveData.mkdirs();
        }

    }

    /**
     * @param filePath - File path
     * @return - String content in the file, null on invalid input
     */
    private synchronized String readFile(Context context, String filePath) {
        if (context == null || filePath == null || filePath.isEmpty()) {
            return null;
        }
        StringBuilder returnContent = new StringBuilder();
        File fileTemplate = new File(filePath);
        if (!fileTemplate.exists()) {
            return returnContent.toString();
        }
        // file template exists so read its contents
        char[] buffer = new char[1024];
        FileReader reader = null;
        BufferedReader in = null;
        try {
            int numRead;
            reader = new FileReader(filePath);
            in = new BufferedReader(reader);
            while ((numRead = in.read(buffer, 0, 1024)) != -1) {
                returnContent.append(buffer, 0, numRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return returnContent.toString();
    }

    /**
     * @return String content in the user data file, returns null on fail
     */
    public final String readUserData(Context context) {
        return this.readFile(context, userDataPath);
    }

    /**
     * Validate if this BaseCard has HTML contents
     *
     * @return True or False
     */
    public final boolean hasHtml() {
        String uri = this.getHtmlUri();
        return uri != null && !uri.isEmpty();
    }

    /**
     * Get the HTML from the HTML file
     *
     * @return uri - Uri to the html file on the android file system with the file:// prefix
     */
    public final String getHtmlUri() {
        String uri = "";
        if (this.htmlPath != null && !this.htmlPath.isEmpty()) {
            uri = "file://" + this.htmlPath;
        } else {
            if (this.directoryPath != null && !this.directoryPath.isEmpty()) {
                File tmpHtml = new File(this.directoryPath + "/pass.html");
                if (tmpHtml.exists()) {
                    uri = "file://" + tmpHtml.getAbsolutePath();
                }
            }
        }
        return uri;
    }

    /**
     * Get the HTML from the saved HTML file or user data
     *
     * @return html string
     */
    public final String getHtml(Context context) {
        String html = "";
        if (this.hasHtml()) {
            html = this.readFile(context, this.directoryPath + "/pass.html");
        } else {
            // search for a html section inside the user data
            String jsonData = this.readUserData(context);
            if (jsonData != null && !jsonData.isEmpty()) {
                Gson gson = new Gson();
                InputStream is = new ByteArrayInputStream(jsonData.getBytes());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                JsonObject o = gson.fromJson(reader, JsonObject.class);
                if (o == null) {
                    return "";
                }
                JsonObject jUserInfo = o.getAsJsonObject("userInfo");
                if (jUserInfo == null) {
                    return "";
                }
                JsonObject jPcdl = jUserInfo.getAsJsonObject("pcdl");
                if (jPcdl == null) {
                    return "";
                }
                JsonArray jHtml = jPcdl.getAsJsonArray("html");
                if (jHtml == null) {
                    return "";
                }
                html = jHtml.get(0).getAsString();
                try {
                    if (html == null) {
                        return html;
                    }
                    reader.close();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return html;
    }

    /**
     * Save the JSON data from the provided jsonData string,
     * the data will be stored in the UserData path stored in the
     * class attribute userDataPath
     *
     * @param jsonData String containing the json data in gson format
     * @return File if successful, null otherwise
     */
    public final File saveUserData(Context context, String jsonData) throws IOException {
        if (context == null || jsonData == null) {
            return null;
        }
        if (jsonData.isEmpty()) {
            return null;
        }
        // fetch the `userinfo` section of the data
        JsonObject o = new Gson().fromJson(jsonData, JsonObject.class);
        if (o == null) {
            return null;
        }
        JsonObject data = o.getAsJsonObject("userInfo");
        if (data == null) {
            return null;
        }
        JsonObject userData = new JsonObject();
        userData.add("userInfo", data);
        jsonData = userData.toString();
        // make a directory for this pass/pcdl if there is none yet
        if (this.directoryPath == null || this.directoryPath.isEmpty()) {
            this.ensureDirectory(context);
        }
        // write the userData to file
        this.userDataPath = this.directoryPath + "/" + "userdata.txt";
        File userDataFile = LocationUtils.writeStringToFile(this.userDataPath, jsonData);
        return userDataFile;
    }

    /**
     * Parse only the beacons section of the specified pcdl file (jsonData)
     *
     * @param beaconCount Sequence number before the first beacon
     * @param jsonData    JSON data for the entire pcdl file
     * @return List of Bluetooth Beacons
     */
    public final List<BluetoothBeacon> parseBeacons(int beaconCount, String jsonData) {
        List<BluetoothBeacon> bluetoothBeacons = new ArrayList<>();
        if (jsonData.contains("\"beacons")) {
            String beaconsSection = jsonData.substring(jsonData.indexOf("\"beacons"), jsonData.length());
            beaconsSection = beaconsSection.substring(beaconsSection.indexOf("["), beaconsSection.indexOf("]") + 1);
            try {
                JsonReader reader = new JsonReader(new StringReader(beaconsSection));
                reader.setLenient(true);
                reader.beginArray();
                while (reader.hasNext() && reader.peek() != JsonToken.END_ARRAY) {
                    reader.beginObject();
                    reader.nextName();
                    String uuid = reader.nextString();
                    reader.nextName();
                    String name = reader.nextString();
                    bluetoothBeacons.add(new BluetoothBeacon(Integer.toString(++beaconCount), name,
                            this.uniqueId.serialNumber, this.uniqueId.webServiceUrl, uuid));
                    reader.endObject();
                }
                reader.endArray();
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bluetoothBeacons;
    }

    /**
     * Parse only the locations section of the specified pcdl file (jsonData)
     *
     * @param jsonData String containing the full pcdl file stored in a json object
     * @return List of CardGeofences
     */
    public final List<CardGeofence> parseGeofences(String jsonData) {
        List<CardGeofence> geofences = new ArrayList<>();
        // validate
        if (jsonData.contains("\"locations\"")) {
            jsonData = jsonData.substring(jsonData.indexOf("\"locations\""), jsonData.length() - 1);
            jsonData = jsonData.substring(jsonData.indexOf("["), jsonData.indexOf("]") + 1);
            try {
                JsonReader reader = new JsonReader(new StringReader(jsonData));
                reader.setLenient(true);
                reader.beginArray();
                while (reader.hasNext() && reader.peek() != JsonToken.END_ARRAY) {
                    reader.beginObject();
                    Double latitude = 0.0;
                    Double longitude = 0.0;
                    while (reader.hasNext() && reader.peek() != JsonToken.END_OBJECT) {
                        String name = reader.nextName();
                        switch (name) {
                            case "latitude":
                                latitude = reader.nextDouble();
                                break;
                            case "longitude":
                                longitude = reader.nextDouble();
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    if (latitude != null && longitude != null) {
                        String guid = UUID.randomUUID().toString();
                        geofences.add(new CardGeofence(guid, this.uniqueId.serialNumber, this.uniqueId.webServiceUrl, latitude, longitude));
                    }
                    reader.endObject();
                }
                reader.endArray();
                reader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!geofences.isEmpty()) {
            this.hasGeofences = true;
        } else {
            this.hasGeofences = false;
        }
        return geofences;
    }

    /**
     * Delete all the files and directories related to this card
     *
     * @param context Android context
     */
    public final void deleteFiles(Context context) {
        if (context == null) {
            return;
        }
        if (this.directoryPath != null && !this.directoryPath.isEmpty()) {
            File directory = new File(this.directoryPath);
            if (directory.exists()) {
                LocationUtils.deleteRecursive(directory);
            }
        }
        File file = new File(this.userDataPath);
        LocationUtils.deleteRecursive(file);
    }

    /**
     * @param context Android Context
     * @return Bitmap with the barcode
     */
    public final Bitmap makeBarcodeBitmap(Context context) {
        if (this.barcode == null || this.barcode.format == null || this.barcode.format.isEmpty()
                || this.barcode.message == null || this.barcode.message.isEmpty()) {
            return null;
        }
        Bitmap bcModel = null;
        String bcString = this.barcode == null || this.barcode.message == null ? "" : this.barcode.message;
        if (this.barcode.format.compareTo("PKBarcodeFormatPDF417") == 0) {
            bcModel = this.makePdf417Code(context, bcString);
        } else if (this.barcode.format.compareTo("PKBarcodeFormatCode128") == 0) {
            bcModel = this.makeCode128Code(context, bcString);
        } else if (this.barcode.format.compareTo("PKBarcodeFormatQR") == 0) {
            bcModel = this.makeQrCode(context, bcString);
        } else if (this.barcode.format.compareTo("PKBarcodeFormatAztec") == 0) {
            bcModel = this.makeAztecCode(context, bcString);
        } else {
            bcModel = this.makeQrCode(context, bcString);
        }
        return bcModel;
    }

    /**
     * Build the purple referral url
     *
     * @return Url
     */
    public final String buildReferralUrl() {
        StringBuilder referralUrl = new StringBuilder();
        referralUrl.append("purple://goto?");
        StringBuilder unicodeString = new StringBuilder();
        unicodeString.append("&sn=").append(this.uniqueId.serialNumber).append("&wsu=").append(this.uniqueId.webServiceUrl)
                .append("&typeid=").append(this.uniqueId.passTypeIdentifier);
        try {
            referralUrl.append(HexUtil.toHex(unicodeString.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return referralUrl.toString();
    }

    /**
     * Convert the object to a json serializable object
     *
     * @return JsonObject
     */
    public final JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("description", this.description);
        json.addProperty("serialNumber", this.uniqueId.serialNumber);
        json.addProperty("webServiceURL", this.uniqueId.webServiceUrl);
        json.addProperty("passTypeIdentifier", this.uniqueId.passTypeIdentifier);
        json.addProperty("authenticationToken", this.authenticationToken);
        json.addProperty("referralUrl", this.buildReferralUrl());
        json.addProperty("hasHtml", this.hasHtml());
        if (this.bundleTags != null && !this.bundleTags.isEmpty()) {
            JsonArray bundles = new JsonArray();
            for (String tag : this.bundleTags) {
                bundles.add(new JsonPrimitive(tag));
            }
            json.add("bundles", bundles);
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.foregroundColor);
        parcel.writeString(this.organizationName);
        parcel.writeString(this.description);
        parcel.writeString(this.labelColor);
        parcel.writeParcelable(this.uniqueId, 2);
        parcel.writeString(this.authenticationToken);
        parcel.writeString(this.formatVersion);
        parcel.writeString(this.backgroundColor);
        parcel.writeString(this.teamIdentifier);
        parcel.writeString(this.directoryPath);
        parcel.writeString(this.userDataPath);
        parcel.writeString(this.htmlPath);
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        parcel.writeParcelable(this.barcode, 0);
        parcel.writeList(this.dependencies);
        parcel.writeList(this.relevantDates);
        parcel.writeString(this.changeMessage);
        parcel.writeInt(this.hidden ? 0 : 1);
        parcel.writeInt(this.isContentCard ? 0 : 1);
        parcel.writeInt(this.fullscreen ? 0 : 1);
        parcel.writeInt(this.deletable ? 0 : 1);
        parcel.writeInt(this.hasGeofences ? 0 : 1);
        parcel.writeInt(this.hasTimes ? 0 : 1);
        parcel.writeString(this.passType);
        parcel.writeString(this.shareUrl);
        parcel.writeString(this.logoText);
        parcel.writeParcelable(this.headerFields, 0);
        parcel.writeList(this.primaryFields);
        parcel.writeList(this.secondaryFields);
        parcel.writeList(this.auxiliaryFields);
        parcel.writeList(this.backFields);
        parcel.writeStringList(this.bundleTags);
        parcel.writeString(this.downloadUrl);
        parcel.writeInt(this.mIsRegistered ? 1 : 0);
        parcel.writeInt(this.isHome ? 1 : 0);
    }

    /**
     * Compare with another BaseCard
     *
     * @param another BaseCard to compare to
     * @return Comparison
     */
    @Override
    public int compareTo(Object another) {
        BaseCard mAnother = (BaseCard) another;
        return this.description.compareTo(mAnother.description);
    }

    /**
     * Check if this card equals to BaseCard provided
     *
     * @param o Other BaseCard
     * @return True or False
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        UniqueCardId otherUniqueId = ((BaseCard) o).uniqueId;
        return this.uniqueId.equals(otherUniqueId);
    }

    /**
     * Convert to string
     * @return String
     */
    @Override
    public String toString() {
        return "BaseCard{" +
                "mIsRegistered=" + mIsRegistered +
                ", cUniqueId=" + uniqueId +
                ", passType='" + passType + '\'' +
                ", foregroundColor='" + foregroundColor + '\'' +
                ", organizationName='" + organizationName + '\'' +
                ", description='" + description + '\'' +
                ", labelColor='" + labelColor + '\'' +
                ", formatVersion='" + formatVersion + '\'' +
                ", backgroundColor='" + backgroundColor + '\'' +
                ", teamIdentifier='" + teamIdentifier + '\'' +
                ", shareURL='" + shareUrl + '\'' +
                ", logoText='" + logoText + '\'' +
                ", authenticationToken='" + authenticationToken + '\'' +
                ", barcode=" + barcode +
                ", headerFields=" + headerFields +
                ", primaryFields=" + primaryFields +
                ", secondaryFields=" + secondaryFields +
                ", auxiliaryFields=" + auxiliaryFields +
                ", back=" + backFields +
                ", hasGeofences=" + hasGeofences +
                ", hasTimes=" + hasTimes +
                ", isVoid=" + isVoid +
                ", hidden=" + hidden +
                ", fullscreen=" + fullscreen +
                ", deletable=" + deletable +
                ", cChangeMessage='" + changeMessage + '\'' +
                ", cIsContentCard=" + isContentCard +
                ", cDirectoryPath='" + directoryPath + '\'' +
                ", cUserDataPath='" + userDataPath + '\'' +
                ", cHtmlPath='" + htmlPath + '\'' +
                ", cLatitude=" + latitude +
                ", cLongitude=" + longitude +
                ", cDownloadUrl='" + downloadUrl + '\'' +
                ", cDependencyList=" + dependencies +
                ", cBundleTags=" + bundleTags +
                ", cRelevantDates=" + relevantDates +
                '}';
    }

}
