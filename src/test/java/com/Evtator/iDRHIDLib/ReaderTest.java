/*
 * Exercises iDRHIDDev's device-level calls against StandInReader with no card or a bare IdCard:
 * opening and its error codes, version, SAM status and ID, authentication, chip ID, beep and LED,
 * and refusal of corrupted answers.
 */
package com.Evtator.iDRHIDLib;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import standin.StandInReader;
import standin.StandInReader.IdCard;

public class ReaderTest extends ReaderTestBase {
	@Test
	public void opensReadsVersionAndCloses() {
		open(null);
		assertTrue(dev.isConnected());
		byte[] version = new byte[3];
		assertEquals(0, dev.typeAReadVersion(version));
		assertArrayEquals(new byte[] {0x14, 0x02, 0x07}, version);
		assertTrue(dev.closeDevice());
		assertFalse(dev.isConnected());
	}

	@Test
	public void openFailsWithErrorCodes() {
		assertEquals(-1, dev.openDevice(null, device));
		assertEquals(-1, dev.openDevice(manager, null));
		// Two interfaces give -2 and two endpoints give -3; each plugIn registers a new device and
		// resets the reader's static state.
		assertEquals(-2, dev.openDevice(manager, StandInReader.plugIn(context, 2, 1)));
		assertEquals(-3, dev.openDevice(manager, StandInReader.plugIn(context, 1, 2)));
		device = StandInReader.plugIn(context, 1, 1);
		StandInReader.noisyAnswers = 1;
		// A flipped byte in the version answer gives -5, and version 7F 00 00 is then refused with
		// -6, unlike the 14 02 07 that plugIn sets.
		assertEquals(-5, dev.openDevice(manager, device));
		StandInReader.version = new byte[] {0x7F, 0x00, 0x00};
		assertEquals(-6, dev.openDevice(manager, device));
	}

	@Test
	public void readsSamStatusAndId() {
		open(null);
		assertEquals(0, dev.GetSamStaus());
		iDRHIDDev.SamIDInfo sam = dev.new SamIDInfo();
		assertEquals(0, dev.GetSamId(sam));
		// The SAM answers with two little-endian shorts and three ints; 3000000001 exceeds the
		// signed int range, which shows the ints are read unsigned.
		assertEquals("05.00-20240101-1234567890-3000000001", sam.samID);
	}

	@Test
	public void authenticatesOnlyWithACard() {
		open(null);
		assertEquals(-1, dev.Authenticate());
		StandInReader.card = new IdCard();
		assertEquals(0, dev.Authenticate());
	}

	@Test
	public void readsIdCardChipId() {
		IdCard card = new IdCard();
		card.chipId = new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) 0x88};
		open(card);
		byte[] cid = new byte[8];
		assertEquals(0, dev.getIDCardCID(cid));
		assertArrayEquals(card.chipId, cid);
		Arrays.fill(cid, (byte) 0);
		assertEquals(0, dev.getCIDByBCardCMD(cid));
		assertArrayEquals(card.chipId, cid);
	}

	@Test
	public void beepsAndLightsThenStops() {
		open(null);
		assertEquals(0, dev.BeepLed(true, true, 10));
		// The reader logs flags 3 (beep and LED) and then 0, so BeepLed sends a second report that
		// switches both off.
		assertEquals(Arrays.asList(3, 0), StandInReader.beepLed);
	}

	@Test
	public void answerWithBadChecksumIsRefused() {
		open(null);
		// noisyAnswers drops by one per answer, so it is set again before the second call, and the
		// last call gets a clean answer.
		StandInReader.noisyAnswers = 1;
		assertEquals(-3, dev.GetSamStaus());
		StandInReader.noisyAnswers = 1;
		assertEquals(-4, dev.typeAReadVersion(new byte[3]));
		assertEquals(0, dev.GetSamStaus());
	}
}
