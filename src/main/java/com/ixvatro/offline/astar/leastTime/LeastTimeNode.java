/*
 * A search node for least-time routing that wraps a KernelPartialRoute and carries its f value,
 * predecessor and a depth that counts line changes along the predecessor chain. equals compares
 * origin, destination and line ids plus depth, while getKey uses only the destination id, so nodes
 * ending at the same destination share one open-list key. The static counters tally calls and
 * elapsed milliseconds for DumpCallStatistics, and nothing in the class resets them.
 */
package com.ixvatro.offline.astar.leastTime;

import com.ixvatro.offline.astar.INode;
import com.ixvatro.offline.calculation.KernelPartialRoute;

public class LeastTimeNode implements INode {

	public static long InstanceCount = 0;
	public static int equalsCalls;
	public static int getKeyCalls;
	public static int getPredecessorCalls;
	public static int setPredecessorCalls;
	public static long getKeyDuration;
	public static long setPredecessorDuration;
	
	public static void DumpCallStatistics()
	{
		System.out.println("***MEM: #LeastTimeNode instances="+LeastTimeNode.InstanceCount);
		System.out.println("***CALLS: #LeastTimeNode.getKey()="+LeastTimeNode.getKeyCalls);
		System.out.println("***CALLS: #LeastTimeNode.getPredecessor()="+LeastTimeNode.getPredecessorCalls);
		System.out.println("***CALLS: #LeastTimeNode.setPredecessor()="+LeastTimeNode.setPredecessorCalls);
		System.out.println("***CALLS: #LeastTimeNode.equalsKey()="+LeastTimeNode.equalsCalls);
		System.out.println("***TIME: #LeastTimeNode.getKey()="+LeastTimeNode.getKeyDuration);
		System.out.println("***TIME: #LeastTimeNode.setPredecessor()="+LeastTimeNode.setPredecessorDuration);
		
	}
	
	private int depth = 0;
	private int f = 0;

	public KernelPartialRoute pr = null;

	private INode predecessor = null;
	
	public LeastTimeNode() {
		super();
		InstanceCount++;
	}
	/**
	 * Overloads rather than overrides Object.equals, so code calling equals(Object) does not reach
	 * it; both nodes need a non-null pr or a NullPointerException follows.
	 */
	public boolean equals(INode fromSNode) {
		
		equalsCalls++;

		LeastTimeNode sn = null;
			
		if (!(fromSNode instanceof LeastTimeNode)) {
			return false;
		}
		sn = (LeastTimeNode) fromSNode;
		
		// Each field matches when both sides are null or both have the same id, and a null against
		// a non-null fails.
		if (pr.origin == null && sn.pr.origin != null)
			return false;
		else if (pr.origin != null && sn.pr.origin == null)
			return false;
		else if (pr.origin != null && sn.pr.origin != null)
			if (pr.origin.id != sn.pr.origin.id)
				return false;
		
		if (pr.destination == null && sn.pr.destination != null)
			return false;
		else if (pr.destination != null && sn.pr.destination == null)
			return false;
		else if (pr.destination != null && sn.pr.destination != null)
			if (pr.destination.id != sn.pr.destination.id)
				return false;
		
		if (pr.line == null && sn.pr.line != null)
			return false;
		else if (pr.line != null && sn.pr.line == null)
			return false;
		else if (pr.line != null && sn.pr.line != null)
			if (pr.line.id != sn.pr.line.id)
				return false;

		return depth == fromSNode.getDepth();
	
	}
	public int getDepth() {
		return depth;
	}
	/**
	 * @see com.ixvatro.offline.astar.INode#getF()
	 */
	public int getF() {
		return f;
	}
	/**
	 * @see com.ixvatro.offline.astar.INode#getKey()
	 */
	public String getKey() {
		
		getKeyCalls++;
		long tBefore = System.currentTimeMillis(); 
		
		if (pr != null) {
			// A destination with id 42 gives "42;", a null destination gives "null;", and a node
			// without a route gets "empty" below.
			String key = pr.destination != null ? pr.destination.id+";" : "null;"; 
			getKeyDuration += System.currentTimeMillis() - tBefore;
			return key;
		}
		getKeyDuration += System.currentTimeMillis() - tBefore;
		return "empty";
	}
	public INode getPredecessor() {
		
		getPredecessorCalls++;
		return predecessor;
	}
	public void setF(int f) {
		this.f = f;
	}
	/**
	 * Appends the given node at the start of this node's predecessor chain
	 * and counts the depth as the predecessor's depth plus the line changes on the chain.
	 *
	 * @see com.ixvatro.offline.astar.INode#setPredecessor(com.ixvatro.offline.astar.INode)
	 */
	public void setPredecessor(INode n) {
	
		setPredecessorCalls++;
		long tBefore = System.currentTimeMillis();  		
		
		depth = n.getDepth();
		
		// Walks to the oldest node of this node's own chain and hangs n there, so any chain
		// already built behind this node is kept.
		LeastTimeNode start = this;
		while (start.getPredecessor() != null)
			start = (LeastTimeNode)start.getPredecessor();
		start.predecessor = n;

		// Stops only on reaching n by identity, and every node passed must be a LeastTimeNode for
		// the casts to hold.
		for (LeastTimeNode curSNode = this; curSNode != n; curSNode = (LeastTimeNode)curSNode.getPredecessor()) {
			if (curSNode.pr == null || ((LeastTimeNode)curSNode.getPredecessor()).pr == null) {
				depth++;
				continue;
			}
			if (((LeastTimeNode)curSNode.getPredecessor()).pr.line != null && 
				curSNode.pr.line != null) {
				if (((LeastTimeNode)curSNode.getPredecessor()).pr.line.id != 
					curSNode.pr.line.id)
					depth++;
			}
		}
		setPredecessorDuration += System.currentTimeMillis() - tBefore;
	}
}
