package wia.issprofiler;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class properties

{
	// ---( internal utility methods )---

	final static properties _instance = new properties();

	static properties _newInstance() { return new properties(); }

	static properties _cast(Object o) { return (properties)o; }

	// ---( server methods )---




	public static final void getProperty (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getProperty)>> ---
		// [i] field:0:required name
		// [o] field:0:optional value
		loadProperties(false);
		IDataCursor c = pipeline.getCursor();
		String propertyName = IDataUtil.getString(c, "name");
		if (propertyName != null)
		{
			boolean forceLoadProperties = false;
			String value = null;
			// A missing name triggers at most one forced reload, to pick up edits made to the
			// file, before giving up. A found value never causes a reload.
			while(true)
			{
				value = mConfigData.getProperty(propertyName);
				if (null != value || forceLoadProperties) break;
				forceLoadProperties = true;
				loadProperties(forceLoadProperties);
			}
			if (null != value)
			{
				IDataUtil.put(c, "value", value);
			}
		}
		c.destroy();
		
		// --- <<IS-END>> ---

                
	}



	/**
	 * Does nothing if the properties were never loaded. It rewrites the whole file from memory,
	 * replacing its contents.
	 */
	public static final void save (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(save)>> ---
		if (mConfigData != null)
		{
			FileOutputStream outStream = null;
			try
			{
				// save properties to file...
				outStream = new FileOutputStream(getConfigFile());
				mConfigData.store(outStream, "IS Service Profiler Properties");
				outStream.close();
			}
			catch (Exception e)
			{
				throw new ServiceException(e.getMessage());
			}
			finally
			{
				// Closes the stream when storing failed; once closed, a second close does nothing.
				if (outStream != null) try{outStream.close();} catch (IOException e) {}
			}
		}
		
		// --- <<IS-END>> ---

                
	}



	/**
	 * The change stays in memory until save runs. A missing name or value makes Properties throw
	 * NullPointerException, which is not wrapped.
	 */
	public static final void setProperty (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setProperty)>> ---
		// [i] field:0:required name
		// [i] field:0:required value
		loadProperties(false);
		IDataCursor c = pipeline.getCursor();
		String propertyName = IDataUtil.getString(c, "name");
		String propertyValue = IDataUtil.getString(c, "value");
		mConfigData.setProperty(propertyName, propertyValue);
		c.destroy();
		
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	private static Properties mConfigData = null;
	private static String mphConfigFileName = null;
	
	/**
	 * A reload replaces the whole map, so changes made by setProperty that were not saved are
	 * lost.
	 */
	public static void loadProperties(boolean reloadProperties) throws ServiceException
	{
		if (mConfigData == null || reloadProperties)
		{
			FileInputStream inStream = null;
			try
			{
				inStream = new FileInputStream(getConfigFile());
				// Loaded aside and kept only when the whole file was read, so a failed load
				// leaves the properties as they were.
				Properties configData = new Properties();
				configData.load(inStream);
				mConfigData = configData;
			}
			catch (Exception e)
			{
				throw new ServiceException(e.getMessage());
			}
			finally
			{
				// Errors on close are ignored: the load has already succeeded or failed.
				if (inStream != null) try{inStream.close();} catch (IOException e) {}
			}
		}
	}
	
	private static File getConfigFile() throws Exception
	{
		File file = new File(getConfigFileName());
		file.createNewFile();
		return file;
	}
	
	/**
	 * Cached on first call. The package name comes from the current service, so the first call
	 * must run inside a service invocation.
	 */
	public static String getConfigFileName()
	{
		if (mphConfigFileName == null)
		{
			mphConfigFileName = "packages" + File.separator  
					+ InvokeState.getCurrentService().getPackage().getName() 
					+ File.separator + "config" 
					+ File.separator + "issprof.cnf";
		}
		return mphConfigFileName;
	}
	
	// --- <<IS-END-SHARED>> ---
}
