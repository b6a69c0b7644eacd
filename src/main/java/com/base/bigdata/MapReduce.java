/*
 * Coordinates a paged query spread over several SQL statements, using one pool of 20 threads for
 * every parallel step. execute runs each Partition and keeps each nonempty result together with a
 * Count built from that partition's parser. It then merges the kept results through Aggregate,
 * cuts out the page, loads each row's columns through Record, and adds the total. The fields
 * output and countList are only ever appended to.
 */
package com.base.bigdata;

import com.base.utils.DebugUtils;
import com.base.utils.ParaMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

/**
 * Runs every SQL as a Partition in parallel, merges their rows by sort column and keeps the
 * pageSize rows of page pageIndex, counted from 1. It also adds the summed partition counts.
 */
public class MapReduce {
	
	private static final byte[] totalKey=new byte[]{116,111,116,97,108,67,111,117,110,116};
	private static final byte[] pageSizeKey=new byte[]{112,97,103,101,83,105,122,101};
	private static final byte[] pageIndexKey=new byte[]{112,97,103,101,73,110,100,101,120};
	private static final byte[]recordsKey=new byte[]{114, 115};
	private static final byte[] columnInfoLabel=new byte[]{-27, -118, -96, -24, -67, -67, -26, -107, -80,-26, -115, -82, -24, -95, -88,-27, -92, -76};
	private static final byte[] timingSuffix=new byte[]{109,115};
	private static final byte[] timingPrefix=new byte[]{77, 82, 58};
	private static final byte[] countLabel=new byte[]{-24, -82, -95, -25, -82, -105,-24, -82, -80,-27, -67, -107,-26, -107, -80};
	private static final byte[] buildLabel=new byte[]{-27, -118, -96, -24, -67, -67, -26, -107, -80,-26, -115, -82};
	private static final byte[] aggregateLabel=new byte[]{-26, -114, -110,-27, -70, -113};
	private static final byte[] negativeOrderMarker=new byte[]{97,115,99};
	private static final byte[] positiveOrderMarker=new byte[]{100,101,115,99};
	private static final byte[] partitionsLabel=new byte[]{-26, -97, -91, -24, -81, -94,-26, -107, -80,-26, -115, -82};

	public List<Partition> input = new ArrayList<Partition>();
	public List<List<Record>> output = new ArrayList<List<Record>>();
	public List<Count> countList=new ArrayList<Count>();
	public ForkJoinPool pool = new ForkJoinPool(20);
	
	private String orderBy;
	private String columns;
	private int pageSize;
	private int pageIndex;

	public MapReduce(List<String> sqlList, String orderBy, String columns, int pageSize,int pageIndex) {
		this.orderBy=orderBy;
		this.columns=columns;
		this.pageSize=pageSize;
		this.pageIndex=pageIndex;
		for (int i = 0; i < sqlList.size(); i++) {
			String sql = sqlList.get(i);
			// Each partition gets pageSize*pageIndex as its size, for example 30 for page 3 of
			// size 10. That many rows can come from any one partition before the page ends.
			Partition partition = new Partition(sql, orderBy, columns, pageSize * pageIndex);
			input.add(partition);
		}
	}

	public ParaMap execute() {
		ParaMap result=null;
		try {
			long t1=System.currentTimeMillis();
			DebugUtils.thread_init();
			List<Future<List<Record>>> list = pool.invokeAll(input);
			for (int i = 0; i < list.size(); i++) {
				Future<List<Record>> f = list.get(i);
				List<Record> part=f.get();
				// Empty partitions are dropped, so they take no part in the merge or in the total.
				// The count query comes from the parser of the partition that owns the result.
				if(part.size()>0){
					output.add(part);
					countList.add(new Count(part.get(0).p.parser.count()));
				}
			}
			DebugUtils.thread_elapse2(new String(partitionsLabel));
			int order=0;
			// indexOf > 0 means a marker counts only after the first character. If both markers
			// occur, the later check wins and order is -1. If neither occurs, order stays 0.
			if(orderBy.indexOf(new String(positiveOrderMarker))>0){
				order=1;
			}
			if(orderBy.indexOf(new String(negativeOrderMarker))>0){
				order=-1;
			}
			List<Record> sorted=Aggregate.sort(pool,output,order);
			
			// The merged rows of the pages before pageIndex are skipped, and the next pageSize rows
			// are kept.
			int tmpIndex=sorted.size();
			// With 45 merged rows, size 10 and page 3, tmpIndex is 30 and the sublist is 20 to 30.
			// On page 5, tmpIndex is 45 and the start is min(45,40)=40, which gives 5 rows. On
			// page 6 the sublist is empty.
			if(tmpIndex>this.pageSize*this.pageIndex){
				tmpIndex=this.pageSize*this.pageIndex;
			}
			List<Record> pageData=sorted.subList(Math.min(tmpIndex, this.pageSize*(this.pageIndex-1)), tmpIndex);
			
			DebugUtils.thread_elapse2(new String(aggregateLabel));
			result=buildResult(pageData);
			DebugUtils.thread_elapse2(new String(buildLabel));
			this.addTotalCount(result);
			DebugUtils.thread_elapse2(new String(countLabel));
			long t2=System.currentTimeMillis();
			System.out.println(new String(timingPrefix)+(t2-t1)+new String(timingSuffix));
		} catch (Exception e) {
			// Any failure is printed, and execute returns null if it happened before buildResult
			// finished.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * For each of count steps, scans the first record of every output list, keeps the index whose
	 * head compares to the current pick as order, then takes that head and removes it from its
	 * list. An emptied list makes get(0) throw, so count must not exceed the rows left.
	 */
	public List<Record> sort(int count, int order) {
		List<Record> result = new ArrayList<Record>();
		for (int i = 0; i < count; i++) {
			int index = 0;
			for (int j = 1; j < output.size(); j++) {
				Object v1 = output.get(index).get(0).getV();
				Object v2 = output.get(j).get(0).getV();
				int compare = Aggregate.compare(v1, v2);
				if (compare == order) {
					index = j;
				}
			}
			result.add(output.get(index).get(0));
			output.get(index).remove(0);
		}
		return result;
	}

	private ParaMap buildResult(List<Record> records) throws Exception {
		ParaMap result=new ParaMap();
		List resultList = new ArrayList();
		// Column descriptions come from the first partition even when its result was empty and
		// dropped. The ParaMap created above is replaced by the one from SQLUtils.
		String columnDesc = input.get(0).parser.columnDesc();
		result = SQLUtils.columnInfo(columnDesc);
		DebugUtils.thread_elapse2(new String(columnInfoLabel));
		for (int i = 0; i < records.size(); i++) {
			Record record = records.get(i);
			// Each record runs its own detail queries one after another on this thread. A page of
			// n rows makes n times as many queries as its parser's loadDataSql returns.
			List data = record.data();
			resultList.add(data);
		}
		result.put(new String(recordsKey), resultList);
		result.put(new String(pageIndexKey), this.pageIndex);
		result.put(new String(pageSizeKey), this.pageSize);
		return result;
	}
	
	private void addTotalCount(ParaMap result){
		long total=0;
		try {
			// The counts run in parallel on the pool. If collecting them fails, the failure is
			// printed and the total keeps only the counts summed so far.
			List<Future<Long>> totalList = pool.invokeAll(countList);
			for (int i = 0; i < totalList.size(); i++) {
				Future<Long> f = totalList.get(i);
				Long tv = f.get();
				total+=tv;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		result.put(new String(totalKey), total);
	}

}
