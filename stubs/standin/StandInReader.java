/*
 * Stand-in for the USB HID card reader (a device, not rebuilt here), for tests and the example only.
 * A Robolectric shadow of UsbDeviceConnection, listed in robolectric.properties: every connection
 * that the UsbManager opens talks to this reader. It takes 64-byte reports by HID SET_REPORT and
 * gives its answers by GET_REPORT, speaking the frames that iDRHIDDev sends and checks
 * (AA AA AA 96 69 for the SAM and ID cards, 55 AA for type A cards), and answers from the card
 * that its caller lays on it.
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class StandInReader extends ShadowUsbDeviceConnection {
	private static final int REPORT = 64;
	private static final byte[] ID_HEAD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

	/** What lies on the reader: an {@link IdCard}, a {@link TypeACard} or null. */
	public static Object card;
	/** The reader's version, as command 0x30 reports it; plugIn() sets one that openDevice accepts. */
	public static byte[] version;
	/** The SAM's ID: two version numbers and three unsigned 32-bit numbers. */
	public static long[] samId = {5, 0, 20240101L, 1234567890L, 3000000001L};
	/** The beep and LED flags (2 beep, 1 LED) of each beep/LED report, in order. */
	public static final List<Integer> beepLed = new ArrayList<>();
	/** Line noise: while above 0, each answer arrives with one byte flipped. */
	public static int noisyAnswers;

	private static final ArrayDeque<byte[]> reports = new ArrayDeque<>();
	private static final ByteArrayOutputStream apduFrames = new ByteArrayOutputStream();
	private static int idCardState; // 0 none, 1 found, 2 selected

	/** Plugs in a reader with the given interface and endpoint counts, no card on it. */
	public static UsbDevice plugIn(Context context, int interfaces, int endpoints) {
		UsbInterface[] usbInterfaces = new UsbInterface[interfaces];
		for (int i = 0; i < interfaces; i++) {
			usbInterfaces[i] = new UsbInterface(i, 0, "HID", 3, 0, 0);
			UsbEndpoint[] usbEndpoints = new UsbEndpoint[endpoints];
			for (int e = 0; e < endpoints; e++) usbEndpoints[e] = new UsbEndpoint(0x81 + e, 3, REPORT, 1);
			usbInterfaces[i].setEndpoints(usbEndpoints);
		}
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
		configuration.setInterfaces(usbInterfaces);
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0400, 0xC35A, 0, 0, 0,
				"reader", "ID card reader", "2.7", new UsbConfiguration[] {configuration}, "0001",
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		card = null;
		version = new byte[] {0x14, 0x02, 0x07};
		beepLed.clear();
		noisyAnswers = 0;
		reports.clear();
		apduFrames.reset();
		idCardState = 0;
		return device;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index,
			byte[] buffer, int length, int timeout) {
		// value and index are never checked here, though in HID they carry the report type and ID
		// and the interface number.
		if (requestType == 0x21 && request == 0x09) {
			receive(Arrays.copyOf(buffer, REPORT));
			// Returns the full length even though only the first 64 bytes are taken.
			return length;
		}
		if (requestType == 0xA1 && request == 0x01 && !reports.isEmpty()) {
			System.arraycopy(reports.poll(), 0, buffer, 0, Math.min(length, REPORT));
			return Math.min(length, REPORT);
		}
		// The timeout is ignored here. With nothing queued this returns -1 at once, whereas
		// UsbDeviceConnection waits up to the timeout before failing.
		return -1; // nothing to answer: the transfer times out
	}

	private static byte xor(byte[] data, int from, int count) {
		byte sum = 0;
		for (int i = from; i < from + count; i++) sum ^= data[i];
		return sum;
	}

	private static void receive(byte[] report) {
		if (Arrays.equals(Arrays.copyOf(report, 5), ID_HEAD)) {
			if (report[5] == (byte) 0xC0) { // beep and LED: no answer, checksum from the head on
				if (xor(report, 0, 9) != 0) return;
				beepLed.add((int) report[7]);
				return;
			}
			int len = ((report[5] & 0xFF) << 8) | (report[6] & 0xFF);
			if (len < 2 || len > REPORT - 7 || xor(report, 5, 2 + len) != 0) return;
			reports.clear(); // a new command drops what is left of the last answer
			idCommand(report[7] & 0xFF, report[8] & 0xFF);
		} else if (report[0] == 0x55 && report[1] == (byte) 0xAA) {
			int len = report[2] & 0xFF;
			if (len < 2 || len > REPORT - 3 || xor(report, 0, 3 + len) != 0) return;
			reports.clear();
			typeACommand(Arrays.copyOfRange(report, 3, 2 + len));
		}
	}

	private static void send(byte[] frame, int firstNoisy) {
		if (noisyAnswers > 0) {
			noisyAnswers--;
			frame[firstNoisy] ^= 0x01;
		}
		for (int i = 0; i < frame.length; i += REPORT) reports.add(Arrays.copyOfRange(frame, i, i + REPORT));
	}

	/** An answer of the SAM: SW1 SW2 SW3, the data, then the checksum over length and payload. */
	private static void idAnswer(int sw3, byte[]... parts) {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(0);
		payload.write(0);
		payload.write(sw3);
		for (byte[] part : parts) payload.writeBytes(part);
		int len = payload.size() + 1;
		ByteBuffer frame = ByteBuffer.allocate(7 + len).put(ID_HEAD).putShort((short) len).put(payload.toByteArray());
		frame.put(xor(frame.array(), 5, len + 1));
		send(frame.array(), 7);
	}

	private static byte[] shorts(int... values) {
		ByteBuffer buffer = ByteBuffer.allocate(2 * values.length);
		for (int v : values) buffer.putShort((short) v);
		return buffer.array();
	}

	private static void idCommand(int command, int parameter) {
		IdCard idCard = card instanceof IdCard ? (IdCard) card : null;
		if (idCard == null) idCardState = 0;
		switch (command << 8 | parameter) {
		case 0x11FF: // SAM status
			idAnswer(0x90);
			break;
		case 0x12FF: { // SAM ID, little-endian
			ByteBuffer id = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			id.putShort((short) samId[0]).putShort((short) samId[1]);
			for (int i = 2; i < 5; i++) id.putInt((int) samId[i]);
			idAnswer(0x90, id.array());
			break;
		}
		case 0x2001: // find the card
			if (idCard == null) {
				idAnswer(0x80);
			} else {
				idCardState = 1;
				idAnswer(0x9F, new byte[4]);
			}
			break;
		case 0x2002: // select the card
			if (idCardState < 1) {
				idAnswer(0x81);
			} else {
				idCardState = 2;
				idAnswer(0x90, new byte[8]);
			}
			break;
		case 0x3001: // base message and photo
		case 0x3010: // the same with the fingerprint
			if (idCardState < 2) {
				idAnswer(0x41);
			} else if (parameter == 0x01) {
				idAnswer(0x90, shorts(idCard.message.length, idCard.photo.length), idCard.message, idCard.photo);
			} else {
				idAnswer(0x90, shorts(idCard.message.length, idCard.photo.length, idCard.fingerprint.length),
						idCard.message, idCard.photo, idCard.fingerprint);
			}
			break;
		case 0x3003: // added addresses, 35 UTF-16LE characters each
			if (idCardState < 2) {
				idAnswer(0x41);
			} else if (idCard.addresses.length == 0) {
				idAnswer(0x91);
			} else {
				byte[] addresses = new byte[70 * idCard.addresses.length];
				for (int i = 0; i < idCard.addresses.length; i++) IdCard.text(addresses, 70 * i, 35, idCard.addresses[i]);
				idAnswer(0x90, addresses);
			}
			break;
		case 0x3005: // the card's chip ID
			if (idCard == null) {
				idAnswer(0x80);
			} else {
				idAnswer(0x90, idCard.chipId);
			}
			break;
		default:
			idAnswer(0x21);
		}
	}

	/** A type A answer: 55 AA, the length (255 where it does not fit a byte), the body, the checksum. */
	private static void typeAAnswer(int... body) {
		byte[] frame = new byte[body.length + 4];
		frame[0] = 0x55;
		frame[1] = (byte) 0xAA;
		frame[2] = (byte) Math.min(body.length + 1, 0xFF);
		for (int i = 0; i < body.length; i++) frame[3 + i] = (byte) body[i];
		frame[frame.length - 1] = xor(frame, 0, frame.length - 1);
		send(frame, 3);
	}

	private static int[] join(int head0, int head1, byte[] data, int from, int count) {
		int[] body = new int[2 + count];
		body[0] = head0;
		body[1] = head1;
		for (int i = 0; i < count; i++) body[2 + i] = data[from + i];
		return body;
	}

	private static void typeACommand(byte[] c) {
		TypeACard a = card instanceof TypeACard ? (TypeACard) card : null;
		int command = c[0] & 0xFF;
		if (command == 0x30) {
			typeAAnswer(join(0x30, 0xFF, version, 0, 3));
			return;
		}
		if (a == null) {
			typeAAnswer(0x71, 0xFF);
			return;
		}
		boolean classic = a.sak == 0x08 || a.sak == 0x18;
		boolean ultralight = a.sak == 0x00;
		boolean cpu = (a.sak & 0x20) != 0;
		switch (command) {
		case 0x01: // find the card: its SAK
			typeAAnswer(0x56, 0xFF, a.sak);
			break;
		case 0x02: // its UID
			typeAAnswer(join(0x02, 0xFF, a.uid, 0, a.uid.length));
			break;
		case 0x36: // its 4-byte ID
			typeAAnswer(join(0x36, 0xFF, a.uid, 0, 4));
			break;
		case 0x00:
			typeAAnswer(join(0x00, 0xFF, a.sv, 0, 2));
			break;
		case 0x03: // Mifare Classic: read a block
		case 0x04: { // write a block
			int sector = c[2], block = c[3];
			byte[] trailer = classic ? a.blocks[sector * 4 + 3] : null;
			byte[] key = Arrays.copyOfRange(c, 5, 11);
			boolean keyA = c[4] == 0x60;
			if (trailer == null || !Arrays.equals(key, Arrays.copyOfRange(trailer, keyA ? 0 : 10, keyA ? 6 : 16))) {
				typeAAnswer(0x71, 0xFF);
			} else if (command == 0x03) {
				typeAAnswer(join(0x03, 0xFF, a.blocks[sector * 4 + block], 0, 16));
			} else {
				System.arraycopy(c, 11, a.blocks[sector * 4 + block], 0, 16);
				typeAAnswer(0x04, 0xFF);
			}
			break;
		}
		case 0x1B: { // Ultralight: read four pages from the given one, then a status byte
			int page = c[2] & 0xFF;
			if (!ultralight || page >= a.pages.length / 4) {
				typeAAnswer(0x81, 0xFF, 0x00);
			} else {
				byte[] pages = new byte[17];
				for (int i = 0; i < 16; i++) pages[i] = a.pages[(page * 4 + i) % a.pages.length];
				typeAAnswer(join(0x56, 0xFF, pages, 0, 17));
			}
			break;
		}
		case 0x1C: { // Ultralight: write a page; pages 4 on are the user's
			int page = c[2] & 0xFF;
			if (!ultralight || page < 4 || page >= a.pages.length / 4) {
				typeAAnswer(0x81, 0xFF, 0x00);
			} else {
				System.arraycopy(c, 3, a.pages, page * 4, 4);
				typeAAnswer(0x56, 0xFF);
			}
			break;
		}
		case 0x53: // CPU card: activate
		case 0x52: // deactivate
			a.active = cpu && command == 0x53;
			typeAAnswer(cpu ? 0x56 : 0x71, 0xFF);
			break;
		case 0x51: { // CPU card: an APDU, in one frame or in several
			byte[] apdu;
			if ((c[1] & 0xFF) == 0xFF) {
				apdu = Arrays.copyOfRange(c, 2, c.length);
			} else {
				if (c[1] == 1) apduFrames.reset();
				apduFrames.write(c, 5, c.length - 5);
				if (c[1] != c[4]) return; // more frames to come
				apdu = apduFrames.toByteArray();
				if (apdu.length != ((c[2] & 0xFF) << 8 | (c[3] & 0xFF))) return;
			}
			if (!a.active) {
				typeAAnswer(0x81, 0xFF);
			} else {
				byte[] response = a.apdu(apdu);
				typeAAnswer(join(0x51, 0xFF, response, 0, response.length));
			}
			break;
		}
		default:
			typeAAnswer(0x71, 0xFF);
		}
	}

	/** A second-generation ID card: its 256-byte base message, photo, fingerprint, added addresses and chip ID. */
	public static class IdCard {
		public byte[] message = new byte[256];
		public byte[] photo = new byte[1024];
		public byte[] fingerprint = new byte[0];
		public String[] addresses = new String[0];
		public byte[] chipId = new byte[8];

		/** Writes text as UTF-16LE, padded with spaces to the given number of characters. */
		static void text(byte[] into, int offset, int chars, String text) {
			byte[] bytes = String.format("%-" + chars + "s", text).getBytes(StandardCharsets.UTF_16LE);
			System.arraycopy(bytes, 0, into, offset, 2 * chars);
		}

		private static IdCard laidOut(int[] widths, String... fields) {
			IdCard idCard = new IdCard();
			text(idCard.message, 0, 128, "");
			int offset = 0;
			for (int i = 0; i < fields.length; i++) {
				text(idCard.message, offset, widths[i], fields[i]);
				offset += 2 * widths[i];
			}
			return idCard;
		}

		/** A Chinese card; gender "1" male, "2" female; nation the two-digit code. */
		public static IdCard china(String name, String gender, String nation, String birthday, String address,
				String id, String agency, String expireStart, String expireEnd) {
			return laidOut(new int[] {15, 1, 2, 8, 35, 18, 15, 8, 8},
					name, gender, nation, birthday, address, id, agency, expireStart, expireEnd);
		}

		/** A foreign permanent residence card, marked 'I' at byte 248. */
		public static IdCard foreign(String englishName, String gender, String id, String nationality,
				String name, String expireStart, String expireEnd, String birthday) {
			IdCard idCard = laidOut(new int[] {60, 1, 15, 3, 15, 8, 8, 8},
					englishName, gender, id, nationality, name, expireStart, expireEnd, birthday);
			idCard.message[248] = 'I';
			idCard.message[249] = 0;
			return idCard;
		}
	}

	/**
	 * A type A card: SAK 08 or 18 a Mifare Classic (16 sectors, transport keys FF..FF), 00 an
	 * Ultralight (16 pages), with bit 0x20 a CPU card with one binary file (READ and UPDATE BINARY).
	 */
	public static class TypeACard {
		public final int sak;
		public final byte[] uid;
		public byte[] sv = {0x00, 0x04};
		public final byte[][] blocks = new byte[64][16];
		public final byte[] pages = new byte[64];
		public final byte[] file = new byte[1024];
		boolean active;

		public TypeACard(int sak, byte... uid) {
			this.sak = sak;
			this.uid = uid;
			for (int sector = 0; sector < 16; sector++) {
				byte[] trailer = blocks[sector * 4 + 3];
				Arrays.fill(trailer, (byte) 0xFF);
				System.arraycopy(new byte[] {(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, trailer, 6, 4);
			}
			System.arraycopy(uid, 0, pages, 0, Math.min(uid.length, 8));
		}

		byte[] apdu(byte[] apdu) {
			if (apdu.length < 4) return new byte[] {0x67, 0x00};
			int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
			int count = apdu.length > 4 ? (apdu[4] & 0xFF) : 0;
			if (apdu[1] == (byte) 0xB0) { // READ BINARY, Le 0 for 256
				if (count == 0) count = 256;
				if (offset + count > file.length) return new byte[] {0x6B, 0x00};
				byte[] response = Arrays.copyOfRange(file, offset, offset + count + 2);
				response[count] = (byte) 0x90;
				response[count + 1] = 0x00;
				return response;
			}
			if (apdu[1] == (byte) 0xD6) { // UPDATE BINARY
				if (apdu.length != 5 + count) return new byte[] {0x67, 0x00};
				if (offset + count > file.length) return new byte[] {0x6B, 0x00};
				System.arraycopy(apdu, 5, file, offset, count);
				return new byte[] {(byte) 0x90, 0x00};
			}
			return new byte[] {0x6D, 0x00};
		}
	}
}
