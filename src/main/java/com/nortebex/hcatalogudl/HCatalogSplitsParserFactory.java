/*
 * Builds HCatalogSplitsParser instances for a Hive table read through HCatalog. prepare reads the
 * Kerberos parameters, tries to log in, and then runs authenticatedPrepare under the resulting
 * Subject if there is one. authenticatedPrepare loads the Hive settings, gets a ReaderContext from
 * the metastore, and checks the table's field count against the output columns. It then passes the
 * settings, context and Subject to the parser, so the parser's setup need not contact the
 * metastore again.
 */
package com.nortebex.hcatalogudl;

import com.nortebex.sdk.ParamReader;
import com.nortebex.sdk.ParserFactory;
import com.nortebex.sdk.PerColumnParamReader;
import com.nortebex.sdk.PlanContext;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.UDParser;
import com.nortebex.sdk.UdfException;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hcatalog.common.HCatException;
import org.apache.hcatalog.data.schema.HCatSchema;
import org.apache.hcatalog.data.transfer.DataTransferFactory;
import org.apache.hcatalog.data.transfer.HCatReader;
import org.apache.hcatalog.data.transfer.ReadEntity;
import org.apache.hcatalog.data.transfer.ReaderContext;
import org.apache.hcatalog.mapreduce.HCatBaseInputFormat;

public class HCatalogSplitsParserFactory extends ParserFactory {

  public static String HIVE_METASTORE_URI = "hive.metastore.uris";
  public static String HIVE_METASTORE_LOCAL = "hive.metastore.local";

  /**
   * Cached per factory instance: after the first prepare, later prepares reuse these splits
   * instead of asking the metastore again.
   */
  ReaderContext readerContext = null;

  @Override
  public void plan(ServerInterface srvInterface, PerColumnParamReader perColumnParamReader,
      PlanContext planCtxt) {
  }

