/*
 * Reports the version of the package that owns the running service, taken from that package's
 * "version" property and split on dots. All three getters call checkVersion, which fills the
 * static fields once and then reuses them, and getInfo puts the three values into the pipeline.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.StringOfItems;

public final class about

{
	// ---( internal utility methods )---

	final static about _instance = new about();

	static about _newInstance() { return new about(); }

	static about _cast(Object o) { return (about)o; }

	// ---( server methods )---




	public static final void getInfo (IData pipeline)
        throws ServiceException
	{
		IDataCursor c = pipeline.getCursor();

		IDataUtil.put(c, "version", getVersionId());
		IDataUtil.put(c, "version_major", new Integer(getVersionMajor()));
		IDataUtil.put(c, "version_minor", new Integer(getVersionMinor()));

		c.destroy();
	}

	// --- methods to get build number/version id ---

	private static String mphVersionId = null;
	public static String getVersionId()
	{
		checkVersion();
		return mphVersionId;
	}
	private static int mphVersionMajor = -1;
	public static int getVersionMajor()
	{
		checkVersion();
		return mphVersionMajor;
	}
	private static int mphVersionMinor = -1;
	public static int getVersionMinor()
	{
		checkVersion();
		return mphVersionMinor;
	}
	private static void checkVersion()
	{
		// If no package was found on an earlier call, the id is still null, so the lookup runs
		// again on the next call.
		if (mphVersionId != null) return;

		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(getCurrentPackageName());
		if (pkg != null)
		{
			StringOfItems s = new StringOfItems(pkg.getProperty("version"), ".");
			try {
				s.setDropLastSeparator(true);
				// For a version of "3.1", items 0 and 1 parse to major 3 and minor 1.
				mphVersionMajor = Integer.parseInt(s.valueOf(0));
				mphVersionMinor = Integer.parseInt(s.valueOf(1));
				mphVersionId = s.toString();
			}
			catch (Exception e) {
				// A missing or non-numeric item sets both numbers to -1 and marks the id "
				// (invalid)". That id is cached too, so the parse is not retried.
				mphVersionMajor = -1;
				mphVersionMinor = -1;
				mphVersionId = s.toString() + " (invalid)";
			}
		}
	}
	private static String getCurrentPackageName() {
		return com.wm.app.b2b.server.Service.getServiceEntry().getPackage().getName();
	}
}
