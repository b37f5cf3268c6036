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
		// null when the key is absent
		return (String) prop.get(key);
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
		// the previous value, or null when the key had none
		return (String) prop.put(key, value);
	}

}
