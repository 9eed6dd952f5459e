/*
 * Drives a USB HID card reader entirely through control transfers of 64-byte reports, after
 * openDevice has claimed the device's only interface and checked that the reader answers a version
 * query. Two frame formats are layered on those reports. sendFrame/recvFrame wrap resident ID card
 * commands in a five-byte preamble, a big-endian length and an XOR checksum; their replies are
 * decoded into SecondIDInfo, SamIDInfo or MoreAddrInfo. typeASendFrame/typeARecvFrame use a
 * two-byte head, a one-byte length and an XOR checksum for the version query, contactless block
 * and UL reads and writes, and CPU card APDUs. Every exchange goes through the shared mConnection,
 * so commands return -1 once closeDevice has run or before openDevice has succeeded.
 */
package com.Evtator.iDRHIDLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.pelderex.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class iDRHIDDev {
	/**
	 * Library version string for callers; no code here sends it to the reader.
	 */
	public static final String version = "2.7";
	private static final String TAG = "iDRHIDDev";
	
	/**
	 * Set by openDevice only after the interface is claimed, and cleared by closeDevice; while it
	 * is null, sendData and recvData return -1, so every command fails with a negative code.
	 */
	private UsbDeviceConnection mConnection = null;
    /**
     * The single interface taken from the device; closeDevice needs it to release the claim before
     * nulling both fields.
     */
    private UsbInterface mInterface = null;
	
	/**
	 * Every HID report has this many bytes: outgoing frames are zero-padded to it, and
	 * recvDataReliably treats a shorter read as a failed attempt.
	 */
	private static final int reportSize = 64;
	/**
	 * The loops test retryCount++ <= maxRetryTimes, so a value of 3 allows up to four attempts,
	 * not three.
	 */
	private static final int maxRetryTimes = 3;
	
	/**
	 * Status byte expected at payload offset 2 of ID-card replies; callers skip payload bytes 0
	 * and 1 and compare the third against this value.
	 */
	private static final byte resultOk = (byte) 0x90;
	/**
	 * Prefixes every frame built by sendFrame and by BeepLed, and recvFrame rejects any reply
	 * whose first report does not start with these same five bytes.
	 */
	private static final byte[] packetHead = {(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, (byte) 0x69};

	//typeA protocol head
	private static final byte[] typeAHead = {(byte) 0x55, (byte) 0xAA};
	
	/**
	 * Gender strings stored by decodeBaseMsgChina; the two foreign variants below add "/M" or "/F"
	 * and are stored by decodeBaseMsgForeign.
	 */
	private static final String male = "\u7537";
	private static final String female = "\u5973";
	private static final String male_foreign = "\u7537/M";
	private static final String female_foreign = "\u5973/F";

	/**
	 * Byte offset in the decoded text block where the card type byte sits; it lies past both fixed
	 * layouts, which end at byte 220 and 236.
	 */
	private static final int ID_CARD_TYPE_INDEX = 248;
	private static final byte ID_CARD_TYPE_FOREIGN = 'I';
	private static final byte ID_CARD_TYPE_CHINA = 'C';
	/**
	 * decodeBaseMsgChina turns a parsed two-digit code n into entry n-1, so code 1 selects the
	 * first entry; codes outside its accepted range fall back to the literal string it holds.
	 */
	private static final String [] mStrNationList = {
			"\u6c49",	"\u8499\u53e4",	"\u56de",	"\u85cf",	"\u7ef4\u543e\u5c14",
			"\u82d7",	"\u5f5d",	"\u58ee",	"\u5e03\u4f9d", "\u671d\u9c9c",
			"\u6ee1",	"\u4f97",	"\u7476",	"\u767d",	"\u571f\u5bb6",
			"\u54c8\u5c3c",	"\u54c8\u8428\u514b",	"\u50a3",  "\u9ece",	"\u5088\u50f3",
			"\u4f64",	"\u7572", 	"\u9ad8\u5c71",	"\u62c9\u795c",	"\u6c34",
			"\u4e1c\u4e61",  "\u7eb3\u897f","\u666f\u9887",	"\u67ef\u5c14\u514b\u5b5c", "\u571f",
			"\u8fbe\u65a1\u5c14",	"\u4eeb\u4f6c", "\u7f8c",	"\u5e03\u6717", "\u6492\u62c9",
			"\u6bdb\u5357", "\u4ee1\u4f6c", "\u9521\u4f2f", "\u963f\u660c",	"\u666e\u7c73",
			"\u5854\u5409\u514b", "\u6012",	"\u4e4c\u5b5c\u522b\u514b", "\u4fc4\u7f57\u65af",	"\u9102\u6e29\u514b",
			"\u5fb7\u6602",	"\u4fdd\u5b89",	"\u88d5\u56fa",	"\u4eac",	"\u5854\u5854\u5c14",
			"\u72ec\u9f99", "\u9102\u4f26\u6625", "\u8d6b\u54f2", "\u95e8\u5df4", "\u73de\u5df4",
			"\u57fa\u8bfa", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6",
			"\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6",
			"\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6",
			"\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6",
			"\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6",
			"\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6",
			"\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6",
			"\u5176\u4ed6", "\u5176\u4ed6", "\u5176\u4ed6", "\u8292\u4eba", "\u6469\u68ad\u4eba",
			"\u9769\u5bb6\u4eba", "\u7a7f\u9752\u4eba", "\u5165\u7c4d", "\u5176\u4ed6\u65cf"
	};

	/**
	 * Inner, non-static class, so instances need an enclosing iDRHIDDev; ReadBaseMsg and
	 * ReadBaseFPMsg fill the fields through the decoders, and the render methods read them back.
	 */
	public class SecondIDInfo
	{
		public String  name;
		public String  gender;
		public String  folk;        //nation for China card, nationality for foreign card
		public String  birthday;    //yyyyMMdd
		public String  address = "";  //35 chars
		public String  id;          //18 chars
		public String  agency = "";   //15 chars
		public String  expireStart; //8 chars
		public String  expireEnd;   //8 chars
		public String  englishName = ""; //foreign card only
		public int  cardType = ID_CARD_TYPE_CHINA; //0x43:China Id Card; 0x49:Foreign Id Card
		public Bitmap  photo;
		public int     fingerPrint; //fingerprint data length, 0 if none

		/**
		 * China cards get a nine-line layout with the address spread over three lines by
		 * splitAddress; any other cardType prints englishName before name and leaves out address
		 * and agency.
		 */
		public String getFormatIDCardText() {
			String idCardTxt = "";
			if(cardType == ID_CARD_TYPE_CHINA){
				idCardTxt += "姓    名：" + this.name;
				idCardTxt += "\n性    别：" + this.gender;
				idCardTxt += "\n名    族：" + this.folk;
				idCardTxt += "\n生    日：" + this.birthday;
				String[] addrLines = splitAddress(address);
				idCardTxt += "\n住    址：" + addrLines[0];
				idCardTxt += "\n                 " + addrLines[1];
				idCardTxt += "\n                 " + addrLines[2];
				idCardTxt += "\n身份证号：" + this.id;
				idCardTxt += "\n发证机关：" + this.agency;
				idCardTxt += "\n有效日期：" + this.expireStart + "-" + this.expireEnd;
			}
			else{
				idCardTxt += "姓    名：" + this.englishName + "    " + this.name;
				idCardTxt += "\n性    别：" + this.gender;
				idCardTxt += "\n国    籍：" + this.folk;
				idCardTxt += "\n生    日：" + this.birthday;
				idCardTxt += "\n身份证号：" + this.id;
				idCardTxt += "\n有效日期：" + this.expireStart + "-" + this.expireEnd;
			}

			return idCardTxt;
		}

		/**
		 * Needs photo to be non-null and birthday to hold at least eight characters, since both
		 * are used without checks; returns null only when the background asset cannot be loaded.
		 */
		public Bitmap getIDCardBackPic(Context context) {
			final int x_photo = 215;
			final int y_photo = 20;
			Bitmap bmpBackBg = null;
			InputStream fisBack = null;
			try {
				fisBack = context.getAssets().open("jldz_idcard_bg_back.png");
				// decodeStream gives an immutable bitmap and Canvas can only draw on a mutable
				// one, so the copy with the mutable flag set is required before drawing.
				bmpBackBg = BitmapFactory.decodeStream(fisBack).copy(Bitmap.Config.ARGB_8888, true);
				fisBack.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (bmpBackBg == null)
				return null;

			Canvas canvas = new Canvas(bmpBackBg);
			Paint paint = new Paint();

			//draw photo, near-white pixels are replaced by the background
			Bitmap photoTmp = this.photo.copy(Bitmap.Config.ARGB_8888, true);
			int nPicWid = photoTmp.getWidth();
			int nPicHig = photoTmp.getHeight();
			int x, y;
			// Walks every photo pixel and replaces each near-white one with a background pixel, so
			// the photo's light backdrop blends into the card image.
			for (y = 0; y < nPicHig; y++) {
				for (x = 0; x < nPicWid; x++) {
					int color = photoTmp.getPixel(x, y);
					int red = Color.red(color);
					int green = Color.green(color);
					int blue = Color.blue(color);
					// A pixel counts as near-white only when red, green and blue are all above
					// 245. It is replaced by the background pixel at (x + 215, y + 37), while the
					// photo is drawn at y 20; for example, photo pixel (0,0) takes background
					// pixel (215,37) and lands at (215,20).
					if (red > 245 && green > 245 && blue > 245) {
						int colorBk = bmpBackBg.getPixel(x + x_photo, y + 37);
						photoTmp.setPixel(x, y, colorBk);
					}
				}
			}
			canvas.drawBitmap(photoTmp, x_photo, y_photo, paint);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			int nNameLen = this.name.length();
			int size = 16;
			// Shrinks the font by one point for each character beyond ten, once the name is longer
			// than eleven characters. An 11-character name stays at 16; 12 characters give 14; 14
			// characters give 12.
			if (nNameLen > 11) {
				size -= (nNameLen - 10);
			}
			paint.setTextSize(size);
			// The English name goes on the upper line at y 28 and the name below at y 46; for
			// China cards englishName keeps its "" default, so only one line appears.
			canvas.drawText(this.englishName, 62, 28, paint);
			canvas.drawText(this.name, 62, 46, paint);
			paint.setTextSize(13);
			canvas.drawText(this.gender, 62, 70, paint);
			canvas.drawText(this.folk, 146, 70, paint);
			// Splits a yyyyMMdd birthday into three pieces at fixed x positions; a value shorter
			// than eight characters makes substring throw.
			String sYear = this.birthday.substring(0, 4);
			String sMon = this.birthday.substring(4, 6);
			String sDay = this.birthday.substring(6, 8);
			canvas.drawText(sYear, 62, 94, paint);
			canvas.drawText(sMon, 130, 94, paint);
			canvas.drawText(sDay, 172, 94, paint);
			// Uses the same three-line split as getFormatIDCardText, so the text view and the card
			// image break the address at the same places.
			String[] addrLines = splitAddress(this.address);
			canvas.drawText(addrLines[0], 62, 118, paint);
			canvas.drawText(addrLines[1], 62, 136, paint);
			canvas.drawText(addrLines[2], 62, 154, paint);
			paint.setTextSize(16);
			paint.setStrokeWidth(1.5f);
			// The id number is drawn last, at 16 points with a wider stroke, near the bottom of
			// the background.
			canvas.drawText(this.id, 118, 182, paint);
			photoTmp.recycle();

			return bmpBackBg;
		}

		/**
		 * Loads the second background asset the same way as getIDCardBackPic and draws only agency
		 * and the validity period; returns null if the asset cannot be read.
		 */
		public Bitmap getIDCardFrontPic(Context context) {
			Bitmap bmpFrontBg = null;
			InputStream fisFront = null;
			try {
				fisFront = context.getAssets().open("jldz_idcard_bg_front.png");
				bmpFrontBg = BitmapFactory.decodeStream(fisFront).copy(Bitmap.Config.ARGB_8888, true);
				fisFront.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (bmpFrontBg == null)
				return null;

			Canvas canvas = new Canvas(bmpFrontBg);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setTextSize(15);
			canvas.drawText(this.agency, 125, 156, paint);
			// Both dates pass through formatDate, so "20200101" and "20300101" are drawn as
			// "2020.01.01-2030.01.01".
			canvas.drawText(formatDate(this.expireStart) + "-" + formatDate(this.expireEnd), 125, 182, paint);

			return bmpFrontBg;
		}

		/**
		 * Puts a dot before the last four and before the last two characters, for example
		 * "20200101" becomes "2020.01.01". Strings shorter than five characters come back
		 * unchanged; a five-character "abcde" becomes "a.bc.de".
		 */
		private String formatDate(String strDate) {
			if (strDate.length() < 5) {
				return strDate;
			}

			int len = strDate.length();
			return strDate.substring(0, len - 4) + "."
					+ strDate.substring(len - 4, len - 2) + "." + strDate.substring(len - 2, len);
		}

		/**
		 * Pads the address to at least 35 characters, then cuts an 11-character first line and an
		 * 11-character second line. When a cut falls right after a digit, the following digits are
		 * moved onto the line that ends there, so a number stays whole. For example, ten letters
		 * followed by "123" give a 13-character first line, and the second line starts at index
		 * 13.
		 */
		private String[] splitAddress(String strAddr) {
			String formatStr = String.format("%-35s", strAddr);

			String[] addr = new String[3];
			addr[0] = formatStr.substring(0, 11);
			int i = addr[0].length();
			if (Character.isDigit(formatStr.charAt(i-1))) {
				while (Character.isDigit(formatStr.charAt(i))) {
					addr[0] += formatStr.charAt(i++);
				}
			}
			addr[1] = formatStr.substring(i, i+11);
			i += 11;
			if (Character.isDigit(formatStr.charAt(i-1))) {
				while (Character.isDigit(formatStr.charAt(i))) {
					addr[1] += formatStr.charAt(i++);
				}
			}
			// The padding makes the string at least 35 characters long, so this condition holds
			// every time and addr[2] takes everything after the second line.
			int disLen = formatStr.length() - i;
			if (i + disLen > 0)
				addr[2] = formatStr.substring(i, i+disLen);

			return addr;
		}
	}
	
	/**
	 * Receives the formatted SAM number string built by GetSamId.
	 */
	public class SamIDInfo
	{
		public String samID;
	}
	
	/**
	 * GetNewAppMsg writes only the fields for the addresses the reply holds; fields it does not
	 * reach keep their previous value, null for a new object.
	 */
	public class MoreAddrInfo
	{
		public String addr0;
		public String addr1;
		public String addr2;
		public String addr3;
	}
	
	/**
	 * Open Idr Device, an error code (-1 ~ -6) is returned if failed.
	 * If open successfully, the UsbDeviceConnection is kept.
	 * @param manager  			the Usb manager
	 * @param device 			UsbDevice
	 * @return 					0 for open success, others for open failed. 
	 */
	public int openDevice(UsbManager manager, UsbDevice device) {
		// Each failure stage has its own code: -1 for null arguments, -2 for an interface count
		// other than one, -3 for an endpoint count other than one, -4 when the device cannot be
		// opened or claimed, -5 when the version query fails, -6 for a version byte that is not
		// accepted.
		if (manager == null || device == null) {
			Log.e(TAG, "manager or device is null");
			return -1;
		}
		int interfaceCount = device.getInterfaceCount();
		if (interfaceCount != 1) {
			return -2;
		}

		// This device have only 1 interface
		mInterface = device.getInterface(0);
		if (mInterface.getEndpointCount() != 1) {
			Log.e(TAG, "could not find endpoint");
			return -3;
		}
		
		UsbDeviceConnection connection = manager.openDevice(device);
		// claimInterface is called with force set to true, which detaches any kernel driver
		// holding the interface so the control transfers reach the reader.
		if (connection != null && connection.claimInterface(mInterface, true)) {
			Log.d(TAG, "open SUCCESS");
			// mConnection must be set before typeAReadVersion runs, because sendData and recvData
			// return -1 while it is null.
			mConnection = connection;
			byte version[] = new byte[3];
			int length = typeAReadVersion(version);
			if (length < 0) {
				closeDevice();
				return -5;
			}
			// Only the five listed values of the first version byte are accepted; for any other
			// value the device is closed, so the object ends up unopened.
			if (version[0] != 0x02 && version[0] != 0x03 && 
					version[0] != 0x14 && version[0] != 0x18 && version[0] != 0x1A) {
				closeDevice();
				return -6;
			}
			
			return 0;
		} else {
			Log.e(TAG, "open FAIL");
			// When the claim fails, a connection that did open is closed here so it is not left
			// dangling.
			if (connection != null) {
				connection.close();
			}
			mConnection = null;
			return -4;
		}
	}
	
	/**
	 * Returns false when nothing is open; otherwise returns whether the interface was released,
	 * and clears both fields even if the release failed.
	 */
	public boolean closeDevice() {
		if (mConnection == null) {
			return false;
		}
		boolean res = mConnection.releaseInterface(mInterface);
		mConnection.close();
		mInterface = null;
		mConnection = null;
		return res;
	}

	private static long mReadCardTimes = 0;
	/**
	 * Logs the bytes as two lowercase hex digits each, with a counter prefix; for example {0x0a,
	 * (byte)0xff} gives "0aff". The counter is static, so all instances share and advance it.
	 */
	private void printBytesArr(String tag, byte[] bytes){
		String strT = mReadCardTimes++ + " " + tag + " : ";
		for(byte item:bytes){
			strT += String.format("%02x", item);
		}
		Log.e(TAG, strT);
	}
	
	/**
	 * Sends one HID SET_REPORT class request (request type 0x21, request 0x09, value 0x0200 for an
	 * output report with id 0) with a 3-second timeout, and returns the byte count or a negative
	 * value. The lock covers a single transfer, not a command together with its reply.
	 */
	private int sendData(byte[] data) {
		synchronized (this) {
			if (mConnection != null) {
				return mConnection.controlTransfer(0x21, 0x09, 0x0200,
						0, data, data.length, 3000);
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * HID GET_REPORT class request (request type 0xA1, request 0x01, value 0x0100 for an input
	 * report with id 0), using the same lock and timeout as sendData.
	 */
	private int recvData(byte[] data) {
		synchronized (this) {
			if (mConnection != null) {
				return mConnection.controlTransfer(0xA1, 0x01, 0x0100, 0,
						data, data.length, 3000);
			}else{
				return -1;
				
			}
		}
	}
	
	/**
	 * Makes up to four attempts, each after a 1 ms sleep, and accepts only a full 64-byte read
	 * whose bytes are not all zero; returns 64 on success and -1 otherwise. data must hold at
	 * least 64 bytes.
	 */
	private int recvDataReliably(byte[] data){
		int retryCount = 0;
		while(retryCount++ <= maxRetryTimes ){
			SystemClock.sleep(1);
			int rev = recvData(data);
			if(rev < reportSize){
				continue;
			}else{ //ensure isnot all 00
				boolean notAllZero = false;
				for(int i = 0; i < reportSize; i++){
					if(data[i] != 0){
						notAllZero = true;
						break;
					}
				}
				if(notAllZero) return reportSize;
			}
		}
		return -1;
	}
	
	/**
	 * Unlike recvDataReliably, accepts any read that is not negative, but still requires a nonzero
	 * byte among the first 64; it returns 64 rather than the count actually read.
	 */
	private int recvNextDataReliably(byte[] data){
		int retryCount = 0;
		boolean notAllZero = false;		
		while(retryCount++ <= maxRetryTimes){
			SystemClock.sleep(1);
			int rev = recvData(data);
			if(rev < 0){
				continue;
			}
			for(int i = 0; i < reportSize; i++){
				if(data[i] != 0){
					notAllZero = true;
					break;
				}
			}
			if(notAllZero) break;
		}
		if(notAllZero) return reportSize;
		return -1;
	}
	
	/**
	 * XOR of nCalcLen bytes starting at nStartIndex. Because XOR over a block that already
	 * includes its own checksum comes out as 0, the receivers check for a result of 0 instead of
	 * comparing against a stored value.
	 */
	private byte CalcCheckSum(byte[] data, int nStartIndex, int nCalcLen){
		byte checkSum = 0;
		for(int i = 0; i < nCalcLen; i++){
			checkSum ^= data[nStartIndex+i];
		}
		
		return checkSum;
	}
	
	/**
	 * Builds one zero-padded 64-byte report holding the preamble followed by data, so data may be
	 * at most 59 bytes. Returns -1 when fewer than 64 bytes were sent.
	 */
	private int sendFrame(byte[] data){
		ByteBuffer buffer = ByteBuffer.allocate(reportSize);
		buffer.put(packetHead, 0, packetHead.length);
		buffer.put(data, 0, data.length);
		int ret = sendData(buffer.array());
		if(ret < reportSize ){
			return -1;
		}else{
			return 0;
		}
	}
	
	/**
	 * Checksum checking stays on for every caller except getCIDByBCardCMD.
	 */
	private int recvFrame(byte[] data){
		return recvFrame(data, true);
	}
	
	/**
	 * Reassembles one reply: the preamble, a big-endian length L, then L payload bytes. The whole
	 * frame is 7 + L bytes, and data.length caps what is accepted. For example, L = 1295 needs
	 * 1302 bytes, which is 21 reports. Returns -1 on a read failure, -2 for a bad head or a frame
	 * too long for data, -3 for a checksum mismatch, otherwise L.
	 */
	private int recvFrame(byte[] data, boolean bCheckout){
		ByteBuffer buffer = ByteBuffer.allocate(data.length);
		int bufLen = 0;
		byte[] inData = new byte[reportSize];
		int len = recvDataReliably(inData);
		if(len < 0){
			return -1;
		}
		System.arraycopy(inData, 0, buffer.array(), bufLen, len);
		bufLen += len;
		
		byte[] head = new byte[packetHead.length];
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.get(head, 0, head.length);  //header get;
		ByteBuffer bufferHead = ByteBuffer.wrap(head);
		ByteBuffer bufferPacketHead = ByteBuffer.wrap(packetHead);
		if(bufferHead.compareTo(bufferPacketHead) != 0){
			return -2;
		}
		
		// The length is read as a signed short, so a value of 0x8000 or more becomes negative and
		// is rejected just below, as is a frame that will not fit in data.
		short packetLen = buffer.getShort(); //payload's len
		if(packetLen < 0 || packetLen + packetHead.length + 2 > data.length){
			return -2;
		}
		// Reports after the first are read with plain recvData, with no retry and no all-zero
		// check; each copy is capped so the buffer cannot overrun.
		while(true){
			if(bufLen >= packetLen + packetHead.length + 2){
				break;
			}
			
			SystemClock.sleep(1);
			len = recvData(inData);
			if(len < 0){
				return -1;
			}
			int cpLen = Math.min(len, data.length - bufLen);
			System.arraycopy(inData, 0, buffer.array(), bufLen, cpLen);
			bufLen += cpLen;
		}
		
		if(bCheckout){
			// The XOR runs from the length bytes through the end of the payload, so the last
			// payload byte acts as the checksum that brings the total to 0.
			byte checkSum = CalcCheckSum(buffer.array(), packetHead.length, 2 + packetLen);
			if(checkSum != 0){
				return -3;
			}
		}
		
		// The buffer position is 7 here, so the payload is copied without the preamble or the
		// length.
		buffer.get(data, 0, packetLen);
		return packetLen;
	}

	/**
	 * Sends length 0x0003 followed by command bytes 11 FF. Returns 0 when the status byte equals
	 * resultOk, -5 for any other status, -1 when sending fails, and recvFrame's code when the
	 * reply fails.
	 */
	public int GetSamStaus() {
		byte[] inData = new byte[5];
		byte[] outData = new byte[reportSize];		
		inData[0] = 0x00;
		inData[1] = 0x03;
		inData[2] = (byte) 0x11;
		inData[3] = (byte) 0xFF;
		// The checksum covers all five bytes while the last one is still 0, so it is the XOR of
		// the first four: 00^03^11^FF = 0xED.
		inData[4] = CalcCheckSum(inData, 0, inData.length);

		if(sendFrame(inData) < 0) return -1;
		
		int ret = recvFrame(outData);
		if(ret < 0) {
			return ret;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(outData);
	
		buffer.get(); //ignore
		buffer.get(); //ignore
		if(buffer.get() != resultOk){
			return -5;
		}
		
		return 0;
	}
	
	/**
	 * Command 12 FF. After the status byte, the reply carries two little-endian shorts and three
	 * little-endian ints, formatted as "%02d.%02d-%08d-%010d-%010d".
	 */
	public int GetSamId(SamIDInfo idInfo){
		byte[] inData = new byte[5];
		byte[] outData = new byte[reportSize];		
		inData[0] = 0x00;
		inData[1] = 0x03;
		inData[2] = (byte) 0x12;
		inData[3] = (byte) 0xFF;
		inData[4] = CalcCheckSum(inData, 0, inData.length);

		if(sendFrame(inData) < 0) return -1;
		
		int ret = recvFrame(outData);
		if(ret < 0) {
			return ret;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(outData);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.get(); //ignore
		buffer.get(); //ignore
		if(buffer.get() != resultOk){
			return -5;
		}
		//get Sam card No.
		short[] nVer = new short[2];
		int[] medSamNO = new int[3];
		long[] samNo = new long[3];
		
		nVer[0] = buffer.getShort();
		nVer[1] = buffer.getShort();
		medSamNO[0] = buffer.getInt();
		medSamNO[1] = buffer.getInt();
		medSamNO[2] = buffer.getInt();
		samNo[0] = medSamNO[0];
		// The ints are read as signed values, so adding 2^32 restores the unsigned reading; for
		// example, an int of -1 becomes 4294967295 and is printed as ten digits.
		if(samNo[0] < 0) samNo[0] += 4294967296L;
		samNo[1] = medSamNO[1];
		if(samNo[1] < 0) samNo[1] += 4294967296L;
		samNo[2] = medSamNO[2];
		if(samNo[2] < 0) samNo[2] += 4294967296L;
		
		idInfo.samID = String.format("%02d.%02d-%08d-%010d-%010d", nVer[0], nVer[1], samNo[0], samNo[1], samNo[2]);
		
		return 0;
	}
	/**
	 * Command 20 01. Success here is status 0x9F, not resultOk, and the four bytes after the
	 * status are copied into inn.
	 */
	private int findIDCard(byte[] inn) {
        byte[] inData = new byte[5];
		byte[] outData = new byte[reportSize];		
		inData[0] = 0x00;
		inData[1] = 0x03;
		inData[2] = (byte) 0x20;
		inData[3] = (byte) 0x01;
		inData[4] = CalcCheckSum(inData, 0, inData.length);

		if(sendFrame(inData) < 0) return -1;
		
		int ret = recvFrame(outData);
		if(ret < 0) {
			return ret;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(outData);
	
		buffer.get(); //ignore
		buffer.get(); //ignore
		if(buffer.get() != (byte) 0x9F){
			return -5;
		}
		buffer.get(inn, 0, 4);
        return 0;
    }
	/**
	 * Command 20 02 with the usual resultOk status; the eight bytes after the status are copied
	 * into sn, which must hold at least eight bytes.
	 */
	private int selectIDCard(byte[] sn){
		byte[] inData = new byte[5];
		byte[] outData = new byte[reportSize];		
		inData[0] = 0x00;
		inData[1] = 0x03;
		inData[2] = (byte) 0x20;
		inData[3] = (byte) 0x02;
		inData[4] = CalcCheckSum(inData, 0, inData.length);
		
		if(sendFrame(inData) < 0) return -1;
		
		int ret = recvFrame(outData);
		if(ret < 0) {
			return ret;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(outData);
	
		buffer.get(); //ignore
		buffer.get(); //ignore
		if(buffer.get() != resultOk){
			return -5;
		}
		buffer.get(sn,0,8);
		return 0;
	}
	
	/**
	 * Runs find and then select in that order; returns -1 if find fails and -2 if select fails.
	 * The bytes both return are thrown away here.
	 */
	public int Authenticate(){
		
		byte[] inn = new byte[4];
		byte[] sn = new byte[8];
		if(findIDCard(inn) < 0) return -1;
		if(selectIDCard(sn) < 0) return -2;
		return 0;
	}
	
	/**
	 * Leaves baseInfo untouched when msg is null or has 248 bytes or fewer. A type byte of 'I'
	 * selects the foreign layout; any other value is decoded as a China card.
	 */
	private void decodeBaseMsg(byte[] msg, SecondIDInfo baseInfo){
		if(msg == null || msg.length <= ID_CARD_TYPE_INDEX) return;
		
		if(msg[ID_CARD_TYPE_INDEX] == ID_CARD_TYPE_FOREIGN){
			decodeBaseMsgForeign(msg, baseInfo);
		} else {
			decodeBaseMsgChina(msg, baseInfo);
		}
	}
	
	/**
	 * Fixed UTF-16LE layout: name at 0 (30 bytes), gender at 30 (2), nation at 32 (4), birthday at
	 * 36 (16), address at 52 (70), id at 122 (36), agency at 158 (30), validity start at 188 (16)
	 * and end at 204 (16), 220 bytes in all.
	 */
	private void decodeBaseMsgChina(byte[] msg, SecondIDInfo baseInfo){
		int offset = 0;
		
		String name;
		String gender;
		String nation;
		String birthday;
		String address;
		String id;
		StringBuffer agency = null;
		
		//name 30 bytes
		try {
			name = new String(msg, offset, 30, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			name = "";
			e.printStackTrace();
		}
		// Removes ASCII whitespace and the full-width space, then cuts at the first NUL character;
		// a NUL at index 0 is left in place because the test requires index > 0.
		String regex = "[\\s　]";
		if(name != null && !name.isEmpty()){
			name = name.replaceAll(regex, "");
			int index = name.indexOf(0);
			if(index > 0) name = name.substring(0, index);
		}
		baseInfo.name = name;
		offset += 30;
		
		//gender, only 1 digital number								
		try {
			gender = new String(msg, offset, 2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			gender = "";
			e.printStackTrace();
		}
		// Only '1' maps to male; any other first character, '2' included, maps to female.
		if(gender.charAt(0) == '1'){
			baseInfo.gender = male;
		}
		else{
			baseInfo.gender = female;
		}
		offset += 2;
		
		//nation, 2 digital numbers
		try {
			nation = new String(msg, offset, 4, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			nation = "";
			e.printStackTrace();
		}
		// "01" parses to 1 and selects the first list entry. Text that is not digits makes
		// parseInt throw NumberFormatException; nothing here catches it, so it reaches the caller
		// of ReadBaseMsg.
		int iNation = Integer.parseInt(nation);
		String strNation;
		if(iNation >= 1 && iNation < mStrNationList.length){
			strNation = mStrNationList[iNation - 1];
		}
		else{
			strNation = "\u5176\u4ed6";
		}
		baseInfo.folk = strNation;
		offset += 4;
		
		//birthday, year 4 digital numbers, month & day 2 digital numbers respectively
		try {
			birthday = new String(msg, offset, 8*2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			birthday = "";
			e.printStackTrace();
		}
		baseInfo.birthday = birthday;
		offset += 8*2;
		
		//address length of 70 bytes
		try {
			address = new String(msg, offset, 35*2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			address = "";
			e.printStackTrace();
		}
		
		StringBuffer strBuffer = new StringBuffer(address);
		// Removes trailing spaces by scanning back from index 34 until the first non-space; index
		// 0 is never removed, so an all-space address keeps one character.
		if (strBuffer.length() >= 35) {
			for (int i = 34; i > 0; i--) {
				if (strBuffer.charAt(i) == ' ') {
					strBuffer.deleteCharAt(i);
				}
				else {
					break;
				}
			}
		}
		address = strBuffer.toString();
		baseInfo.address = address;
		offset += 70;
		
		//id length of 36 bytes
		try {
			id = new String(msg, offset, 18*2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			id = "";
			e.printStackTrace();
		}
		baseInfo.id = id;
		offset += 36;
		
		//agency length of 30 bytes
		try {
			agency = new StringBuffer(new String(msg, offset, 15*2, "UTF-16LE"));
		} catch (UnsupportedEncodingException e) {
			agency = new StringBuffer("");
			e.printStackTrace();
		}
		
		// Trims trailing spaces from the 15-character agency the same way, stopping at index 1.
		if(agency != null && agency.length() >= 15){
			for (int i = 14; i > 0; i--) {
				if (agency.charAt(i) == ' ') {
					agency.deleteCharAt(i);
				}
				else {
					break;
				}
			}
		}
		baseInfo.agency = agency.toString();
		offset += 30;
		
		//expirestart length of 16 bytes, 8 digital number
		try {
			baseInfo.expireStart = new String(msg, offset, 8*2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			baseInfo.expireStart = "";
			e.printStackTrace();
		}
		offset += 16;
		
		//expireEnd length of 16 bytes
		try {
			baseInfo.expireEnd = new String(msg, offset, 8*2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			baseInfo.expireEnd = "";
			e.printStackTrace();
		}
		baseInfo.cardType = ID_CARD_TYPE_CHINA;
	}

	/**
	 * Fixed UTF-16LE layout: English name at 0 (120 bytes), gender at 120 (2), id at 122 (30),
	 * nationality at 152 (6), name at 158 (30), validity start at 188 (16), end at 204 (16),
	 * birthday at 220 (16); the type byte at 248 comes after these fields.
	 */
	private void decodeBaseMsgForeign(byte[] msg, SecondIDInfo baseInfo){
		String gender;
		String id;
		String name;
		String nation;
		String birthday;
		String englishName;
		
		int offset = 0;
		
		//english name length of 120bytes, 60 unicode chars
		try {
			englishName = new String(msg, offset, 60*2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			englishName = "";
			e.printStackTrace();
		}
		
		String regex = "[\\s　]";
		if(englishName != null && !englishName.isEmpty()){
			englishName = englishName.replaceAll(regex, "");
			int index = englishName.indexOf(0);
			if(index > 0) englishName = englishName.substring(0, index);
		}
		baseInfo.englishName = englishName;
		offset += 120;
		
		//gender length of 2 bytes, 1 digital numbers
		try {
			gender = new String(msg, offset, 1*2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			gender = "";
			e.printStackTrace();
		}
		
		if(gender.charAt(0) == '1'){
			baseInfo.gender = male_foreign;
		}
		else{
			baseInfo.gender = female_foreign;
		}
		offset += 2;
		
		//id length of 30 bytes
		try {
			id = new String(msg, offset, 15*2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			id = "";
			e.printStackTrace();
		}
		baseInfo.id = id;
		offset += 30;
		
		//nationality length of 6 bytes, 3 chars
		try {
			nation = new String(msg, offset, 3*2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			nation = "";
			e.printStackTrace();
		}
		if(nation != null && !nation.isEmpty()){
			nation = nation.replaceAll(regex, "");
			int index = nation.indexOf(0);
			if(index > 0) nation = nation.substring(0, index);
		}
		baseInfo.folk = nation;
		offset += 6;
		
		//name length of 30 bytes
		try {
			name = new String(msg, offset, 15*2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			name = "";
			e.printStackTrace();
		}
		if(name != null && !name.isEmpty()){
			name = name.replaceAll(regex, "");
			int index = name.indexOf(0);
			if(index > 0) name = name.substring(0, index);
		}
		baseInfo.name = name;
		offset += 30;
		
		//expire Start length of 16 bytes
		try {
			baseInfo.expireStart = new String(msg, offset, 8*2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			baseInfo.expireStart = "";
			e.printStackTrace();
		}
		offset += 16;
		
		//expire End
		try {
			baseInfo.expireEnd = new String(msg, offset, 8*2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			baseInfo.expireEnd = "";
			e.printStackTrace();
		}
		offset += 16;
		
		//birthday
		try {
			birthday = new String(msg, offset, 8*2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			birthday = "";
			e.printStackTrace();
		}
		baseInfo.birthday = birthday;
		offset += 16;
		
		baseInfo.cardType = ID_CARD_TYPE_FOREIGN;
	}
	
	/**
	 * Read the basic message and photo of the ID card.
	 * @param baseInfo basic message
	 * @return 0 for success, others for error
	 */
	public int ReadBaseMsg(SecondIDInfo baseInfo){
		// Command 30 01. The 1344-byte buffer caps the frame size recvFrame will accept. Every
		// receive failure is collapsed into -2, a bad status gives -3, and a failed send gives -1.
		int i = 0;
		byte[] inData = new byte[5];
		byte[] outData = new byte[256+1024+64];
		inData[i++] = 0x00;
		inData[i++] = 0x03;
		inData[i++] = 0x30;
		inData[i++] = 0x01;
		inData[i++] = CalcCheckSum(inData, 0, inData.length);
		
		if(sendFrame(inData) < 0) return -1;
		
		int ret = recvFrame(outData);
		if(ret < 0){
			return -2;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(outData);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.get(); //ignore
		buffer.get(); //ignore
		
		if(buffer.get() != resultOk){
			return -3;
		}
		
		short mLen, pLen;
		// After the status byte come two big-endian shorts: the length of the text block and the
		// length of the photo data, which follow in that order.
		mLen = buffer.getShort();
		pLen = buffer.getShort();
		// remaining() counts to the end of the 1344-byte buffer, not to the end of the received
		// payload, so this check only bounds the two lengths against the buffer.
		if(mLen < 0 || pLen < 0 || mLen + pLen > buffer.remaining()){
			return -2;
		}
		
		byte[] mData = new byte[mLen];
		byte[] pData = new byte[pLen];
		
		buffer.get(mData, 0, mLen);
		buffer.get(pData, 0, pLen);
		decodeBaseMsg(mData, baseInfo);

		// The photo bytes are passed to Utils.decodeWlt and its result is stored as the photo;
		// this command carries no fingerprint, so the count is set to 0.
		baseInfo.photo = Utils.decodeWlt(pData);
		//还不能获取指纹信息
		baseInfo.fingerPrint = 0;
		
		return 0;
	}
	
	/**
	 * Read the basic message, photo and fingerprint data of the ID card.
	 */
	public int ReadBaseFPMsg(SecondIDInfo baseInfo, byte[] fingerPrint){
		// Command 30 10. Same layout as ReadBaseMsg, with a third big-endian length for the
		// fingerprint bytes; these are copied straight into the caller's array, which must be at
		// least fLen long or -2 is returned.
		int i = 0;
		byte[] inData = new byte[5];
		byte[] outData = new byte[2048+256+64];
		
		inData[i++] = 0x00;
		inData[i++] = 0x03;
		inData[i++] = 0x30;
		inData[i++] = 0x10;
		
		inData[i++] = CalcCheckSum(inData, 0, inData.length);
		
		if(sendFrame(inData) < 0) return -1;
		
		int ret = recvFrame(outData);
		if(ret < 0){
			return -2;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(outData);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.get(); //ignore
		buffer.get(); //ignore
		
		if(buffer.get() != resultOk){
			return -3;
		}
		
		short mLen, pLen, fLen;
		mLen = buffer.getShort();
		pLen = buffer.getShort();
		fLen = buffer.getShort();
		if(mLen < 0 || pLen < 0 || fLen < 0 || mLen + pLen + fLen > buffer.remaining()
				|| fLen > fingerPrint.length){
			return -2;
		}
		
		byte[] mData = new byte[mLen];
		byte[] pData = new byte[pLen];
		
		buffer.get(mData, 0, mLen);
		buffer.get(pData, 0, pLen);
		buffer.get(fingerPrint,0,fLen);
		decodeBaseMsg(mData, baseInfo);
		
		baseInfo.photo = Utils.decodeWlt(pData);
		baseInfo.fingerPrint = fLen;
		
		return 0;
	}
	
	/**
	 * Command 30 03. Both resultOk and 0x91 count as success. Returns how many 70-byte addresses
	 * the payload holds, and only the first four are stored.
	 */
	public int GetNewAppMsg(MoreAddrInfo moreAddrInfo){
		int i = 0;
		byte[] inData = new byte[5];
		byte[] outData = new byte[256+64];
		
		inData[i++] = 0x00;
		inData[i++] = 0x03;
		inData[i++] = 0x30;
		inData[i++] = 0x03;
		inData[i++] = CalcCheckSum(inData, 0, inData.length);
		
		if(sendFrame(inData) < 0) return -1;
		
		int ret = recvFrame(outData);
		if(ret < 0){
			return -2;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(outData);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.get(); //ignore
		buffer.get(); //ignore
		
		byte resultCode = buffer.get();
		if(resultCode != resultOk && resultCode != (byte) 0x91){
			return -5;
		}
		
		String addrStr;
		final int infoLen = 35*2; //35汉字
		// The payload is two skipped bytes, the status, then the address entries and a checksum
		// byte, so subtracting 4 leaves only the entries; for example, ret 144 gives (140)/70 = 2
		// addresses.
		int addrNum = (ret - 4) / infoLen;
		byte[] addrData = new byte[8*35];
		// Always reads 280 bytes after the status, enough for four entries, whatever the count is.
		buffer.get(addrData);
		String str = "";
		
		for(i = 0; i < addrNum; i++){
			try {
				addrStr = new String(addrData, i*infoLen, infoLen, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				addrStr = "";
				e.printStackTrace();
			}
			 
			StringBuffer sBuffer = new StringBuffer(addrStr);
			if(sBuffer.length() >= 35){
				// Trailing spaces are trimmed the same way as the main address, scanning back from
				// index 34.
				for (int index = 34; index > 0; index--) {
					if (sBuffer.charAt(index) == ' ') {
						sBuffer.deleteCharAt(index);
					}
					else {
						break;
					}
				}
			}
			str = sBuffer.toString();
			switch(i){
			case 0:moreAddrInfo.addr0 = str;break;
			case 1:moreAddrInfo.addr1 = str;break;
			case 2:moreAddrInfo.addr2 = str;break;
			case 3:moreAddrInfo.addr3 = str;break;
			default:break;
			}	
		}
		
		return addrNum;
	}
	
	/**
	 * Beep and Led for 'duration' length of time;
	 * 
	 * @param beep				Beep flag;
	 * @param led 			    Led Flag;
	 * @param duration			Time of duration;
	 * @return 0 for Beep and Led successfully
	 */
	
	public int BeepLed(boolean beep, boolean led, int duration){
		// Builds the raw 64-byte report directly, not through sendFrame: the preamble, then C0 FF,
		// then a flag byte where the beep adds 2 and the LED adds 1 (both give 3).
		byte[] inData = new byte[reportSize];
		System.arraycopy(packetHead, 0, inData, 0, packetHead.length);
		inData[5] = (byte) 0xC0;
		inData[6] = (byte) 0xff;
		inData[7] = 0;
		
		if(beep) inData[7] += 2;
		if(led) inData[7] += 1;
		// Unlike sendFrame frames, this checksum includes the preamble: it is the XOR of bytes 0
		// to 7.
		inData[8] = CalcCheckSum(inData, 0, 8);
		
		sendData(inData);
		// Blocks the calling thread for duration milliseconds, then sends the same report with the
		// flags cleared to switch beep and LED off. The return values of both sends are ignored,
		// so the method returns 0 in every case.
		SystemClock.sleep(duration);
		inData[7] = 0;
		inData[8] = CalcCheckSum(inData, 0, 8);
		
		sendData(inData);
		return 0;
	}
	
	/**
	 * data[0] is a length that counts itself. The frame is 55 AA, then data[0] bytes of data, then
	 * the XOR of all of those. For example, 04 30 FF FF gives 55 AA 04 30 FF FF CB, because
	 * 55^AA^04^30^FF^FF = CB. Any non-negative send count is accepted as success.
	 */
	private int typeASendFrame(byte[] data){
		ByteBuffer buffer = ByteBuffer.allocate(reportSize);
		buffer.put(typeAHead);
		buffer.put(data, 0, data[0]);
		byte checksum = CalcCheckSum(
				buffer.array(), 0, typeAHead.length + data[0]);
		buffer.put(checksum);
		int ret = sendData(buffer.array());
		if(ret < 0 ){
			return -1;
		}else{
			return 0;
		}
	}
	
	/**
	 * The frame is the two head bytes, a length byte L that counts itself, L-1 more bytes and a
	 * trailing checksum, L+3 bytes in all. Returns the L-1 bytes that follow the length byte,
	 * without the checksum; for example, L = 6 means 9 frame bytes and 5 returned. Errors: -2 when
	 * nothing arrives, -3 for a bad head or a frame too long for data, -1 when a later read fails
	 * or overflows, -4 for a checksum mismatch.
	 */
	private int typeARecvFrame(byte[] data){
		int noDataTimes = 0;
		byte checkSum;
		ByteBuffer buffer = ByteBuffer.allocate(data.length);
		byte[] inData = new byte[reportSize];
		int bufLen = 0;
		int len;
		
		len = recvDataReliably(inData);
		if(len < 0){
			return -2;
		}
		System.arraycopy(inData, 0, buffer.array(), bufLen, len);
		bufLen += len;
		
		byte[] head = new byte[typeAHead.length];
		buffer.get(head, 0, head.length);  //header get;
		ByteBuffer bufferHead = ByteBuffer.wrap(head);
		ByteBuffer bufferPacketHead = ByteBuffer.wrap(typeAHead);
		if(bufferHead.compareTo(bufferPacketHead) != 0){
			return -3;
		}
		
		// Masked with 0xFF so lengths from 128 to 255 stay positive.
		int packetLen = buffer.get() & 0xFF;
		if(packetLen < 1 || packetLen + 3 > data.length){
			return -3;
		}
		
		while(bufLen < packetLen + 3){
			SystemClock.sleep(1);
			len = recvNextDataReliably(inData);
			if(len < 0){
				return -1;
			}
			int cpLen = Math.min(len, data.length - bufLen);
			System.arraycopy(inData, 0, buffer.array(), bufLen, cpLen);
			bufLen += cpLen;
		}
		
		// length 255 means the frame continues until no more data arrives
		if(packetLen == 255){
			// Each miss is a whole recvNextDataReliably call of up to four reads. The loop ends
			// after four misses in a row; a successful read resets the count.
			while(true){
				SystemClock.sleep(1);
				len = recvNextDataReliably(inData);
				if(len < 0){
					if(noDataTimes++ >= maxRetryTimes){
						int trailingZeros = 0;
						// Strips the zero padding after the last nonzero byte, looking no lower
						// than index 258. For example, bufLen 320 with 20 trailing zeros gives
						// packetLen 297, so 296 bytes come back and the checksum sits at index
						// 299.
						for(int i = bufLen - 1; i >= 255 + head.length + 1; i--){
							if(buffer.array()[i] != 0) break;
							trailingZeros++;
						}
						packetLen = bufLen - head.length - 1 - trailingZeros;
						break;
					}
				}else{
					noDataTimes = 0;
					if(len > data.length - bufLen){
						return -1;
					}
					System.arraycopy(inData, 0, buffer.array(), bufLen, len);
					bufLen += len;
				}
				
			}
		}
		
		// The XOR covers everything received, padding included; zero padding does not change the
		// result, so an intact frame gives 0.
		checkSum = CalcCheckSum(buffer.array(), 0, bufLen);
		if(checkSum != 0){
			return -4;
		}
		
		buffer.get(data, 0, packetLen - 1);
		return packetLen - 1;
	}
	
	/*
	 * return: 0 success, <0 failure
	 */
	public int typeAReadVersion(byte version[]) {
		// Command 30 FF FF. The reply must start with 0x30 or 0x14 followed by 0xFF, and the next
		// three bytes are copied into version, which must hold three bytes. openDevice and
		// isConnected both rely on this exchange.
		byte inData[] = new byte[16];
		byte outData[] = new byte[reportSize];
		inData[0] = 0x04;
		inData[1] = 0x30;
		inData[2] = (byte) 0xff;
		inData[3] = (byte) 0xff;
		if(typeASendFrame(inData) < 0){
			return -1;
		}
		int ret = typeARecvFrame(outData);
		if(ret < 0){
			return ret;
		}
		if((outData[0] != (byte)0x30 && outData[0] != (byte)0x14) || outData[1] != (byte)0xff){
			return -5;
		}
		System.arraycopy(outData, 2, version, 0, 3);
		return 0;
	}
	
	/*
	 * return: card type 1 ~ 4, 0 for unknown type, <0 failure
	 */
	public int typeAFindCard() {
		// Command 01. For a reply of 56 FF, the third byte is mapped: 0x00 gives 4, 0x08 gives 1,
		// 0x18 gives 3, any other value with bit 0x20 set gives 2 (0x28, for example), and
		// anything else gives 0. A reply starting with 'q' gives -6; any other reply gives -5.
		byte inData[] = new byte[16];
		byte outData[] = new byte[reportSize];
		int cardType = 0;
		inData[0] = 0x04;
		inData[1] = 0x01;
		inData[2] = (byte) 0xff;
		inData[3] = (byte) 0xff;
		if(typeASendFrame(inData) < 0){
			return -1;
		}
		int ret = typeARecvFrame(outData);
		if(ret < 0){
			return ret;
		}
		if(outData[0] == (byte)0x56 && outData[1] == (byte)0xff){
			if(outData[2] == 0x00){
				cardType = 4;
			}else if(outData[2] == 0x08){
				cardType = 1;
			}else if(outData[2] == 0x18){
				cardType = 3;
			}else if((outData[2]&0x20) == 0x20){
				cardType = 2;
			}else{
				cardType = 0;
			}
			return cardType;
		}else if(outData[0] == 'q'){
			return -6;
		}else{
			return -5;
		}
	}
	/*
	 * return: length of the card ID, <0 failure
	 */
	public int typeAReadCID(byte[] data) {
		// Command 02. A reply of 02 FF is followed by ret-2 ID bytes, which are copied into data;
		// the caller's array must be large enough for them.
		byte[] inData = new byte[16];
		byte outData[] = new byte[reportSize];
		int availLength = 0;
		inData[0] = 0x04;
		inData[1] = 0x02;
		inData[2] = (byte) 0xff;
		inData[3] = (byte) 0xff;
		if(typeASendFrame(inData) < 0){
			return -1;
		}
		int ret = typeARecvFrame(outData);
		if(ret < 0){
			return ret;
		}
		availLength = ret - 2;
		if(outData[0] == 0x02 && outData[1] == (byte)0xff){
			System.arraycopy(outData, 2, data, 0, availLength);
			return availLength;
		}else if(outData[0] == (byte)0x71){
			return -6;
		}else{
			return -5;
		}
	}
	
	/**
	 * Same result as getCIDByBCardCMD, to which it delegates.
	 */
	public int getIDCardCID(byte[] data) {
		return getCIDByBCardCMD(data);
	}
	
	/**
	 * Command 30 05 over the ID-card frame format, received without the checksum check. The whole
	 * payload is logged as hex before the status is checked, and on success the eight bytes after
	 * the status are copied into data.
	 */
	public int getCIDByBCardCMD(byte[] data) {
		byte inData[] = new byte[5];
		byte outData[] = new byte[reportSize];
		inData[0] = 0x00;
		inData[1] = 0x03;
		inData[2] = 0x30;
		inData[3] = 0x05;
		inData[4] = CalcCheckSum(inData, 0, inData.length);
		
		if(sendFrame(inData) < 0){
			return -1;
		}
		
		int ret = recvFrame(outData, false);
		if(ret < 0){
			return ret;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(outData);
		
		buffer.get(); //ignore
		buffer.get(); //ignore
		
		byte sw3 = buffer.get();
		String str = "";
		for(int i = 0; i < ret; i++) {
			str += String.format("%02x", outData[i]);
		}
		Log.e(TAG, str);
		
		if(sw3 != resultOk){
			return -5;
		}
		buffer.get(data, 0, 8);
		
		return 0;
	}
	
	/**
	 * Command 36. Only the first reply byte is checked for 0x36; four bytes from reply offset 2
	 * are copied into data.
	 */
	public int getCIDByACardCMD(byte[] data) {
		byte inData[] = new byte[16];
		byte outData[] = new byte[reportSize];
		inData[0] = 0x04;
		inData[1] = 0x36;
		inData[2] = (byte) 0xff;
		inData[3] = (byte) 0xff;
		
		if(typeASendFrame(inData) < 0){
			return -1;
		}
		
		int ret = typeARecvFrame(outData);
		if(ret < 0){
			return ret;
		}
		
		if(outData[0] == 0x36){
			System.arraycopy(outData, 2, data, 0, 4);
		} else if(outData[0] == (byte)0x71){
			return -6;
		} else {
			return -5;
		}
		return 0;
	}
	
	/**
	 * Command 00. A reply of 00 FF is followed by two bytes, which are copied into data.
	 */
	public int typeAReadSV(byte[] data) {
		byte inData[] = new byte[16];
		byte outData[] = new byte[reportSize];
		inData[0] = 0x04;
		inData[1] = 0x00;
		inData[2] = (byte) 0xff;
		inData[3] = (byte) 0xff;
		
		if(typeASendFrame(inData) < 0){
			return -1;
		}
		int ret = typeARecvFrame(outData);
		if(ret < 0){
			return ret;
		}

		if(outData[0] == 0 && outData[1] == (byte)0xff){
			System.arraycopy(outData, 2, data, 0, 2);
			return 0;
		}else if(outData[0] == (byte)0x71){
			return -6;
		}else{
			return -5;
		}
	}
	
	/**
	 * Rejects a sector outside 0 to 15 with -100, a block outside 0 to 3 with -101, and a key type
	 * other than 0x60 or 0x61 with -102. The length byte 0x0C covers the twelve bytes up to the
	 * end of the six key bytes. On a reply of 03 FF, sixteen block bytes are copied into data.
	 */
	public int typeAReadBlock(byte sectorNo, byte blockNo, byte encyType, byte[] encyKey, byte[] data) {
		byte inData[] = new byte[16];
		byte outData[] = new byte[reportSize];
		if(sectorNo < 0 || sectorNo > 15){
			return -100;
		}
		if(blockNo < 0 || blockNo > 3){
			return -101;
		}
		if(encyType < 0x60 || encyType > 0x61){
			return -102;
		}
		inData[0] = 0x0C;
		inData[1] = 0x03;
		inData[2] = (byte) 0xff;
		inData[3] = sectorNo;
		inData[4] = blockNo;
		inData[5] = encyType;
		System.arraycopy(encyKey, 0, inData, 6, 6);
		
		if(typeASendFrame(inData) < 0){
			return -1;
		}
		int ret = typeARecvFrame(outData);
		if(ret < 0){
			return ret;
		}
		
		if(outData[0] == 0x03 && outData[1] == (byte)0xff){
			System.arraycopy(outData, 2, data, 0, 16);
			return 0;
		}else if(outData[0] == (byte)0x71){
			return -6;
		}else{
			return -5;
		}
	}
	
	/*
	 * return: 0 success, < 0 failure;
	 */
	public int typeAWriteBlock(byte sectorNo, byte blockNo, byte encyType, byte[] encyKey, byte[] data) {
		// Same checks and header as typeAReadBlock, with command 04 and the sixteen data bytes
		// after the key; the length byte 0x1C = 28 covers 12 header bytes plus 16 data bytes.
		byte inData[] = new byte[32];
		byte outData[] = new byte[reportSize];
		if(sectorNo < 0 || sectorNo > 15){
			return -100;
		}
		if(blockNo < 0 || blockNo > 3){
			return -101;
		}
		if(encyType < 0x60 || encyType > 0x61){
			return -102;
		}
		inData[0] = 0x1C;
		inData[1] = 0x04;
		inData[2] = (byte) 0xff;
		inData[3] = sectorNo;
		inData[4] = blockNo;
		inData[5] = encyType;
		System.arraycopy(encyKey, 0, inData, 6, 6);
		System.arraycopy(data, 0, inData, 12, 16);
		if(typeASendFrame(inData) < 0){
			return -1;
		}
		int ret = typeARecvFrame(outData);
		if(ret < 0){
			return ret;
		}

		if(outData[0] == 0x04 && outData[1] == (byte)0xff){
			return 0;
		}else if(outData[0] == (byte)0x71){
			return -6;
		}else{
			return -5;
		}
	}
	
	/**
	 * blockNo is a signed byte, so the >= 0xff test never holds and the accepted range is 1 to
	 * 127. A reply of 56 FF yields ret-3 bytes. A reply of 81 FF puts its error byte into data[0]
	 * and returns -5; any other reply gives -6, the reverse of the codes the block methods use.
	 */
	public int readMifareUL(byte blockNo, byte[] data) {
		byte inData[] = new byte[32];
		byte outData[] = new byte[reportSize];
		if(blockNo <= 0 || blockNo >= 0xff){
			return -10;
		}
		inData[0] = 0x04;
		inData[1] = 0x1b;
		inData[2] = (byte) 0xff;
		inData[3] = blockNo;
		if(typeASendFrame(inData) < 0){
			return -1;
		}
		int ret = typeARecvFrame(outData);
		if(ret < 0){
			return ret;
		}
		int availLength = ret - 3;
		if(outData[0] == (byte)0x56 && outData[1] == (byte)0xff){
			System.arraycopy(outData, 2, data, 0, availLength);
			return availLength;
		}else if(outData[0] == (byte)0x81 && outData[1] == (byte)0xff){
			data[0] = outData[2];
			return -5;
		}else{
			return -6;
		}
	}
	
	/**
	 * Same block range and reply codes as readMifareUL; exactly four bytes from data are sent, so
	 * data must hold at least four.
	 */
	public int writeMifareUL(byte blockNo, byte[] data) {
		byte inData[] = new byte[32];
		byte outData[] = new byte[reportSize];
		if(blockNo <= 0 || blockNo >= 0xff){
			return -10;
		}
		inData[0] = 0x08;
		inData[1] = 0x1c;
		inData[2] = (byte) 0xff;
		inData[3] = blockNo;
		inData[4] = data[0];
		inData[5] = data[1];
		inData[6] = data[2];
		inData[7] = data[3];
		if(typeASendFrame(inData) < 0){
			return -1;
		}
		int ret = typeARecvFrame(outData);
		if(ret < 0){
			return ret;
		}
		if(outData[0] == (byte)0x56 && outData[1] == (byte)0xff){
			return 0;
		}else if(outData[0] == (byte)0x81 && outData[1] == (byte)0xff){
			data[0] = outData[2];
			return -5;
		}else{
			return -6;
		}
	}
	
	/**
	 * Longest APDU accepted; 261 bytes needs five frames of at most 55 bytes each.
	 */
	private final int MaxAPDULen = 261;
	/**
	 * Returns -7 for an APDU that is too long. outData takes the size of the caller's data array,
	 * so a reply that does not fit makes typeARecvFrame return -3. A reply of 51 FF yields ret-2
	 * bytes; 81 FF gives -5; any other reply gives -6.
	 */
	public int CPUCardAPDU(byte[] APDU, byte[] data) {
		if(APDU.length > MaxAPDULen){
			return -7;
		}
		byte inData[];
		byte outData[] = new byte[data.length];
		/*
		 * Because the USB packet length is limited, so we should use multiple packages to finish the send
		 */
		final boolean isMultiPackageSend = APDU.length > reportSize - 6;
		// APDUs of up to 58 bytes fit in one frame: 2 head bytes + (58 + 3) + 1 checksum byte =
		// 64.
		if (isMultiPackageSend) {
			inData = new byte[reportSize];
			final int onceSendAPDULen = reportSize - 9;
			byte frameCount;
			int fullFrameCount = APDU.length / onceSendAPDULen;
			int shortFrameLength = APDU.length % onceSendAPDULen;
			// For a 100-byte APDU this gives one full frame of 55 bytes and a short frame of 45,
			// so frameCount is 2 and the length bytes are 00 64.
			frameCount = (byte)((shortFrameLength > 0) ? (fullFrameCount + 1) : fullFrameCount);
			byte APDULenH = (byte) (APDU.length / 256);
			byte APDULenL = (byte) (APDU.length % 256);
			int frameIndex = 1;
			for(int i = 0; i < frameCount; i++) {
				int cpLen = onceSendAPDULen;
				if(i >= fullFrameCount) {
					cpLen = shortFrameLength;
				}
				// Each frame carries a length byte (chunk + 6), 0x51, an index counting from 1,
				// the total APDU length as high and low bytes, the frame count, then the chunk; a
				// full 55-byte chunk makes a frame of exactly 64 bytes.
				inData[0] = (byte) (cpLen + 6);
				inData[1] = 0x51;
				inData[2] = (byte) frameIndex++;
				inData[3] = APDULenH;
				inData[4] = APDULenL;
				inData[5] = frameCount;
				System.arraycopy(APDU, i * onceSendAPDULen , inData, 6, cpLen);
				if(typeASendFrame(inData) < 0){
					return -1;
				}	
				// Waits 3 ms before sending the next frame.
				SystemClock.sleep(3);
			}
			
		} else {
			inData = new byte[APDU.length + 3];
			inData[0] = (byte) (APDU.length + 3);
			inData[1] = 0x51;
			// 0xFF in the index position marks a single-frame APDU; the array is exactly
			// APDU.length + 3 long, which matches the length byte that typeASendFrame copies.
			inData[2] = (byte) 0xff;
			System.arraycopy(APDU, 0, inData, 3, APDU.length);
			if(typeASendFrame(inData) < 0){
				return -1;
			}
		}
		
		int ret = typeARecvFrame(outData);
		if(ret < 0){
			return ret;
		}
		int availLength = ret - 2;
		if(outData[0] == (byte)0x51 && outData[1] == (byte)0xff){
			System.arraycopy(outData, 2, data, 0, availLength);
			return availLength;
		}else if(outData[0] == (byte)0x81 && outData[1] == (byte)0xff){
			return -5; 
		}else{
			return -6;
		}
	}
	
	/*
	 * return <0: failure, 0: success
	 */
	public int CPUCardDeactive() {
		// Command 52. A reply of 56 FF gives 0, 71 FF gives -5, and any other reply gives -6.
		byte inData[] = new byte[32];
		byte outData[] = new byte[reportSize];

		inData[0] = 0x04;
		inData[1] = 0x52;
		inData[2] = (byte) 0xff;
		inData[3] = (byte) 0xff;
		
		if(typeASendFrame(inData) < 0){
			return -1;
		}
		int ret = typeARecvFrame(outData);
		if(ret < 0){
			return ret;
		}

		if(outData[0] == (byte)0x56 && outData[1] == (byte)0xff){
			return 0;
		}else if(outData[0] == (byte)0x71 && outData[1] == (byte)0xff){
			return -5;
		}else{
			return -6;
		}
	}
	
	/**
	 * Command 53, with the same reply mapping as CPUCardDeactive.
	 */
	public int CPUCardActive(){
		byte inData[] = new byte[32];
		byte outData[] = new byte[reportSize];

		inData[0] = 0x04;
		inData[1] = 0x53;
		inData[2] = (byte) 0xff;
		inData[3] = (byte) 0xff;
		
		if(typeASendFrame(inData) < 0){
			return -1;
		}
		int ret = typeARecvFrame(outData);
		if(ret < 0){
			return ret;
		}

		if(outData[0] == (byte)0x56 && outData[1] == (byte)0xff){
			return 0;
		}else if(outData[0] == (byte)0x71 && outData[1] == (byte)0xff){
			return -5;
		}else{
			return -6;
		}
	}
	
	/**
	 * Performs a real version exchange on each call, so it costs transfer time and returns false
	 * whenever no connection is open.
	 */
	public boolean isConnected() {
		byte version[] = new byte[3];
		if(typeAReadVersion(version) == 0) {
			return true;
		} else {
			return false;
		}
	}
}
