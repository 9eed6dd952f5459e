/*
 * Shared Robolectric setup. Before each test a new reader is plugged in, which also clears
 * StandInReader's static fields, and open lays a card on it and requires openDevice to return 0.
 */
package com.Evtator.iDRHIDLib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInReader;

/** Plugs in the stand-in reader; open() opens it with a card on it, as an app does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ReaderTestBase {
	protected Context context;
	protected UsbManager manager;
	protected UsbDevice device;
	protected final iDRHIDDev dev = new iDRHIDDev();

	@Before
	public void plugIn() {
		context = RuntimeEnvironment.getApplication();
		manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		device = StandInReader.plugIn(context, 1, 1);
	}

	/**
	 * Accepts an IdCard, a TypeACard or null, the three things StandInReader can serve.
	 */
	protected void open(Object card) {
		StandInReader.card = card;
		assertEquals(0, dev.openDevice(manager, device));
	}
}
