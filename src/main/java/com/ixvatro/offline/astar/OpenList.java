package com.ixvatro.offline.astar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * OpenList
 *
 * Open list of the A* search, sorted by ascending f value.
 */

public class OpenList {
	
	public static int decreaseKeyCalls;
	public static int enqueueCalls;
	public static int enqueueByIndexCalls;
	public static int popMinCalls;
	
	public static void DumpCallStatistics()
	{
		System.out.println("***CALLS: #OpenList.popMin()="+OpenList.popMinCalls);
		System.out.println("***CALLS: #OpenList.enqueue()="+OpenList.enqueueCalls);
		System.out.println("***CALLS: #OpenList.enqueueByIndex()="+OpenList.enqueueByIndexCalls);
		System.out.println("***CALLS: #OpenList.decreaseKey()="+OpenList.decreaseKeyCalls);
	}
	
	
  /**
   * Maps getKey to node. It is updated together with list, which stays sorted by ascending f.
   */
  private final HashMap index = new HashMap();
  private final ArrayList list = new ArrayList();
  /**
   * @return boolean
   * @param node com.ixvatro.offline.astar.INode
   */
	public boolean contains(INode node) {

		return find(node)!=null;
	}
  /**
   * @param node com.ixvatro.offline.astar.INode
   * @param f int
   */
	public void decreaseKey(INode node, int f) {

		decreaseKeyCalls++;

		// An unknown key changes nothing. Otherwise the node stored under the key is removed and
		// the given node, possibly another object, is enqueued.
		INode n = find(node);
		if (n==null)
			return;
		
		//remove node
		list.remove(n);
		// update the cost
		node.setF(f);
		// re-enqueue node
		enqueue(node);
		
	}
	
  /**
   * @param n com.ixvatro.offline.astar.INode
   */
  public void enqueue(INode n) {

	  enqueueCalls++;
	  
	if (list.size() == 0) {
		list.add(n);
		index.put(n.getKey(), n);
		
		
		return;
	}
	// find partition: halving steps towards the insert position
	int start = 0;
	// Coarse search: start jumps by m while the element at start+m has a lower f, and m halves
	// each step. Example: size 40 probes 20, 30 and 35, then m=2 ends it. Since the list is
	// sorted, the insert position is never before start.
	int m = list.size()/2;
	while (m > 4) {
		int idx = m+start;
		int e = ((INode)list.get(idx)).getF();
		if (e < n.getF()) {
			start = idx;
			m /= 2;
			continue;
		}
		m /= 2;
	}
	enqueue(n, start);
	return;
	
  }
  /**
   * @param n com.ixvatro.offline.astar.INode
   * @param pos index to start searching the insert position from
   */
	public void enqueue(INode n, int pos) {
		
		enqueueByIndexCalls++;

		
		// Inserts before the first strictly greater f, so a new node goes after those with equal
		// f.
		for (int i = pos; i < list.size(); i++) {
			if (((INode)list.get(i)).getF() > n.getF()) {
				list.add(i, n);
				// update the index
				index.put(n.getKey(), n);
				return;
			}
		}
		list.add(n);
		index.put(n.getKey(), n);
		
		
		return;

	}
  /**
   * @return com.ixvatro.offline.astar.INode
   * @param n com.ixvatro.offline.astar.INode
   */
  public INode find(INode n) {

  	// lookup by the node's key
    INode n2 = (INode) index.get(n.getKey());
	
	return n2;
	
  }

  /**
   * @return com.ixvatro.offline.astar.INode
   */
  public INode popMin() {

	popMinCalls++;

	// An empty list throws IndexOutOfBoundsException here.
	INode node = (INode)list.get(0);
	list.remove(0);
	index.remove(node.getKey());
	return node;
  }
  /**
   * @return int
   */
  public int size() {

	return list.size();
  }
  /**
   * toString
   */
@Override
public String toString() {

	// Example output: "3,5,5,".
	String s = "";
	for (int i = 0; i < list.size(); i++) {
		s += ((INode)list.get(i)).getF() + ",";
	}
	return s;
	
}
}
