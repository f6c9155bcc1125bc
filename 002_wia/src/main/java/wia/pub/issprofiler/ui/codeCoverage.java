package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public final class codeCoverage {
   static final codeCoverage _instance = new codeCoverage();

   static codeCoverage _newInstance() {
      return new codeCoverage();
   }

   static codeCoverage _cast(Object o) {
      return (codeCoverage)o;
   }


   /**
    * Produces a flatten structure with the services used data.
    *
    * Inputs:
    *   - PackageCoverage : document with the UsedServicesList and UnusedServicesList
    *   - usageType       : 'used', 'unused' or 'any'
    *
    * Outputs:
    *   - ServicesUsage     [] :
    *     - serviceName
    *     - hasBeenUsed
    */
   public static final void formatServicesUsage(IData pipeline) throws ServiceException {
      IDataCursor cursor = pipeline.getCursor();
      IData coverage = IDataUtil.getIData(cursor, "PackageCoverage");       //document
      String usageType = IDataUtil.getString(cursor, "usageType");            //'used', 'any', 'unused'

      // Without PackageCoverage nothing is written to ServicesUsage.
      if(null != coverage) {
         IData [] usage = new IData[0];
         IDataCursor coverageCursor = coverage.getCursor();

         Vector list = new Vector();

         //prepare and array of loop controls to produce
         //only the requested results
         boolean [] usedFlags = null;
         // usageType is required, and a null value throws here. Any value other than 'any' or
         // 'used' is treated as 'unused'.
         if(usageType.equals("any"))
            usedFlags = new boolean [] { true, false };
         else {
            if(usageType.equals("used")) {
               usedFlags = new boolean [] { true };
            }
            else {            //'unused'
               usedFlags = new boolean [] { false };
            }
         }

         //process the services
         for(int i=0; i < usedFlags.length; ++i) {
            String [] services = null;
            if(usedFlags[i])
               services = IDataUtil.getStringArray(coverageCursor, "UsedServicesList");
            else
               services = IDataUtil.getStringArray(coverageCursor, "UnusedServicesList");

            // The selected list must be present. A missing UsedServicesList or UnusedServicesList
            // makes this throw.
            for(int j=0; j < services.length; ++j) {
               //process the context
               IData entry = IDataFactory.create();
               IDataCursor entryCursor = entry.getCursor();
               IDataUtil.put(entryCursor, "serviceName", services[j]);
               IDataUtil.put(entryCursor, "hasBeenUsed", new Boolean(usedFlags[i]));
               entryCursor.destroy();
               list.add(entry);
            }    //endfor: process the services
         }    //endfor: execution list

         // Passing the zero-length array gives a result typed IData[]. With no entries, that same
         // empty array is returned.
         usage = (IData[]) list.toArray(usage);
         coverageCursor.destroy();
         IDataUtil.put(cursor, "ServicesUsage", usage);
      }

      cursor.destroy();
   }

   /**
    * This service takes the input snapshot IData and converts it into the output
    * View IData, reformatting some of the fields if necessary.
    *
    * Inputs:
    *   - source         : snapshot with the code coverage data.
    *   - dateFormatMask : Date format mask, compatible with java.text.SimpleDateFormat.
    *
    * Output targetView:
    *   - SampleKey
    *   - ServerName
    *   - SampleBeginTime
    *   - SampleEndTime
    *   - PackagesCoverage [] :
    *     - Name                  - used to identify the package name
    *     - HasServices
    *     - UsedServicesList      [] - list of services used
    *     - UnusedServicesList    [] - list of unused services
    *     - UsedPercentage        - Percentage of the services used
    *     - UnusedPercentage      - Percentage of the services unused
    */
   public static final void setAsReport(IData pipeline) throws ServiceException {
      IDataCursor cursor = pipeline.getCursor();
      IData source = IDataUtil.getIData(cursor, "source");
      String dateFormatMask = IDataUtil.getString(cursor, "dateFormatMask");
      IData targetView = IDataFactory.create();

      try {
         if(null != source) {
            // The mask is needed only when source is present. A null mask throws and is reported
            // as a ServiceException.
            DateFormat format = new SimpleDateFormat(dateFormatMask);
            IDataCursor viewCursor = targetView.getCursor();

            IDataCursor sourceCursor = source.getCursor();

            IDataUtil.put(viewCursor, "SampleKey", IDataUtil.getString(sourceCursor, "SampleKey"));
            IDataUtil.put(viewCursor, "ServerName", IDataUtil.getString(sourceCursor, "ServerName"));
            IDataUtil.put(viewCursor, "SampleBeginTime", format.format((Date) IDataUtil.get(sourceCursor, "SampleBeginTime")));
            IDataUtil.put(viewCursor, "SampleEndTime",   format.format((Date) IDataUtil.get(sourceCursor, "SampleEndTime")));

            IData [] packages = IDataUtil.getIDataArray(sourceCursor, "PackagesCoverage");
            if(null != packages) {
               // formatted keeps the order of the source packages.
               IData [] formatted = new IData[packages.length];
               for(int i=0; i < packages.length; ++i) {
                  //get the source fields
                  IDataCursor packageCursor = packages[i].getCursor();
                  String name = IDataUtil.getString(packageCursor, "Name");
                  Boolean hasServices = (Boolean) IDataUtil.get(packageCursor, "HasServices");
                  String [] usedServices = IDataUtil.getStringArray(packageCursor, "UsedServicesList");
                  String [] unusedServices = IDataUtil.getStringArray(packageCursor, "UnusedServicesList");
                  Float usedPercentage = (Float) IDataUtil.get(packageCursor, "UsedPercentage");
                  Float unusedPercentage = (Float) IDataUtil.get(packageCursor, "UnusedPercentage");

                  packageCursor.destroy();

                  //process the target fields
                  IData target = IDataFactory.create();
                  IDataCursor targetCursor = target.getCursor();

                  IDataUtil.put(targetCursor, "Name", name);
                  IDataUtil.put(targetCursor, "HasServices", hasServices.toString());
                  IDataUtil.put(targetCursor, "UsedServicesList", usedServices);
                  IDataUtil.put(targetCursor, "UnusedServicesList", unusedServices);
                  IDataUtil.put(targetCursor, "UsedPercentage", trimFloat(usedPercentage));
                  IDataUtil.put(targetCursor, "UnusedPercentage", trimFloat(unusedPercentage));

                  targetCursor.destroy();
                  formatted[i] = target;
               }
               IDataUtil.put(viewCursor, "PackagesCoverage", formatted);
            }

            sourceCursor.destroy();
            viewCursor.destroy();
         }
      }
      catch(Exception e) {
         // Any failure, such as a missing HasServices or percentage, surfaces as a
         // ServiceException carrying only the original message.
         throw new ServiceException(e.getMessage());
      }
      finally {
         // targetView is always put, as an empty document when source is missing, or partly filled
         // when a failure interrupted it.
         IDataUtil.put(cursor, "targetView", targetView);
         cursor.destroy();
      }
   }

   // rounds to one decimal and drops a trailing ".0"
   private static String trimFloat(Float value) {
      // 33.333 gives 333.33, rounded to 333, so the result is "33.3". 12.96 gives 129.6, rounded
      // to 130, then 13.0, so the result is "13". A null value throws NullPointerException.
      float rounded = Math.round(value.floatValue()*10f)/10f;
      String text = new Float(rounded).toString();
      if(text.endsWith(".0"))
         text = text.substring(0, text.length()-2);
      return text;
   }

}
