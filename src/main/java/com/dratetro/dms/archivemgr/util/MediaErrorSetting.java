/*
 * Keeps a table of error settings keyed by ErrorKey, where each entry holds a severity level, a UI
 * message and an allowError flag. Subclasses supply the default entries through setDefault and a
 * name through getName. syncWithConfig resets the table to those defaults, takes each stored level
 * from the config, and writes every entry back. TestAssert then checks a key's level and throws
 * only when that level is Error. Keys that are missing from the table are treated as DEFAULT
 * (Warning).
 */
package com.dratetro.dms.archivemgr.util;

import com.dratetro.workgroup.configuration.ConfigurationObject;
import com.dratetro.workgroup.configuration.IConfigurationProperty;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MediaErrorSetting {
	public static final String CONFIG_PATH="MediaSettings";
	public static final int UNINITIALIZE=-1;
	public static final int OK=1;
	public static final int Warning =2;
	public static final int Error=3;
	public static final int DEFAULT=Warning;
	/**
	 * Lookups depend on ErrorKey equality, which compares only the key text, so two separate
	 * ErrorKey objects with the same text find the same entry.
	 */
	protected HashMap <ErrorKey,ErrorItem> errorMap=new HashMap<ErrorKey,ErrorItem>();
	/**
	 * TestAssert sets this just before it throws, and nothing in this class clears it afterwards.
	 */
	public ErrorKey lastErrorKey;

    /**
     * This field initializer runs before any subclass fields are set, so a subclass's getName must
     * not depend on its own instance fields.
     */
    protected final Logger s_logger = Logger.getLogger(getName());
    
    // Fills errorMap with the default settings.
    protected abstract void setDefault();

    public abstract String getName();
    // Loads the stored values from the config and writes all settings back to it.
    public void syncWithConfig(ConfigurationObject configObj)
    {
    	s_logger.info("MediaErrorSetting::syncWithConfig class=" + getName());
    	// Refilling the defaults first means every default key is in the map before stored values
    	// are applied, and keys that are not in the config keep their default values.
    	setDefault();
    	s_logger.info("MediaErrorSetting::syncWithConfig, errorMap.size()=" + errorMap.size());
    	for (ErrorItem item:errorMap.values())
    	{
    		ErrorKey key=item.name;
    		IConfigurationProperty cp = configObj.getProperty(key.toString());
    		if (cp != null) 
    		{
    			String value=(String)cp.getValue();
    			ErrorItem oldItem=new ErrorItem(key,value);
    			// Only the level is taken from the stored string, so the default UIMessage and
    			// allowError stay in place.
    			item.value=oldItem.value;
    			s_logger.info("MediaErrorSetting::syncWithConfig, setting k="+key+",v="+value);
    		}
    		else
    			s_logger.info("MediaErrorSetting::syncWithConfig cp=null");
    		s_logger.info("MediaErrorSetting::syncWithConfig addP " +key.toString()+","+item.toValueString());
    		// Every entry is written back, including defaults that were missing, so the config
    		// ends up holding every key.
    		configObj.addProperty(key.toString(), item.toValueString());	
    	}
    	s_logger.info(this.toString());
    }
	public void TestAssert(ErrorKey key,String errorMsg)throws Exception{
		// A level of OK, Warning or UNINITIALIZE passes without action, and so does a key that is
		// not in the map, because it reads as Warning.
		if (getErrorValue(key)==Error)
		{
			lastErrorKey = key;
			Exception e = new Exception(errorMsg);
			s_logger.log(Level.SEVERE,key + ":" + errorMsg, e);
			throw e;
		}
	}

	public void setErrorMap(ErrorKey name,String UIMessage,int value,boolean allowError)
	{
		// put replaces any earlier entry for an equal key.
		errorMap.put(name, new ErrorItem(name,value,UIMessage,allowError));
	}
	/*
	 * Allow error is defaulted to true
	 */
	public void setErrorMap(ErrorKey name,String UIMessage,int value)
	{
		errorMap.put(name, new ErrorItem(name,value,UIMessage));
	}

	public int getErrorValue(ErrorKey name)
	{
		ErrorItem item=errorMap.get(name);
			if (item==null) return DEFAULT;
		return item.value;
	}
	public String getErrorUIMessage(ErrorKey name)
	{
		ErrorItem item=errorMap.get(name);
			if (item != null) return item.UIMessage;
			// With no entry, the key text itself serves as the message.
			return name.toString();
	}
	public static class ErrorKey
	{
		private final String key;

		public ErrorKey(String key)
		{
			this.key = key;
		}
		@Override
		public String toString()
		{
			return this.key;
		}
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ErrorKey other = (ErrorKey) obj;
			if (key == null)
			{
				if (other.key != null)
					return false;
			}
			else if (!key.equals(other.key))
				return false;
			return true;
		}
	}
	protected class ErrorItem
	{
		public ErrorKey name;
		public int value;
		public String UIMessage;
		public boolean allowError;
		public ErrorItem(ErrorKey name,int value, String UIMessage)
		{
			this.name=name;
			this.value=value;
			this.UIMessage=UIMessage;
			this.allowError=true;
		}
		public ErrorItem(ErrorKey name,int value, String UIMessage,boolean allowError)
		{
			this.name=name;
			this.value=value;
			this.UIMessage=UIMessage;
			this.allowError=allowError;
		}
		
		// Parses a "value:message" or "value:message:allowError" string.
		public ErrorItem(ErrorKey name,String valueString)
		{
			// A non-numeric first part throws NumberFormatException. A string without a colon
			// leaves every field unset; a message that holds a colon keeps only its first part.
			String [] val=valueString.split(":", -1);
			if (val.length>=2)
			{
				this.name=name;
				this.value=Integer.parseInt(val[0]);
				this.UIMessage=val[1];
			}
		}
		/**
		 * For example, value 2 with message "Low space" and allowError false gives "2:Low
		 * space:false". When allowError is true the third part is left off.
		 */
		public String toValueString()
		{
			StringBuffer  buf=new StringBuffer();
			if (this.allowError==true)
				buf.append(value).append(":").append(UIMessage);
			else
				buf.append(value).append(":").append(UIMessage).append(":").append(Boolean.toString(allowError));
			
			return buf.toString();
		}
	}	
    @Override
    public String toString()
    {
    	StringBuffer msgBuffer = new StringBuffer();
    	// The output is a header holding the entry count and name, followed by one
    	// newline-terminated line for each item.
    	msgBuffer.append("Num: "+ errorMap.size() + "," + getName() + ";");
    	
    	for (ErrorItem item:errorMap.values())
    	{
			ErrorKey key = item.name;
			int value = item.value;
			String msg = item.UIMessage;
			msgBuffer.append("key=" +key + ",value=" + value + ",msg=" +msg + "\n");
    	}
    	
		return msgBuffer.toString();
    }

}