  @Override
  public UDParser prepare(final ServerInterface srvInterface, 
			  final PerColumnParamReader perColumnParamReader, 
                          final PlanContext planCtxt,
			  final SizedColumnTypes returnType) throws UdfException {
    ParamReader parms = srvInterface.getParamReader();
    // Both Kerberos parameters default to empty strings when absent.
    String kerberosPrincipal = getParameterString(parms, "kerberos_principal", "");
    String kerberosKeycacheHex = getParameterString(parms, "kerberos_keycache_hex", "");

    try{
      try {
        // A failure here is only logged; preparing goes on without snappy support.
        System.loadLibrary("snappy");
      } catch (Throwable t) {
        srvInterface.log("Failed to load snappy native library, tables with snappy compression will not work");
      }
      final Subject user = VerticaKerberos.attempt_login(kerberosPrincipal, kerberosKeycacheHex, srvInterface);
      if (user != null) {
        // Inside doAs, a UdfException from authenticatedPrepare arrives wrapped in a
        // PrivilegedActionException and is rethrown below with its message. On the direct path, it
        // propagates unchanged.
        return Subject.doAs(user, new PrivilegedExceptionAction<UDParser>() {
          @Override
          public UDParser run() throws Exception {
            return authenticatedPrepare(srvInterface,perColumnParamReader,planCtxt,returnType, user);
          }
        });
      }
      else {
        return authenticatedPrepare(srvInterface,perColumnParamReader,planCtxt,returnType, user);
      }
    } catch (PrivilegedActionException e) {
      throw new UdfException(0,String.format("Error: [%s] ", e.getMessage()),e);
    }
  }

  
  /**
   * Any failure becomes a UdfException. An HCatException gets a hint picked from its message text,
   * matched in the same order as the parser.
   */
  public UDParser authenticatedPrepare(ServerInterface srvInterface, 
                                       PerColumnParamReader perColumnParamReader,
                                       PlanContext planCtxt, 
                                       SizedColumnTypes returnType, 
                                       Subject user) throws UdfException {
    Map<String, String> hiveConfig = null;      
    // Long.MAX_VALUE as the batch size means the parser's writeData in practice writes every
    // remaining row in one call.
    long breakSize = Long.MAX_VALUE;

    ParamReader parms = srvInterface.getParamReader();
    // table_name is read without a default, unlike schema_name, which falls back to "default".
    String tableName = parms.getString("table_name");
    String schemaName = getParameterString(parms, "schema_name", "default");

    try {
      if (hiveConfig == null) {
        hiveConfig = new HashMap<>();
        HiveConf hiveConf = new HiveConf(this.getClass());
        HCatalogHiveConfLoader hiveConfLoader = new HCatalogHiveConfLoader();
        hiveConfLoader.loadHiveConf(hiveConfig, hiveConf, srvInterface);
      }

      srvInterface.log("PREPARE: hive server: %s, table %s",hiveConfig.get(HIVE_METASTORE_URI), tableName);

      if (readerContext == null) {
        ReadEntity entity = new ReadEntity.Builder()
            .withTable(tableName)
            .withDatabase(schemaName)
            .build();
        HCatReader reader = DataTransferFactory.getHCatReader(entity, hiveConfig);
        readerContext = reader.prepareRead();
      }

      HCatSchema hcatSchema = HCatBaseInputFormat.getTableSchema(readerContext.getConf());
      int numColumns = returnType.getColumnCount();
      // The same check runs again in the parser's setup.
      if (hcatSchema.getFields().size() != numColumns) {
        throw new UdfException(0, "DDL interfered with this statement: HCatalog table schema changed");
      }

    } catch (HCatException e) {
      srvInterface.log("PREPARE: error setting up HCatalog reader: %s",e.getMessage());
      if(e.getMessage().contains("java.net.ConnectException"))
        throw new UdfException(0,String.format("Error message is [ %s ] HINT Unable to connect to hive metastsore service at [%s] or HDFS namenode",e.getMessage()
               ,hiveConfig.get(HIVE_METASTORE_URI)));
      else if(e.getMessage().contains("java.net.UnknownHostException"))
        throw new UdfException(0,String.format("Error message is [ %s ] HINT Hive metastore service [%s] or HDFS namenode host can not be found",e.getMessage(),hiveConfig.get(HIVE_METASTORE_URI)));
      else if(e.getMessage().contains("java.io.IOException"))
        throw new UdfException(0,String.format("Error message is [ %s ] HINT If error message is not descriptive or local, may be we cannot read metadata from hive metastore service %s or HDFS namenode",e.getMessage(),hiveConfig.get(HIVE_METASTORE_URI)));
      else
        throw new UdfException(0,e.getMessage());
      
    } catch (Throwable t) {
      // This also rewraps the schema-mismatch UdfException thrown above, keeping only its message.
      srvInterface.log("PREPARE: non-HCatalog exception: %s, type %s", t.getMessage(), t.getClass());
      throw new UdfException(0, t.getMessage());
    }

    srvInterface.log("PREPARE: creating HCatalog parser.");
    UDParser parser = new HCatalogSplitsParser(tableName, schemaName, hiveConfig,
                                               breakSize, readerContext, user);

    return parser;
  }

  
  @Override
  public void getParameterType(ServerInterface srvInterface, SizedColumnTypes parameterTypes) {
    // Each parameter is declared as a VARCHAR of up to 65000 characters.
    parameterTypes.addVarchar(65000, "hive_server_host");
    parameterTypes.addVarchar(65000, "hive_server_port");
    parameterTypes.addVarchar(65000, "table_name");
    parameterTypes.addVarchar(65000, "schema_name");
    parameterTypes.addVarchar(65000, "kerberos_principal");
    parameterTypes.addVarchar(65000, "kerberos_keycache_hex");
  }

  protected String getParameterString(ParamReader parms, String key, String defaultValue) {
    // Parameters that are not supplied fall back to the given default.
    if (parms.containsParameter(key)) {
      return parms.getString(key);
    }
    return defaultValue;
  }

}
