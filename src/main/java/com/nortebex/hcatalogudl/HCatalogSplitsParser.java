/*
 * Reads the rows of a Hive table through HCatalog and writes them, one output column per table
 * field, to the parser's stream writer. setup prepares a ReaderContext if none was passed in and
 * builds one column writer per output column. The first process call reads a starting split index
 * and an optional skip stride from the input buffer. Later calls either read that one split or
 * walk the splits start, start+skip, and so on, writing up to breakSize rows per call. All of this
 * runs under the given Subject when there is one. destroy resets the split cursor so the next
 * process call parses its metadata again.
 */
package com.nortebex.hcatalogudl;

import com.nortebex.sdk.DataBuffer;
import com.nortebex.sdk.DestroyInvocation;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.State.InputState;
import com.nortebex.sdk.State.StreamState;
import com.nortebex.sdk.UDParser;
import com.nortebex.sdk.UdfException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hcatalog.common.HCatException;
import org.apache.hcatalog.data.HCatRecord;
import org.apache.hcatalog.data.schema.HCatSchema;
import org.apache.hcatalog.data.transfer.DataTransferFactory;
import org.apache.hcatalog.data.transfer.HCatReader;
import org.apache.hcatalog.data.transfer.ReadEntity;
import org.apache.hcatalog.data.transfer.ReaderContext;
import org.apache.hcatalog.mapreduce.HCatBaseInputFormat;

public class HCatalogSplitsParser extends UDParser {

  /**
   * Configuration key whose value appears in the setup log and in every error hint as the
   * metastore address.
   */
  public static String HIVE_METASTORE_URI = "hive.metastore.uris";
  public static String HIVE_METASTORE_LOCAL = "hive.metastore.local";

  protected String tableName;
  protected String schemaName;
  /**
   * Most rows writeData writes before it returns, so that process can yield KEEP_GOING.
   */
  protected long breakSize;
  /**
   * Hive settings for the metastore reader; when null, setup builds them from HiveConf.
   */
  private Map<String, String> hiveConfig;
  /**
   * When both this and columnValueWriter are set, setup returns without doing any work.
   */
  protected ReaderContext readerContext = null;
  protected HCatalogVColumnWriter[] columnValueWriter = null;
  /**
   * When non-null, process runs the whole read inside Subject.doAs with this identity.
   */
  protected Subject user;

  /**
   * -1 in both splitStart and splitSkip means the metadata has not been parsed yet. After parsing,
   * a splitSkip of -1 selects single-split mode.
   */
  protected int splitStart;
  protected int splitSkip;
  /**
   * -1 until writeData opens its first split; while it is -1, currentIterator is never read.
   */
  protected int currentSplitIndex;
  protected Iterator<HCatRecord> currentIterator;
  /**
   * Running count of rows written across calls, used only in log lines.
   */
  protected long numRecords;
  /**
   * Set when writeData moves on to a later split, so that process logs the change once.
   */
  protected boolean newSplitInUse;


  /**
   * Sets the sentinel values that the first process call and writeData test for.
   */
  public HCatalogSplitsParser() {
    splitStart = -1;
    splitSkip = -1;
    currentSplitIndex = -1;
    numRecords = 0;
    newSplitInUse = false;
  }

  /**
   * Takes the config and ReaderContext from the factory, so setup can skip the metastore round
   * trip. With a null config or context, setup builds it.
   */
  public HCatalogSplitsParser(String table, String schema, Map<String, String> config, long breakSize,
      ReaderContext readerContext, Subject user) {
    this();

    this.breakSize=breakSize;
    tableName = table;
    schemaName = schema;
    hiveConfig = config;
    this.readerContext = readerContext;
    this.user = user;

  }

