// Stand-in for the swipe-menu library's menu creator: fills the menu of each swipeable row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
