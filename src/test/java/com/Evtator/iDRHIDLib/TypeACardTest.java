/*
 * Tests iDRHIDDev's type A card calls against StandInReader's TypeACard, whose SAK picks the kind:
 * 08 or 18 is Mifare Classic, 00 is Ultralight, and bit 0x20 is a CPU card. It covers finding the
 * card, Classic block access with key checks, Ultralight pages and CPU card APDUs.
 */
package com.Evtator.iDRHIDLib;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import standin.StandInReader;
import standin.StandInReader.TypeACard;

public class TypeACardTest extends ReaderTestBase {
	private static final byte[] UID = {0x11, 0x22, 0x33, 0x44};
	/**
	 * The transport key that TypeACard writes into every sector trailer, as both key A and key B.
	 */
	private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};

	@Test
	public void findsCardAndReadsIds() {
		open(new TypeACard(0x08, UID));
		assertEquals(1, dev.typeAFindCard());
		byte[] uid = new byte[10];
		assertEquals(4, dev.typeAReadCID(uid));
		assertArrayEquals(UID, Arrays.copyOf(uid, 4));
		byte[] id = new byte[4];
		assertEquals(0, dev.getCIDByACardCMD(id));
		assertArrayEquals(UID, id);
		byte[] sv = new byte[2];
		assertEquals(0, dev.typeAReadSV(sv));
		assertArrayEquals(new byte[] {0x00, 0x04}, sv);
	}

	@Test
	public void cardTypeFollowsSakOrNoCard() {
		open(null);
		assertEquals(-6, dev.typeAFindCard());
		// The SAK decides the result: 0x20 gives 2, 0x18 gives 3 and 0x00 gives 4, while 0x10
		// matches none and gives 0.
		int[][] sakAndType = {{0x20, 2}, {0x18, 3}, {0x00, 4}, {0x10, 0}};
		for (int[] pair : sakAndType) {
			StandInReader.card = new TypeACard(pair[0], UID);
			assertEquals(pair[1], dev.typeAFindCard());
		}
	}

	@Test
	public void writtenMifareBlockReadsBack() {
		open(new TypeACard(0x08, UID));
		byte[] block = new byte[16];
		for (int i = 0; i < 16; i++) block[i] = (byte) (0xA0 + i);
		// Key type 0x60 checks key A and 0x61 checks key B; both are FF..FF, so a block written
		// with one reads back with the other.
		assertEquals(0, dev.typeAWriteBlock((byte) 5, (byte) 2, (byte) 0x60, KEY, block));
		byte[] read = new byte[16];
		assertEquals(0, dev.typeAReadBlock((byte) 5, (byte) 2, (byte) 0x61, KEY, read));
		assertArrayEquals(block, read);
	}

	@Test
	public void mifareBlockRefusesWrongKeyAndBadArguments() {
		open(new TypeACard(0x08, UID));
		byte[] data = new byte[16];
		byte[] wrongKey = {1, 2, 3, 4, 5, 6};
		assertEquals(-6, dev.typeAReadBlock((byte) 1, (byte) 0, (byte) 0x60, wrongKey, data));
		assertEquals(-6, dev.typeAWriteBlock((byte) 1, (byte) 0, (byte) 0x61, wrongKey, data));
		assertEquals(-100, dev.typeAReadBlock((byte) 16, (byte) 0, (byte) 0x60, KEY, data));
		assertEquals(-101, dev.typeAWriteBlock((byte) 0, (byte) 4, (byte) 0x60, KEY, data));
		assertEquals(-102, dev.typeAReadBlock((byte) 0, (byte) 0, (byte) 0x62, KEY, data));
	}

	@Test
	public void writtenUltralightPageReadsBack() {
		open(new TypeACard(0x00, UID));
		byte[] page = {9, 8, 7, 6};
		assertEquals(0, dev.writeMifareUL((byte) 4, page));
		byte[] read = new byte[16];
		assertEquals(16, dev.readMifareUL((byte) 4, read));
		assertArrayEquals(page, Arrays.copyOf(read, 4));
		// Page 0 gives -10 for both reading and writing, while writing page 2 gives -5, since the
		// reader refuses writes below page 4.
		assertEquals(-10, dev.readMifareUL((byte) 0, read));
		assertEquals(-10, dev.writeMifareUL((byte) 0, page));
		assertEquals(-5, dev.writeMifareUL((byte) 2, page));
	}

	@Test
	public void cpuCardAnswersShortAndLongApdus() {
		open(new TypeACard(0x20, UID));
		assertEquals(0, dev.CPUCardActive());
		// UPDATE BINARY of 200 bytes at offset 0 makes a 205-byte APDU, too long for one 64-byte
		// report, so the reader joins it from several frames by frame number and total length.
		byte[] update = new byte[5 + 200];
		update[1] = (byte) 0xD6;
		update[4] = (byte) 200;
		for (int i = 0; i < 200; i++) update[5 + i] = (byte) (i + 1);
		byte[] answer = new byte[512];
		assertEquals(2, dev.CPUCardAPDU(update, answer));
		assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOf(answer, 2));
		// Le 0 means 256 bytes, so the answer is 256 data bytes plus 90 00, 258 in all, more than
		// the frame's length byte can state.
		assertEquals(258, dev.CPUCardAPDU(new byte[] {0x00, (byte) 0xB0, 0x00, 0x00, 0x00}, answer));
		assertArrayEquals(Arrays.copyOfRange(update, 5, 205), Arrays.copyOf(answer, 200));
		assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(answer, 256, 258));
		assertEquals(6, dev.CPUCardAPDU(new byte[] {0x00, (byte) 0xB0, 0x00, 0x02, 0x04}, answer));
		assertArrayEquals(new byte[] {3, 4, 5, 6, (byte) 0x90, 0x00}, Arrays.copyOf(answer, 6));
		assertEquals(-7, dev.CPUCardAPDU(new byte[262], answer));
		assertEquals(0, dev.CPUCardDeactive());
		// After deactivation the reader answers 0x81 to APDUs, which CPUCardAPDU reports as -5.
		assertEquals(-5, dev.CPUCardAPDU(new byte[] {0x00, (byte) 0xB0, 0x00, 0x00, 0x04}, answer));
	}
}