  @Override
  public void setup(ServerInterface srvInterface, SizedColumnTypes returnType) throws UdfException {
    // Guards against repeating the work when setup is called again after destroy, which leaves the
    // context and writers in place.
    if (readerContext != null && columnValueWriter != null) {
      srvInterface.log("SETUP: HCatalog reader context already setup.");
      return;
    }
    
    try {
      if (hiveConfig == null) {
        hiveConfig = new HashMap<>();
        HiveConf hiveConf = new HiveConf(this.getClass());
        HCatalogHiveConfLoader hiveConfLoader = new HCatalogHiveConfLoader();
        hiveConfLoader.loadHiveConf(hiveConfig, hiveConf, srvInterface);
      }
      // Asks the metastore for the table's splits and read configuration; later reads only use
      // this context.
      if (readerContext == null) {
        srvInterface
            .log("SETUP: hive server: %s, table %s", hiveConfig.get(HIVE_METASTORE_URI), tableName);
        ReadEntity entity = new ReadEntity.Builder().withTable(tableName).withDatabase(schemaName)
            .build();
        HCatReader reader = DataTransferFactory.getHCatReader(entity, hiveConfig);
        readerContext = reader.prepareRead();
      }

      HCatSchema hcatSchema = HCatBaseInputFormat.getTableSchema(readerContext.getConf());
      int numColumns = returnType.getColumnCount();
      // The output columns are filled by position, so the table must still have exactly as many
      // fields as the statement expects.
      if (hcatSchema.getFields().size() != numColumns) {
        throw new UdfException(0, "DDL interfered with this statement: HCatalog table schema changed");
      }
      // Writer i handles field i of every record; the writers are built against this parser's
      // inherited stream writer.
      columnValueWriter = new HCatalogVColumnWriter[numColumns];
      for (int col = 0; col < numColumns; col++) {
        columnValueWriter[col] = HCatalogVColumnWriterFactory
            .createVColumnWriter(col, writer, returnType, hcatSchema);
      }

    } catch (HCatException e) {
      // The full stack trace goes only to the log; the UdfException carries the message and a
      // hint.
      StringWriter trace = new StringWriter();
      e.printStackTrace(new PrintWriter(trace));
      srvInterface.log("ERROR: During setup error setting up HCatalog reader: %s\n%s",
                       e.getMessage(),trace.toString());      
      String hint = "(check UDxLogs/UDxFencedProcessesJava.log in the catalog directory for more information)";
      // The hint is picked by a substring of the HCatalog message, checked in this order: connect
      // failure, unknown host, I/O error, anything else.
      if(e.getMessage().contains("java.net.ConnectException")) {
        throw new UdfException(0,String.format("Error message is [ %s ] HINT Unable to connect to hive metastore service at [%s] or HDFS namenode %s",e.getMessage()
               ,hiveConfig.get(HIVE_METASTORE_URI),hint));
      }
      else if(e.getMessage().contains("java.net.UnknownHostException")) {
        throw new UdfException(0,String.format("Error message is [ %s ] HINT Hive metastore service [%s] or HDFS namenode host can not be found %s"
               ,e.getMessage(),hiveConfig.get(HIVE_METASTORE_URI),hint));
      }
      else if(e.getMessage().contains("java.io.IOException")) {
        throw new UdfException(0,String.format("Error message is [ %s ] HINT If error message is not descriptive or local, may be we cannot read metadata from hive metastore service %s or HDFS namenode %s",e.getMessage(),hiveConfig.get(HIVE_METASTORE_URI),hint));
      }
      else
        throw new UdfException(0,String.format("Error message is [ %s ] HINT hive metastore service is %s %s",e.getMessage(),hiveConfig.get(HIVE_METASTORE_URI),hint));
    } catch (Throwable t) {
      // This also catches the schema-mismatch UdfException thrown above and throws it again as a
      // new UdfException that keeps its message and adds a hint.
      StringWriter trace = new StringWriter();
      t.printStackTrace(new PrintWriter(trace));
      srvInterface.log("ERROR: During setup non-HCatalog exception: %s, type %s\n%s", t.getMessage(),
              t.getClass(),trace.toString());
	  throw new UdfException(0,String.format("Error message is [ %s ] HINT hive metastore service is %s %s",t.getMessage(),hiveConfig.get(HIVE_METASTORE_URI),"(check UDxLogs/UDxFencedProcessesJava.log in the catalog directory for more information)"));
    }
    srvInterface.log("SETUP: HCatalog reader succeeded.");
  }

  @Override
  public void destroy(ServerInterface srvInterface, SizedColumnTypes returnType)
      throws UdfException {
    // Only the cursor fields are reset. The reader context and column writers stay, so a reused
    // parser skips setup work but reparses split metadata.
    srvInterface.log("DESTROY: reset parser state.");
    splitSkip = -1;
    splitStart = -1;
    currentSplitIndex = -1;
    numRecords = 0;
    newSplitInUse = false;
  }

