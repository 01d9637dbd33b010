/*
 * Maps HBaseEntity objects to and from rows of an HBase table through Spring's HbaseTemplate.
 * Writes turn an entity's mapping infos into a Put on its single column family. Reads turn a
 * Result back into fresh entity instances, either one per row or one per cell timestamp. Each call
 * opens the table named by the entity it is given, so one DAO serves any table. doAnalyse drives
 * paged scans from a start row toward a stop row, hands each page to a BizHandler, and collects
 * what the handler returns into the caller's list.
 */
package com.calvatro.hbase;

import com.calvatro.hbase.common.TransitionUtil;
import com.calvatro.rpc.handler.BizHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;
import org.springframework.data.hadoop.hbase.HbaseTemplate;
import org.springframework.data.hadoop.hbase.RowMapper;
import org.springframework.data.hadoop.hbase.TableCallback;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class HbaseDao extends HbaseTemplate{
	private static final Logger logger = Logger.getLogger(HbaseDao.class);
	
	
	/**
	 * Leaves the template without a configuration, so one has to be supplied through the template
	 * before any table call.
	 */
	public HbaseDao(){
		
	}
	public HbaseDao(Configuration configuration){
		super(configuration);
	}

	
    /**
     * Writes one entity as a single Put; an entity whose row key is null or empty is skipped
     * without a write, and the callback returns the entity either way.
     */
    public  void put(final HBaseEntity hBaseEntity) {
        execute(hBaseEntity.fetchHTableName(), new TableCallback<HBaseEntity> () {
			@Override
			public HBaseEntity doInTable(HTableInterface t) throws Throwable {
				 if (hBaseEntity != null &&  StringUtils.isNotEmpty(hBaseEntity.fetchRowkey())) {
					 t.put(newPut(hBaseEntity));
		        }
				return hBaseEntity;
			}
		});
    }
    
    
    /**
     * Every mapped field with a non-null value becomes one cell in the entity's family; null
     * fields add no cell, so they leave any stored value untouched. With WAL writing off, the Put
     * skips the write-ahead log, trading durability on a region server crash for speed.
     */
    private static Put  newPut(HBaseEntity hBaseEntity){
    	Put put = new Put(Bytes.toBytes(hBaseEntity.fetchRowkey()));
        if (!hBaseEntity.fetchWriteToWAL()) {
            put.setDurability(Durability.SKIP_WAL);
        }

        Set<MappingInfo> set = hBaseEntity.fetchMappingInfos();
        if (set != null) {
            for (MappingInfo info : set) {
            	// The version info is fetched and asserted for each mapping although it is the
            	// same each time; a null one fails with IllegalArgumentException, but only when
            	// the set holds at least one mapping.
            	VersionInfo versionInfo = hBaseEntity.fetchVersion();
            	Assert.notNull(versionInfo,"versionInfo can't be null.");
            	String qualifier = info.getQualifier();
            	// A dynamic qualifier is computed from the entity and replaces the fixed one, so
            	// the column name can vary per row.
            	if(info.getDynQualifier()!=null){
            		qualifier = info.getDynQualifier().build(hBaseEntity);
            	}
            	Object  fieldValue = info.getFieldValue(hBaseEntity);
                if (fieldValue != null) {
                	// A user-defined version writes the cell at exactly that timestamp, so two
                	// writes with the same version land on the same cell version; otherwise the
                	// server assigns the timestamp.
                	if(versionInfo.isUserDefined()){//多版本数据，并且用户自定义，
                		put.add(Bytes.toBytes(hBaseEntity.singleFimaly()), Bytes.toBytes(qualifier),versionInfo.getVersion(), TransitionUtil.toBytes(fieldValue));
                	}else{//多版本数据，hbase自动生成
                		put.add(Bytes.toBytes(hBaseEntity.singleFimaly()), Bytes.toBytes(qualifier), TransitionUtil.toBytes(fieldValue));
                	}
                }
         }
       }
        return put;
    }

    /**
     * 批量存储
     */
    public  void batchPut(final List<? extends  HBaseEntity> list) {
    	// A null or empty list writes nothing; the table name comes from the first element only,
    	// so every entity in the list goes to that one table.
    	if(!CollectionUtils.isEmpty(list)){
    		 HBaseEntity hBaseEntity = list.get(0);
    		execute(hBaseEntity.fetchHTableName(), new TableCallback<List<? extends  HBaseEntity>> () {
    			@Override
    			public List<? extends HBaseEntity> doInTable(HTableInterface t) throws Throwable {
                    List<Put> puts = new ArrayList<Put>();
                    // Entities that are null or have no row key are left out of the batch, yet the
                    // whole input list is still returned.
                    for (HBaseEntity hBaseEntity : list) {
                        if (hBaseEntity != null &&  StringUtils.isNotEmpty(hBaseEntity.fetchRowkey())) {
                            puts.add(newPut(hBaseEntity));
                        }
                    }


                	// A failed batch write is printed and rethrown, so the caller learns of it.
                	try {
						// All Puts go out in one client call; the list can be empty if every
						// entity was skipped.
						t.put(puts);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
    				return list;
    			}
    		});

    	}
    }

	public void setWAL(String tableName,boolean WAL){

	}


    /**
     * A fresh instance of the prototype's type is filled in place by result2Entity inside the
     * callback, and that same instance is returned; a row that does not exist gives a Result with
     * no cells, so each mapped field gets whatever TransitionUtil.parse yields for a null value.
     */
    public <T extends HBaseEntity> T getByRowKey(final String rowKey,final HBaseEntity hBaseEntity) {
    	// The unchecked cast means the caller's T must match the type newInstance produces, or a
    	// ClassCastException surfaces where the result is assigned.
    	final T t1 = (T)hBaseEntity.newInstance();
    	execute(t1.fetchHTableName(), new TableCallback<T> () {
			@Override
			public T doInTable(HTableInterface t) throws Throwable {
		        Get g = new Get(Bytes.toBytes(rowKey));  
		        Result result = t.get(g);
		        return result2Entity(result, t1);
			}
		});
        return  t1;
    }
    
    

    /**
     * Reads every stored version of one row and returns one entity per distinct timestamp; an
     * empty row key gives an empty list, because the callback's null return is ignored and the
     * pre-made list is returned.
     */
    public <T extends HBaseEntity> List<T> getByRowKeyForVersions( final String rowKey,final HBaseEntity entity) {
    	 final List<T> list = new ArrayList<T>();
    	 execute(entity.fetchHTableName(), new TableCallback<List<T>> () {
			@Override
			public List<T> doInTable(HTableInterface t) throws Throwable {
				 if(StringUtils.isEmpty(rowKey)){
					 return null;
				 }
		        Get g = new Get(Bytes.toBytes(rowKey));  
		        // Without this the Get returns only the newest version, which would collapse the
		        // result to a single entity.
		        g.setMaxVersions();
		        Result result = t.get(g);
		        
		        return multiVersionResult2Entity(result, list,entity);
			}
		});
    	 return list;
	
    }

    /**
     * Scans the entity's whole family with no limit, one entity per row.
     */
    public  <T extends HBaseEntity> List<T> getAll(final HBaseEntity hBaseEntity) {
        List<HBaseEntity> list = super.find(hBaseEntity.fetchHTableName(), hBaseEntity.singleFimaly(), new RowMapper<HBaseEntity>() {
            public HBaseEntity mapRow(Result result, int rowNum) throws Exception {
                return result2Entity(result, hBaseEntity.newInstance());
            }
        });
         return (List<T>) list;
    }
    
    
    /**
     * 
     * @param startRow 起始行
     * @param multiVersion 是否需要结果包含多个版本
     * @param limit 返回条数
     */
    public  <T extends HBaseEntity> List<T> find(final  HBaseEntity hBaseEntity,String startRow ,boolean multiVersion,int limit) {
    	
    	 // PageFilter limits rows per region server, so a scan spanning several regions can return
    	 // more than limit rows; caching set to limit lets a page arrive in one round trip.
    	 Scan scan = new Scan();
    	 scan.setFilter(new PageFilter(limit));
    	 scan.setCaching(limit);
         scan.addFamily(Bytes.toBytes(hBaseEntity.singleFimaly()));
         // The start row is inclusive, so doAnalyse pages on from just after the last row key.
         scan.setStartRow(Bytes.toBytes(startRow));
    	 if(multiVersion){
    		  scan.setMaxVersions();
    		   // In multi-version mode each row maps to a list of entities, one per timestamp, and
    		   // these lists are flattened in scan order, so the result can exceed limit entities
    		   // even from a single region.
    		   List<List<HBaseEntity>> list = super.find(hBaseEntity.fetchHTableName(),  scan, new RowMapper<List<HBaseEntity>>() {
               public List<HBaseEntity> mapRow(Result result, int rowNum) throws Exception {
                   return multiVersionResult2Entity(result, new ArrayList<HBaseEntity>(), hBaseEntity.newInstance());
               }
    		   });
    		   List<HBaseEntity> result = new ArrayList<HBaseEntity>();
    		   if(list!=null && list.size()>0){
    			  for(List<HBaseEntity> curt:list){
    				  result.addAll(curt);
    			  }
    		   }
            return (List<T>) result;
    	 }else{
    		 List<HBaseEntity> list = super.find(hBaseEntity.fetchHTableName(),  scan, new RowMapper<HBaseEntity>() {
               public HBaseEntity mapRow(Result result, int rowNum) throws Exception {
                   return result2Entity(result, hBaseEntity.newInstance());
               }
    		   });
             return (List<T>) list;
    	 }
    }

    /**
     * Scans the row range with the start row inclusive and the stop row exclusive, with no limit.
     */
    public  <T extends HBaseEntity> List<T> find(final  HBaseEntity hBaseEntity,String startRow,String stopRow) {
        Scan scan = new Scan();
        scan.addFamily(Bytes.toBytes(hBaseEntity.singleFimaly()));
        scan.setStartRow(Bytes.toBytes(startRow));
        scan.setStopRow(Bytes.toBytes(stopRow));
         List<HBaseEntity> list = super.find(hBaseEntity.fetchHTableName(),  scan, new RowMapper<HBaseEntity>() {
            public HBaseEntity mapRow(Result result, int rowNum) throws Exception {
                return result2Entity(result, hBaseEntity.newInstance());
            }
        });
         return (List<T>) list;
    }

    
    /**
     * 单版本转化
     */
     public static <T extends HBaseEntity> T  result2Entity(Result result, HBaseEntity hBaseEntity){
        // A null result hands back the given entity unchanged.
        if (result == null) {
            return (T)hBaseEntity;
        }
        Set<MappingInfo> set = hBaseEntity.fetchMappingInfos();
         // Each field is looked up under its fixed qualifier only, in the entity's single family.
         for(MappingInfo info :set){  
                byte[] value = result.getValue(Bytes.toBytes(hBaseEntity.singleFimaly()),
                        Bytes.toBytes(info.getQualifier()));
                Object realValue = TransitionUtil.parse(value, info.getField().getGenericType());
                try {
                    info.getField().set(hBaseEntity, realValue);
                } catch (Exception e) {
                	// A field that cannot be set is logged and skipped, so the entity comes back
                	// partly filled instead of the call failing.
                	logger.error("result2Entity error,"+info.getField().getName(), e);
                }
            }
        return (T)hBaseEntity;
    }

    /**
     * 多版本转换
     */
     public static <T extends HBaseEntity> List<T> multiVersionResult2Entity(Result result, List<T> list,HBaseEntity hBaseEntity)
     {
        if (result == null) {
            return list;
        }
        Set<MappingInfo> set = hBaseEntity.fetchMappingInfos();
        
        //数据结构
        //每个列包含2部分，version(时间戳)和值
        //先转为成map
        List<Cell> cells = result.listCells();
        
        //key为时间戳，值为一条记录的属性值
        Map<Long,Map<String,byte[]>> entityMap = new HashMap<Long,Map<String,byte[]>>();
        // Groups cells by timestamp: cells (name,100), (age,100), (name,200) give 100→{name, age}
        // and 200→{name}, so the entity for 200 gets age from an absent value.
        if (!CollectionUtils.isEmpty(cells)) {
           for(Cell cell : cells){
        	   long version = cell.getTimestamp();
        	   Map<String,byte[]> curt = entityMap.get(version);
        	   if(curt == null){
        		   curt = new  HashMap<String,byte[]>();
        		   entityMap.put(version, curt);
        	   }
        	   String  qualifier = Bytes.toString(CellUtil.cloneQualifier(cell));
        	   curt.put(qualifier, CellUtil.cloneValue(cell));
           }
        }
        
        // HashMap iteration order means entities are added in no particular timestamp order.
        for(Map<String,byte[]> curt :entityMap.values()){
        	 HBaseEntity entity = hBaseEntity.newInstance();
        	 for(MappingInfo info :set){
        		byte[] value = curt.get(info.getQualifier());
                Object realValue = TransitionUtil.parse(value, info.getField().getGenericType());
                try {
                    info.getField().set(entity, realValue);
                } catch (Exception e) {
                   	logger.error("multiVersionResult2Entity error,"+info.getField().getName(), e);
                }
             }
        	 list.add((T)entity);
        }


        return list;
    }
     
     /**
      * 未实现，直接返回 handlerResult
      */
     public List<Object> doDistributedAnalyse(final HBaseEntity hBaseEntity,Date startTime,Date endTime,final int fetchSize,
    		 BizHandler bizHandler,List<Object> handlerResult){
		 return handlerResult;
    	 
     }
     
      /**
       * Handler results accumulate into handlerResult, which is also returned; without a stop row
       * only the first page is processed. Example: start "a", fetchSize 2, rows a, b, c, stop "c":
       * page a, b gives last "b" < "c", so the next start is "b\0"; that page holds c, which is
       * dropped, so lastRowKey is null and the loop ends.
       */
      public List<Object> doAnalyse(final HBaseEntity hBaseEntity,String startRow,String stopRow,
    		final int fetchSize,boolean multiVersion,BizHandler bizHandler,List<Object> handlerResult){
    	  String lastRowKey = doAnalyse0(hBaseEntity, startRow, stopRow, fetchSize, multiVersion, bizHandler, handlerResult);
     	// The loop runs again only while a stop row is given and the last row key read sorts below
     	// it; the scan start is inclusive, so the next page starts at the smallest key after that
     	// last row (the key with a 0 byte appended), and no row is handed to the handler twice.
     	while(StringUtils.isNotEmpty(lastRowKey) && StringUtils.isNotEmpty(stopRow)
    			 && lastRowKey.compareTo(stopRow)<0){
    	  lastRowKey = doAnalyse0(hBaseEntity, lastRowKey + "\0", stopRow, fetchSize, multiVersion, bizHandler, handlerResult);
    	  System.out.println("new key:"+lastRowKey);
      }
      return handlerResult;
     }

     /**
      * Processes one page: the handler is called once with the entity list as its single argument,
      * and the last kept row key is returned for the next page; an empty page returns null, which
      * ends the loop.
      */
     private String  doAnalyse0(final HBaseEntity hBaseEntity,String startRow,String stopRow,
    		final int fetchSize,boolean multiVersion,BizHandler bizHandler,List<Object> handlerResult){
    	List<HBaseEntity> list = find(hBaseEntity, startRow, multiVersion, fetchSize);
    	// The page scan has no stop row, so rows at or past it are dropped before the handler.
    	if(list!=null && StringUtils.isNotEmpty(stopRow)){
    		list.removeIf(entity -> entity.fetchRowkey().compareTo(stopRow)>=0);
    	}
    	String lastRowKey = null ;
    	if(list!=null && list.size()>0){
    		handlerResult.add(bizHandler.doHandle(new Object[]{list}));
    		lastRowKey = list.get(list.size()-1).fetchRowkey();
    	}
    	return lastRowKey;
     }
}
