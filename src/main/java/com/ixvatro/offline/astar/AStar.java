package com.ixvatro.offline.astar;

import java.util.ArrayList;

/**
 * AStar
 * Implementation of A*.
 */

public class AStar {

	/**
	 * Static, so counts and milliseconds add up over all instances and searches; nothing here
	 * resets them.
	 */
	public static int expandNodeCalls;
	public static long expandNodeDuration;
	
	public static void DumpCallStatistics()
	{
		System.out.println("***CALL: #AStar expandNode="+AStar.expandNodeCalls);
		System.out.println("***TIME: #AStar.expandNode()="+AStar.expandNodeDuration);
		
	}
	
  /**
   * Expands the given node and puts its successors into the open list.
   * @param node the node to expand
   */
  protected void expandNode(INode node) throws Exception {

	AStar.expandNodeCalls++;
	long tBefore = System.currentTimeMillis();  	
	  
    // get neighbours
    ArrayList successors = myProblem.getSuccessors(node);
    // With no successors the elapsed time is still added before leaving.
    if (successors == null) {
		AStar.expandNodeDuration += System.currentTimeMillis() - tBefore;
		return;
    }

    // process new nodes
    for (int i = 0; i < successors.size(); i++) {
      INode sNode = (INode) successors.get(i);
      // cost of moving from node to sNode
      int cost = myProblem.cost(node, sNode);
	  
      // unreachable successor
      if (cost == Integer.MAX_VALUE) {
		  	continue;
      }
      // cost to get into node plus cost to get into the successor
      int g = myProblem.g(node) + cost;
      int h = myProblem.h(sNode);
      // Example: g(node)=10, step cost 4 and h=6 give f=20.
      int f = g + h;
      // Lookup is by getKey, so another object with the same key counts as already open.
      INode sOpenNode = open.find(sNode);
      // Only a strictly lower f replaces an open entry; on a tie the existing one stays.
      if (sOpenNode == null || f < sOpenNode.getF()) {
      	// update the costs
      	sNode.setF(f);
      	// Set before updateCostInternal so that call sees the new f and predecessor.
      	sNode.setPredecessor(node);
      	
	  	myProblem.updateCostInternal(sNode);
	  	      	
      	// decreaseKey drops the entry stored under this key and enqueues sNode in its place.
      	if (sOpenNode != null)
      		open.decreaseKey(sNode, f);
		else
			open.enqueue(sNode);
      }

    } // for next node
    	  
	AStar.expandNodeDuration += System.currentTimeMillis() - tBefore;
  }
  /**
   * @return the maximum depth of nodes that are expanded
   */
  public int getMaxDepth() {
    return maxDepth;
  }
  /**
   * @return the maximum size of the open list up to which nodes are expanded
   */
  public int getMaxOpenNodes() {
    return maxOpenNodes;
  }
  /**
   * @return the problem to be solved
   */
  public IProblem getProblem() {
    return myProblem;
  }
  /**
   * Runs the search starting from the given nodes.
   * @return the processed goal node, or null if no goal was reached
   */
  public INode search(INode[] nodes) throws Exception {
	
	// Each search starts from an empty open list.
	open = new OpenList();

	int goals = 0;
	
	// enqueue nodes
	for (int i = 0; i < nodes.length; i++) {
		open.enqueue(nodes[i]);
	}
	
	// The first popMin runs before any size check, so nodes must not be empty.
	do {
		
		// get next node
	  INode node = open.popMin();
      // The goal test runs on removal, so a returned goal had the lowest f in the open list.
      if (myProblem.isGoal(node)) {
		node = myProblem.processGoalNode(node);
		System.out.println("A* expanded "+goals+" nodes.");
		return node;	
      }

	  // A node over either limit is dropped unexpanded; the loop keeps draining the list. The
	  // defaults of Integer.MAX_VALUE never trigger this.
	  if (node.getDepth() >= maxDepth || open.size() >= maxOpenNodes) {
	  	continue;
	  }
	  
	  expandNode(node);
	  	
	  goals++;
	  
		
	} while (open.size() > 0);
	
	// no goal reached
	return null;
	
  }
  /**
   * @param d the maximum depth of nodes that are expanded
   */
  public void setMaxDepth(int d) {
    maxDepth = d;
  }
  /**
   * @param o the maximum size of the open list up to which nodes are expanded
   */
  public void setMaxOpenNodes(int o) {
    maxOpenNodes = o;
  }
  /**
   * @param problem the problem to be solved
   */
  public void setProblem(IProblem problem) {
    myProblem = problem;
  }
  private int maxDepth = Integer.MAX_VALUE;
  private int maxOpenNodes = Integer.MAX_VALUE;
  private IProblem myProblem;
  private OpenList open = new OpenList();

}