  @Override
  public StreamState process(final ServerInterface srvInterface, final DataBuffer input,
      final InputState input_state) throws UdfException, DestroyInvocation {
    try {
      // Inside doAs, any Throwable is wrapped in an Exception, which doAs wraps again in a
      // PrivilegedActionException.
      if (user != null) {
        return Subject.doAs(user, new PrivilegedExceptionAction<StreamState>() {
          @Override
          public StreamState run() throws Exception {
            try {
              return authenticatedProcess(srvInterface, input, input_state);
            } catch (Throwable t) {
              throw new Exception(t);
            }
          }
        });
      } else {
        return authenticatedProcess(srvInterface, input, input_state);
      }
    } catch (Exception e) {
      // doAs hands back its wrapper in a PrivilegedActionException; a direct call throws the error itself.
      Throwable cause = e instanceof PrivilegedActionException ? e.getCause().getCause() : e;
      // DestroyInvocation and UdfException reach the caller unchanged; anything else becomes a
      // UdfException around the caught exception.
      if (cause != null && cause instanceof DestroyInvocation) {
        throw (DestroyInvocation) cause;
      } else if (cause != null && cause instanceof UdfException) {
        throw (UdfException) cause;
      } else {
        throw new UdfException(0, e);
      }
    }
  }

  /**
   * Parses the split metadata on the first call, then writes rows. It returns DONE when no split
   * is left to read, and KEEP_GOING after a full batch of breakSize rows.
   */
  public StreamState authenticatedProcess(ServerInterface srvInterface,
                                          DataBuffer input,
                                          InputState input_state) throws UdfException, DestroyInvocation {
    srvInterface.log("HCatalogParser: Process buffer len %d offset %d",
                     input.buf.length,input.offset);

    // This should only happen on the first processing call
    if ((splitStart == -1) && (splitSkip == -1)) {
      // The buffer holds up to two newline-ended integers: the starting split, then the skip
      // stride.
      int offset = input.offset;
      // Read in the metadata
      while ((offset < input.buf.length) && (input.buf[offset] != '\n')) {
        offset++;
      }
      int index1 = offset;
      offset++;
      while ((offset < input.buf.length) && (input.buf[offset] != '\n')) {
        offset++;
      }
      int index2 = offset;
      // With no newline at all, nothing is parsed and every split is read: start 0, stride 1.
      if(index1 >= input.buf.length){
        splitStart=0;
        splitSkip=1;
        srvInterface.log("PROCESS: no split, start at %d, skip %d",splitStart,splitSkip);
      }
      else if(index2 >= input.buf.length){
        // For example, a buffer of "3\n" gives index1 = 1 and index2 = 2, which equals the length,
        // so only split 3 is read.
        splitStart = Integer.parseInt(new String(input.buf,input.offset,index1-input.offset));
        splitSkip  = -1;
        srvInterface.log("PROCESS: single split %d",splitStart);
      }
      else{
        // For example, "2\n4\n": index1 = 1, index2 = 3 < 4, so start = 2 and skip = buf[2..3) =
        // 4. The second number is only parsed when its own newline follows it.
        splitStart = Integer.parseInt(new String(input.buf,input.offset,index1-input.offset));
        splitSkip  = Integer.parseInt(new String(input.buf,index1+1,index2-index1-1));
        srvInterface.log("PROCESS: starting split is %d, skip %d",splitStart,splitSkip);
      }
      // Move the offset to the end of the buffer - we're done w/the metadata
      input.offset = input.buf.length;
    }

    try {
      // writeOneSplit writes the whole split and always returns true, so single-split mode
      // finishes in one call.
      if (splitSkip == -1) { // Process one split only
        if (writeOneSplit(splitStart)) {
          srvInterface.log("One split only: split %d, number of records written: %d ",
                           splitStart,numRecords);
          return StreamState.DONE;
        }
      } // one split processing
      else if (writeData()) {
        srvInterface.log("Current split is %d, number of records written: %d ",currentSplitIndex,numRecords);
        return StreamState.DONE;
      }
      // Logs once after writeData moved on to a new split and stopped at breakSize before the
      // splits ran out.
      if(newSplitInUse) {
        newSplitInUse = false;
        srvInterface.log("Current split is %d, number of records written: %d ",currentSplitIndex,numRecords);
      }
      return StreamState.KEEP_GOING;
    } catch (HCatException he) {
      // Same substring mapping as setup, but without the log-file hint; an unmatched message is
      // passed on as is.
      if(he.getMessage().contains("java.net.ConnectException"))
        throw new UdfException(0,String.format("Error message is [ %s ] HINT Unable to connect to hive metastore service [%s] or HDFS namenode",he.getMessage()
               ,hiveConfig.get(HIVE_METASTORE_URI)));
      else if(he.getMessage().contains("java.net.UnknownHostException"))
        throw new UdfException(0,String.format("Error message is [ %s ] HINT Hive metastore service [%s] or HDFS namenode host can not be found",he.getMessage(),hiveConfig.get(HIVE_METASTORE_URI)));
      else if(he.getMessage().contains("java.io.IOException"))
        throw new UdfException(0,String.format("Error message is [ %s ] HINT If error message is not descriptive or local, may be we cannot read metadata from hive metastore service %s or HDFS namenode",he.getMessage(),hiveConfig.get(HIVE_METASTORE_URI)));
      else
        throw new UdfException(0,he.getMessage());
      
    }
  }

