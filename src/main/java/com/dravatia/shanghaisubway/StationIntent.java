/*
 * Keys for the Intent extras that carry one station's details. StationActivity reads each with
 * getStringExtra, except MAP_SIZE, which it reads as an int defaulting to -1.
 */
package com.dravatia.shanghaisubway;

public interface StationIntent {
	String NAME = "com.dravatia.shanghaisubway.intent.NAME";
	String PINYIN = "com.dravatia.shanghaisubway.intent.PINYIN";
	String LINE = "com.dravatia.shanghaisubway.intent.LINE";
	String MAP_NAME = "com.dravatia.shanghaisubway.intent.MAP_NAME";
	String MAP_SIZE = "com.dravatia.shanghaisubway.intent.MAP_SIZE";
	String TIME_TABLE_COUNT = "com.dravatia.shanghaisubway.intent.TIME_TABLE_COUNT";
	String DIRECTION = "com.dravatia.shanghaisubway.intent.DIRECTION";
	String FIRST_TRAIN = "com.dravatia.shanghaisubway.intent.FIRST_TRAIN";
	String LAST_TRAIN = "com.dravatia.shanghaisubway.intent.LAST_TRAIN";
}
