/*
 * Builds a paged JavaScript script that draws a dTree of one profiler sample: a server node, one
 * node per running thread, and the nested service invocations under each thread.
 * generateTreeScript walks the source record depth first. It gives every thread and invocation a
 * sequential node id and a prebuilt script row, and records where each page starts. It then stores
 * the result as a BrowsingState in the user session and renders page 1. Later calls with a
 * pageNumber, and the getServerFormattedDetails and getServiceDetails lookups, read only that
 * session state, so the first, unpaged call must run in the same session before them.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.oblano.amabr.util.Time;
import com.oblano.wm.is.profiler.ui.AbstractTreeScriptHelper;
import com.oblano.wm.is.profiler.ui.BRSScriptHelper;
import com.oblano.wm.is.profiler.ui.ValueHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

 final public class browseRunningServices
{
    /**
     * Enclosing object for every ScriptBuildingState, BrowsingState and ServiceDetail created
     * here; those inner classes are not static, so creating one needs an instance of this class.
     */
    static final browseRunningServices _instance = new browseRunningServices ();

    static browseRunningServices _newInstance   () { return new browseRunningServices (); }

    static browseRunningServices _cast          (Object o) { return (browseRunningServices)o; }

    // ---( internal implementation )---

    private static final int    ROOT_ID        = -1;
    /**
     * Parent id written into each thread row, so threads hang directly under the server node,
     * which generateTreeScript numbers 0 by incrementing the root id -1.
     */
    private static final int    SERVERNODE_ID  =  0;
    /**
     * Session key under which the last built BrowsingState is stored and from which paging and
     * detail lookups read it; each new build replaces the previous one.
     */
    private static final String KEY_BROWSINGSTATE = "BrowsingState";



/**
 * Runs in one of two modes, chosen by whether pageNumber is present: with it, re-renders a page of
 * the tree kept in the session; without it, builds the whole tree from source and config. Both
 * modes put script, pageCount and pageNumber into the pipeline. Any failure, including the
 * ServiceExceptions raised inside, is wrapped in a new ServiceException, and the pipeline cursor
 * is destroyed in every case.
 */
