package com.ixvatro.offline.astar;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.calculation.KernelRoute;

import java.util.ArrayList;

/**
 * The problem an {@link AStar} search solves: costs, heuristic, successors and goal test.
 */
public interface IProblem {

	int cost(INode n, INode n2);

	int g(INode n);

	int h(INode n);

	ArrayList getSuccessors(INode n) throws MobileOfflineJPException;

	boolean isGoal(INode n);

	INode processGoalNode(INode n);

	void updateCostInternal(INode n);

	INode[] getInitialNodes();

	KernelRoute generateRoute(INode n);
}
