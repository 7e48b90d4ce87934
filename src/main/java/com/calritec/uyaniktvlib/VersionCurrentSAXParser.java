/*
 * Parses an XML feed into a VersionInfo holding a version, channel and app URLs, a user message, a
 * discount remainder, a box description and four product lists. parseVersionCurrentXML drives a
 * SAX reader with VersionCurrentXMLHandler. The handler uses boolean flags to track which element
 * is open, collects text into one shared string, and on each closing tag stores it in VersionInfo
 * or in the Product being built. Each Product element goes into the list whose container element
 * is open when it closes. Product is Parcelable, written and read field by field in a fixed order.
 */
package com.calritec.uyaniktvlib;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class VersionCurrentSAXParser {
	public VersionCurrentSAXParser() {
		
	}
	
	/**
	 * Returns the filled VersionInfo, or null if reading or parsing throws at any point, including
	 * on a non-numeric Type value; a partly parsed result is never returned.
	 */
	public VersionInfo parseVersionCurrentXML(InputStream xmlStream) {
		Log.w("parseVersionCurrentXML", "Start");
		VersionInfo versionInfo = null;
		try {
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			SAXParser saxParser = saxFactory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// External entities are never loaded
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// A fresh handler is created per call, so no parse state carries over between calls.
			VersionCurrentXMLHandler verXmlHandler = new VersionCurrentXMLHandler();
			xmlReader.setContentHandler(verXmlHandler);
			InputSource inputSource = new InputSource(xmlStream);
			xmlReader.parse(inputSource);
			Log.w("parseVersionCurrentXML", "Parse");
			versionInfo = verXmlHandler.getVersionInfo();
		} catch (Exception e) {
			Log.w("parseVersionCurrentXML", e);
		}
		return versionInfo;
	}

	
	/**
	 * Element names are compared by qName, so they must appear exactly as listed, without a
	 * namespace prefix. Nesting is tracked only through the flags, so a Product field is written
	 * into whichever Product was opened last.
	 */
	public class VersionCurrentXMLHandler extends DefaultHandler {
		final private String VERSION = "Version";
		final private String CHANNELS_URL = "ChannelsURL";
		final private String USER_MESSAGE = "UserMessage";
		final private String APP_URL = "AppUrl";
		final private String DISCOUNT_REMAINDER = "DiscountRemainder";
		final private String BOX_DESCRIPTION = "BoxDescription";
		final private String PRODUCT = "Product";
		final private String SKU = "SKU";
		final private String IMAGE = "Image";
		final private String PRICE = "Price";
		final private String TITLE = "Title";
		final private String TYPE = "Type";
		final private String PRODUCTS = "Products";
		final private String PRODUCTS_FIRETV = "ProductsFireTV";
		final private String PRODUCTS_ANDROIDTV = "ProductsAndroidTV";
		final private String PRODUCTS_BOX = "ProductsBox";
		
		/**
		 * characters collects text only while at least one of these flags is true; the four
		 * product-list flags also cover the SKU, Image, Price, Title and Type elements nested
		 * inside them.
		 */
		Boolean inVersion = false;
		Boolean inChannelsURL = false;
		Boolean inUserMessage = false;
		Boolean inAppUrl = false;
		Boolean inDiscountRemainder = false;
		Boolean inBoxDescription = false;
		Boolean inProducts = false;
		Boolean inFireTvProducts = false;
		Boolean inAndroidTvProducts = false;
		Boolean inBoxProducts = false;
	
		VersionInfo currentVersionInfo  = new VersionInfo();
		/**
		 * Shared text buffer: each recognized text element clears it at its start tag, so
		 * whitespace or text seen before that tag is dropped.
		 */
		String currentElementValue = "";
		/**
		 * The Product under construction, replaced at each Product start tag; it must exist before
		 * any of its fields close.
		 */
		Product currentProduct = null;
		
		public VersionCurrentXMLHandler(){
			super();
		}
		
		public VersionInfo getVersionInfo(){
			return currentVersionInfo;
		}	
		
		@Override
		public void startElement(
				String namespaceURI, 
				String localName, 
				String qName, 
				Attributes atts) throws SAXException {
			
			if (VERSION.equals(qName)) {
				inVersion = true;
				currentElementValue = "";
			} else if (CHANNELS_URL.equals(qName)) {
				inChannelsURL = true;
				currentElementValue = "";
			} else if (USER_MESSAGE.equals(qName)) {
				inUserMessage = true;
				currentElementValue = "";
			} else if (APP_URL.equals(qName)) {
				inAppUrl = true;
				currentElementValue = "";
			} else if (DISCOUNT_REMAINDER.equals(qName)) {
				inDiscountRemainder = true;
				currentElementValue = "";
			} else if (BOX_DESCRIPTION.equals(qName)) {
				inBoxDescription = true;
				currentElementValue = "";
			} else if (PRODUCTS.equals(qName)) {
				inProducts = true;
			} else if (PRODUCTS_FIRETV.equals(qName)) {
				inFireTvProducts = true;
			} else if (PRODUCTS_ANDROIDTV.equals(qName)) {
				inAndroidTvProducts = true;
			} else if (PRODUCTS_BOX.equals(qName)) {
				inBoxProducts = true;
			} else if (PRODUCT.equals(qName)) {
				currentProduct = new Product();
			} else if (SKU.equals(qName)) {
				currentElementValue = "";
			} else if (IMAGE.equals(qName)) {
				currentElementValue = "";
			} else if (PRICE.equals(qName)) {
				currentElementValue = "";
			} else if (TITLE.equals(qName)) {
				currentElementValue = "";
			} else if (TYPE.equals(qName)) {
				currentElementValue = "";
			}
		 }
		 
		 /**
		  * Closing a text element copies the buffer into VersionInfo or the current Product and
		  * then clears it.
		  */
		 @Override
		 public void endElement(
				 String namespaceURI, 
				 String localName, 
				 String qName) 
			        throws SAXException {
			
			 if (VERSION.equals(qName)) {
				 inVersion = false;
				 currentVersionInfo.setVersion(currentElementValue);
				 currentElementValue = "";
			 } else if (CHANNELS_URL.equals(qName)) {
				 inChannelsURL = false;
                 currentVersionInfo.setChannelsUrl(currentElementValue);
                 currentElementValue = "";
			 } else if (USER_MESSAGE.equals(qName)) {
                 inUserMessage = false;
                 currentVersionInfo.setUserMessage(currentElementValue);
                 currentElementValue = "";
			 } else if (APP_URL.equals(qName)) {
				 inAppUrl = false;
                 currentVersionInfo.setAppUrl(currentElementValue);
                 currentElementValue = "";
			 } else if (DISCOUNT_REMAINDER.equals(qName)) {
                 inDiscountRemainder = false;
                 currentVersionInfo.setDiscountRemainder(currentElementValue);
                 currentElementValue = "";
			 } else if (BOX_DESCRIPTION.equals(qName)) {
                 inBoxDescription = false;
                 currentVersionInfo.setBoxDescription(currentElementValue);
                 currentElementValue = "";
			 } else if (PRODUCTS.equals(qName)) {
				 inProducts = false;
			 } else if (PRODUCTS_FIRETV.equals(qName)) {
				 inFireTvProducts = false;
			 } else if (PRODUCTS_ANDROIDTV.equals(qName)) {
				 inAndroidTvProducts = false;
			 } else if (PRODUCTS_BOX.equals(qName)) {
				 inBoxProducts = false;
			 } else if (PRODUCT.equals(qName)) {
				 // A Product is added to at most one list, the first in this order whose container
				 // is open; a Product closing outside every container is dropped.
				 if (inProducts)
					 currentVersionInfo.addProduct(currentProduct);
				 else if (inFireTvProducts)
					 currentVersionInfo.addFireTvProduct(currentProduct);
				 else if (inAndroidTvProducts)
					 currentVersionInfo.addAndroidTvProduct(currentProduct);
				 else if (inBoxProducts)
					 currentVersionInfo.addBoxProduct(currentProduct);
			 } else if (SKU.equals(qName)) {
			 	 currentProduct.setSKU(currentElementValue);
			   	 currentElementValue = "";
			 } else if (IMAGE.equals(qName)) {
				 currentProduct.setImage(currentElementValue);
				 currentElementValue = "";
			 } else if (PRICE.equals(qName)) {
				 currentProduct.setPrice(currentElementValue);
				 currentElementValue = "";
			 } else if (TITLE.equals(qName)) {
				 currentProduct.setTitle(currentElementValue);
				 currentElementValue = "";
			 } else if (TYPE.equals(qName)) {
				 // The Type text must parse as an int; surrounding whitespace or other text makes
				 // Integer.parseInt throw NumberFormatException, and parseVersionCurrentXML then
				 // returns null.
				 currentProduct.setType(Integer.parseInt(currentElementValue));
				 currentElementValue = "";
			 }
		  }

		    /**
		     * SAX may deliver one element's text over several calls, so chunks are appended rather
		     * than assigned; for example, "1.2" arriving as "1." and "2" still yields "1.2".
		     */
		    public void characters(char ch[], int start, int length) {
		      if(inVersion || inChannelsURL || inUserMessage || inAppUrl || inDiscountRemainder || inBoxDescription || inProducts 
		    		  || inFireTvProducts || inAndroidTvProducts || inBoxProducts) {
		         currentElementValue = currentElementValue + new String(ch, start, length);
		      }
		    }
	}
	
	/**
	 * One catalogue entry; the no-argument constructor sets empty strings and type -1, which
	 * remains when no Type element is present.
	 */
	public static class Product implements Parcelable {
		private String sku = null;
		private String image = null;
		private String price = null;
		private String title = null;
		private Integer type = null;
		
		public Product(){
			sku = "";
			image = "";
			price = "";
			title = "";
			type = -1;
		}
		
		/**
		 * Reads the fields in the same order writeToParcel writes them; changing one order without
		 * the other mixes up the fields.
		 */
		public Product(Parcel in){
			sku = in.readString();
			image = in.readString();
			price = in.readString();
			title = in.readString();
			type = in.readInt();
		}
		
		public String getSKU() {
			return sku;
		}
		
		public void setSKU(String skuParam) {
			sku = skuParam;
		}
		
		public String getImage() {
			return image;
		}
		
		public void setImage(String imageParam) {
			image = imageParam;
		}
		
		public String getPrice() {
			return price;
		}
		
		public void setPrice(String priceParam) {
			price = priceParam;
		}	
		
		public String getTitle() {
			return title;
		}
		
		public void setType(Integer typeParam) {
			type = typeParam;
		}	
		
		public Integer getType() {
			return type;
		}
		
		public void setTitle(String titleParam) {
			title = titleParam;
		}	
					
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * type is unboxed by writeInt, so it must be non-null when the Product is parcelled.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(sku);
			dest.writeString(image);
			dest.writeString(price);
			dest.writeString(title);
			dest.writeInt(type);	
		}
		
		/**
		 * Rebuilds Products and arrays of Products from a Parcel, as Parcelable requires.
		 */
		public static final Parcelable.Creator<Product> CREATOR
        	= new Parcelable.Creator<Product>() {
        		public Product createFromParcel(Parcel in) {
        			return new Product(in);
        		}
        
        		public Product[] newArray(int size) {
        			return new Product[size];
        		}
		};
	}
	
	/**
	 * Holds the parsed values. String fields stay null when their element is absent, and the list
	 * getters return the internal lists themselves, so changes made by callers show up here.
	 */
	public static class VersionInfo {
		private String version = null;
		private String channelsUrl = null;
		private String userMessage = null;
		private String appUrl = null;
		private String discountRemainder = null;
		private String boxDescription = null;
		/**
		 * Filled from the Products container; the other three lists take entries from
		 * ProductsFireTV, ProductsAndroidTV and ProductsBox.
		 */
		private ArrayList<Product> productList = new ArrayList<Product>();
		private ArrayList<Product> fireTvProductList = new ArrayList<Product>();
		private ArrayList<Product> androidTvProductList = new ArrayList<Product>();
		private ArrayList<Product> boxProductList = new ArrayList<Product>();
		
		public String getVersion() {
			return version;
		}
		
		public void setVersion(String versionParam) {
			version = versionParam;
		}
		
		public String getChannelsUrl() {
			return channelsUrl;
		}
		
		public void setChannelsUrl(String url) {
			channelsUrl  = url;
		}
		
		public String getUserMessage() {
			return userMessage;
		}
		
		public void setUserMessage(String message) {
			userMessage  = message;
		}
		
		public String getBoxDescription() {
			return boxDescription;
		}
		
		public void setBoxDescription(String description) {
			boxDescription = description;
		}
		
		public String getAppUrl() {
			return appUrl;
		}
		
		public void setAppUrl(String url) {
			appUrl  = url;
		}
		
		public String getDiscountRemainder() {
			return discountRemainder;
		}
		
		public void setDiscountRemainder(String discount) {
			discountRemainder  = discount;
		}
		
		public ArrayList<Product> getProducts(){
			return productList;
		}
		
		public void addProduct(Product product) {
			productList.add(product);
		}
		
		public ArrayList<Product> getFireTvProductList(){
			return fireTvProductList;
		}
		
		public void addFireTvProduct(Product product) {
			fireTvProductList.add(product);
		}
		
		public ArrayList<Product> getAndroidTvProductList(){
			return androidTvProductList;
		}
		
		public void addAndroidTvProduct(Product product) {
			androidTvProductList.add(product);
		}
		
		public ArrayList<Product> getBoxProductList(){
			return boxProductList;
		}
		
		public void addBoxProduct(Product product) {
			boxProductList.add(product);
		}
		
	}
}
