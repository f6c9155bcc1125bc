/*
 * Writes a profiler snapshot taken from the service pipeline to a CSV file, with one quoted row
 * per service invocation. writeToFile reads the file name, optional directory, header flag and
 * snapshot document, then walks the "service-counters" invocation tree depth-first through
 * writeInvocations and writeInvocationRecord, which call each other. One NodeIdGenerator is shared
 * across the walk, so each row carries its own id and its parent's id, and the tree can be rebuilt
 * from the flat file. The four sample-wide values are read once and repeated on every row.
 */
package wia.issprofiler.export;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.StringOfItems;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class to_csv
{
    /**
     * Needed only because NodeIdGenerator is a non-static inner class, so creating one requires an
     * enclosing instance.
     */
    static final to_csv _instance = new to_csv();

    static to_csv _newInstance()
    {
        return new to_csv();
    }

    static to_csv _cast(Object object)
    {
        return (to_csv)object;
    }

    /**
     * Each writeToFile call creates a fresh generator, so ids restart at 0 in every exported file.
     */
    public class NodeIdGenerator
    {
        private int nextId;

        public int getNextId()
        {
            // Post-increment: the first call returns 0, the next returns 1, and so on.
            return(nextId++);
        }

        public NodeIdGenerator()
        {
            nextId = 0;
        }
    }


    public static final void writeToFile(com.wm.data.IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
    {
        // pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();

        try
        {
            String targetFileName = IDataUtil.getString(pipelineCursor, "targetFileName");
            // If targetFileName or snapshot is absent, nothing is written and no file is created.
            if (targetFileName != null)
            {
                boolean writeHeaders = IDataUtil.getBoolean(pipelineCursor, "withHeaders");
                IData snapshot = IDataUtil.getIData(pipelineCursor, "snapshot");
                if (snapshot != null)
                {
                    String targetDir = IDataUtil.getString(pipelineCursor, "dir");
                    FileOutputStream outCsvFile = null;
                    // When dir is given, it is created if missing and prefixed to the name.
                    // Otherwise the name is used as given.
                    if (targetDir != null)
                    {
                        File dir = new File(targetDir);
                        if (dir.exists() == false)
                        {
                            dir.mkdirs();
                        }
                        targetFileName = targetDir + File.separator + targetFileName;
                    }
                    try
                    {
                        // Opening the stream creates the file or truncates an existing one. If
                        // "service-counters" is missing below, the file is left empty.
                        outCsvFile = new FileOutputStream(targetFileName);
                        IDataCursor snapshotCursor = snapshot.getCursor();
                        IData serviceCountersDoc = IDataUtil.getIData(snapshotCursor, "service-counters");
                        if (serviceCountersDoc != null)
                        {
                            IDataCursor serviceCountersCursor = serviceCountersDoc.getCursor();
                            if (writeHeaders == true)
                            {
                                writeColumnHeaders(outCsvFile);
                            }
                            NodeIdGenerator idGen = _instance.new NodeIdGenerator();
                            // Values are stored in K_REC_COMMON_NAMES order so they land in header
                            // columns 3 to 6.
                            String[] commonValues = new String[K_REC_COMMON_NAMES.length];
                            for (int i = 0; i < commonValues.length; i++)
                            {
                                commonValues[i] = IDataUtil.getString(serviceCountersCursor, K_REC_COMMON_NAMES[i]);
                            }
                            // The root takes id 0 and gets no row of its own. Top-level
                            // invocations therefore get parent id 0 and ids starting at 1.
                            int parentNodeId = idGen.getNextId();
                            writeInvocations(parentNodeId, idGen, commonValues,
                                    IDataUtil.getIDataArray(serviceCountersCursor, "invocation"),
                                    outCsvFile);
                            serviceCountersCursor.destroy();
                        }
                        snapshotCursor.destroy();
                    }
                    finally
                    {
                        // Closing in finally releases the file even when a write throws partway
                        // through.
                        if (outCsvFile != null)
                        {
                            outCsvFile.close();
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // Any failure, including an IOException, is rethrown as a ServiceException that
            // carries only the original message.
            throw new com.wm.app.b2b.server.ServiceException(ex.getMessage());
        }

        pipelineCursor.destroy();
    }

    /**
     * The host's line separator is used, so line endings differ by operating system.
     */
    private static final String K_EOL = System.getProperty("line.separator");
    /**
     * The 16 columns are 2 ids, then the 4 common values, then the 10 detail values. The order
     * must stay aligned with K_REC_COMMON_NAMES and K_REC_DETAIL_NAMES.
     */
    private static final String[] K_REC_HEADER = { "Node Id", "Parent Node Id", "Sample Key",
                                                   "Server Name", "Sample Begin Time",
                                                   "Sample End Time", "Service Name",
                                                   "Calling Service Name", "Call Count",
                                                   "Exception Count", "Elapsed milliseconds",
                                                   "CPU nanoseconds", "Min Elapsed milliseconds",
                                                   "Max Elapsed milliseconds", "Min CPU nanoseconds",
                                                   "Max CPU nanoseconds" };
    private static final String[] K_REC_COMMON_NAMES = { "@sample-key", "@server-name",
                                                         "@sample-begin-time", "@sample-end-time" };
    private static final String[] K_REC_DETAIL_NAMES =
    { "@service", "@calling-service", "@call-count", "@exception-count",
      "@elapsed-ms", "@cpu-ns", "@min-elapsed-ms",
      "@max-elapsed-ms", "@min-cpu-ns", "@max-cpu-ns" };

    /**
     * Each row gets a new formatter that wraps items in double quotes, joins them with commas and
     * drops the trailing separator.
     */
    private static StringOfItems getNewLineFormatter()
    {
        StringOfItems formatter = new StringOfItems();
        formatter.setDropLastSeparator(true);
        formatter.setItemSeparator(",");
        formatter.setStartDelimiter("\"");
        formatter.setEndDelimiter("\"");
        return (formatter);
    }

    private static void writeColumnHeaders(FileOutputStream out)
        throws IOException
    {
        StringOfItems formatter = getNewLineFormatter();
        formatter.set(K_REC_HEADER);
        // getBytes uses the platform default charset.
        out.write((formatter.toString() + K_EOL).getBytes());
    }

    /**
     * A null array, meaning there was no "invocation" entry, writes nothing.
     */
    private static void writeInvocations(int parentNodeId, NodeIdGenerator idGen,
                                         String[] commonValues, IData[] invocations,
                                         FileOutputStream out)
        throws IOException
    {
        if (invocations != null)
        {
            for (int i = 0; i < invocations.length; i++)
            {
                writeInvocationRecord(parentNodeId, idGen, commonValues, invocations[i], out);
            }
        }
    }

    /**
     * Rows come out in preorder: the parent row is written before its children. For example,
     * top-level A gets id 1, its child B gets id 2 with parent 1, and the next top-level C gets id
     * 3 with parent 0.
     */
    private static void writeInvocationRecord(int parentNodeId, NodeIdGenerator idGen,
                                              String[] commonValues, IData invocation,
                                              FileOutputStream out)
        throws IOException
    {
        if (invocation == null)
        {
            return;
        }

        int nodeId = idGen.getNextId();
        StringOfItems formatter = getNewLineFormatter();

        // the set of column values
        IDataCursor cursor = invocation.getCursor();

        // fields for the formatter
        formatter.set(nodeId + "");
        formatter.set(parentNodeId + "");
        
        formatter.set(commonValues);

        for(int i=0; i < K_REC_DETAIL_NAMES.length; i++)
        {
            formatter.set(IDataUtil.getString(cursor, K_REC_DETAIL_NAMES[i]));
        }

        // write it out
        out.write((formatter.toString() + K_EOL).getBytes());

        // Children sit under the "child-invocations" document's "invocation" array. They are
        // written recursively with this row's id as their parent.
        IData childInvocationsDoc = IDataUtil.getIData(cursor, "child-invocations");
        if (childInvocationsDoc != null)
        {
            IDataCursor childInvocationCursor = childInvocationsDoc.getCursor();
            writeInvocations(nodeId, idGen, commonValues,
                    IDataUtil.getIDataArray(childInvocationCursor, "invocation"), out);
            childInvocationCursor.destroy();
        }


        // The cursor is destroyed only after the child lookup, because that lookup reads through
        // it.
        cursor.destroy();
    }
}
