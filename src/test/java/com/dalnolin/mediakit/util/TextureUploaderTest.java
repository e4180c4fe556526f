/*
 * Checks that TextureUploader.deleteTextures rewrites every slot of the array it is given to -1,
 * whatever the slot held.
 */
package com.dalnolin.mediakit.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureUploaderTest {

    // GlMergeVideoView and SegmentDecoder upload into the slots again after deleting them, so
    // every slot must read -1 (a new texture) afterwards.
    @Test
    public void deleteTexturesResetsEverySlot() {
        // Live ids are mixed with a slot that already holds -1, so the reset is shown to cover
        // both.
        int[] ids = {7, -1, 3};
        TextureUploader.deleteTextures(ids);
        assertArrayEquals(new int[]{-1, -1, -1}, ids);
    }
}
