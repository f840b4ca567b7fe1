/*
 * Plans how the HCatalog splits of one table are shared among cluster nodes, then makes the
 * per-node sources. plan optionally logs in through Kerberos and runs authenticated_plan under
 * that subject. authenticated_plan builds the Hive configuration, asks HCatalog for the read
 * context and counts its splits. It then picks target nodes and writes a contiguous half-open
 * range of split indexes per node into the plan context. prepareUDSources needs plan to have run
 * first: it reads its own node's range back by node name and creates one source per split index,
 * with the plan context keys as the only state carried from planning to preparation.
 */
package com.nortebex.hcatalogudl;

import com.nortebex.sdk.NodeSpecifyingPlanContext;
import com.nortebex.sdk.ParamReader;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.SourceFactory;
import com.nortebex.sdk.UDSource;
import com.nortebex.sdk.UdfException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hcatalog.common.HCatException;
import org.apache.hcatalog.data.transfer.DataTransferFactory;
import org.apache.hcatalog.data.transfer.HCatReader;
import org.apache.hcatalog.data.transfer.ReadEntity;
import org.apache.hcatalog.data.transfer.ReaderContext;

/**
 *
 * <p>
 * A source factory that plans the parallelism of the HCatalog read operation.
 * The planning determines which Vertica hosts will read which HCatalog splits
 * of the table.
 * </p>
 */
public class HCatalogSplitsNoOpSourceFactory extends SourceFactory {

    /** Metastore configuration keys */
    public static String HIVE_METASTORE_URI = "hive.metastore.uris";
    public static String HIVE_METASTORE_LOCAL = "hive.metastore.local";

    /** Saved info for assigning splits to nodes */
    protected int m_splitCount = 0;
    /**
     * Both counts are set during planning; prepareUDSources reads the plan context instead of
     * these fields.
     */
    protected int m_nodeCount = 0;

    @Override
    public void plan(ServerInterface srvInterface,
            NodeSpecifyingPlanContext planCtxt) throws UdfException
    {
        // Get the kerberos credentials and attempt to login
        ParamReader args = srvInterface.getParamReader();

        // Both values default to empty strings when the parameters are not given.
        String kerberosPrincipal = getParameterString(args, "kerberos_principal", "");
        String keycacheHex = getParameterString(args, "kerberos_keycache_hex", "");

        // attempt_login is given both strings. A non-null subject means planning runs inside
        // Subject.doAs, and null means it runs directly with no Kerberos identity.
        try {

            //login to kerberos
            Subject krb_subject = VerticaKerberos.attempt_login(kerberosPrincipal, keycacheHex, srvInterface);

            // Check if properly authenticated
            if (krb_subject != null) {

                // Check for missing configuration files
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                // A missing file only causes a warning to be logged; when neither file is on the
                // class path, the list reads core-site.xml, hive-site.xml.
                String missingAuthFiles  = "";
                if (null == loader.getResource("core-site.xml")) {
                    missingAuthFiles = "core-site.xml";
                }
                if (null == loader.getResource("hive-site.xml")) {
                    // The separator is added only when core-site.xml was already listed.
                    if (!missingAuthFiles.equals("")) missingAuthFiles += ", ";
                    missingAuthFiles += "hive-site.xml";
                }
                // We're missing auth files, need to tell user that.
                if (!missingAuthFiles.equals("")) {
                    srvInterface.log("WARNING: Running Kerberos HCatalog connector without some configuration files present in UDx classpath. The missing file(s): %s", missingAuthFiles);
                }

                // This is the interesting part of the function. This is what actually
                // does the authentication using the supplied subject
                Subject.doAs(krb_subject, new PrivilegedExceptionAction<Void>() {
                    // This runs with the Kerberos subject attached to the access control context,
                    // so calls made by authenticated_plan can use its credentials.
                    public Void run() throws Exception {

                        // Will authenticate using doAs
                        authenticated_plan(srvInterface, planCtxt);

                        return null;
                    }
                });
            }
            else {

                // No Kerberos, must not have set up the kerberos credentials
                authenticated_plan(srvInterface, planCtxt);
            }

        } catch (PrivilegedActionException e) {
            // Checked exceptions thrown inside run reach here wrapped in PrivilegedActionException
            // and are rethrown as a UdfException that keeps the cause.
            throw new UdfException(0, String.format("Error: [%s] ", e.getMessage()), e);
        }
    }

