/*
 * Lazily builds one shared HBase Configuration and HBaseAdmin from properties loaded through the
 * config centre client, then serves tables and admin operations from them. Each public getter
 * calls checkInited, which runs the synchronized init until one attempt succeeds. The volatile
 * flag lets later calls skip the lock.
 */
package com.calvatro.hbase;

import com.calvatro.configcentre.client.utils.CcGlobalPropertyConfigurer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class HbaseUtil {
	private static final Logger  logger = LoggerFactory.getLogger(HbaseUtil.class);
    private static final String  POOL_NAME = "calvatro/oma";
    private static final String  HBASE_CONF_FILE = "hbase-site.xml";
    /**
     * Set only once an admin exists, so a failed setup is retried on the next getter call.
     */
    private static volatile boolean inited = false;
    private static Configuration conf;
    private static Map<String,HTable> tables =new HashMap<String, HTable>();
    private static HBaseAdmin hAdmin;

    private HbaseUtil(){
    
    }
    
    /**
     * The unlocked check lets callers pass without locking once setup has succeeded; callers
     * racing before that queue on init, which checks again.
     */
    private static void checkInited(){
    	if(!inited){
    		init();
    	}
    }
    
    
    public static Configuration getConfiguration(){
    	checkInited();
    	return conf;
    }

    private static synchronized void init(){
        // A caller that waited on the lock finds both fields set and does nothing; after a failed
        // attempt the configuration is rebuilt and reloaded from scratch.
        if(conf == null || hAdmin == null){
            conf = new Configuration();
            loadAndSetConf(conf);
            try {
                // loadAndSetConf has already tried to create an admin from the same configuration;
                // a second one is made only if that failed.
                if(hAdmin == null){
                    hAdmin = new HBaseAdmin(conf);
                }
                inited = true;
            } catch (Exception e) {
            	e.printStackTrace();
                logger.error("create HBaseAdmin error.",e);
            }
        }
    }

    public static HBaseAdmin getHBaseAdmin(){
    	checkInited();
    	return hAdmin;
    }

    /**
     * When no stored entry exists, a new HTable is created on the shared configuration; an
     * IOException is rethrown unchecked.
     */
    public static HTable getHTable(String tableName){
    	Assert.notNull(tableName, "tableName can't be null.");
    	HTable table = tables.get(tableName);
        if(table==null){
            try {
                table = new HTable(getConfiguration(), tableName);
            } catch (IOException e) {
                throw  new RuntimeException(e);
            }
        }
        return table;

    }

    public static boolean tableExists(String tableName ) throws IOException
    {
        return getHBaseAdmin().tableExists(tableName);
    }


    /**
     * A table must be disabled before it is deleted; a failing disable is only printed, and a
     * failure in the delete itself is wrapped in a RuntimeException.
     */
    public static void  deleteTable(String tableName){
        try {
            if(getHBaseAdmin().tableExists(tableName)){
                try {
                    getHBaseAdmin().disableTable(tableName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getHBaseAdmin().deleteTable(tableName);
                logger.warn("del table:"+tableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * Copies every loaded property into conf as a string key and value, overriding Configuration
     * defaults; any load failure is logged and leaves conf with only its defaults.
     */
    private static void loadAndSetConf(Configuration conf){

            try {
                Properties properties = CcGlobalPropertyConfigurer.loadConfigProperties(POOL_NAME,HBASE_CONF_FILE,false);
                
                System.out.println("conf pps:"+properties);
                for(Iterator<Map.Entry<Object,Object>> iter = properties.entrySet().iterator();iter.hasNext();){
                    Entry<Object,Object> entry = iter.next();
                    String key = (String)entry.getKey();
                    String value = (String)entry.getValue();
                    conf.set(key, value);
                }

                try {
                	 // A failure here leaves hAdmin null, so init makes its own attempt with the
                	 // same configuration.
                	 hAdmin = new HBaseAdmin(conf);
				} catch (Exception e) {
                    logger.error("load hbase file and set inti conf  eroor.",e);
				}
               

            } catch (Exception e) {
                logger.error("load hbase file and set inti conf  eroor.",e);
            }
    }
    
    /**
     * Runs initialisation once for a manual check, after setting the global.config.path system
     * property to a local directory.
     */
    public static void main(String[] args) {
    	System.setProperty("global.config.path", "D:\\global.config.path\\dev");
    	getConfiguration();
	}

}
