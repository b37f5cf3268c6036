package com.evsatix.adserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class AdPropertiesDef
{
	Properties prop = new Properties();
	
	public AdPropertiesDef(){}
	
	// parses "key:value|key:value" into properties
	public AdPropertiesDef(String cadena)
	{
		InputStream i = new ByteArrayInputStream(cadena.replaceAll("\\|", "\n").replaceAll(":", "=").getBytes());
		try {
			prop.load(i);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String get(String key)
	{
		// Throws NullPointerException when the key is absent.
		return prop.get(key).toString();
	}
	
	public void load(InputStream reader)
	{
		try {
			prop.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String put(String key, String value)
	{
		// Throws NullPointerException when the key had no previous value.
		return prop.put(key, value).toString();
	}

}
