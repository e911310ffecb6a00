package com.selsaria.atpexplore;

/*
	Notes
	
	CONTINUE causes the walker to continue walking as it normally would.
	TERMINATE immediately cancels the walk so that TreeWalker can return.
	TreeWalker currently treats SKIP_SUBTREE and SKIP_SIBLINGS like CONTINUE.
*/
public enum TreeWalkerResult
{
	CONTINUE,
	TERMINATE,
	SKIP_SUBTREE,
	SKIP_SIBLINGS
}
