/*
 * Reads the accessory service configuration XML named by the manifest meta-data key
 * AccessoryServicesLocation and answers lookups against it. A single lazily created instance reads
 * that location once, in its constructor. The first query that finds nothing parsed runs
 * parseServicesXML, which loads the file from /res or /assets and walks the pull-parser events. It
 * stores one SAServiceDescription per serviceProfile element, keyed by its serviceImpl class name.
 * The static block installs the accessor through which another package reaches the package-private
 * queries, and all queries and the parse are synchronized on the instance.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.accessory.api.SAConfigUtilAccessor;
import com.samsung.accessory.api.SAServiceChannelDescription;
import com.samsung.accessory.api.SAServiceDescription;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SAConfigUtil  {

    private  static final String RESOURCE_FILE_PREFIX = "/res/";
    private  static final String ASSET_FILE_PREFIX = "/assets/";
    private static final String TAG = "SAConfigUtil";
    private static final int SA_ERROR_XML_PARSING = 3072;
    /**
     * The index into this array is the servicePolicy number stored in each description:
     * serviceLimit "ONE_ACCESSORY" gives 1, "ONE_PEERAGENT" gives 2, and a missing or other value
     * gives 0. The order must therefore match those numbers, and the parse also logs
     * SERVICE_LIMITS[servicePolicy].
     */
    public static final String[] SERVICE_LIMITS = { "ANY", "ONE_ACCESSORY", "ONE_PEERAGENT" };
    static final int SA_ERROR_INVALID_APPLICATION_NAME = 1;
    static final int SA_ERROR_INVALID_PROFILE_NAME = 2;
    static final int SA_ERROR_INVALID_PROFILE_ID = 3;
    static final int SA_ERROR_INVALID_PROFILE_ROLE = 4;
    static final int SA_ERROR_INVALID_SERVICE_IMPL = 5;
    static final int SA_ERROR_INVALID_PROFILE_VERSION = 6;
    static final int SA_ERROR_INVALID_TRANSPORT_TYPE = 7;
    static final int SA_ERROR_INVALID_CHANNEL_ID = 8;
    static final int SA_ERROR_INVALID_CHANNEL_QOS_RATE = 9;
    static final int SA_ERROR_INVALID_CHANNEL_QOS_PRIORITY = 10;
    static final int SA_ERROR_INVALID_CHANNEL_QOS_TYPE = 11;
    static final int SA_ERROR_NO_TRANSPORT = 12;
    static final int SA_ERROR_NO_CHANNEL = 13;
    static final int SA_ERROR_NO_SERVICE_PROFILE = 14;
    static final int SA_ERROR_NO_CONFIG_META_DATA = 15;
    static final int SA_ERROR_NO_CONFIG_FILE = 16;
    /**
     * Created by the first getDefaultInstance call and kept afterwards, so the context passed that
     * first time is the one every later parse uses.
     */
    private static SAConfigUtil sOnlyInstance;
    private final Context mContext;
    private static final String CONFIG_META_SERVICES_FILE_LOCATION = "AccessoryServicesLocation";
    // <class name, services defn>
    private HashMap<String, SAServiceDescription>mServiceEndpointsMap;
    /**
     * Set from the application element during a parse; getLocalApplicationName treats null as the
     * cue to parse, so a file without that element is parsed again on each call.
     */
    private String applicationName = null;


    /**
     * Path such as "/res/xml/services.xml" or "/assets/services.xml"; its prefix decides whether
     * parseServicesXML reads a compiled resource or an asset stream.
     */
    private String mConfigLocation;


    static {
        // Runs when SAConfigUtil is first initialized, so SAConfigUtilAccessor.DEFAULT is only set
        // once something has touched this class.
        SAConfigUtilAccessor.DEFAULT= new SAConfigUtilAccessorImpl();
    }

    /**
     * mConfigLocation stays null when the manifest has no meta-data or no such key.
     * getListOfServiceEndPoints then returns an empty list; parsing throws NotFoundException.
     */
    private SAConfigUtil(Context context) {
        mContext = context;
        final PackageManager packageManager = context.getApplicationContext().getPackageManager();
        ApplicationInfo appInfo;
        try {
            // GET_META_DATA is required here; without that flag appInfo.metaData comes back null
            // and the location would never be read.
            appInfo = packageManager.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                mConfigLocation = metaData.getString(CONFIG_META_SERVICES_FILE_LOCATION);
            } else {
                Log.w(TAG, "No meta data present in the manifest");
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // The failure is only logged: construction still succeeds, with mConfigLocation left
            // null.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns true or throws, never false: the map is created only at the first serviceProfile end
     * tag, so a file with no complete serviceProfile ends in the RuntimeException at the bottom.
     * Bad or missing files surface as Resources.NotFoundException or RuntimeException.
     */
    private synchronized boolean parseServicesXML() {

        // Variables of a service XML file
        String serviceImplName = null;
        // These locals collect the attributes and child elements of the serviceProfile currently
        // open and are read when its end tag arrives.
        String profileId = null;
        String profileVersion = null;
        int serviceTimeout  = 0;
        // Bitmask built up across transport elements; for example TRANSPORT_BT (2) then
        // TRANSPORT_BLE (4) gives 6.
        int transportType = 0;
        boolean isConsumer = false;
        int servicePolicy = 0;

        SAServiceChannelDescription serviceChannel;

        List<SAServiceChannelDescription> channelsList = new ArrayList<SAServiceChannelDescription>();

        int eventType = XmlResourceParser.START_DOCUMENT;
        XmlPullParserFactory factory;
        XmlPullParser parser = null;

        Log.i(TAG, "Parse Accssory Service profile xml file from: " + mConfigLocation);

        if (mConfigLocation == null) {
            throw new Resources.NotFoundException("No " + CONFIG_META_SERVICES_FILE_LOCATION + " meta-data in the manifest");
        }
        // Try get from resources
        if (mConfigLocation.startsWith(RESOURCE_FILE_PREFIX)) {
            Log.v(TAG, "Get from Android Resources");
            // Splitting on '/' and '.' turns "/res/xml/services.xml" into "services", which
            // getIdentifier looks up under the "xml" resource type. An unknown name yields id 0,
            // for which getXml throws NotFoundException, rethrown here with a clearer message.
            Filename myFile = new Filename(mConfigLocation, '/', '.');
            int resID;
            try {
                resID = mContext.getResources().getIdentifier(myFile.filename(), "xml", mContext.getPackageName());
                parser = mContext.getResources().getXml(resID);
            } catch (final Resources.NotFoundException e) {
                throw new Resources.NotFoundException("Accessory services configuration XML file not found in /res");
            }
        }
        // Try get from assets
        else if (mConfigLocation.startsWith(ASSET_FILE_PREFIX)) {
            Log.v(TAG, "Get from Android Assets: " + mConfigLocation.substring(ASSET_FILE_PREFIX.length()));
            InputStream inStream;
            try {
                // The asset path is the location minus the "/assets/" prefix, so "/assets/svc.xml"
                // opens "svc.xml".
                inStream = mContext.getAssets().open(mConfigLocation.substring(ASSET_FILE_PREFIX.length()));
                try {
                    factory = XmlPullParserFactory.newInstance();
                    // With namespace awareness on, the lookups below pass a null namespace,
                    // matching attributes written without a prefix.
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    parser.setInput(inStream, "UTF-8");
                } catch (final XmlPullParserException e) {
                    throw new RuntimeException("XmlPullParserFactory Exception for Accssory Service profile XML file in /asset");
                }
            } catch (final IOException e) {
                throw new Resources.NotFoundException("Accessory services configuration XML file in /res open error");
            }
        }
        // Otherwise this is not XML of appropriate format
        else {
            throw new Resources.NotFoundException("Accssory Service profile xml must be in /res or /assets directory.");
        }

        if (parser != null) {
            try {
                eventType = parser.getEventType();
            } catch (final XmlPullParserException e) {
                throw new RuntimeException("Wrong Schema of xml file. Please check");
            }
        }

        // Each pass handles the current event and then advances. Any exception from next() becomes
        // a RuntimeException, which aborts the whole parse.
        while (eventType != XmlResourceParser.END_DOCUMENT) {
            if (eventType == XmlResourceParser.START_DOCUMENT) {
                Log.v(TAG, "Start document");
            } else if (eventType == XmlResourceParser.START_TAG) {
                if (parser != null) {
                    String name = parser.getName();
                    Log.v(TAG, "Start TAG " + name);

                    if (name.equals("application")) {
                        applicationName = parser.getAttributeValue(null, "name");
                        validateAttribute(name, applicationName, SA_ERROR_INVALID_APPLICATION_NAME);
                        Log.v(TAG, "Application Name: ALE_NAME: " + applicationName);
                    }
                    else if (name.equals("serviceProfile")) {
                        // The profile name is only checked for being non-empty; serviceImpl
                        // becomes the map key, and the id and version go into the description.
                        serviceImplName = parser.getAttributeValue(null, "serviceImpl");
                        validateAttribute("serviceImpl", serviceImplName, SA_ERROR_INVALID_SERVICE_IMPL );
                        String profileName =  parser.getAttributeValue(null, "name");
                        validateAttribute("name", profileName, SA_ERROR_INVALID_PROFILE_NAME);
                        String role =  parser.getAttributeValue(null, "role");
                        validateAttribute("role", role, SA_ERROR_INVALID_PROFILE_ROLE);

                        // The comparison is case-sensitive, so "Consumer" is rejected with a
                        // RuntimeException instead of being mapped to either role.
                        if(role.equals("consumer")){
                            isConsumer = true;

                        }else if(role.equals("provider")){
                            isConsumer = false;
                        }else{
                            throw new RuntimeException("Xml attribute is invalid. " +role);
                        }


                        profileId =  parser.getAttributeValue(null, "id");
                        validateAttribute("id", profileId, SA_ERROR_INVALID_PROFILE_ID);
                        Log.v(TAG, "profileId:" + parser.getAttributeValue(null, "id"));

                        profileVersion =  parser.getAttributeValue(null, "version");
                        validateAttribute("version", profileVersion, SA_ERROR_INVALID_PROFILE_VERSION);
                        Log.v(TAG, "profileVersion:" + parser.getAttributeValue(null, "version"));

                        // Unlike role, serviceLimit is matched ignoring case, and unknown values
                        // fall back to 0 instead of failing.
                        String svcPolicy =  parser.getAttributeValue(null, "serviceLimit");
                        if(svcPolicy == null){
                            servicePolicy = 0;
                        }else if(svcPolicy.equalsIgnoreCase(SERVICE_LIMITS[1])){
                            servicePolicy = 1;
                        }else if(svcPolicy.equalsIgnoreCase(SERVICE_LIMITS[2])){
                            servicePolicy = 2;
                        }else{
                            servicePolicy = 0;
                        }

                        // Examples: "30" gives 30, while "-5", a non-number, or a missing
                        // attribute each give 0.
                        String timeout = parser.getAttributeValue(null, "serviceTimeout");

                        if(timeout == null){
                            serviceTimeout  = 0;
                        }else{
                            try{
                                serviceTimeout = Integer.parseInt(timeout);
                                if(serviceTimeout<0)
                                    serviceTimeout = 0;
                            }catch(NumberFormatException e)
                            {
                                serviceTimeout = 0;
                            }

                        }

                        Log.v(TAG, "Service Policy:" + SERVICE_LIMITS[servicePolicy]);
                        Log.v(TAG, "Service timeout:" + serviceTimeout);

                    }else if(name.equals("transport")){
                        // An unrecognized type passes validation but adds no bit. TRANSPORT_ALL is
                        // 255, so once it is seen the mask stays 255. The USB bit (8) comes from
                        // SAPeerAccessory.
                        String type =  parser.getAttributeValue(null, "type");
                        validateAttribute("Transport", type, SA_ERROR_INVALID_TRANSPORT_TYPE );
                        if(type.equalsIgnoreCase("TRANSPORT_BLE")){
                            transportType = transportType|SAManagerAgent.TRANSPORT_BLE;
                        }else if(type.equalsIgnoreCase("TRANSPORT_BT")){
                            transportType = transportType|SAManagerAgent.TRANSPORT_BT;
                        }else if(type.equalsIgnoreCase("TRANSPORT_USB")){
                            transportType = transportType|SAPeerAccessory.TRANSPORT_USB;
                        }else if(type.equalsIgnoreCase("TRANSPORT_WIFI")){
                            transportType = transportType|SAManagerAgent.TRANSPORT_WIFI;
                        }else if (type.equalsIgnoreCase("TRANSPORT_ALL")){
                            transportType = transportType|SAManagerAgent.TRANSPORT_ALL;
                        }

                        Log.i(TAG, "type:" + parser.getAttributeValue(null, "type"));
                        Log.i(TAG, "type value:" + String.valueOf(transportType));

                    }else if(name.equals("serviceChannel")){
                        String id =  parser.getAttributeValue(null, "id");
                        validateAttribute("serviceChannel/id", id, SA_ERROR_INVALID_CHANNEL_ID);

                        // The newer names dataRate, priority and reliability are tried first; the
                        // qos-prefixed names are read only when the newer one is absent.
                        String qosRate =  parser.getAttributeValue(null, "dataRate");

                        // Fall back to the older attribute names
                        if (qosRate == null) {
                            Log.i(TAG, "Parsing new attribute failed.Trying to access old attribute");
                            qosRate = parser.getAttributeValue(null, "qosDataRate");
                        }

                        validateAttribute("serviceChannel/qoSDataRate", qosRate, SA_ERROR_INVALID_CHANNEL_QOS_RATE);
                        Log.i(TAG, "DataRate:" + qosRate);

                        String qosPriority = parser.getAttributeValue(null, "priority");

                        if (qosPriority == null) {
                            qosPriority = parser.getAttributeValue(null, "qosPriority");
                        }

                        validateAttribute("serviceChannel/qoSPriority", qosPriority, SA_ERROR_INVALID_CHANNEL_QOS_PRIORITY);
                        Log.i(TAG, "Priority:" + qosPriority);

                        String qosTypeName = parser.getAttributeValue(null, "reliability");

                        if (qosTypeName == null) {
                            qosTypeName = parser.getAttributeValue(null, "qosType");
                        }

                        validateAttribute("serviceChannel/qoSType", qosTypeName, SA_ERROR_INVALID_CHANNEL_QOS_TYPE);
                        Log.i(TAG, "Reliability:" + qosTypeName);

                        int dataRate;
                        // Matching ignores case; any rate other than "High" maps to low.
                        if(qosRate.equalsIgnoreCase("Low")){
                            dataRate = SAServiceChannelDescription.QosDataRate_Low;
                        }else if(qosRate.equalsIgnoreCase("High")){
                            dataRate = SAServiceChannelDescription.QosDataRate_High;
                        }else{
                            dataRate = SAServiceChannelDescription.QosDataRate_Low;
                        }

                        int priority;
                        // Unrecognized priorities map to low.
                        if(qosPriority.equalsIgnoreCase("Low")){
                            priority = SAServiceChannelDescription.QosPriority_Low;
                        }else if(qosPriority.equalsIgnoreCase("Medium")){
                            priority = SAServiceChannelDescription.QosPriority_Medium;
                        }else if(qosPriority.equalsIgnoreCase("High")){
                            priority = SAServiceChannelDescription.QosPriority_High;
                        }else{
                            priority = SAServiceChannelDescription.QosPriority_Low;
                        }

                        int qosType;
                        // Only "enable" (any case) turns reliability on; every other value turns
                        // it off.
                        if(qosTypeName.equalsIgnoreCase("enable")){
                            qosType = SAServiceChannelDescription.RELIABILITY_ENABLE;
                        }else{
                            qosType = SAServiceChannelDescription.RELIABILITY_DISABLE;
                        }

                        // The id was only checked for being non-empty, so a non-numeric id throws
                        // NumberFormatException out of the parse here.
                        serviceChannel = SAServiceChannelDescriptionAccessor.getDefault().makeServiceChannelDescription(Integer.parseInt(id),priority, dataRate, qosType);
                        channelsList.add(serviceChannel);


                    }

                }
            } else if (eventType == XmlResourceParser.END_TAG) {
                if (parser != null) {
                    String name = parser.getName();
                    Log.i(TAG, "End TAG " + name);
                    if(name.equals("serviceProfile")){
                        // Copied because channelsList is cleared below and reused for the next
                        // profile; storing it directly would empty the saved description.
                        List<SAServiceChannelDescription> channels = new ArrayList<SAServiceChannelDescription>();
                        channels.addAll(channelsList);

                        // 1 for consumer, 0 for provider
                        int role = SAServiceDescription.SAROLE_CONSUMER;
                        if(!isConsumer){
                            role = SAServiceDescription.SAROLE_PROVIDER;
                        }
                        Log.d(TAG, "application name is known " + applicationName + " Please pass it to framework");
                        SAServiceDescription serviceDescription;
                        // applicationName is whatever the last application element set before this
                        // point, so a profile that precedes it gets null.
                        serviceDescription = new SAServiceDescription(applicationName, profileVersion, channels, role, transportType, profileId, servicePolicy, serviceTimeout);
                        if (mServiceEndpointsMap == null) {
                            mServiceEndpointsMap = new HashMap<String, SAServiceDescription>();
                        }
                        // A later profile with the same serviceImpl replaces the earlier entry.
                        mServiceEndpointsMap.put(serviceImplName, serviceDescription);
                        Log.i(TAG, "$$$" + serviceDescription.toString());
                        // serviceImplName and serviceTimeout are set again at every serviceProfile
                        // start; the rest is reset here, so each profile has its own transports.
                        transportType = 0;
                        profileVersion = null;
                        profileId = null;
                        isConsumer = false;
                        channelsList.clear();
                        servicePolicy = 0;
                        
                    }
                }

            } else if (eventType == XmlResourceParser.TEXT) {
                if (parser != null) {
                    String name = parser.getText();
                    Log.i(TAG, "Text " + name);
                }
            }

            if (parser != null) {
                try {
                    eventType = parser.next();
                } catch (final XmlPullParserException e) {
                    throw new RuntimeException("Unable to parse the accessory services configuration file");
                } catch (final Exception e) {
                    throw new RuntimeException("Unable to parse the accessory services configuration file");
                }
            }
        }
        Log.i(TAG, "End document");
        if(mServiceEndpointsMap==null){
            throw new RuntimeException("Unable to parse the accessory services configuration file");
        }else{
            return true;
        }

    }

    /**
     * Splits a path at the last path separator and the last extension separator; the parse calls
     * only filename().
     */
    private static class Filename {

        private String fullPath;
        private char pathSeparator, extensionSeparator;

        public Filename(String str, char sep, char ext) {
            fullPath = str;
            pathSeparator = sep;
            extensionSeparator = ext;
        }

        public String extension() {
            // Without an extension separator, lastIndexOf gives -1 and the whole path is returned.
            int dot = fullPath.lastIndexOf(extensionSeparator);
            return fullPath.substring(dot + 1);
        }

        // gets filename without extension
        public String filename() {
            int dot = fullPath.lastIndexOf(extensionSeparator);
            int sep = fullPath.lastIndexOf(pathSeparator);
            // For "/res/xml/services.xml" with '/' and '.', sep is 8 and dot is 17, giving
            // "services". A name without an extension is given whole.
            return fullPath.substring(sep + 1, dot > sep ? dot : fullPath.length());
        }

        public String path() {
            int sep = fullPath.lastIndexOf(pathSeparator);
            // For "/res/xml/services.xml" this gives "/res/xml".
            return fullPath.substring(0, sep);
        }
    }

    /**
     * Static and synchronized, so concurrent first calls still create only one instance; any
     * context passed after the first call is ignored.
     */
    synchronized static SAConfigUtil getDefaultInstance(Context context){
        if(sOnlyInstance == null){
            sOnlyInstance = new SAConfigUtil(context);
        }
        return sOnlyInstance;
    }


    /**
     * Parses on first use. It returns null and logs an error when the class name is not a key, and
     * any exception from the parse propagates to the caller.
     */
    synchronized SAServiceDescription fetchServicesDescription(String fQServiceClassImplName) {


        if (mServiceEndpointsMap == null) {
            parseServicesXML();
        }


        SAServiceDescription sd = null;
        if (mServiceEndpointsMap
                .get(fQServiceClassImplName) == null) {
            Log.e(TAG, "fetchServicesDescription: Class not found in registered list"+fQServiceClassImplName);
        } else {
            sd = mServiceEndpointsMap
                    .get(fQServiceClassImplName);
        }
        return sd;
    }
    /**
     * TextUtils.isEmpty rejects both null and "", but whitespace-only values pass. The exception
     * message names only the attribute, not errorCode.
     */
    private void validateAttribute(String name, String value, int errorCode) {
        if(TextUtils.isEmpty(value)){
            throw new RuntimeException ("Unable to parse the accessory services configuration file :"+name);
        }
    }

    /**
     * The location is checked first, so an app without the meta-data gets an empty, unmodifiable
     * list instead of the parse's NotFoundException.
     */
    synchronized List<String> getListOfServiceEndPoints() {

        List<String> listConsumersClasses;

        if (mConfigLocation == null) {
            Log.w(TAG, "Application has no metadata.Returning empty list");
            listConsumersClasses = Collections.<String>emptyList();
        } else {
            if(mServiceEndpointsMap == null){
                parseServicesXML();
            }
                Set<String> list = mServiceEndpointsMap.keySet();
                // This is a fresh copy of the keys, in HashMap order, which is unspecified.
                listConsumersClasses = new ArrayList<String>(list);
                for(String s : listConsumersClasses){
                    Log.i(TAG, "KEYS found are"+s);
                }

        }

        return listConsumersClasses;

    }

    /**
     * Parses whenever applicationName is null, even if the map already exists. A second parse
     * re-puts each profile over the existing entries.
     */
    synchronized String getLocalApplicationName() {

        if(applicationName == null){
            parseServicesXML();
        }

        return applicationName;
    }

    /**
     * Linear scan that returns the first key whose description has this profile id (case-sensitive
     * equals) and role. Since HashMap order is unspecified, which key wins among several matches
     * is not fixed, and the result is null when none matches.
     */
    synchronized String getImplClassName( String serviceProfileId, int role) {
        if(mServiceEndpointsMap == null){
            parseServicesXML();
        }
        Iterator<Map.Entry<String, SAServiceDescription>> itr = mServiceEndpointsMap.entrySet().iterator();
        while(itr.hasNext())
        {
             Map.Entry<String, SAServiceDescription> entry = itr.next();
             String key = entry.getKey();
             SAServiceDescription serviceDescription = entry.getValue();
             if(SAServiceDescriptionAccessor.getDefault().getServiceProfileId(serviceDescription).equals(serviceProfileId)
                     && SAServiceDescriptionAccessor.getDefault().getRole(serviceDescription) == role){
                 return key;
             }
        }
        return null;
    }

}
