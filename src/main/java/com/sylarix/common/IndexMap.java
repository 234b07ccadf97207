package com.sylarix.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 功能：按插入顺序保存的Map，可按键或按位置取值
 */
public class IndexMap extends LinkedHashMap {
	/**
	 * 按位置取值
	 * @param index 插入顺序中的位置，从0开始
	 * @return 该位置的值
	 */
	public Object get(int index) {
		// Copies every value on each call; an index outside 0..size-1 throws
		// IndexOutOfBoundsException.
		return new ArrayList(values()).get(index);
	}
}
