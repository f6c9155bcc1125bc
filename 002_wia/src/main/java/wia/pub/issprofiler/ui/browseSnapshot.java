package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.Time;
import com.oblano.wm.is.profiler.ui.AbstractTreeScriptHelper;
import com.oblano.wm.is.profiler.ui.BSScriptHelper;
import com.oblano.wm.is.profiler.ui.ValueHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public final class browseSnapshot {
   static final browseSnapshot _instance = new browseSnapshot();

   static browseSnapshot _newInstance() {
      return new browseSnapshot();
   }

   static browseSnapshot _cast(Object o) {
      return (browseSnapshot)o;
   }

   private static final int ROOT_ID = -1;
   private static final int SERVERNODE_ID = 0;
   private static final String KEY_BROWSINGSTATE = "BrowsingState";


   // returns a javascript with nodes and leaves data to be used in the treeview printed by dtree.js
   /**
    * Generates the javascript used to render the profiler service leaves on the treeview.
    *
    * Note the javascript is split in 2 parts:
    *
    * - The first part is the initial script, sent to the client.  It contains the basic
    *   initialization and the service invocations of the first page.
    *
    * - If there are more than pageSize service invocations, they are inserted in
    *   consecutive pages for later retrieval by the client.
    *
    * When "pageNumber" is given, the requested page is rendered from the
    * BrowsingState stored in the current session.
    *
    * @param source snapshot summary with the data describing the service invocations.
    * @param config configuration values:
    *  "objectName"     : The name of the javascript treeview object used by dTree.
    *  "serverPageURL"  : URL called by the server node.
    *  "servicePageURL" : URL called by the service nodes.
    *  "imagesFolder"   : The folder with the images for the tree control.
    *  "pageSize"       : The number of nodes after which a new page is started.
    *
    * Outputs:
    *   - script
    *   - pageCount
    *   - pageNumber
    *   - isPaging
    *   - hasPreviousPage
    *   - hasNextPage
    */
   public static final void generateTreeScript(IData pipeline) throws ServiceException {
      IDataCursor cursor = pipeline.getCursor();

      Integer pageNumber = (Integer) IDataUtil.get(cursor, "pageNumber");
      try {
         if(null != pageNumber) {
            //find browsing state object in current session
            Session session = Service.getSession();
            if(null == session)
               throw new ServiceException("Paging requires a active Session.");
            BrowsingState state = (BrowsingState) session.get(KEY_BROWSINGSTATE);
            if(null == state)
               throw new ServiceException("BrowsingState object is missing from Session.");

            //-------------------------------------------
            // get requested page
            //-------------------------------------------
            int page = pageNumber.intValue();
            // Pages are numbered from 1. When the stored state has no pages, pageCount is 0 and
            // every page number is rejected.
            if(page < 1 || page > state.pageCount)
               throw new ServiceException("Invalid page number: " + page);

            //render next page
            StringBuffer pageScript = renderPageScript(state, page);
            //store rendered script
            IDataUtil.put(cursor, "script", pageScript.toString());
            //update paging context
            setPaging(cursor, state, page);
         }
         else {
            //retrieving arguments
            IData source = IDataUtil.getIData(cursor, "source");
            IData config = IDataUtil.getIData(cursor, "config");
            // When source or config is missing nothing is written: no script, no paging fields,
            // and any session state is left untouched.
            if(null != source && null != config) {
               IDataCursor configCursor = config.getCursor();
               String objectName = IDataUtil.getString(configCursor, "objectName");
               String serverPageURL = IDataUtil.getString(configCursor, "serverPageURL");
               String servicePageURL = IDataUtil.getString(configCursor, "servicePageURL");
               String imagesFolder = IDataUtil.getString(configCursor, "imagesFolder");
               // Defaults to 1000 when absent. Pages can exceed it, as described in
               // generateInvocationListScript.
               int pageSize = IDataUtil.getInt(configCursor, "pageSize", 1000);

               configCursor.destroy();
               IDataCursor sourceCursor = source.getCursor();

               //initialize data structure used in script rendering
               ScriptBuildingState buildState = _instance.new ScriptBuildingState(pageSize);
               buildState.scriptHelper = new BSScriptHelper();
               buildState.treeObjectName = objectName;

               //-------------------------------------------
               // compose server node in tree
               //-------------------------------------------
               int rootId = ROOT_ID;
               // buffer aliases scriptHeading, so everything appended until it is reassigned
               // becomes the heading repeated on every page.
               StringBuffer buffer = buildState.scriptHeading;        //shorthand to:
               buildState.scriptHelper.renderVariableNameDeclarations(buffer);

               // u1 ends in "?id=" so every service row can pass u1+nodeId instead of repeating
               // the URL.
               buffer.append("var u1='").append(escapeScriptString(servicePageURL)).append("?id='").append(';')
                  .append(buildState.EOL);
               buffer.append("var f1='bs_detail';")
                  .append(buildState.EOL);

               // objectName is written as-is as the global variable name, and escaped as the name
               // passed to dTree. It therefore has to be a valid script identifier.
               buffer.append(objectName).append("=")
                  .append("new dTree('")
                  .append(escapeScriptString(objectName))
                  .append("');")
                  .append(buildState.EOL);

               buffer.append(objectName).append(".setImagesFolder('")
                  .append(escapeScriptString(imagesFolder))
                  .append("');")
                  .append(buildState.EOL);

               // The server node gets id 0 under the dTree root parent -1, and service node ids
               // start at 1. That is why getServiceDetails rejects id 0.
               int parentId = rootId;
               int serverNodeId = rootId + 1;

               //get useful data from invocation
               buildState.sampleKey = IDataUtil.getString(sourceCursor, "SampleKey");
               buildState.serverName = IDataUtil.getString(sourceCursor, "ServerName");
               buildState.sampleBeginTime = (Date) IDataUtil.get(sourceCursor, "SampleBeginTime");
               buildState.sampleEndTime = (Date) IDataUtil.get(sourceCursor, "SampleEndTime");

               //render server node
               //node_id, parentNode, name, url, tooltip, onclick prop
               buffer.append(objectName).append(".add(")
                  .append(serverNodeId).append(',')
                  .append(parentId).append(',')
                  .append("'").append(escapeScriptString(buildState.serverName)).append("',")
                  .append("'")
                  .append(escapeScriptString(serverPageURL)).append("?id=").append(serverNodeId).append("',")
                  .append("'").append(escapeScriptString(buildState.sampleKey)).append("',")
                  .append("f1);")
                  .append(buildState.EOL);

               //-------------------------------------------
               // get the service invocation list
               //-------------------------------------------
               rootId = serverNodeId;                    //new root ID
               // From here rootId is the server node id 0. generateInvocationScript uses parent id
               // 0 to recognise top-level invocations.
               IData[] rootInvocations = IDataUtil.getIDataArray(sourceCursor, "RootInvocations");
               // Without root invocations no page is registered, so pageCount becomes 0 and the
               // initial script comes back empty.
               if(null != rootInvocations && rootInvocations.length > 0) {
                  //render up all the root invocations
                  ServiceDetail rootDetail = newServiceDetail(rootId);

                  //note how we already pre-generate the first page id for paging
                  buildState.addPage(rootId);
                  generateInvocationListScript(rootDetail, rootInvocations, buildState);
               }

               //add customization for the root node
               buffer = buildState.scriptTrailing;    //shorthand to:
               buffer.append(objectName).append(".icon.root='images/tree_server.gif';")
                  .append(buildState.EOL);

               buffer.append("document.write(").append(objectName).append(");")
                  .append(buildState.EOL);

               sourceCursor.destroy();
               //-------------------------------------------
               // compose browsing state
               //-------------------------------------------
               //transfer state back to local object
               BrowsingState browsingState = _instance.new BrowsingState();
               browsingState.pageSize = buildState.pageSize;
               browsingState.pageCount = buildState.getPageCount();
               browsingState.scriptHeading = buildState.scriptHeading;
               browsingState.scriptTrailing = buildState.scriptTrailing;
               // The Vectors are copied to arrays for the stored state, and the building state is
               // dropped when this method returns.
               browsingState.pageTopNodeIds = (Integer[]) buildState.pageTopNodeIds.toArray(new Integer[0]);
               browsingState.serviceNodes = (ServiceDetail[]) buildState.serviceNodes.toArray(new ServiceDetail[0]);

               //save session-level info
               browsingState.sampleKey = buildState.sampleKey;
               browsingState.serverName = buildState.serverName;
               browsingState.sampleBeginTime = buildState.sampleBeginTime;
               browsingState.sampleEndTime = buildState.sampleEndTime;

               //render initial page
               buffer = renderPageScript(browsingState, 1);
               //store rendered script
               IDataUtil.put(cursor, "script", buffer.toString());
               //paging context
               setPaging(cursor, browsingState, 1);

               //bind BrowsingState into current Session
               Session currentSession = Service.getSession();
               // Without a session the first page is still returned, but later page, server and
               // service detail requests throw because no state is found. Building a new tree
               // replaces any state from an earlier snapshot in this session.
               if(null != currentSession)
                  currentSession.put(KEY_BROWSINGSTATE, browsingState);
            }
         }
      }
      finally {
         cursor.destroy();
      }
   }

   /**
    * Returns the server details.  This relies on the BrowsingState being available
    * from the current session.  It is meant to be used from inside the master view page
    * (browseSnapshot.master_top) to show details of the server from which the
    * profiler services tree was built.
    *
    * Input "dateFormatMask" : format mask for the sample dates.
    *
    * Outputs:
    *   - sk   : SampleKey
    *   - sn   : ServerName
    *   - sbt  : SampleBeginTime
    *   - set  : SampleEndTime
    */
   public static final void getServerFormattedDetails(IData pipeline) throws ServiceException {
      IDataCursor cursor = pipeline.getCursor();
      try {
         //locate state object in current session
         Session session = Service.getSession();
         if(null == session)
            throw new ServiceException("Paging requires a active Session.");
         BrowsingState state = (BrowsingState) session.get(KEY_BROWSINGSTATE);
         if(null == state)
            throw new ServiceException("BrowsingState object is missing from Session.");

         //-------------------------------------------
         // get date format value to use
         //-------------------------------------------
         String dateFormatMask = IDataUtil.getString(cursor, "dateFormatMask");
         // dateFormatMask is required because SimpleDateFormat throws on a null mask. Formatting a
         // missing sample date fails as well.
         DateFormat format = new SimpleDateFormat(dateFormatMask);

         IDataUtil.put(cursor, "sk",  state.sampleKey);
         IDataUtil.put(cursor, "sn",  state.serverName);
         IDataUtil.put(cursor, "sbt", format.format(state.sampleBeginTime));
         IDataUtil.put(cursor, "set", format.format(state.sampleEndTime));
      }
      finally {
         cursor.destroy();
      }
   }

   /**
    * Returns the details from individual invocation nodes.  This relies on the BrowsingState
    * being available from the current session.  It is meant to be used from inside the
    * master view page (browseSnapshot.master_top) to show details of the service
    * invocation nodes.
    *
    * Input "id" : index of the node to process.  The index must be > 0 and
    *          not greater than the number of nodes in the BrowsingState serviceNodes array.
    *
    * Outputs:
    *   - pn   : PackageName
    *   - cc   : CallCount
    *   - ec   : ExceptionCount
    *   - ac   : AggregatedCount
    *   - oce  : Node Own elapsed time
    *   - ocs  : Node Own spent time
    *   - wce  : Node With children elapsed time
    *   - wcs  : Node With children spent time
    *   - wcemn: Node With children elapsed time (Min)
    *   - wcemx: Node With children elapsed time (Max)
    *   - wcsmn: Node With children spent time (Min)
    *   - wcsmx: Node With children spent time (Max)
    *   - message : set when the id is missing, invalid or out of range
    */
   public static final void getServiceDetails(IData pipeline) throws ServiceException {
      IDataCursor cursor = pipeline.getCursor();
      String idValue = IDataUtil.getString(cursor, "id");
      try {
         String message = null;
         int nodeId = 0;

         if(null != idValue) {
            idValue = idValue.trim();
            if(idValue.length() > 0) {
               try {
                  nodeId = Integer.parseInt(idValue);
               }
               catch(NumberFormatException e) {
                  message = "Invalid 'id' value: '" + idValue + "'.";
               }
            }
            else            //empty
               message = "Invalid 'id' value: '" + idValue + "'.";
         }
         else
            message = "Missing mandatory parameter: 'id'.";

         // The id is checked before the session is looked up, so a missing or malformed id only
         // produces a message and never throws.
         if(null == message) {
            //locate state object in current session
            Session session = Service.getSession();
            if(null == session)
               throw new ServiceException("Paging requires a active Session.");
            BrowsingState state = (BrowsingState) session.get(KEY_BROWSINGSTATE);
            if(null == state)
               throw new ServiceException("BrowsingState object is missing from Session.");

            //get the service node
            if(nodeId > 0 && nodeId <= state.serviceNodes.length) {
               //!!!TODO: use BSScriptHelper to render the details also?  If not,
               // maybe handle here all the generic processing and unlicensed only
               // in script helper.
               ServiceDetail detail = state.serviceNodes[nodeId-1];
               // Zero and negative ids give the out-of-range message. Node id N is read from index
               // N-1, following the numbering in generateInvocationScript.
               IDataUtil.put(cursor, "pn", detail.packageName);

               IDataUtil.put(cursor, "cc", "" + detail.callCount);
               IDataUtil.put(cursor, "ec", "" + detail.exceptionCount);
               IDataUtil.put(cursor, "ac", "" + detail.aggregatedCount);
               IDataUtil.put(cursor, "oce", ValueHelper.getTrimmedTime(new Time(detail.ownElapsedTime)));
               // CPU times arrive in nanoseconds while elapsed times are used directly. Dividing
               // by 1,000,000.0 and rounding brings CPU time to the same scale, so 2,500,000 ns
               // becomes 3.
               IDataUtil.put(cursor, "ocs", ValueHelper.getTrimmedTime(new Time(Math.round(detail.ownSpentTime/1000000.0))));
               IDataUtil.put(cursor, "wce", ValueHelper.getTrimmedTime(new Time(detail.withChildrenElapsedTime)));
               IDataUtil.put(cursor, "wcs", ValueHelper.getTrimmedTime(new Time(Math.round(detail.withChildrenSpentTime/1000000.0))));

               // The four min/max fields are left out of the pipeline, not set to 0, when the
               // invocation did not carry them.
               if(detail.hasWithChildrenMinMax) {
                  IDataUtil.put(cursor, "wcemn", ValueHelper.getTrimmedTime(new Time(detail.withChildrenElapsedTimeMin)));
                  IDataUtil.put(cursor, "wcemx", ValueHelper.getTrimmedTime(new Time(detail.withChildrenElapsedTimeMax)));
                  IDataUtil.put(cursor, "wcsmn", ValueHelper.getTrimmedTime(new Time(Math.round(detail.withChildrenSpentTimeMin/1000000.0))));
                  IDataUtil.put(cursor, "wcsmx", ValueHelper.getTrimmedTime(new Time(Math.round(detail.withChildrenSpentTimeMax/1000000.0))));
               }
            }
            else
               message = "'id' out of range: '" + nodeId + "'.";
         }

         if(null != message)
            IDataUtil.put(cursor, "message", message);
      }
      finally {
         cursor.destroy();
      }
   }


   //---------------------------------------------------------------------------
   // paging methods
   //---------------------------------------------------------------------------

   /**
    * Utility method to set the paging fields for a given state object
    * and requested page.
    */
   private static void setPaging(IDataCursor cursor, BrowsingState state, int pageNumber) {
      // pageCount and pageNumber are returned as strings and the flags as Booleans. With pageCount
      // 0, isPaging and hasNextPage are both false.
      IDataUtil.put(cursor, "pageCount",  "" + state.pageCount);
      IDataUtil.put(cursor, "pageNumber", "" + pageNumber);
      IDataUtil.put(cursor, "isPaging",   new Boolean(state.pageCount > 1));
      IDataUtil.put(cursor, "hasPreviousPage", new Boolean(pageNumber > 1));
      IDataUtil.put(cursor, "hasNextPage",     new Boolean(pageNumber < state.pageCount));
   }

   /**
    * Utility method to render the script for a given page number: the script
    * heading, the rows of the nodes on that page and the script trailing.
    * Returns an empty buffer when there are no pages.
    */
   private static StringBuffer renderPageScript(BrowsingState state, int pageNumber) {
      StringBuffer buffer = new StringBuffer();
      // With no root invocations there are no page tops and the result is empty, without even the
      // heading or trailing.
      if(null != state.pageTopNodeIds && state.pageTopNodeIds.length > 0) {
         // Page tops are 1-based node ids in increasing order. Page p covers indexes from its top
         // id minus 1 up to, but not including, the next top id minus 1, and the last page runs to
         // the end. With tops [1, 6], page 1 renders indexes 0 to 4 and page 2 index 5 onward.
         // pageNumber must be 1..pageCount, and callers check that.
         int first = state.pageTopNodeIds[pageNumber - 1].intValue() - 1;  //minus 1 is to transform ID into index
         int last = state.serviceNodes.length;
         if(pageNumber < state.pageCount)
            last = state.pageTopNodeIds[pageNumber].intValue() - 1;

         // Heading and trailing wrap every page, so each page is a whole script that declares the
         // variables, builds the tree object and writes it. A row on a later page can still name a
         // parent id from an earlier page.
         buffer.append(state.scriptHeading);
         for(int i = first; i < last; ++i) {
            buffer.append(state.serviceNodes[i].scriptRow);
         } //endfor
         buffer.append(state.scriptTrailing);
      }
      return buffer;
   }


   /**
    * Generates the script rows for a list of invocations under the given parent
    * node, starting a new page whenever more than pageSize nodes were added
    * since the top of the current page.
    *
    * @return the last node id used.
    */
   private static int generateInvocationListScript(ServiceDetail parent, IData[] invocations, ScriptBuildingState state) {
      //store current node id to recycle every loop
      int nodeId = parent.nodeId;
      // The page length is measured from the parent's id, not from the top of the page in
      // progress. A break found here is not seen by the enclosing list. Breaks are checked only
      // between siblings, so a page ends after the whole subtree of the current sibling and can
      // hold more than pageSize rows.
      int pageTopId = parent.nodeId;
      for(int i = 0; i < invocations.length; ++i) {
         //check if we are done with page, so we start a new one
         if(null != invocations[i]) {
            // With pageSize 2 and root invocations A, B (children C, D, E) and F, ids run A=1,
            // B=2, C=3, D=4, E=5. Before F, 5 - 0 > 2, so addPage(5) records 6 as a new top and F
            // gets 6. Page tops are [1, 6]: page 1 has five rows and page 2 has one.
            // Like parent.nodeId for the first page, pageTopId stays the id just before the top.
            if(nodeId - pageTopId > state.pageSize)
               pageTopId = state.addPage(nodeId) - 1;

            // The returned id is the last one used in this invocation's subtree, so the next
            // sibling continues numbering after it.
            nodeId = generateInvocationScript(parent, nodeId, invocations[i], state);
         }
      }
      return nodeId;
   }

   /**
    * Generates the script row for one invocation and, recursively, for its
    * child invocations.
    *
    * @return the last node id used.
    */
   private static int generateInvocationScript(ServiceDetail parent, int lastNodeId, IData invocation, ScriptBuildingState state) {
      int nodeId = lastNodeId;
      //give service node a new id
      ++nodeId;
      ServiceDetail detail = newServiceDetail(nodeId);

      //process current node
      IDataCursor cursor = invocation.getCursor();

      //get useful data from invocation
      detail.packageName = IDataUtil.getString(cursor, "PackageName");
      detail.serviceName = IDataUtil.getString(cursor, "ServiceName");
      // Each of these keys must hold a Long. A missing one makes longValue() throw
      // NullPointerException, which aborts the whole tree.
      detail.callCount = ((Long) IDataUtil.get(cursor, "CallCount")).longValue();
      detail.exceptionCount = ((Long) IDataUtil.get(cursor, "ExceptionCount")).longValue();
      detail.ownElapsedTime = ((Long) IDataUtil.get(cursor, "OwnElapsedMillis")).longValue();
      detail.ownSpentTime = ((Long) IDataUtil.get(cursor, "OwnCPUNanos")).longValue();
      detail.withChildrenElapsedTime = ((Long) IDataUtil.get(cursor, "WithChildrenElapsedMillis")).longValue();
      detail.withChildrenSpentTime = ((Long) IDataUtil.get(cursor, "WithChildrenCPUNanos")).longValue();

      detail.isUnlicensed = IDataUtil.getBoolean(cursor, "IsUnlicensed");
      // The presence of WithChildrenElapsedMillisMin alone decides whether all four min/max values
      // are read, so the four must come together.
      detail.hasWithChildrenMinMax = IDataUtil.get(cursor, "WithChildrenElapsedMillisMin") != null;
      if(detail.hasWithChildrenMinMax) {
         detail.withChildrenElapsedTimeMin = ((Long) IDataUtil.get(cursor, "WithChildrenElapsedMillisMin")).longValue();
         detail.withChildrenElapsedTimeMax = ((Long) IDataUtil.get(cursor, "WithChildrenElapsedMillisMax")).longValue();
         detail.withChildrenSpentTimeMin = ((Long) IDataUtil.get(cursor, "WithChildrenCPUNanosMin")).longValue();
         detail.withChildrenSpentTimeMax = ((Long) IDataUtil.get(cursor, "WithChildrenCPUNanosMax")).longValue();
      }
      // AggregatedCount is read only for unlicensed nodes and stays 0 for the rest.
      if(detail.isUnlicensed)
         detail.aggregatedCount = ((Long) IDataUtil.get(cursor, "AggregatedCount")).longValue();

      //get children list
      IData[] children = IDataUtil.getIDataArray(cursor, "ChildInvocations");

      //-------------------------------------------
      //handle node right here
      //-------------------------------------------
      String iconName = state.scriptHelper.getIconVariableName(detail.serviceName, detail.isUnlicensed);

      //prepare tool-tip string for node
      String elapsed = ValueHelper.getTrimmedTime(new Time(detail.withChildrenElapsedTime));
      // The tooltip carries its own quotes and is appended to the row as-is.
      StringBuffer tooltip = new StringBuffer("'Called ")
         .append(detail.callCount)
         .append(" time");
      // The plural is used for any count other than 1, including 0.
      if(detail.callCount != 1) tooltip.append('s');
      tooltip.append(", taking ")
         .append(elapsed)
         .append('\'');

      //handle false root segments, and service nodes with exceptions
      BSScriptHelper.OverlayState overlayState = state.scriptHelper.getOverlayState();
      String callingServiceName = null;
      if(parent.nodeId == SERVERNODE_ID)
         callingServiceName = IDataUtil.getString(cursor, "CallingServiceName");
      cursor.destroy();
      // Only children of the server node can be marked as false roots. Both flags are set on every
      // call before the overlay variable is chosen, so no earlier node's flags carry over if the
      // helper reuses one state object.
      overlayState.setFalseRoot(null != callingServiceName);
      overlayState.setWithExceptions(detail.exceptionCount > 0);

      //compose row script
      StringBuffer row = detail.scriptRow;

      //node_id, parentNode, name, url, tooltip, onclick handler,
      //   icon, iconOpen, overlays
      row.append(state.treeObjectName).append(".add(")
         .append(nodeId).append(',')
         .append(parent.nodeId).append(',')
         .append("'").append(escapeScriptString(detail.serviceName)).append("',")
         .append("u1+").append(nodeId).append(',')
         .append(tooltip).append(",")
         .append("f1").append(',')
         .append(iconName).append(',')
         .append(iconName).append(", ")
         .append(state.scriptHelper.getOverlayArrayVariableName(overlayState.getOverlayState()))
         .append(");")
         .append(state.EOL);

      // Nodes are added before their children, in the same order ids are handed out, so node id N
      // always sits at serviceNodes[N-1]. renderPageScript and getServiceDetails both rely on that
      // index.
      state.serviceNodes.add(detail);

      //make node to register itself with his parent
      parent.addChildId(nodeId);

      //iterate for each child
      if(null != children) {
         // An empty child array is treated like having no children.
         if(children.length > 0)
            nodeId = generateInvocationListScript(detail, children, state);
      }

      return nodeId;
   }


   /**
    * Escapes a value for use inside a quoted javascript string literal.
    */
   private static String escapeScriptString(String value) {
      // A null value returns null, which StringBuffer.append writes as the text null inside the
      // quotes.
      if(null == value)
         return null;
      StringBuffer out = new StringBuffer(value.length());
      for(int i = 0; i < value.length(); ++i) {
         char c = value.charAt(i);
         // For example, a'b<c becomes a\'b\x3Cc.
         switch(c) {
            case '\\': out.append("\\\\"); break;
            case '\'': out.append("\\'"); break;
            case '"':  out.append("\\\""); break;
            case '\n': out.append("\\n"); break;
            case '\r': out.append("\\r"); break;
            // <, > and & become hex escapes so the value cannot close a script element or start
            // markup when the script sits in a page. The script still reads the same characters.
            case '<':  out.append("\\x3C"); break;
            case '>':  out.append("\\x3E"); break;
            case '&':  out.append("\\x26"); break;
            // U+2028 and U+2029 are line terminators in older JavaScript and would end the string
            // literal if left raw.
            case '\u2028': out.append("\\u2028"); break;
            case '\u2029': out.append("\\u2029"); break;
            default:   out.append(c);
         }
      }
      return out.toString();
   }


   //---------------------------------------------------------------------------
   // private inner classes
   //---------------------------------------------------------------------------

   /**
    * Utility method that gets a new ServiceDetail object.
    *
    * @param nodeId id of the new node
    * @return the new ServiceDetail
    */
   private static ServiceDetail newServiceDetail(int nodeId) {
      return _instance.new ServiceDetail(nodeId);
   }

   /**
    * This object encapsulates the details of a service invocation node.
    */
   private class ServiceDetail {
      //-------------------------------------------
      // public instance variables
      //-------------------------------------------
      public int nodeId           = 0;
      public String packageName   = null;
      public String serviceName   = null;
      public long callCount       = 0;
      public long exceptionCount  = 0;
      public long ownElapsedTime  = 0;
      public long ownSpentTime    = 0;

      //these values are cumulative from all the children including
      //this node.  There are deltas between these values and the
      //"own" values, which represents the expenditure due to
      //leaf children of each node
      public long withChildrenElapsedTimeMin = 0;
      public long withChildrenElapsedTimeMax = 0;
      public long withChildrenSpentTimeMin   = 0;
      public long withChildrenSpentTimeMax   = 0;
      public long withChildrenElapsedTime    = 0;
      public long withChildrenSpentTime      = 0;

      //there is additional data stored for unlicensed nodes
      public long aggregatedCount = 0;
      public boolean hasWithChildrenMinMax = false;
      public boolean isUnlicensed = false;
      //this list is created only for nodes with children
      public Vector childrenIdList = null;    //of type "[1..n] of Integer".
      //saved here so we return the generated script row
      //transparently to the caller
      public StringBuffer scriptRow = new StringBuffer();

      //-------------------------------------------
      // methods
      //-------------------------------------------
      public ServiceDetail(int nodeId) {
         this.nodeId = nodeId;
      }

      public void addChildId(int childId) {
         if(null == childrenIdList)
            childrenIdList = new Vector();
         childrenIdList.add(new Integer(childId));
      }

   }

   /**
    * This object encapsulates the state for the tree of service invocations.
    */
   private class ScriptBuildingState {
      public int topNodeId = 0;

      //-------------------------------------------
      // public instance variables
      //-------------------------------------------
      //the requested page size
      public int pageSize           = 1000;
      public StringBuffer scriptHeading  = new StringBuffer();
      public StringBuffer scriptTrailing = new StringBuffer();
      public Vector serviceNodes    = new Vector();
      public Vector pageTopNodeIds  = new Vector();  //list of integers with the top Node IDs, one per page
      public String sampleKey       = null;
      public String serverName      = null;
      public Date sampleBeginTime   = null;
      public Date sampleEndTime     = null;
      public String treeObjectName  = null;
      public BSScriptHelper scriptHelper = null;
      public String EOL  = AbstractTreeScriptHelper.EOL;                           //points to current scripter end-of-line

      //-------------------------------------------
      // methods
      //-------------------------------------------
      public ScriptBuildingState(int pageSize) {
         this.pageSize = pageSize;
      }

      // registers the node after the given id as the top of a new page
      public int addPage(int nodeId) {
         // The id is pre-incremented: addPage(5) records 6, the next id to be handed out, and
         // returns it as the new page top.
         pageTopNodeIds.add(new Integer(++nodeId));
         return nodeId;
      }

      public int getPageCount() {
         return pageTopNodeIds.size();
      }
   }

   /**
    * This object encapsulates the state info for the browsing sample.
    */
   private class BrowsingState {
      //-------------------------------------------
      // public instance variables
      //-------------------------------------------
      public int pageSize = 1000;
      public int pageCount = 1;
      //object code heading
      public StringBuffer scriptHeading = new StringBuffer();
      //object code trailing
      public StringBuffer scriptTrailing = new StringBuffer();
      public String sampleKey       = null;
      public String serverName      = null;
      public Date sampleBeginTime   = null;
      public Date sampleEndTime     = null;
      //!!!TODO: range-index array consistency check
      public ServiceDetail [] serviceNodes = null;
      /**
       * Holds one increasing, 1-based node id per page, and its length equals pageCount.
       */
      public Integer [] pageTopNodeIds    = null;
   }

}
