/*
 * Merges lists of Records that are already ordered by their sort value. An instance merges one
 * left and right pair as a Callable. The static sort pairs up many lists, runs those merges on a
 * ForkJoinPool, and repeats on the merged results until one list remains. order sets the
 * direction: with 1 a larger left value goes first, with -1 a smaller one does.
 */
package com.base.bigdata;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

public class Aggregate implements Callable<List<Record>> {

	private List<Record> left;

	private List<Record> right;

	private int order;

	public Aggregate(List<Record> left, List<Record> right, int order) {
		super();
		this.left = left;
		this.right = right;
		this.order = order;
	}

	@Override
	public List<Record> call() throws Exception {
		return sort(left, right);
	}

	public List<Record> sort(List<Record> left, List<Record> right) {
		List<Record> aggregates = new ArrayList<Record>();
		int x = 0, y = 0;
		while (x < left.size() && y < right.size()) {
			// Equal values compare as 0, which never matches order 1 or -1, so the right record is
			// taken first. For example, with order -1 and both values 3, the right record is added
			// before the left one.
			if (compare(left.get(x).getV(), right.get(y).getV()) == order) {
				aggregates.add(left.get(x));
				x++;
			} else {
				aggregates.add(right.get(y));
				y++;
			}
		}
		// Once one side runs out, the rest of the other side is already ordered and is appended
		// whole.
		if (x < left.size()) {
			aggregates.addAll(left.subList(x, left.size()));
		}
		if (y < right.size()) {
			aggregates.addAll(right.subList(y, right.size()));
		}
		return aggregates;
	}

	// Merges the lists pairwise in parallel until a single list remains
	public static List<Record> sort(ForkJoinPool pool, List<List<Record>> array, int order) throws Exception {
		int mid = array.size() / 2;
		int odd = array.size() % 2;
		if (array.size() == 1) {
			return array.get(0);
		}
		if (0 == array.size()) {
			List<Record> aggregates = new ArrayList<Record>();
			return aggregates;
		}
		List<Aggregate> taskList = new ArrayList<Aggregate>();
		// List i is paired with list i+mid. For 5 lists, mid is 2, so the pairs are 0-2 and 1-3,
		// and list 4 moves to the next round unmerged.
		for (int i = 0; i < mid; i++) {
			List<Record> left = array.get(i);
			List<Record> right = array.get(i + mid);
			Aggregate aggregate = new Aggregate(left, right, order);
			taskList.add(aggregate);
		}
		List<Future<List<Record>>> futures = pool.invokeAll(taskList);
		List<List<Record>> newlist = new ArrayList<List<Record>>();
		if (odd == 1) {
			// The leftover odd list goes first in the next round, so it is paired with a merged
			// list there.
			newlist.add(array.get(array.size() - 1));
		}
		for (int i = 0; i < futures.size(); i++) {
			Future<List<Record>> future = futures.get(i);
			// get blocks until that merge finishes and rethrows any failure wrapped in
			// ExecutionException.
			List<Record> tmp = future.get();
			newlist.add(tmp);
		}
		return Aggregate.sort(pool, newlist, order);
	}

	/**
	 * Only two Longs are compared by value. Any other pair, nulls included, counts as equal.
	 */
	public static int compare(Object v1, Object v2) {
		if (v1 instanceof Long && v2 instanceof Long) {
			Long l1 = (Long) v1;
			Long l2 = (Long) v2;
			if (l1 > l2) {
				return 1;
			}
			if (l1 < l2) {
				return -1;
			}
			return 0;
		}
		return 0;
	}

	public static void main(String args[]) {
		List<Integer> list1 = new ArrayList<Integer>();
		for (int i = 1; i < 10000; i++) {
			list1.add(i + 3);
		}

		List<Integer> list2 = new ArrayList<Integer>();
		for (int i = 1; i < 10000; i++) {
			list2.add(i + 1);
		}

	}

}
