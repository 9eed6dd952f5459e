/*
 * Checks that decodeWlt turns any 1024 bytes into a 102x126 bitmap and returns null for 1000
 * bytes.
 */
package com.Evtator.iDRHIDLib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.pelderex.utils.Utils;

import org.junit.Test;

public class UtilsTest extends ReaderTestBase {
	@Test
	public void decodesWltPhotoOrGivesNull() {
		Bitmap photo = Utils.decodeWlt(new byte[1024]);
		assertEquals(102, photo.getWidth());
		assertEquals(126, photo.getHeight());
		assertNull(Utils.decodeWlt(new byte[1000]));
	}
}