public static final void generateTreeScript (IData pipeline) throws ServiceException {

    IDataCursor pipelineCursor = pipeline.getCursor ();
    Integer pageNumber = (Integer) IDataUtil.get (pipelineCursor, "pageNumber");
    try {
      if (null != pageNumber) {
        // Render another page from the state kept in the session
        Values session = Service.getSession ();
        if (null == session) {
          throw new ServiceException ("Paging requires a active Session.");
        }
        BrowsingState browsingState = (BrowsingState) session.get (KEY_BROWSINGSTATE);
        if (null == browsingState) {
          throw new ServiceException ("BrowsingState object is missing from Session.");
        }
        // The range check below keeps renderPageScript from indexing past pageTopNodeIds; for
        // example, page 3 of a 2-page state is rejected.
        int page = pageNumber;
        if (page < 1 || page > browsingState.pageCount) {
          throw new ServiceException ("Invalid page number: " + page);
        }
        IDataUtil.put (pipelineCursor, "script", renderPageScript (browsingState, page).toString ());
        setPaging (pipelineCursor, browsingState, page);
      } else {
        IData source = IDataUtil.getIData (pipelineCursor, "source");
        IData config = IDataUtil.getIData (pipelineCursor, "config");
        // If either record is missing, nothing is written to the pipeline and no state is stored.
        if (source != null && config != null) {
          IDataCursor configCursor = config.getCursor ();
          String treeObjectName = IDataUtil.getString (configCursor, "objectName");
          String serverPageURL = IDataUtil.getString (configCursor, "serverPageURL");
          String servicePageURL = IDataUtil.getString (configCursor, "servicePageURL");
          String imagesFolder = IDataUtil.getString (configCursor, "imagesFolder");
          // Defaults to 1000 when the key is absent; generateInvocationListScript compares against
          // this value to decide where pages break.
          int pageSize = IDataUtil.getInt (configCursor, "pageSize", 1000);
          configCursor.destroy ();

          IDataCursor sourceCursor = source.getCursor ();
          // Heading, trailing and per-node rows are collected separately so that every page can
          // later be framed by the same heading and trailing.
          ScriptBuildingState scriptState = _instance.new ScriptBuildingState (pageSize);
          scriptState.scriptHelper = new BRSScriptHelper ();
          scriptState.treeObjectName = treeObjectName;

          int currentNodeId = ROOT_ID;
          StringBuffer heading = scriptState.scriptHeading;
          scriptState.scriptHelper.renderVariableNameDeclarations (heading);
          // Produces var u1='<servicePageURL>?id='; so each service row's link u1+id opens the
          // detail page for that node id.
          heading.append ("var u1='").append (getXMLEncoded (servicePageURL)).append ("?id='").append (';').append (scriptState.EOL);
          // f1 is passed as the link target of every row added below.
          heading.append ("var f1='bs_detail';").append (scriptState.EOL);
          heading.append (treeObjectName).append ("=new dTree('").append (treeObjectName).append ("');").append (scriptState.EOL);
          heading.append (treeObjectName).append (".setImagesFolder('").append (getXMLEncoded (imagesFolder)).append ("');")
                 .append (scriptState.EOL);

          int parentNodeId = currentNodeId;
          // The server node takes id 0 under the root id -1; every later id counts up from 0.
          int serverNodeId = ++currentNodeId;

          scriptState.sampleKey = IDataUtil.getString (sourceCursor, "SampleKey");
          scriptState.serverName = IDataUtil.getString (sourceCursor, "ServerName");
          scriptState.sampleBeginTime = (Date) IDataUtil.get (sourceCursor, "SampleBeginTime");
          scriptState.sampleEndTime = (Date) IDataUtil.get (sourceCursor, "SampleEndTime");

          // The server row lives in the heading, not in serviceNodes, so it appears on every page
          // and getServiceDetails never finds id 0.
          heading.append (treeObjectName).append (".add(").append (serverNodeId).append (',').append (parentNodeId).append (",'")
                 .append (getXMLEncoded (scriptState.serverName)).append ("','").append (getXMLEncoded (serverPageURL))
                 .append ("?id=").append (serverNodeId)
                 .append ("','").append (getXMLEncoded (scriptState.sampleKey)).append ("',f1);").append (scriptState.EOL);

          IData [] runningThreads = IDataUtil.getIDataArray (sourceCursor, "RunningThreads");
          if (runningThreads != null && runningThreads.length > 0) {
            // The first page starts at id 1, the first thread node, since addPage records
            // currentNodeId + 1. A page is added only when threads exist, so an empty sample gives
            // pageCount 0 and an empty script.
            scriptState.addPage (currentNodeId);
            // lastNodeId holds the highest id handed out so far, so the next node gets lastNodeId
            // + 1 and ids stay dense from 1 upward; serviceNodes index i then holds node i + 1.
            int lastNodeId = currentNodeId;
            for (int i=0; i<runningThreads.length; ++i) {
              // A null thread entry is skipped without consuming an id.
              if (runningThreads [i] != null) {
                IDataCursor threadCursor = runningThreads [i].getCursor ();
                String threadName = IDataUtil.getString (threadCursor, "Name");
                // Wrapped in a one-element array so the shared list walker can handle it; a
                // missing root invocation becomes a null element, which that walker skips.
                IData [] rootInvocations = { IDataUtil.getIData (threadCursor, "RootInvocation") };
                ++lastNodeId;
                // Thread nodes carry no statistics, so a detail lookup on a thread returns zero
                // counts and times.
                ServiceDetail threadNode = newServiceDetail (lastNodeId);
                threadNode.scriptRow.append (scriptState.treeObjectName).append (".add(").append (threadNode.nodeId)
                          .append (",").append (SERVERNODE_ID).append (",'").append (getXMLEncoded (threadName))
                          .append ("','','',f1,").append (scriptState.scriptHelper.getThreadIconVarName ())
                          .append (',').append (scriptState.scriptHelper.getThreadIconVarName ()).append (");")
                          .append (scriptState.EOL);
                scriptState.serviceNodes.add (threadNode);
                // Recorded so generateInvocationScript can tell which rows are the thread's direct
                // children, the only rows for which CallingServiceName is read.
                scriptState.currentThreadNodeId = threadNode.nodeId;
                // Adds the whole call tree under this thread in depth-first order and returns the
                // highest id it used, so the next thread's id continues from there.
                lastNodeId = generateInvocationListScript (threadNode, rootInvocations, scriptState);
                threadCursor.destroy ();
              }
            }
          }

          StringBuffer trailing = scriptState.scriptTrailing;
          trailing.append (treeObjectName).append (".icon.root='images/tree_server.gif';").append (scriptState.EOL);
          trailing.append ("document.write(").append (treeObjectName).append (");").append (scriptState.EOL);
          sourceCursor.destroy ();

          // Only what rendering and later lookups need is copied into the session object; the
          // build state itself is not kept.
          BrowsingState browsingState = _instance.new BrowsingState ();
          browsingState.pageSize = scriptState.pageSize;
          browsingState.pageCount = scriptState.getPageCount ();
          browsingState.scriptHeading = scriptState.scriptHeading;
          browsingState.scriptTrailing = scriptState.scriptTrailing;
          // Vectors become arrays so renderPageScript and getServiceDetails can index pages and
          // nodes directly.
          browsingState.pageTopNodeIds = (Integer []) scriptState.pageTopNodeIds.toArray (new Integer [0]);
          browsingState.serviceNodes = (ServiceDetail []) scriptState.serviceNodes.toArray (new ServiceDetail [0]);
          browsingState.sampleKey = scriptState.sampleKey;
          browsingState.serverName = scriptState.serverName;
          browsingState.sampleBeginTime = scriptState.sampleBeginTime;
          browsingState.sampleEndTime = scriptState.sampleEndTime;

          IDataUtil.put (pipelineCursor, "script", renderPageScript (browsingState, 1).toString ());
          setPaging (pipelineCursor, browsingState, 1);

          // Without a session the first page is still returned, but later paging and detail calls
          // throw because no state was stored.
          Session session = Service.getSession ();
          if (null != session) {
            session.put (KEY_BROWSINGSTATE, browsingState);
          }
        }
      }
    } catch (Exception e) {
      throw new ServiceException (e);
    } finally {
      pipelineCursor.destroy ();
    }
}



