/*
 * Admin services for the profiler package. startup runs initialize, which creates an ACL group and
 * assigns it to the package namespaces, and then registerSolution, which registers getSolutionInfo
 * as the server UI callback. start and stop switch ServiceProfiler on and off, and shutdown goes
 * through stop. getStatus reports whether the profiler is active and whether its library loaded.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;
import com.oblano.amabr.util.ExceptionHandler;
import com.oblano.wm.is.profiler.ServiceProfiler;
import com.oblano.wm.is.util.ACLAdmin;

public final class admin

{
	// ---( internal utility methods )---

	final static admin _instance = new admin();

	static admin _newInstance() { return new admin(); }

	static admin _cast(Object o) { return (admin)o; }

	// ---( server methods )---




	public static final void getSolutionInfo (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getSolutionInfo)>> ---
		// [o] field:0:required name {"issprofiler"}
		// [o] field:0:required text {"Service Profiler"}
		// [o] field:0:required url {"../WiaServiceProfiler"}
		// [o] field:0:required target {"Service Profiler"}

		IDataCursor c = pipeline.getCursor();

		// These fixed values reach the server UI through the callback that registerSolution
		// registers.
		IDataUtil.put(c, "name", "issprofiler");
		IDataUtil.put(c, "text", "Service Profiler");
		IDataUtil.put(c, "url", "../WiaServiceProfiler");
		IDataUtil.put(c, "target", "Service Profiler");

		c.destroy();

		// --- <<IS-END>> ---

                
	}



	public static final void getStatus (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getStatus)>> ---
		// [o] field:0:required isStarted
		// [o] field:0:required isLoaded
		// [o] field:0:optional stackTrace
		IDataCursor c = pipeline.getCursor();
		try
		{
		      boolean loaded = false;

		      // isStarted is put before the library check, so it is returned even when the library
		      // failed to load.
		      IDataUtil.put(c, "isStarted", new Boolean(ServiceProfiler.isActive()));

		      loaded = ServiceProfiler.isLibraryLoaded();
		      if (!loaded)
		      {
		            // The stored load error is logged at level 8 and also returned as stackTrace.
		            String stacktrace = ExceptionHandler.stackTraceToString(ServiceProfiler.getLibraryLoadError());

		            Debug.log(8, "ISSPROF", stacktrace);

		            IDataUtil.put(c, "stackTrace", stacktrace);
		      }

		      IDataUtil.put(c, "isLoaded", new Boolean(loaded));
		}
		catch (Throwable e)
		{
			// A NoClassDefFoundError means the profiler classes are unavailable, so it is reported
			// as not started and not loaded instead of failing the service. Any other throwable
			// becomes a ServiceException.
			if ((e instanceof NoClassDefFoundError))
			{
			      String stacktrace = ExceptionHandler.stackTraceToString(e);

			      IDataUtil.put(c, "isStarted", new Boolean(false));
			      IDataUtil.put(c, "isLoaded", new Boolean(false));

			      Debug.log(8, "ISSPROF", stacktrace);

			      IDataUtil.put(c, "stackTrace", stacktrace);
			}
			else
			{
			      throw new ServiceException(e);
			}
		}
		finally
		{
			// The cursor is released on every path, including the rethrow.
			c.destroy();
		}
		// --- <<IS-END>> ---

                
	}



	public static final void initialize (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(initialize)>> ---
		String aclGrpName = "WiaServiceProfilers";
		// Service Profiler ACL
		if (ACLManager.getGroup(aclGrpName) == null)
		{
			// This runs only when the group is absent, so later startups leave an existing group
			// and its assignments untouched. The new group holds Administrators and Developers.
			ACLAdmin.createACL(aclGrpName, new String[] { "Administrators", "Developers" }, null);
			
			String[] pkgAcls = new String[] { 
				"wia.issprofiler",
				"wia.pub.issprofiler"
			};
			
			for (int i = 0; i < pkgAcls.length; i++)
			{
				ACLManager.setAclGroup(pkgAcls[i], aclGrpName);
			}
			
			// The startup and shutdown services get the Internal group instead of the profiler
			// group.
			ACLManager.setAclGroup("wia.issprofiler.admin:startup", "Internal");
			ACLManager.setAclGroup("wia.issprofiler.admin:shutdown", "Internal");
		}
		// --- <<IS-END>> ---

                
	}



	public static final void registerSolution (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(registerSolution)>> ---

		IData params = IDataFactory.create();
		IDataCursor c = params.getCursor();

		// The callback names getSolutionInfo, which supplies name, text, url and target.
		c.insertAfter("callback", "wia.issprofiler.admin:getSolutionInfo");

		c.destroy();

		
		try
		{
			Service.doInvoke("wm.server.ui", "addSolution", params);
		}
		catch (Exception e)
		{
			// Only the cause's message is kept; the original exception is not chained.
			throw new ServiceException("Error while registering IS Service Profiler: '" + e.getMessage() + "'");
		}
		
		// --- <<IS-END>> ---

                
	}



	/**
	 * The package's shutdown service: the host runs it when it unloads the package.
	 */
	public static final void shutdown (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(shutdown)>> ---
		
		stop(pipeline);
		
		// --- <<IS-END>> ---

                
	}



	public static final void start (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(start)>> ---
		// [i] field:0:optional serverName
		IDataCursor c = pipeline.getCursor();
		try
		{
		      // serverName is optional. Without it the local name and port are used, for example
		      // "host:5555".
		      String actualServerName = IDataUtil.getString(c, "serverName");

		      String localServerName = ServerAPI.getServerName();

		      int port = ServerAPI.getCurrentPort();

		      String defaultServerName = localServerName + ":" + port;

		      if (null == actualServerName)
		      {
		            actualServerName = defaultServerName;
		      }

		      ServiceProfiler.activate(actualServerName);

		      IDataUtil.put(c, "default", defaultServerName);
		      // Both the default name and the name ServiceProfiler reports after activation are
		      // returned.
		      IDataUtil.put(c, "registered", ServiceProfiler.getServerName());
		}
		catch (Exception e)
		{
			throw new ServiceException(e.getMessage());
		}
		finally
		{
			c.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}



	/**
	 * The package's startup service: the host runs it when it loads the package.
	 */
	public static final void startup (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(startup)>> ---
		
		initialize(pipeline);
		// This runs after initialize, so an exception from initialize skips registration.
		registerSolution(pipeline);
		
		// --- <<IS-END>> ---

                
	}



	/**
	 * shutdown also calls this.
	 */
	public static final void stop (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(stop)>> ---
		
		ServiceProfiler.deactivate();
		
		// --- <<IS-END>> ---

                
	}
}