    /** Performs the broken up work from the plan phase that requires Kerberos
     *  authentication. */
    public void authenticated_plan(final ServerInterface srvInterface,
                                   final NodeSpecifyingPlanContext planCtxt) throws UdfException {
        // The list stays empty when the cluster reports no nodes, and is then set as the target
        // list as is.
        ArrayList<String> targetNodes = new ArrayList<String>();

        ParamReader args = srvInterface.getParamReader();
        // table_name is read without a default, while schema_name falls back to the Hive database
        // named default.
        String tableName = args.getString("table_name");
        String schemaName = getParameterString(args, "schema_name", "default");

        Map<String, String> config = new HashMap<String, String>();
        // The HiveConf is handed to the loader, which copies it into config; config alone is what
        // the HCatalog reader receives.
        HiveConf hcatConf = new HiveConf(this.getClass());

        HCatalogHiveConfLoader confLoader = new HCatalogHiveConfLoader();
        confLoader.loadHiveConf(config, hcatConf, srvInterface);

        // Logs the metastore URI actually in use, after any host override.
        srvInterface.log("PLAN: table %s on hive %s", tableName, config.get(HIVE_METASTORE_URI));
        ReaderContext cntxt = null;
        try {
            ReadEntity entity = new ReadEntity.Builder().withTable(tableName).withDatabase(schemaName).build();
            HCatReader reader = DataTransferFactory.getHCatReader(entity, config);
            // prepareRead talks to the metastore and yields the context whose split list drives
            // the plan. Every catch below throws, so cntxt is set once the try is left.
            cntxt = reader.prepareRead();
        }
        catch (HCatException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            srvInterface.log("ERROR: During plan error setting up HCatalog reader: %s\n%s",
                    e.getMessage(), sw.toString());

            // Only the last four hints, not the protobuf and IPC ones, point the user at the log
            // file.
            String logMsg = "(check UDxLogs/UDxFencedProcessesJava.log in the catalog directory for more information)";
            // The message checks run in order and the first match picks the hint; anything
            // unmatched gets the generic metastore hint at the end.
            if (e.getMessage().contains("com.google.protobuf.InvalidProtocolBufferException: Message missing required fields")){
                throw new UdfException(0, String.format("Error: [%s] HINT: ProtoBuf in the HCatalog installation may not compatible with Protobuf version of the HDFS service. Ensure hive-exec*.jar and proto*.jar archives in the HCatalog /lib directory are compatible with protobuf of HDFS.", e.getMessage()));
            }
            if (e.getMessage().contains("org.apache.hadoop.ipc.RemoteException: Server IPC version")){
                throw new UdfException(0, String.format("Error: [%s] HINT: HDFS client of the HCatalog installation is not compatible with the HDFS service. Ensure hadoop-*.jar archives in the HCatalog /lib directory are compatible with HDFS version.", e.getMessage()));
            }
            if (e.getMessage().contains("java.net.ConnectException")) {
                throw new UdfException(0, String.format("Error message is [ %s ] HINT Unable to connect to hive metastore service at [%s] or HDFS namenode %s",
                                                        e.getMessage(), config.get(HIVE_METASTORE_URI), logMsg));
            }
            if (e.getMessage().contains("java.net.UnknownHostException")) {
                throw new UdfException(0, String.format("Error message is [ %s ] HINT Hive metastore service [%s] or HDFS namenode host can not be found %s",
                                                        e.getMessage(), config.get(HIVE_METASTORE_URI), logMsg));
            }
            if (e.getMessage().contains("java.io.IOException")) {
                throw new UdfException(0, String.format("Error message is [ %s ] HINT If error message is not descriptive or local, may be we cannot read metadata from hive metastore service %s or HDFS namenode %s",
                                                        e.getMessage(), config.get(HIVE_METASTORE_URI), logMsg));
            }
            throw new UdfException(0, String.format("Error message is [ %s ] HINT hive metastore service is %s %s",
                                                    e.getMessage(), config.get(HIVE_METASTORE_URI), logMsg));
        }
        catch (Throwable t)
        {
            // Any other failure, including runtime errors, is logged with its stack trace and
            // rethrown with the metastore URI as a hint.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            String logMsg = "(check UDxLogs/UDxFencedProcessesJava.log in the catalog directory for more information)";

            srvInterface.log("ERROR: During plan non-HCatalog exception: %s, type %s\n%s",
                    t.getMessage(), t.getClass(), sw.toString());

            throw new UdfException(0, String.format("Error message is [ %s ] HINT hive metastore service is %s %s",
                                                    t.getMessage(), config.get(HIVE_METASTORE_URI), logMsg));
        }

        m_splitCount = cntxt.getSplits().size();
        srvInterface.log("PLAN: %d splits for %d vertica nodes",
                          m_splitCount, planCtxt.getClusterNodes().size());

        if (m_splitCount < 0) {
            throw new UdfException(0, String.format("Error: table %s has invalid split count", tableName));
        }
        // An empty table still gets one split index, so one node is planned and its single source
        // covers index 0.
        if (m_splitCount == 0) {
            srvInterface.log("PLAN: table %s is empty, assign 1 empty split to it", tableName);
            m_splitCount++;
        }

        // With no cluster nodes, nothing is written to the plan context and the target list stays
        // empty.
        if (planCtxt.getClusterNodes().size() > 0) {
            // Distribute splits among nodes.
            if (m_splitCount <= planCtxt.getClusterNodes().size()) {
                // If we have fewer splits than nodes, then use only the number of nodes
                // equal to the number of splits.
                for (int ii = 0; ii < m_splitCount; ii++)
                {
                    // The first nodes are taken in cluster order; for example, 3 splits on 5 nodes
                    // uses nodes 0 to 2 with one split each.
                    targetNodes.add(planCtxt.getClusterNodes().get(ii));
                }
                m_nodeCount = m_splitCount;
            }
            else {
                // Number of splits is greater than number of nodes.
                targetNodes = planCtxt.getClusterNodes();
                m_nodeCount = planCtxt.getClusterNodes().size();
            }

            // Save the split count to the plan context as a 'global' value,
            // read back on each node in prepareUDSources.
            planCtxt.getWriter().setLong("_splitCount_all", m_splitCount);

            srvInterface.log("PLAN: distribute splits to %d target nodes", m_nodeCount);

            // Each node gets the quotient, and the first remainder nodes get one more. For
            // example, 10 splits on 4 nodes gives 2 each with remainder 2, so the ranges are
            // [0,3), [3,6), [6,8), [8,10).
            int numSplitsPerNode = m_splitCount / m_nodeCount;
            int remainder = m_splitCount % m_nodeCount;

            // Assign splits to the VM's in the node list.
            int splitEnd = 0;
            for (int ii = 0; ii < m_nodeCount; ii++)
            {
                // Each range starts where the last ended, so the ranges are contiguous and the
                // final end equals m_splitCount.
                int splitStart = splitEnd;
                splitEnd += numSplitsPerNode;
                // Distribute the remainder among the first nodes.
                if (ii < remainder)
                {
                    splitEnd += 1;
                }
                // Export information about splits to be 'picked up' on each node during
                // prepareUDSources.
                planCtxt.getWriter().setLong("_splitStart_" + planCtxt.getClusterNodes().get(ii),
                                             splitStart);
                // Indexing the cluster list by ii matches the target list, since the targets are
                // the first m_nodeCount cluster nodes. Both keys end with the node name that
                // prepareUDSources looks up.
                planCtxt.getWriter().setLong("_splitEnd_" + planCtxt.getClusterNodes().get(ii),
                                             splitEnd);

                srvInterface.log("PLAN: _splitStart_%s is %d", planCtxt.getClusterNodes().get(ii), splitStart);
                srvInterface.log("PLAN: _splitEnd_%s is %d", planCtxt.getClusterNodes().get(ii), splitEnd);
            }
        }

        planCtxt.setTargetNodes(targetNodes);
    }