/**
 * Returns the sample key, server name, and begin and end times of the last built tree, with the
 * times formatted by the caller's SimpleDateFormat mask. Unlike generateTreeScript, this method
 * does not wrap exceptions; they pass out unchanged.
 */
public static final void getServerFormattedDetails (IData pipeline) throws ServiceException {

    IDataCursor pipelineCursor = pipeline.getCursor ();
    try {
      Values session = Service.getSession ();
      if (null == session) {
        throw new ServiceException ("Paging requires a active Session.");
      }
      BrowsingState browsingState = (BrowsingState) session.get (KEY_BROWSINGSTATE);
      if (null == browsingState) {
        throw new ServiceException ("BrowsingState object is missing from Session.");
      }
      String dateFormatMask = IDataUtil.getString (pipelineCursor, "dateFormatMask");
      DateFormat format = new SimpleDateFormat (dateFormatMask);
      IDataUtil.put (pipelineCursor, "sk", browsingState.sampleKey);
      IDataUtil.put (pipelineCursor, "sn", browsingState.serverName);
      IDataUtil.put (pipelineCursor, "sbt", format.format (browsingState.sampleBeginTime));
      IDataUtil.put (pipelineCursor, "set", format.format (browsingState.sampleEndTime));
    } finally {
      pipelineCursor.destroy ();
    }
}



/**
 * Looks up one node of the stored tree by the numeric id carried in its page link and writes its
 * statistics as strings. Missing, blank, non-numeric and out-of-range ids are reported through the
 * message output instead of an exception; only a missing session or missing state throws.
 */
