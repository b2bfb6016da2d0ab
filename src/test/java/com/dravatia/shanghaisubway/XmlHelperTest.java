/*
 * Checks XmlHelper's reads of the station data resource and of a version document. These are
 * station lookup by a point on the line map and by index, the station maps missing from a storage
 * directory, every station with its download state, and a version element read by name. A lookup
 * that finds no station gives a Station whose stationIndex is -1, not null.
 */
package com.dravatia.shanghaisubway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlHelperTest extends AppTestBase {

    @Test
    public void stationAtPointMatchesWithin15UnitsEdgesIncluded() {
        XmlHelper xml = new XmlHelper(context);

        // Both coordinates are exactly 15 from Lujiazui's point and still match, so the edge of
        // the range counts; 16 away in x alone finds nothing.
        Station lujiazui = xml.getStationInfo(560 + 15, 520 - 15);
        assertEquals(2, lujiazui.stationIndex);
        assertEquals("Lujiazui", lujiazui.stationEnName);
        assertEquals("2", lujiazui.stationLine);
        assertEquals(560, lujiazui.stationGlobalX);
        assertEquals("22:40", lujiazui.stationLastTrain);
        assertEquals(-1, xml.getStationInfo(560 + 16, 520).stationIndex);
    }

    @Test
    public void stationOfIndexGivesItsPoint() {
        Station longyang = new XmlHelper(context).getStationXY(4);

        assertEquals(4, longyang.stationIndex);
        assertEquals(630, longyang.stationGlobalX);
        assertEquals(700, longyang.stationGlobalY);
        // There are five stations, so index 9 finds none.
        assertEquals(-1, new XmlHelper(context).getStationXY(9).stationIndex);
    }

    @Test
    public void stationMapsListsOnlyMapsMissingOnStorage() throws Exception {
        putOnStorage("station_01.png");
        putOnStorage("station_03.png");

        // The directory is passed with a trailing separator; the result keeps station order and
        // leaves out the maps found on storage.
        ArrayList<String> missing = new XmlHelper(context).getStationMap(mapDir + "/");

        assertEquals(Arrays.asList("station_00.png", "station_02.png", "station_04.png"), missing);
    }

    @Test
    public void allStationsCarryTheirDownloadState() throws Exception {
        putOnStorage("station_00.png");
        // A one-byte file marks the map as existing but not finished, so the two flags are checked
        // separately.
        Files.write(new File(mapDir, "station_01.png").toPath(), new byte[] {1});

        ArrayList<Station> stations = new XmlHelper(context).getStationDownloadMap(mapDir + "/");

        assertEquals(5, stations.size());
        // stationName holds the Chinese name even under the default locale.
        assertEquals("龙阳路", stations.get(4).stationName);
        assertEquals("0,2,7", stations.get(4).stationLine);
        assertTrue(stations.get(0).stationMapExisted && stations.get(0).stationMapDownloadFinished);
        assertTrue(stations.get(1).stationMapExisted);
        assertFalse(stations.get(1).stationMapDownloadFinished);
        assertFalse(stations.get(2).stationMapExisted || stations.get(2).stationMapDownloadFinished);
    }

    @Test
    public void applicationVersionReadsNamedElementOrNull() throws Exception {
        String xml = "<application><Version_Code>7</Version_Code><update_url>u</update_url></application>";

        // The element is written Version_Code but requested as version_code, so the match ignores
        // case; a name with no element gives null.
        assertEquals("7", XmlHelper.getApplicationVersion(context,
                new ByteArrayInputStream(xml.getBytes()), "version_code"));
        assertNull(XmlHelper.getApplicationVersion(context,
                new ByteArrayInputStream(xml.getBytes()), "missing"));
    }
}
