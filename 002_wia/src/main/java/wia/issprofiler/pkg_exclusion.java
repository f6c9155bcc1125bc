/*
 * Keeps package exclusion patterns in memory, loaded from the colon-separated
 * "package.exclude.patterns" property of the package's config/admin.cnf. Each loaded or added
 * pattern gets a key "#n" from a counter that restarts at each load, and every load is stamped
 * with a patternLoadId. getPatterns returns key and pattern pairs with that id. setPatterns
 * removes patterns by key only when the caller sends the current id, then adds a new pattern and
 * returns the list. savePatterns writes the list back, and the first get or set loads the file.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.StringOfItems;
import com.oblano.amabr.util.TimeStamp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public final class pkg_exclusion

{
	// ---( internal utility methods )---

	final static pkg_exclusion _instance = new pkg_exclusion();

	static pkg_exclusion _newInstance() { return new pkg_exclusion(); }

	static pkg_exclusion _cast(Object o) { return (pkg_exclusion)o; }

	// ---( server methods )---




	public static final void getPatterns (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getPatterns)>> ---
		// [o] record:1:optional patternList
		// [o] field:0:optional patternLoadId
		IDataCursor c = pipeline.getCursor();
		try
		{
			checkLoadedPatterns();
			// With no patterns, neither patternList nor patternLoadId is put.
			if (mPatterns.count() > 0)
			{
				// load pipeline with StringOfItems
				IData[] patternList = new IData[mPatterns.count()];
				for (int i=0; i < mPatterns.count(); i++)
				{
					patternList[i] = IDataFactory.create();
					IDataCursor pc = patternList[i].getCursor();
					pc.insertAfter("key", mPatterns.keyOf(i));
					pc.insertAfter("pattern", mPatterns.valueOf(i));
					pc.destroy();
				}
				IDataUtil.put(c, "patternList", patternList);
				// The load id lets setPatterns tell whether keys come from an earlier load.
				IDataUtil.put(c, "patternLoadId", mPatternLoadId.getValue());
			}
		} 
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			c.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}



	public static final void loadPatterns (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(loadPatterns)>> ---
		IDataCursor c = pipeline.getCursor();
		FileInputStream inStream = null;
		try
		{
			// getConfigFile creates an empty file when none exists, so a first load yields no
			// patterns instead of failing.
			inStream = new FileInputStream(getConfigFile());
			// Loaded aside, so a failed load leaves the properties that savePatterns writes back as
			// they were.
			Properties configData = new Properties();
			configData.load(inStream);
			mConfigData = configData;
			// For example, "a*:b*" gives two patterns, keyed #1 and #2.
			StringOfItems pkgPatterns = new StringOfItems(mConfigData.getProperty(CF_PKG_EXCL_PAT), ":");
			// The key counter is reset first, so numbering restarts at #1 for each load.
			resetKeyGen();
			mPatterns = new StringOfItems("", ":");
			for (int i=0; i < pkgPatterns.count(); i++)
			{
				mPatterns.set(getNextKey(), pkgPatterns.valueOf(i));
			}
			// A new id makes keys handed out before this load stale.
			mPatternLoadId = new TimeStamp(new Date());
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			if (inStream != null) try{inStream.close();} catch (IOException e) {}
			c.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}



	public static final void savePatterns (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(savePatterns)>> ---
		IDataCursor c = pipeline.getCursor();
		FileOutputStream outStream = null;
		try
		{	
			// If nothing was loaded, nothing is written and the file stays as it is.
			if (mPatterns != null)
			{
				outStream = new FileOutputStream(getConfigFileName());
				StringOfItems pkgPatterns = new StringOfItems("", ":");
				pkgPatterns.setDropLastSeparator(true);
				for (int i = 0; i < mPatterns.count(); i++)
				{
					pkgPatterns.set(mPatterns.valueOf(i));
				}
				// Only the pattern property is replaced; other properties read by loadPatterns are
				// written back unchanged.
				mConfigData.setProperty(CF_PKG_EXCL_PAT, pkgPatterns.toString());
				mConfigData.store(outStream, "IS Service Profiler Admin Properties");
				// close stream
				outStream.close();
			}		
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			// Closes the stream when storing failed; once closed, a second close does nothing.
			if (outStream != null) try{outStream.close();} catch (IOException e) {}
			c.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}



	public static final void setPatterns (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setPatterns)>> ---
		// [i] field:1:optional removePatternKeyList
		// [i] field:0:optional newPattern
		// [i] field:0:optional patternLoadId
		IDataCursor c = pipeline.getCursor();
		String[] removePatternKeyList = IDataUtil.getStringArray(c, "removePatternKeyList");

		String newPattern = IDataUtil.getString(c, "newPattern");
		String patternLoadId = IDataUtil.getString(c, "patternLoadId");
		try
		{
			checkLoadedPatterns();
			if (removePatternKeyList != null)
			{
				// A reload renumbers keys from #1, so keys only match the load that issued them. A
				// missing or stale id discards every removal with a message, but newPattern is
				// still added.
				if (patternLoadId != null && patternLoadId.equals(mPatternLoadId.getValue()))
				{
					for (int i=0; i < removePatternKeyList.length ; i++)
					{
						mPatterns.remove(removePatternKeyList[i]);
					}
				}
				else
				{
					IDataUtil.put(c, "message", 
						"Invalid pattern Internal Load Id. Your remove patterns have been discarded.\n" 
						+ " The package may have been reloaded.\n"
						+ "Please try again.");
				}
			}
			// A blank or whitespace-only pattern is ignored; others are stored untrimmed.
			if (newPattern != null && newPattern.trim().length() > 0)
			{
				mPatterns.set(getNextKey(), newPattern);
			}
			// getPatterns writes the updated list into the same pipeline through its own cursor.
			getPatterns(pipeline);
		} 
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			c.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	private static final String CF_PKG_EXCL_PAT = "package.exclude.patterns";
	
	// ------------------------------------------------------------------
	// Private
	// ------------------------------------------------------------------
	private static String mphPackagePath = null;
	private static String mphConfigFileName = null;
	private static Properties mConfigData = null;
	private static StringOfItems mPatterns = null;
	/**
	 * This is set when the class loads and replaced on each load.
	 */
	private static TimeStamp mPatternLoadId = new TimeStamp(new Date());
	/**
	 * Holds the last key issued; getNextKey increments before use, so the first key is "#1".
	 */
	private static int mKey = 0;
	
	private static File getConfigFile() throws Exception
	{
		File file = new File(getConfigFileName());
		// createNewFile leaves an existing file as it is.
		file.createNewFile();
		return file;
	}
	
	private static String getConfigFileName() throws Exception
	{
		if (mphConfigFileName == null)
		{
			// The path is relative, "packages/<package>/config/admin.cnf", and is cached after the
			// first call.
			mphConfigFileName = getPackagePath() + File.separator
					+ "config" + File.separator
					+ "admin.cnf";
		}
		return mphConfigFileName;
	}
	
	private static String getPackagePath() throws Exception
	{
		if (mphPackagePath == null)
		{
			// This uses the package of whichever service is running at the first call, and then
			// caches it.
			mphPackagePath = "packages" + File.separator 
					+ InvokeState.getCurrentService().getPackage().getName();
		}
		return mphPackagePath;
	}
	
	private static void checkLoadedPatterns() throws Exception
	{
		if (mPatterns == null)
		{
			// loadPatterns reads no inputs, so an empty pipeline is enough.
			loadPatterns(IDataFactory.create());
		}
	}
	
	private static String getNextKey() throws Exception
	{
		mKey++;
		return "#" + mKey;
	}
	
	private static void resetKeyGen() throws Exception
	{
		mKey = 0;
	}
	// --- <<IS-END-SHARED>> ---
}