public static final void getServiceDetails (IData pipeline) throws ServiceException {

    IDataCursor pipelineCursor = pipeline.getCursor ();
    String id = IDataUtil.getString (pipelineCursor, "id");
    try {
      String message = null;
      int nodeId = 0;
      // For example, ' 12 ' is trimmed and parsed to 12, while '' or 'x' sets the message and
      // skips the lookup.
      if (null != id) {
        String trimmedId = id.trim ();
        if (trimmedId.length () > 0) {
          try {
            nodeId = Integer.parseInt (trimmedId);
          } catch (NumberFormatException e) {
            message = "Invalid 'id' value: '" + trimmedId + "'.";
          }
        } else {
          message = "Invalid 'id' value: '" + trimmedId + "'.";
        }
      } else {
        message = "Missing mandatory parameter: 'id'.";
      }

      if (null == message) {
        Values session = Service.getSession ();
        if (null == session) {
          throw new ServiceException ("Paging requires a active Session.");
        }
        BrowsingState browsingState = (BrowsingState) session.get (KEY_BROWSINGSTATE);
        if (null == browsingState) {
          throw new ServiceException ("BrowsingState object is missing from Session.");
        }
        // Ids are dense from 1, so node n sits at index n - 1; id 0, the server node, falls
        // outside this range and gets the out-of-range message.
        if (nodeId >= 1 && nodeId <= browsingState.serviceNodes.length) {
          ServiceDetail detail = browsingState.serviceNodes [nodeId - 1];
          IDataUtil.put (pipelineCursor, "pn", detail.packageName);
          IDataUtil.put (pipelineCursor, "cc", "" + detail.callCount);
          IDataUtil.put (pipelineCursor, "ec", "" + detail.exceptionCount);
          IDataUtil.put (pipelineCursor, "ac", "" + detail.aggregatedCount);
          IDataUtil.put (pipelineCursor, "oce", ValueHelper.getTrimmedTime (new Time (detail.ownElapsedTime)));
          // CPU figures are stored in nanoseconds; dividing by 1E06 and rounding gives
          // milliseconds, so 2,500,000 ns becomes 3.
          IDataUtil.put (pipelineCursor, "ocs",
                         ValueHelper.getTrimmedTime (new Time (Math.round (detail.ownSpentTime / 1E06))));
          IDataUtil.put (pipelineCursor, "wce", ValueHelper.getTrimmedTime (new Time (detail.withChildrenElapsedTime)));
          IDataUtil.put (pipelineCursor, "wcs",
                         ValueHelper.getTrimmedTime (new Time (Math.round (detail.withChildrenSpentTime / 1E06))));
          // These four keys are written only when the source carried min and max values, so
          // callers must treat them as optional.
          if (detail.hasWithChildrenMinMax) {
            IDataUtil.put (pipelineCursor, "wcemn",
                           ValueHelper.getTrimmedTime (new Time (detail.withChildrenElapsedTimeMin)));
            IDataUtil.put (pipelineCursor, "wcemx",
                           ValueHelper.getTrimmedTime (new Time (detail.withChildrenElapsedTimeMax)));
            IDataUtil.put (pipelineCursor, "wcsmn",
                           ValueHelper.getTrimmedTime (new Time (Math.round (detail.withChildrenSpentTimeMin / 1E06))));
            IDataUtil.put (pipelineCursor, "wcsmx",
                           ValueHelper.getTrimmedTime (new Time (Math.round (detail.withChildrenSpentTimeMax / 1E06))));
          }
          // A running time exists only for invocations that are still on the stack.
          if (detail.isOnStack) {
            IDataUtil.put (pipelineCursor, "re",
                           ValueHelper.getTrimmedTime (new Time (detail.runningInstanceElapsedTime)));
          }
        } else {
          message = "'id' out of range: '" + nodeId + "'.";
        }
      }

      if (null != message) {
        IDataUtil.put (pipelineCursor, "message", message);
      }
    } finally {
      pipelineCursor.destroy ();
    }
}



/**
 * Mutable state for one build, passed through the recursive walk; serviceNodes grows in node-id
 * order and pageTopNodeIds holds the first node id of each page.
 */
private class ScriptBuildingState
{
    public int                  topNodeId       = 0; 
    public int                  pageSize        = 1000; 
    public StringBuffer         scriptHeading   = new StringBuffer ();
    public StringBuffer         scriptTrailing  = new StringBuffer ();
    public Vector               serviceNodes    = new Vector (); 
    public Vector               pageTopNodeIds  = new Vector (); 
    public String               sampleKey       = null;   
    public String               serverName      = null;   
    public Date                 sampleBeginTime = null;   
    public Date                 sampleEndTime   = null;   
    public String               treeObjectName  = null;   
    public BRSScriptHelper      scriptHelper    = null;
    public String               EOL             = AbstractTreeScriptHelper.EOL;
    public int                  currentThreadNodeId = 0;

    public ScriptBuildingState (int pageSize)
    {
        this.pageSize = pageSize;
    }
    
    /**
     * Records nodeId + 1 as the top of a new page and returns it; addPage(0), for example, records
     * 1. Callers pass the last id already used, so the page begins at the next node.
     */
    public int addPage ( int nodeId)
    {
        this.pageTopNodeIds.add (new Integer (++nodeId));
        return nodeId;
    }
    
    public int getPageCount () { return this.pageTopNodeIds.size(); }
}

