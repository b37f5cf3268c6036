/*
 * Builds a per-device ad request URL, starts one HTTP GET for it from the constructor, parses the
 * XML reply into AdDef objects, and answers slot lookups from the resulting list. The URL template
 * carries placeholders that are filled in stages: the app id and hashed device id in the
 * constructor, and the network type just before the request. The inner parseHandler receives the
 * response and appends each parsed ad to the shared Ads list. It then calls exactly one of the
 * overridable hooks, didLoadXML or didFailLoadXML, which subclasses use to learn the outcome.
 */
package com.evsatix.adserver;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AdsDownload {
	public String APPID;
	
	//Constantes
	public static final String COUNTRY = Locale.getDefault().getCountry();
	public static final String LANGUAGE = Locale.getDefault().getLanguage();
	public static final String OS = "android";
	public static final String OSVERSION = Build.VERSION.RELEASE;
	public static final String DEVICEMODEL = Build.MODEL;
	public static final String ADS_SDKVERSION = "1";
	public static final String BUNDLEVERSION = "1";
	public static final Boolean IS_DEVICEID_OFUSCATED = false;

	private static final String FQDN_ADSSERVER = "http://adsservice.example";
	/**
	 * Initialized when the instance is created, still holding the {APPID}, {ANDROID_ID} and
	 * {connectionType} placeholders; the constructor replaces the first two in place.
	 */
	public String GET_QUERY = "/adsService.svc/Ads/{APPID}/" + ADS_SDKVERSION + "/"+LANGUAGE+"/"+COUNTRY+"/{ANDROID_ID}/?"+
	"MSAdsVersion=" + ADS_SDKVERSION + "&"+
	"connectionType={connectionType}&"+
	"model="+ Uri.encode(AdsDownload.DEVICEMODEL) +"&"+
	"systemName="+ AdsDownload.OS +"&"+
	"systemVersion="+AdsDownload.OSVERSION+"&"+
	"ou="+AdsDownload.IS_DEVICEID_OFUSCATED;

	/**
	 * Built from GET_QUERY during field initialization, before the constructor body runs, so it
	 * starts with every placeholder unfilled and must be rebuilt after GET_QUERY changes.
	 */
	private String URL_ADSSERVER_TEMPLATE = FQDN_ADSSERVER + GET_QUERY;
	
	/**
	 * Starts false, is set true after a successful parse and false after a failed one.
	 */
	private boolean isRequestedAds = false;
	private Context ctx;
	/**
	 * Only ever appended to by parseHandler and never cleared.
	 */
	private ArrayList<AdDef> Ads = new ArrayList<AdDef>();
	
	private parseHandler callbackHandler = new parseHandler();
	
	public AdsDownload(Context context, String AppID) {
		ctx = context;
		APPID=AppID;
		// The template field is not refreshed here; that happens only after the digest succeeds.
		GET_QUERY = GET_QUERY.replace("{APPID}", APPID);
		
		//generando ANDROID_ID
		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice;
		final String androidId, deviceId;
		tmDevice = tm.getDeviceId();
		// Falls back to a fixed string when getDeviceId returns null, so the hashed input still
		// has a device part.
		if (tmDevice == null) {
			tmDevice = "000000000000000"; 
			}
		
		androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The hash input is the Android ID followed by the telephony device id.
		deviceId = androidId + tmDevice;
		
		
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(deviceId.getBytes());
			final byte[] m = md.digest();
			
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<m.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
				// each byte yields exactly two digits: byte 0x0a gives 10+256=266, "10a", then
				// "0a". The 16-byte MD5 digest becomes 32 hex characters.
				hexString.append(Integer.toString((m[i] & 0xff) + 0x100, 16).substring(1));
	    	}
			GET_QUERY = GET_QUERY.replace("{ANDROID_ID}", hexString);
			// Rebuilding here picks up both replacements; if the digest throws, the template keeps
			// its initial form with {APPID} and {ANDROID_ID} unfilled.
			URL_ADSSERVER_TEMPLATE = FQDN_ADSSERVER + GET_QUERY;
		}
		catch (Exception e) {
			Log.e(AdsConstant.LOG_TAG, e.getMessage());
		}
		// requestAds is private and called only here, so each instance issues a single request.
		requestAds();
	}
	
	private void requestAds(){
		TelephonyManager teleMan = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Network types not listed below leave this empty, so the parameter is sent with no value.
		String connectionType = "";
		
		switch (teleMan.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN: connectionType = "Unknown";break;
			case TelephonyManager.NETWORK_TYPE_GPRS: connectionType = "GPRS";break;
			case TelephonyManager.NETWORK_TYPE_EDGE: connectionType = "EDGE";break;
			case TelephonyManager.NETWORK_TYPE_UMTS: connectionType = "UMTS";break;
			case TelephonyManager.NETWORK_TYPE_CDMA: connectionType = "CDMA";break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0: connectionType = "EVDO rev. 0";break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A: connectionType = "EVDO rev. A";break;
			case TelephonyManager.NETWORK_TYPE_1xRTT: connectionType = "1xRTT";break;
			case TelephonyManager.NETWORK_TYPE_HSDPA: connectionType = "HSDPA";break;
			case TelephonyManager.NETWORK_TYPE_HSUPA: connectionType = "HSUPA";break;
			case TelephonyManager.NETWORK_TYPE_HSPA: connectionType = "HSPA";break;
			case TelephonyManager.NETWORK_TYPE_IDEN: connectionType = "iDen";break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B: connectionType = "EVDO rev. B";break;
			case TelephonyManager.NETWORK_TYPE_LTE: connectionType = "LTE";break;
			case TelephonyManager.NETWORK_TYPE_EHRPD: connectionType = "eHRPD";break;
			case TelephonyManager.NETWORK_TYPE_HSPAP: connectionType = "HSPA+";break;
		}
		
		// Uri.encode escapes spaces and plus signs, so "EVDO rev. A" becomes "EVDO%20rev.%20A" and
		// "HSPA+" becomes "HSPA%2B".
		String urlrequest = URL_ADSSERVER_TEMPLATE.replace("{connectionType}", Uri.encode(connectionType));
		Log.i(AdsConstant.LOG_TAG, "URL: " +urlrequest);
		Map<String,String> params = new HashMap<String,String>();
		// The params map stays empty because every value travels in the URL; callbackHandler is
		// handed to the client, and its parseResponse turns the XML body into ads.
		HTTPClient hc = new HTTPClient("GET", urlrequest, params, callbackHandler, true);
		
		hc.execute();
	}
	
	/**
	 * Collects ads that have a target slot whose id equals slotid, in list order. An ad listing
	 * the same slot twice is added twice, and the result is empty before ads load or when nothing
	 * matches.
	 */
	public ArrayList<AdDef> getAdsBySlotId(int slotid){
		ArrayList<AdDef> adslist = new ArrayList<AdDef>();
		for (int i=0 ; i<Ads.size(); i++ ) {
			AdDef ad = Ads.get(i);
			TargetBannerSlotsDef slotsdef = ad.getTargetBannerSlots();
			ArrayList<TargetBannerSlotDef> slots = slotsdef.getTargetBannerSlots();
			for (int z=0 ; z < slots.size(); z++){
				TargetBannerSlotDef slot = slots.get(z);
				if (slot.getBannerSlotId() == slotid) {
					adslist.add(ad);
				}
			}
			
		}
		return adslist;
	}
	
	/**
	 * Empty hooks for subclasses: on success parseResponse passes the whole accumulated list to
	 * didLoadXML, and on failure it passes the exception's hash code and message to
	 * didFailLoadXML.
	 */
	public void didLoadXML(ArrayList<AdDef> Ads){}
	public void didFailLoadXML(int hashcode, String reason){}
	
	/**
	 * Inner, non-static class, so it can append to the enclosing instance's Ads list and set
	 * isRequestedAds.
	 */
	private class parseHandler extends CallbackHandler {

		public parseHandler() {
			super();
		}

		@Override
		public void parseResponse(String XmlDoc) {
			Log.d(AdsConstant.LOG_TAG, "XML parse init. ");
			try {
				DocumentBuilderFactory factoryDoc = DocumentBuilderFactory.newInstance(); //Crear una instancia del factory.
				try {
					// Parsers that lack this feature throw, and parsing then continues with the
					// factory's defaults.
					factoryDoc.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (Exception ignored) {
					//el parser no soporta esta opcion
				}
				DocumentBuilder builder = factoryDoc.newDocumentBuilder(); //obtener un builder de documentos
				// getBytes uses the platform default charset to turn the reply back into bytes for
				// the parser.
				Document doc = builder.parse(new ByteArrayInputStream(XmlDoc.getBytes())); //construir la estructura de objetos en memoria para el xml dado
				
				// Matches Ad elements at any depth, in document order.
				NodeList adsNodes = doc.getElementsByTagName("Ad");

				for (int i=0; i<adsNodes.getLength(); i++) {
					AdDef adNode = new AdDef();
					
					NodeList nodes = adsNodes.item(i).getChildNodes();
					// Child nodes include whitespace text nodes named "#text", which match no
					// branch and are skipped.
					for (int nodeIndex=0; nodeIndex < nodes.getLength(); nodeIndex++) {
						boolean isValueOk=true; //flag para identificar si el valor a asignar es correcto
						String nodeName = nodes.item(nodeIndex).getNodeName();
						String nodeValue = nodes.item(nodeIndex).getTextContent();
						if (nodeName.equals("ActionType")) {
							isValueOk &= (nodeValue!=null);
							isValueOk &= (nodeValue.length()>0);
							// An empty ActionType becomes 0, but a non-numeric value throws and
							// sends the whole parse to the catch below.
							if (isValueOk)adNode.setActionType(Integer.parseInt(nodeValue));
							else adNode.setActionType(0);
						}
						else if (nodeName.equals("ClickThroughUrl")) {
							isValueOk &= (nodeValue!=null);
							isValueOk &= (nodeValue.length()>0);
							if (isValueOk) adNode.setClickThroughUrl(nodeValue);
							else adNode.setClickThroughUrl("");
						}
						else if (nodeName.equals("ImpressionTrackingUrl")) {
							isValueOk &= (nodeValue!=null);
							isValueOk &= (nodeValue.length()>0);
							if (isValueOk)adNode.setImpressionTrackingUrl(nodeValue);
							else adNode.setImpressionTrackingUrl(nodeValue);
						}
						else if (nodeName.equals("Content")) {
							isValueOk &= (nodeValue!=null);
							isValueOk &= (nodeValue.length()>0);
							if (isValueOk)adNode.setContent(nodeValue);
							else adNode.setContent("");
						}
						else if (nodeName.equals("DestinationUrl")) {
							isValueOk &= (nodeValue!=null);
							isValueOk &= (nodeValue.length()>0);
							if (isValueOk)adNode.setDestinationUrl(nodeValue);
							else adNode.setDestinationUrl("");
						}
						else if (nodeName.equals("EffectiveFrequency")) {
							// No emptiness check here: an empty or non-numeric value throws
							// NumberFormatException and fails the parse.
							adNode.setEffectiveFrequency(Integer.parseInt(nodeValue));
						}
						else if (nodeName.equals("Type")) {
							adNode.setType(Integer.parseInt(nodeValue));
						}
						else if (nodeName.equals("Properties")) {
							isValueOk &= (nodeValue!=null);
							isValueOk &= (nodeValue.length()>0);
							if (isValueOk) {
								// The element's whole text content, including any nested text,
								// goes to AdPropertiesDef; an empty value leaves the properties
								// null.
								AdPropertiesDef properties = new AdPropertiesDef(nodeValue);
								adNode.setProperties(properties);
							}
							else adNode.setProperties(null);
						}
						else if (nodeName.equals("TargetBannerSlots")) {
							NodeList slotNodes = nodes.item(nodeIndex).getChildNodes();
							ArrayList<TargetBannerSlotDef> slotList = new ArrayList<TargetBannerSlotDef>();
							// Each child is read by position as a slot whose first child holds the
							// slot id and whose second holds the weight. Whitespace text nodes
							// between these elements would make item(0) null and fail the parse.
							for (int slotIndex = 0; slotIndex < slotNodes.getLength(); slotIndex++) {
								NodeList slotNode = slotNodes.item(slotIndex).getChildNodes();
								int slotid = Integer.parseInt(slotNode.item(0).getTextContent());
								slotList.add(new TargetBannerSlotDef(slotid, Integer.parseInt(slotNode.item(1).getTextContent())));
								// The ad's weight is overwritten for each slot, so the last slot
								// wins: slots (3,5) then (7,2) leave weight 2.
								adNode.setWeight(Integer.parseInt(slotNode.item(1).getTextContent()));
							}
							TargetBannerSlotsDef slots = new TargetBannerSlotsDef(slotList);
							adNode.setTargetBannerSlots(slots);
						}
					}
					// Added as soon as its fields are read, so ads parsed before a later failure
					// stay in Ads.
					Ads.add(adNode);
				}
				Log.d(AdsConstant.LOG_TAG, "Cargados los Ads.");
			}
			catch (Exception e) {
				isRequestedAds = false;
				// On any exception, including number-format and null errors, only the failure hook
				// fires and didLoadXML is not called.
				didFailLoadXML(e.hashCode(), e.getMessage());
				return;
			}
			
			Log.d(AdsConstant.LOG_TAG, "XML returned ");
			isRequestedAds = true;
			
			Log.d(AdsConstant.LOG_TAG,"**************** Numero de Ads:  " + Ads.size());
			didLoadXML(Ads);
		}
	}
}
