/*
 * Checks how iDRHIDDev parses the ID cards that StandInReader serves: Chinese and foreign base
 * messages, fingerprint data, added addresses, failure codes, formatted text and drawn pictures.
 * Each test lays a card on the reader, calls Authenticate, then reads, because a read before
 * Authenticate fails with -3.
 */
package com.Evtator.iDRHIDLib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import standin.StandInReader;
import standin.StandInReader.IdCard;

public class IdCardTest extends ReaderTestBase {
	private static final String ADDRESS = "河北省石家庄市长安区1234号中山东路华西小区8号楼3单元1201室";

	private static IdCard chinaCard() {
		IdCard card = IdCard.china("张三", "1", "01", "19900307", ADDRESS,
				"130102199003071234", "石家庄市公安局长安分局", "20150101", "20350101");
		for (int i = 0; i < card.photo.length; i++) card.photo[i] = (byte) (i % 200);
		return card;
	}

	private iDRHIDDev.SecondIDInfo read(IdCard card) {
		open(card);
		assertEquals(0, dev.Authenticate());
		iDRHIDDev.SecondIDInfo info = dev.new SecondIDInfo();
		assertEquals(0, dev.ReadBaseMsg(info));
		return info;
	}

	@Test
	public void readsChineseCard() {
		iDRHIDDev.SecondIDInfo info = read(chinaCard());
		assertEquals("张三", info.name);
		// The card stores gender '1' and nation code '01', and the reader returns their text
		// rather than the codes.
		assertEquals("男", info.gender);
		assertEquals("汉", info.folk);
		assertEquals("19900307", info.birthday);
		assertEquals(ADDRESS, info.address);
		assertEquals("130102199003071234", info.id);
		assertEquals("石家庄市公安局长安分局", info.agency);
		assertEquals("20150101", info.expireStart);
		assertEquals("20350101", info.expireEnd);
		// Byte 248 of a Chinese card holds padding spaces, while a foreign card holds 'I' there.
		assertEquals('C', info.cardType);
		assertEquals(102, info.photo.getWidth());
		assertEquals(126, info.photo.getHeight());
		// fingerPrint counts the fingerprint bytes read, so a plain ReadBaseMsg leaves it at 0.
		assertEquals(0, info.fingerPrint);
	}

	@Test
	public void readsForeignCard() {
		// The foreign layout reuses the same fields: nationality lands in folk, the Chinese name
		// lands in name, and gender comes back in both languages.
		iDRHIDDev.SecondIDInfo info = read(IdCard.foreign("JOHNSON", "2", "USA310090101015", "USA",
				"约翰逊", "20200101", "20300101", "19800512"));
		assertEquals("JOHNSON", info.englishName);
		assertEquals("女/F", info.gender);
		assertEquals("USA310090101015", info.id);
		assertEquals("USA", info.folk);
		assertEquals("约翰逊", info.name);
		assertEquals("20200101", info.expireStart);
		assertEquals("20300101", info.expireEnd);
		assertEquals("19800512", info.birthday);
		assertEquals('I', info.cardType);
		assertNotNull(info.photo);
	}

	@Test
	public void readsCardWithFingerprint() {
		IdCard card = chinaCard();
		card.fingerprint = new byte[1024];
		for (int i = 0; i < card.fingerprint.length; i++) card.fingerprint[i] = (byte) (i * 7 + 3);
		open(card);
		assertEquals(0, dev.Authenticate());
		iDRHIDDev.SecondIDInfo info = dev.new SecondIDInfo();
		byte[] fingerprint = new byte[1024];
		// Command 0x3010 adds the fingerprint length and bytes after the message and photo, and
		// the fingerprint bytes land in the caller's buffer.
		assertEquals(0, dev.ReadBaseFPMsg(info, fingerprint));
		assertEquals("张三", info.name);
		assertNotNull(info.photo);
		assertEquals(1024, info.fingerPrint);
		assertArrayEquals(card.fingerprint, fingerprint);
	}

	@Test
	public void readsAddedAddresses() {
		IdCard card = chinaCard();
		card.addresses = new String[] {"北京市东城区景山前街4号", "上海市黄浦区中山东一路1号"};
		open(card);
		assertEquals(0, dev.Authenticate());
		iDRHIDDev.MoreAddrInfo more = dev.new MoreAddrInfo();
		// Returns the number of addresses; each is sent as 35 space-padded UTF-16LE characters and
		// comes back trimmed, with unused slots left null.
		assertEquals(2, dev.GetNewAppMsg(more));
		assertEquals("北京市东城区景山前街4号", more.addr0);
		assertEquals("上海市黄浦区中山东一路1号", more.addr1);
		assertNull(more.addr2);
	}

	@Test
	public void readFailsWithoutAuthenticationOrOnNoise() {
		open(chinaCard());
		iDRHIDDev.SecondIDInfo info = dev.new SecondIDInfo();
		assertEquals(-3, dev.ReadBaseMsg(info));
		assertEquals(0, dev.Authenticate());
		// One flipped byte breaks the answer's checksum, so the read gives -2 and leaves the
		// fields unset.
		StandInReader.noisyAnswers = 1;
		assertEquals(-2, dev.ReadBaseMsg(info));
		assertNull(info.name);
	}

	@Test
	public void formatsCardText() {
		iDRHIDDev.SecondIDInfo info = read(chinaCard());
		// The address wraps over three lines with a hanging indent, and the regex strips trailing
		// spaces from each line before comparing.
		assertEquals("姓    名：张三\n性    别：男\n名    族：汉\n生    日：19900307"
				+ "\n住    址：河北省石家庄市长安区1234"
				+ "\n                 号中山东路华西小区8号"
				+ "\n                 楼3单元1201室"
				+ "\n身份证号：130102199003071234\n发证机关：石家庄市公安局长安分局"
				+ "\n有效日期：20150101-20350101", info.getFormatIDCardText().replaceAll("(?m) +$", ""));
		// With type 'I', the English name joins the name, the nation label changes, and the
		// address and agency lines are left out.
		info.cardType = 'I';
		info.englishName = "JOHNSON";
		assertEquals("姓    名：JOHNSON    张三\n性    别：男\n国    籍：汉\n生    日：19900307"
				+ "\n身份证号：130102199003071234\n有效日期：20150101-20350101", info.getFormatIDCardText());
	}

	@Test
	public void drawsCardPictures() {
		iDRHIDDev.SecondIDInfo info = read(chinaCard());
		Bitmap back = info.getIDCardBackPic(context);
		assertEquals(340, back.getWidth());
		assertEquals(214, back.getHeight());
		// The photo is copied unscaled to (215, 20) on the back picture, sampled every 20 pixels
		// across and every 25 pixels down.
		assertEquals(Color.rgb(245, 236, 214), back.getPixel(5, 5));
		for (int y = 0; y < 126; y += 25) {
			for (int x = 0; x < 102; x += 20) assertEquals(info.photo.getPixel(x, y), back.getPixel(215 + x, 20 + y));
		}
		assertTrue(darkPixels(back, 62, 30, 120, 48) > 20); // the name
		Bitmap front = info.getIDCardFrontPic(context);
		assertEquals(Color.rgb(214, 230, 245), front.getPixel(5, 5));
		assertTrue(darkPixels(front, 125, 142, 300, 158) > 20); // the agency
	}

	/**
	 * Counts pixels in the half-open box whose red channel is under 128, as a sign that text was
	 * drawn there.
	 */
	private static int darkPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
		int dark = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				if (Color.red(bitmap.getPixel(x, y)) < 128) dark++;
			}
		}
		return dark;
	}
}