/**
 * Snapshot of a finished build kept in the session; pageTopNodeIds[i] is the first node id of page
 * i + 1 and serviceNodes[n - 1] is node n.
 */
private class BrowsingState
{
    public int                  pageSize        = 1000; 
    public int                  pageCount       = 1; 
    public StringBuffer         scriptHeading   = new StringBuffer ();
    public StringBuffer         scriptTrailing  = new StringBuffer ();
    public String               sampleKey       = null;   
    public String               serverName      = null;   
    public Date                 sampleBeginTime = null;   
    public Date                 sampleEndTime   = null;   
    public ServiceDetail []     serviceNodes    = null; 
    public Integer []                 pageTopNodeIds  = null; 
}


/**
 * Statistics and prebuilt script row of one tree node. Elapsed times are in milliseconds and spent
 * times in CPU nanoseconds, as read from the source. The min and max fields hold meaningful values
 * only when hasWithChildrenMinMax is set.
 */
private class ServiceDetail
{
    public int          nodeId                      = 0; 
    public String       packageName                 = null;   
    public String       serviceName                 = null;   
    public long         callCount                   = 0; 
    public long         exceptionCount              = 0; 
    public long         ownElapsedTime              = 0; 
    public long         ownSpentTime                = 0; 
    public long         withChildrenElapsedTimeMin  = 0;
    public long         withChildrenElapsedTimeMax  = 0;
    public long         withChildrenSpentTimeMin    = 0;
    public long         withChildrenSpentTimeMax    = 0;
    public long         withChildrenElapsedTime     = 0; 
    public long         withChildrenSpentTime       = 0; 
    public long         aggregatedCount             = 0; 
    public long         runningInstanceElapsedTime  = 0; 
    public boolean      hasWithChildrenMinMax       = false;
    public boolean      isUnlicensed                = false;
    public boolean      isOnStack                   = false;
    public boolean      isAtTopOfStack              = false;
    public Vector       childrenIdList              = null;
    public StringBuffer scriptRow                   = new StringBuffer ();

    public ServiceDetail (int nodeId) { this.nodeId = nodeId; }
    
    /**
     * The list is created on first use, so a node with no children keeps a null list.
     */
    public void addChildId (int childId)
    {
        if (null == this.childrenIdList)
            this.childrenIdList = new Vector ();
        this.childrenIdList.add (new Integer (childId));
    }
}




/**
 * Replaces characters that would end or break a single-quoted script string or the surrounding
 * markup with character references; the last two are the Unicode line and paragraph separators,
 * which JavaScript treats as line ends. A null source returns null, which StringBuffer.append
 * writes as the text null.
 */
private static String getXMLEncoded (String source) {

  if (null == source) {
    return null;
  }
    char [] chars = source.toCharArray();
    StringBuffer encoded = new StringBuffer ();
    for (int i=0; i<chars.length; ++i) {
      char c = chars [i];
      switch (c) {
        case '&':
            encoded.append ("&amp;");
            break;
        case '<':
            encoded.append ("&lt;");
            break;
        case '>':
            encoded.append ("&gt;");
            break;
        case '\'':
            encoded.append ("&apos;");
            break;
        case '"':
            encoded.append ("&quot;");
            break;
        case '\\':
            encoded.append ("&#92;");
            break;
        case '\n':
            encoded.append ("&#10;");
            break;
        case '\r':
            encoded.append ("&#13;");
            break;
        case '\u2028':
            encoded.append ("&#8232;");
            break;
        case '\u2029':
            encoded.append ("&#8233;");
            break;
        default:
          encoded.append (c);
      }
    }
    return encoded.toString();
}



/**
 * Both values are written as strings, so pageCount 0 appears as "0".
 */