  /**
   * Writes up to breakSize rows and returns true once the split index passes the last split, or
   * false when the batch is full. State kept in currentSplitIndex and currentIterator lets the
   * next call resume in the middle of a split.
   */
  public boolean writeData() throws HCatException, DestroyInvocation{
    int numRows = 0;
    while (numRows < breakSize) {

      HCatRecord hcatRecord;
      // Get the next record from the reader - if there is no 'currentIterator'
      // or the 'currentIterator' has no records,
      // try to get the next one from the next 'reader'.
      while (true) {
        // Keeps reading the open split; once it is drained, the loop moves to the next split by
        // the stride.
        if ((currentSplitIndex != -1) && currentIterator.hasNext()) {
          hcatRecord = currentIterator.next();
          break;
        }
        // First call: start at the starting split.
        if (currentSplitIndex == -1)
          currentSplitIndex = splitStart;
        // Got reader w/current iterator,
        // Processed all records with this reader, going for the next reader:
        else {
          // For example, with 10 splits, start 2 and skip 4, the splits read are 2 and 6; at 10
          // the check below ends the read.
          currentSplitIndex += splitSkip;
          newSplitInUse = true;
        }
        // Past the last split: clears the split-change flag so no extra log line appears, and
        // signals the end through a null record.
        if (currentSplitIndex >= readerContext.getSplits().size()) {
          hcatRecord = null;
          newSplitInUse = false;
          break;
        }
        else {
          // Each split gets its own reader built from the shared context's configuration.
          HCatReader reader = DataTransferFactory
              .getHCatReader(readerContext.getSplits().get(currentSplitIndex),
                             readerContext.getConf());
          currentIterator = reader.read();
        }
      }

      if (hcatRecord != null) {
        int col = 0;
        // Fields map to column writers by position; setup checked that the counts match.
        for (Object o : hcatRecord.getAll()) {
          columnValueWriter[col++].write(o);
        }
        writer.next();
        numRows++;
        numRecords++;
      }
      else
        return true;
    } // while breakSize
    return false;
  }
 
 /*
  * Process one split only
  * @param index - split index
  */
 public boolean writeOneSplit(int index) throws HCatException, DestroyInvocation {

   // An index outside the split list writes nothing and is reported as done.
   if((index < 0) || (index >= readerContext.getSplits().size()) )
     return true;

   HCatRecord hcatRecord = null;
   HCatReader reader = DataTransferFactory
       .getHCatReader(readerContext.getSplits().get(index),
                      readerContext.getConf());
   currentIterator = reader.read();
   // Null records are skipped; numRecords counts only the rows written.
   while(currentIterator.hasNext()){
     hcatRecord=currentIterator.next();
     if(hcatRecord != null){
       int col=0;
       for (Object o : hcatRecord.getAll()) {
         columnValueWriter[col++].write(o);
       }
       writer.next();
       numRecords++;
     } // hcat_record
   } // while one split
   return true;
 }

}
