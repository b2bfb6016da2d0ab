/*
 * Reads station records from the compiled stations XML resource, and reads one tag's text from any
 * XML stream. Each instance method reopens the resource and calls beginDocument to move to the
 * root stations tag. It then visits every start tag below that root, reads a TypedArray of Station
 * attributes for each one, and recycles the array before moving on. Matches are copied into
 * Station objects or lists, and parse and I/O errors are logged, so the method returns whatever it
 * had built when the error hit. The only state shared between calls is the Context given at
 * construction, which supplies both the resource and the styled attributes.
 */
package com.dravatia.shanghaisubway;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlHelper {
    private static final String TAG = "XmlHelper";
    static final boolean LOGV = false;
    /**
     * Supplies the resources and obtainStyledAttributes for every instance method.
     */
    private Context mContext;

    public XmlHelper(Context context) {
        mContext = context;
    }

    /**
     * Reads the text of the first element with the given tag name
     * 
     * @param context Application context
     * @param inputStream InputStream like XML file
     * @param tagName Like "version" tag
     * @return the text of the element, or null if it is not found
     * @throws Exception 
     */
    public static String getApplicationVersion(Context context, 
            InputStream inputStream, String tagName) throws Exception {
        
        String versionNumber = null;
        XmlPullParser parser;
        int eventType;
        
        // Only XmlPullParserException is caught here, so an IOException from the stream reaches
        // the caller through the throws clause.
        try {
            parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8"); 

            // Get the element depth which we want to parse
            int depth = parser.getDepth();

            while (((eventType = parser.next()) 
                    != XmlPullParser.END_TAG 
                    || parser.getDepth() > depth) 
                    && eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                // The match ignores case, so "Version" also matches a tagName of "version". Only
                // the first match in document order is used.
                if (name.equalsIgnoreCase(tagName)) {
                    // nextText moves the parser past the element's end tag. If the element holds
                    // child tags, it throws instead, and the method then returns null.
                    versionNumber = parser.nextText();
                    break;
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParserException happens.", e);
        }

        return versionNumber;
    }

    /**
     * Read station information by appointed x, y coordinate
     * 
     * @param x the X coordinate
     * @param y the Y coordinate
     * @return the station near the coordinate, or an empty station
     */
    public Station getStationInfo(float x, float y) {

        // Returned as it stands when no station lies within range or parsing fails, so callers get
        // an unfilled Station rather than null.
        Station station = new Station();

        try {
            XmlResourceParser parser = mContext.getResources().getXml(R.xml.stations);
            AttributeSet attributes = Xml.asAttributeSet(parser);
            // Positions the parser on the root stations tag, so the depth read next is that root's
            // depth (1). The loop then ends at the root's matching end tag.
            XmlHelper.beginDocument(parser, "stations");

            // Get the element depth which we want to parse
            int depth = parser.getDepth();

            int typeArrayIndex;
            int eventType;            
            float globalX;
            float globalY;
            // Visits start tags at any depth below the root, not only direct children. Text,
            // comments and end tags are passed over by the check that follows.
            while (((eventType = parser.next()) 
                    != XmlPullParser.END_TAG 
                    || parser.getDepth() > depth) 
                    && eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }

                TypedArray a;
                a = mContext.obtainStyledAttributes(attributes, R.styleable.Station);

                globalX = a.getFloat(R.styleable.Station_x, -1.0f);
                globalY = a.getFloat(R.styleable.Station_y, -1.0f);
                // An element with neither x nor y set is skipped as having no position.
                if (globalX == -1 && globalY == -1) {
                    a.recycle();
                    continue;
                }

                // This hit test uses a square of 15 units on each side of the station. For a
                // station at (100,200), a touch at (110,190) matches, but a touch at (116,200)
                // fails because 116 > 115.
                if (x < (globalX - 15.0f) 
                        || x > (globalX + 15.0f) 
                        || y < (globalY - 15.0f) 
                        || y > (globalY + 15.0f)) {
                    a.recycle();
                    continue;
                }

                // The fields are read by position 0 to 16, so this order must match the attribute
                // order declared in the Station styleable. The coordinates are read again here as
                // ints for storage.
                typeArrayIndex = 0;
                station.stationIndex = a.getInt(typeArrayIndex++, -1);
                station.stationName = a.getString(typeArrayIndex++);
                station.stationEnName = a.getString(typeArrayIndex++);
                station.stationKoName = a.getString(typeArrayIndex++);
                station.stationPinyin = a.getString(typeArrayIndex++);
                
                station.stationGlobalX = a.getInt(typeArrayIndex++, -1);
                station.stationGlobalY = a.getInt(typeArrayIndex++, -1);
                station.stationLine = a.getString(typeArrayIndex++);
                
                station.stationMap = a.getString(typeArrayIndex++);
                station.stationMapSize = a.getInt(typeArrayIndex++, -1);
                station.stationTimeTableCount = a.getString(typeArrayIndex++);
                station.stationDirection = a.getString(typeArrayIndex++);
                
                station.stationJaDirection = a.getString(typeArrayIndex++);
                station.stationKoDirection = a.getString(typeArrayIndex++);
                station.stationEnDirection = a.getString(typeArrayIndex++);
                
                station.stationFirstTrain = a.getString(typeArrayIndex++);
                station.stationLastTrain = a.getString(typeArrayIndex++);
           
                a.recycle();

                // Stops at the first station in document order whose square contains the point.
                break;
            }
            // Only reached on success; an exception skips this close.
            parser.close();
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParserException happens.", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException happens.", e);
        }

        return station;
    }

    /**
     * @param stationIndex the index of the station
     * @return the station with its index and coordinates
     */
    public Station getStationXY(int stationIndex) {

        // If no element carries the requested index, only the unchanged new Station is returned.
        Station station = new Station();
        int tmpStationIndex;

        try {
            XmlResourceParser parser = mContext.getResources().getXml(R.xml.stations);            
            AttributeSet attributes = Xml.asAttributeSet(parser);
            XmlHelper.beginDocument(parser, "stations");
            
            // Get the element depth which we want to parse
            int depth = parser.getDepth();

            int eventType;
            while (((eventType = parser.next()) 
                    != XmlPullParser.END_TAG 
                    || parser.getDepth() > depth) 
                    && eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }

                TypedArray a = mContext.obtainStyledAttributes(attributes, R.styleable.Station);

                // Elements without an index attribute read as -1, so a request for -1 matches the
                // first such element.
                tmpStationIndex = a.getInt(R.styleable.Station_index, -1);
                if (tmpStationIndex == stationIndex) {
                    station.stationIndex = tmpStationIndex;
                    station.stationGlobalX = a.getInt(R.styleable.Station_x, -1);
                    station.stationGlobalY = a.getInt(R.styleable.Station_y, -1);    
                    a.recycle();
                    break;
                } else {
                    a.recycle();
                }
            }
            parser.close();
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParserException happens.", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException happens.", e);
        }

        return station;
    }

    /**
     * @param directory The path string of station maps
     * @return The maps need to be download
     */
    public ArrayList<String> getStationMap(String directory) {

        // Map file names, in document order, for stations whose file is not yet in directory.
        ArrayList<String> result = new ArrayList<String>();

        try {
            XmlResourceParser parser = mContext.getResources().getXml(R.xml.stations);
            AttributeSet attributes = Xml.asAttributeSet(parser);
            XmlHelper.beginDocument(parser, "stations");

            // Get the element depth which we want to parse
            int depth = parser.getDepth();

            int eventType;
            while (((eventType = parser.next()) 
                    != XmlPullParser.END_TAG 
                    || parser.getDepth() > depth) 
                    && eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }

                TypedArray a = mContext.obtainStyledAttributes(attributes, R.styleable.Station);
                String str = a.getString(R.styleable.Station_map);

                // Stations whose map name is empty have no file to check and are left out.
                if (str.length() != 0) {

                    // The name is appended directly to directory, so directory must end with a
                    // path separator. For example, "/sdcard/maps/" plus "a.gif" gives
                    // "/sdcard/maps/a.gif".
                    StringBuffer buffer = new StringBuffer(directory);
                    buffer.append(str);
                    File map = new File(buffer.toString());

                    // The station map doesn't exist            
                    if (!map.exists()) {
                        result.add(str);
                    }
                }
                a.recycle();
            }
            parser.close();
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParserException happens.", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException happens.", e);
        }

        return result;
    }
        
    /**
     * Get all stations with the download state of their maps
     * 
     * @param directory The path string of station maps
     * @return all stations read from xml
     */
    public ArrayList<Station> getStationDownloadMap(String directory) {

        // One Station per start tag under the root, each carrying only index, names, line, map and
        // the two download flags.
        ArrayList<Station> result = new ArrayList<Station>();
        
        try {
            XmlResourceParser parser = mContext.getResources().getXml(R.xml.stations);
            AttributeSet attributes = Xml.asAttributeSet(parser);
            XmlHelper.beginDocument(parser, "stations");

            // Get the element depth which we want to parse
            int depth = parser.getDepth();

            int typeArrayIndex;
            int eventType;
            Station station;
            StringBuffer buffer;
            while (((eventType = parser.next()) 
                    != XmlPullParser.END_TAG 
                    || parser.getDepth() > depth) 
                    && eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                
                TypedArray a = mContext.obtainStyledAttributes(attributes, R.styleable.Station);

                station = new Station();
                typeArrayIndex = 0;            
                station.stationIndex = a.getInt(typeArrayIndex++, -1);
                station.stationName = a.getString(typeArrayIndex++);
                station.stationEnName = a.getString(typeArrayIndex++);
                station.stationKoName = a.getString(typeArrayIndex++);
                
                // Skips positions 4 to 6 (pinyin and the two coordinates), so line is read at 7
                // and map at 8.
                typeArrayIndex += 3;
                station.stationLine = a.getString(typeArrayIndex++);
                station.stationMap = a.getString(typeArrayIndex++);

                // An empty map name marks both flags false without touching the file system.
                if (station.stationMap.length() != 0) {
                    buffer = new StringBuffer(directory);
                    buffer.append(station.stationMap);
                    File map = new File(buffer.toString());

                    if (map.exists()) {
                        station.stationMapExisted = true;
                    } else {
                        station.stationMapExisted = false;
                    }

                    // Position 9 holds the expected map size. The download counts as finished only
                    // when the file length equals it exactly: with a size of 20480, a 20480-byte
                    // file is finished and a 10000-byte partial one is not. That position is read
                    // only in this branch, so the index is not advanced for stations without a
                    // map.
                    if (map.length() == a.getInt(typeArrayIndex++, -1)) {
                        station.stationMapDownloadFinished = true;
                    } else {
                        station.stationMapDownloadFinished = false;
                    }
                } else {
                    station.stationMapExisted = false;
                    station.stationMapDownloadFinished = false;
                }

                // Added before recycle. The Station holds copied values, so recycling the array
                // leaves it intact.
                result.add(station);
                
                a.recycle();
            }
            parser.close();
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParserException happens.", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException happens.", e);
        }

        return result;
    }
    
    /**
     * Moves the parser to the first start tag and checks that it has the
     * expected name.
     * 
     * @throws XmlPullParserException if no start tag is found or its name differs
     */
    private static final void beginDocument(XmlPullParser parser, String firstElementName) 
            throws XmlPullParserException, IOException {
        int type;
        // Skips everything before the first start tag. If the document ends first, no start tag
        // exists and the check below throws.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        } 

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        // Unlike getApplicationVersion, this comparison is case-sensitive, so a root named
        // "Stations" is rejected.
        if (!parser.getName().equals(firstElementName)) {
            throw new XmlPullParserException("Unexpected start tag: found " 
                    + parser.getName() + ", expected " + firstElementName);
        }
    }
}
