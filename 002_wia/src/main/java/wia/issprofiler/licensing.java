/*
 * Builds a LicenseInfo record from the profiler's license data: validity, customer, expiry
 * warnings, level, and licensed versus used service volume. setLicenseKey passes a key through to
 * ServiceProfiler. When ServiceProfiler returns no license data, no LicenseInfo is output at all.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.Time;
import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import com.oblano.wm.is.profiler.ServiceProfiler;

public final class licensing

{
	// ---( internal utility methods )---

	final static licensing _instance = new licensing();

	static licensing _newInstance() { return new licensing(); }

	static licensing _cast(Object o) { return (licensing)o; }

	// ---( server methods )---




	public static final void getLicenseInfo (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getLicenseInfo)>> ---
		// [i] field:0:required resetSVTTop
		// [o] object:0:required LicenseInfo
		// [o] field:0:required isValid
		// [o] field:0:required statusMessage
		// [o] field:0:optional customerName
		// [o] field:0:optional isExpirable
		// [o] field:0:optional daysToExpiration
		// [o] field:0:optional isWarning
		// [o] field:0:optional isUrgent
		// [o] field:0:optional isEvaluation
		// [o] field:0:optional expirationDate
		// [o] field:0:optional licenseLevelName
		// [o] field:0:optional isUnlimitedServiceVolume
		// [o] field:0:optional licensedServiceVolume
		// [o] field:0:optional serviceNodesTopCount
		// [o] field:0:optional isVolumeBreached
		IDataCursor c = pipeline.getCursor();
		boolean resetSVTTop = IDataUtil.getBoolean(c, "resetSVTTop");
		try
		{
			      AbstractInvocationProfiler.LicenseInfo licInfo = ServiceProfiler.getLicenseInfo();

			      if (licInfo != null)
			      {
			            IData liObj = IDataFactory.create();

			            IDataCursor lic = liObj.getCursor();

			            if (licInfo.isValid())
			            {
			                  if (true == resetSVTTop)
			                  {
			                        // The reset happens before getAccountableNodeTopCount is read
			                        // below, so the reported serviceNodesTopCount reflects the
			                        // reset.
			                        licInfo.resetAccountableNodeTopCount();
			                  }

			                  IDataUtil.put(lic, "customerName", licInfo.getCustomerName().trim());

			                  IDataUtil.put(lic, "isExpirable", new Boolean(licInfo.isExpirable()));

			                  IDataUtil.put(lic, "expirationDate", licInfo.getExpirationDate());

			                  IDataUtil.put(lic, "isEvaluation", new Boolean(licInfo.isEvaluation()));

			                  IDataUtil.put(lic, "statusMessage", "OK");

			                  // This label stays when the licence is neither standard nor
			                  // enterprise level.
			                  String levelName = "Invalid Level!";
			                  if (licInfo.isStandardLevel())
			                  {
			                        levelName = "Standard";
			                  }
			                  else
			                  {
			                        if (licInfo.isEnterpriseLevel())
			                        {
			                              levelName = "Enterprise";
			                        }
			                  }

			                  if (licInfo.isExpirable())
			                  {
			                        Time t = new Time();

			                        // The milliseconds left until expiration go through Time, and
			                        // the result d is output as daysToExpiration.
			                        int d = t.add(licInfo.getExpirationDate().getTime() - System.currentTimeMillis()).get(1);

			                        IDataUtil.put(lic, "daysToExpiration", new Integer(d));

			                        boolean isWarning = false;
			                        boolean isUrgent = false;
			                        // Evaluation licences always warn and become urgent below 8.
			                        // Other licences warn below 21 and become urgent below 10; for
			                        // example d=15 gives a warning only, and d=9 gives both.
			                        if (licInfo.isEvaluation())
			                        {
			                              isWarning = true;
			                              isUrgent = d < 8;
			                        }
			                        else
			                        {
			                              isWarning = d < 21;
			                              isUrgent = d < 10;
			                        }

			                        IDataUtil.put(lic, "isWarning", new Boolean(isWarning));
			                        IDataUtil.put(lic, "isUrgent", new Boolean(isUrgent));
			                  }

			                  IDataUtil.put(lic, "licenseLevelName", levelName);

			                  IDataUtil.put(lic, "isUnlimitedServiceVolume", new Boolean(licInfo.isUnlimitedServiceVolume()));

			                  // Volume fields are output only for licences with a limited service
			                  // volume.
			                  if (!licInfo.isUnlimitedServiceVolume())
			                  {
			                        IDataUtil.put(lic, "licensedServiceVolume", new Long(licInfo.getServicesVolume()));

			                        IDataUtil.put(lic, "serviceNodesTopCount", new Long(licInfo.getAccountableNodeTopCount()));

			                        // isVolumeBreached is only ever put as true, so an absent
			                        // field means not breached. For example, a volume of 100 with
			                        // a top count of 101 sets it.
			                        if (licInfo.getAccountableNodeTopCount() > licInfo.getServicesVolume())
			                        {
			                              IDataUtil.put(lic, "isVolumeBreached", new Boolean(true));
			                        }
			                  }
			            }
			            else
			            {
			                  // For an invalid licence only this message and isValid are output;
			                  // the error status is cast to Throwable to read it.
			                  IDataUtil.put(lic, "statusMessage", ((Throwable)licInfo.getErrorStatus()).getMessage());
			            }

			            IDataUtil.put(lic, "isValid", new Boolean(licInfo.isValid()));

			            // The inner cursor is released before the record is attached to the
			            // pipeline.
			            lic.destroy();

			            IDataUtil.put(c, "LicenseInfo", liObj);
			      }
		}
		catch (Exception e)
		{
			// Only the message of the failure is kept.
			throw new ServiceException(e.getMessage());
		}
		finally
		{
			c.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}



	public static final void setLicenseKey (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setLicenseKey)>> ---
		// [i] field:0:required key
		IDataCursor c = pipeline.getCursor();
		try
		{
		      String key = IDataUtil.getString(c, "key");
		      // The key is passed exactly as read from the pipeline.
		      ServiceProfiler.setLicenseKey(key);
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
}