    @Override
    public ArrayList<UDSource> prepareUDSources(final ServerInterface srvInterface, final NodeSpecifyingPlanContext planCtxt) throws UdfException {
        ArrayList<UDSource> retval = new ArrayList<UDSource>();
        // Re-set split count from 'global' value.
        int splitCount = (int)planCtxt.getWriter().getLong("_splitCount_all");
        // These lines read back the keys written by plan under this node's name. The range is
        // half-open, so start 3 and end 6 give three sources.
        int splitStart = (int)planCtxt.getWriter().getLong("_splitStart_" + srvInterface.getCurrentNodeName());
        int splitEnd = (int)planCtxt.getWriter().getLong("_splitEnd_" + srvInterface.getCurrentNodeName());
        srvInterface.log("PREPARE: table has %d splits: %d assigned to node %s: index: [start %d, end %d)",
                         splitCount, splitEnd - splitStart, srvInterface.getCurrentNodeName(),
                         splitStart, splitEnd);


        // Make as many sources as there should be splits.
        for (int ii = splitStart; ii < splitEnd; ii++) {
            // The one-argument constructor leaves the interval at -1, so each source writes only
            // its own split index.
            retval.add(new HCatalogSplitsNoOpSource(ii));
        }
        return retval;
    }

    public void getParameterType(ServerInterface srvInterface,
                                 SizedColumnTypes parameterTypes)
    {
        // Declares the six varchar parameters read elsewhere; hive_server_host and
        // hive_server_port are read by HCatalogHiveConfLoader.
        parameterTypes.addVarchar(65000, "hive_server_host");
        parameterTypes.addVarchar(65000, "hive_server_port");
        parameterTypes.addVarchar(65000, "table_name");
        parameterTypes.addVarchar(65000, "schema_name");
        parameterTypes.addVarchar(65000, "kerberos_principal");
        parameterTypes.addVarchar(65000, "kerberos_keycache_hex");
    }

    protected String getParameterString(ParamReader args, String paramName, String defaultValue) {
        // A parameter that is present is returned as given, even if empty; only an absent one gets
        // the default.
        if (args.containsParameter(paramName)) {
            return args.getString(paramName);
        } else {
            return defaultValue;
        }
    }
}
