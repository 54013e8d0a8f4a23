/*
 * Checks that a download group, holding one item, two tag names and one extra header, keeps its
 * fields when written to an Android Parcel and read back through its CREATOR. It runs under
 * Robolectric so that Parcel works without a device.
 */
package com.lornelio.moviebox.data;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import cz.msebera.android.httpclient.message.BasicHeader;

@RunWith(RobolectricTestRunner.class)
public class DownloadingGroupEntityParcelTest {

    @Test
    public void groupWithItemsAndHeadersSurvivesAParcel() {
        DownloadingItemEntity item = new DownloadingItemEntity();
        item.setItemId("i1");
        item.setName("part1.mp4");
        item.setSourceUrl("http://example.test/part1.mp4");
        item.setLength(2048L);
        item.setRatio(0.5f);
        item.setIndex(3);
        item.setErrorMessage("timeout");

        // The group's fields and its item's fields are all given distinct values, so a field read
        // back into the wrong slot fails its assertion.
        DownloadingGroupEntity group = new DownloadingGroupEntity();
        group.setGroupId("g1");
        group.setGroupName("Movie");
        group.setTotalSize(4096L);
        group.setStatus(2);
        group.setProgress(0.25f);
        group.setTagNames(new ArrayList<>(Arrays.asList("a", "b")));
        group.setItemCount(1);
        // The item and the header are added through the group's own lists, so the write has to
        // carry the nested objects too.
        group.getItems().add(item);
        group.getExtras().add(new BasicHeader("Referer", "http://example.test/"));

        Parcel parcel = Parcel.obtain();
        group.writeToParcel(parcel, 0);
        // After the write the parcel's position sits at its end, so it is rewound to 0 before
        // CREATOR reads the fields back from the start.
        parcel.setDataPosition(0);
        DownloadingGroupEntity back = DownloadingGroupEntity.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("g1", back.getGroupId());
        assertEquals("Movie", back.getGroupName());
        assertEquals(4096L, back.getTotalSize());
        assertEquals(2, back.getStatus());
        // A delta of 0 requires the float to come back exactly as written.
        assertEquals(0.25f, back.getProgress(), 0f);
        assertEquals(Arrays.asList("a", "b"), back.getTagNames());
        assertEquals(1, back.getItemCount());
        DownloadingItemEntity backItem = back.getItems().get(0);
        assertEquals("part1.mp4", backItem.getName());
        assertEquals(2048L, backItem.getLength());
        assertEquals(3, backItem.getIndex());
        assertEquals("timeout", backItem.getErrorMessage());
        // Only the header's value is asserted; its name is not checked.
        assertEquals("http://example.test/", back.getExtras().get(0).getValue());
    }
}
