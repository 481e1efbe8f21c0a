package com.ixvatro.offline.astar;

/**
 * A node of the A* search: its f value, its key in the open list, its depth and its predecessor.
 */
public interface INode {

	int getF();

	void setF(int f);

	Object getKey();

	int getDepth();

	INode getPredecessor();

	void setPredecessor(INode n);
}
