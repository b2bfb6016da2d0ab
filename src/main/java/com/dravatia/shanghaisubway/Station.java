/*
 * Plain data holder for one station: names per language and pinyin, line, first and last train,
 * map file name and size, global X and Y, map download flags and direction labels per language;
 * stationIndex starts at -1.
 */
package com.dravatia.shanghaisubway;

public class Station {
    public String stationName;
    public String stationEnName;
    public String stationKoName;
    public String stationPinyin;
    public int stationIndex = -1;
    public String stationLine;
    public String stationLastTrain;
    public String stationFirstTrain;
    public String stationMap;
    public int stationMapSize;
    public String stationTimeTableCount;
    public int stationGlobalX;
    public int stationGlobalY;
    public boolean stationMapExisted;
    public boolean stationMapDownloadFinished;
    public String stationDirection;
    public String stationJaDirection;
    public String stationKoDirection;
    public String stationEnDirection;
}