private static void setPaging (IDataCursor idc, BrowsingState state, int pageNumber) {

    IDataUtil.put (idc, "pageCount",  "" + state.pageCount);
    IDataUtil.put (idc, "pageNumber", "" + pageNumber);
}


    /**
     * Frames the rows of one page with the shared heading and trailing. A page covers nodes from
     * its top id up to the next page's top minus one, or up to the last node on the final page.
     * For example, with tops [1, 1008] and 1500 nodes, page 1 holds indices 0 to 1006 and page 2
     * holds 1007 to 1499. The caller must keep pageNumber between 1 and pageCount.
     */
    private static StringBuffer renderPageScript (BrowsingState browsingState, int pageNumber) {

    StringBuffer script = new StringBuffer ();

    // With no nodes the result is empty, without even the heading.
    if (( null == browsingState.pageTopNodeIds) || (browsingState.serviceNodes.length <= 0)) {
      return script;
    }
    
    int startNodeIndex = browsingState.pageTopNodeIds [pageNumber - 1].intValue() - 1; 
    int afterLastNodeIndex = browsingState.serviceNodes.length;
    if (pageNumber < browsingState.pageCount) {
      afterLastNodeIndex = browsingState.pageTopNodeIds [pageNumber].intValue() - 1;
    }
    
    script.append (browsingState.scriptHeading);
    for (int i = startNodeIndex; i<afterLastNodeIndex; ++i) {
      script.append (browsingState.serviceNodes [i].scriptRow);
    }
    script.append (browsingState.scriptTrailing);
    
    return script;
}



    /**
     * Adds each non-null invocation in one list, with its whole subtree, under parentService, and
     * starts new pages between siblings as the pageSize rule requires. Returns the last node id
     * allocated, or the parent's own id when nothing was added.
     */
    private static int generateInvocationListScript (ServiceDetail parentService, IData [] invocations, ScriptBuildingState scriptState) {

    int currentNodeId = parentService.nodeId;
    int currentPageNodeId = parentService.nodeId;

    for (int i=0; i<invocations.length; ++i) {

        if (invocations [i] != null) {

          // Start a new page once more than pageSize nodes have been added since the current page began
          if  ((currentNodeId-currentPageNodeId) > scriptState.pageSize) 
            {
              // The count is local to this list and starts at the parent's id. Pages therefore
              // break only between siblings, and a page can hold more than pageSize nodes. With
              // pageSize 1000 and parent id 5, the sibling that would follow node 1006 begins a
              // page whose top is 1007. A pageSize of 0 starts a page at every sibling after the
              // first.
              // As the parent's id is for the first page, currentPageNodeId is the id before the top.
              currentPageNodeId = scriptState.addPage (currentNodeId) - 1;
            }
            // The returned id is the last one in this sibling's subtree, so the next sibling's id
            // and the page-size count both continue from it.
            currentNodeId = generateInvocationScript (parentService, currentNodeId, invocations [i], scriptState);
        }
    }

    return currentNodeId;
}



    /**
     * Creates the node numbered nodeId + 1 for one invocation, fills its counters from the record
     * and builds its script row. The node is appended to serviceNodes before its children are
     * walked. Returns the last id used by the node or any of its descendants. Each counter is cast
     * to Long, so every counter key must be present with that type.
     */
    private static int generateInvocationScript (ServiceDetail parentService, int nodeId, IData invocation, ScriptBuildingState scriptState) {

    int childNodeId = ++nodeId;
    ServiceDetail child = newServiceDetail (childNodeId);

    IDataCursor idc = invocation.getCursor ();
    
    child.packageName = IDataUtil.getString (idc, "PackageName");
    child.serviceName = IDataUtil.getString (idc, "ServiceName");
    child.callCount = ((Long)IDataUtil.get (idc, "CallCount")).longValue();
    child.exceptionCount = ((Long)IDataUtil.get (idc, "ExceptionCount")).longValue();
    child.ownElapsedTime = ((Long)IDataUtil.get (idc, "OwnElapsedMillis")).longValue();
    child.ownSpentTime = ((Long)IDataUtil.get (idc, "OwnCPUNanos")).longValue();
    child.withChildrenElapsedTime = ((Long)IDataUtil.get (idc, "WithChildrenElapsedMillis")).longValue();
    child.withChildrenSpentTime = ((Long)IDataUtil.get (idc, "WithChildrenCPUNanos")).longValue();
    child.isUnlicensed = IDataUtil.getBoolean (idc, "IsUnlicensed");
    child.isOnStack = IDataUtil.getBoolean (idc, "IsOnStack");
    if (child.isOnStack) child.runningInstanceElapsedTime = ((Long)IDataUtil.get (idc, "RunningInstanceElapsedMillis")).longValue();
    child.isAtTopOfStack = IDataUtil.getBoolean (idc, "IsAtTopOfStack");
    // The presence of the elapsed minimum alone decides whether all four min and max values are
    // read.
    child.hasWithChildrenMinMax = (null != IDataUtil.get (idc, "WithChildrenElapsedMillisMin"));
    if (child.hasWithChildrenMinMax) {
      child.withChildrenElapsedTimeMin = ((Long)IDataUtil.get (idc, "WithChildrenElapsedMillisMin")).longValue();
      child.withChildrenElapsedTimeMax = ((Long)IDataUtil.get (idc, "WithChildrenElapsedMillisMax")).longValue();
      child.withChildrenSpentTimeMin = ((Long)IDataUtil.get (idc, "WithChildrenCPUNanosMin")).longValue();
      child.withChildrenSpentTimeMax = ((Long)IDataUtil.get (idc, "WithChildrenCPUNanosMax")).longValue();
    }

    // The aggregated count is read only for unlicensed invocations and stays 0 otherwise.
    if (child.isUnlicensed) {
        child.aggregatedCount = ((Long)IDataUtil.get (idc, "AggregatedCount")).longValue();
    }

    IData [] childInvocations = IDataUtil.getIDataArray (idc, "ChildInvocations");
    
    String serviceIconName = scriptState.scriptHelper.getIconVariableName (child.serviceName);
    String elapsedTimeString = ValueHelper.getTrimmedTime (new Time (child.withChildrenElapsedTime));
    
    // Builds the quoted title, for example 'Called 1 time, taking ...' or 'Called 3 times, taking
    // ...'; a callCount of 0 also takes the plural.
    StringBuffer statusString = new StringBuffer ("'Called ");
    statusString.append (child.callCount);
    statusString.append (" time");
    if (child.callCount != 1) {
      statusString.append ('s');
    }
    statusString.append (", taking ");
    statusString.append (elapsedTimeString);
    statusString.append ('\'');
    
    BRSScriptHelper.OverlayState overlayState = scriptState.scriptHelper.getOverlayState();
    String callingServiceName = null;
    // Only direct children of the current thread node read CallingServiceName, and the read has to
    // happen before the cursor is destroyed below.
    if (parentService.nodeId == scriptState.currentThreadNodeId) {
      callingServiceName = IDataUtil.getString (idc, "CallingServiceName"); 
    }
    idc.destroy();
    // A calling service name on a thread's first invocation sets the false-root overlay flag.
    overlayState.setFalseRoot (callingServiceName != null);
    overlayState.setWithExceptions (child.exceptionCount > 0);
    overlayState.setOnStack (child.isOnStack);
    if (child.isOnStack) {
      overlayState.setAtTopOfStack (child.isAtTopOfStack);
    }

    // Writes tree.add(id, parentId, 'name', u1+id, 'title', f1, icon, icon, overlays); u1+id
    // resolves to this node's detail page link.
    child.scriptRow.append (scriptState.treeObjectName);
    child.scriptRow.append (".add(");
    child.scriptRow.append (child.nodeId);
    child.scriptRow.append (",");
    child.scriptRow.append (parentService.nodeId);
    child.scriptRow.append (",'");
    child.scriptRow.append (getXMLEncoded (child.serviceName));
    child.scriptRow.append ("',u1+");
    child.scriptRow.append (childNodeId);
    child.scriptRow.append (",");
    child.scriptRow.append (statusString);
    child.scriptRow.append (",f1,");
    child.scriptRow.append (serviceIconName);
    child.scriptRow.append (',');
    child.scriptRow.append (serviceIconName);
    child.scriptRow.append (", ");    
    child.scriptRow.append (scriptState.scriptHelper.getOverlayArrayVariableName (overlayState.getOverlayState()));    
    child.scriptRow.append (");");    
    child.scriptRow.append (scriptState.EOL);    
    // Added before the children are walked, so the node sits at index id - 1, ahead of every
    // descendant.
    scriptState.serviceNodes.add (child);

    // Records the child link on the parent, whose childrenIdList is created lazily on the first
    // child.
    parentService.addChildId (childNodeId);

    if (null != childInvocations && childInvocations.length > 0) {
      // childNodeId becomes the last id in this subtree, which is what the caller continues
      // numbering from.
      childNodeId = generateInvocationListScript (child, childInvocations, scriptState);
    }

    return childNodeId;
}


    // --- <<IS-START-SHARED>> ---
// ---( internal utility methods )---

private static ServiceDetail newServiceDetail (int nodeId) { return _instance.new ServiceDetail (nodeId); }

// --- <<IS-END-SHARED>> ---
}
