/*
 * Runs one full ID-card read through iDRHIDDev under Robolectric, as an app would.
 * StandInReader.plugIn registers a reader with one interface and one endpoint, and a Chinese card
 * with a patterned photo is laid on it. The device is then opened, beeped, asked for its SAM ID,
 * authenticated and read. Each step's return code is printed rather than asserted, and both card
 * pictures are saved as PNG files.
 */
package example;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.Evtator.iDRHIDLib.iDRHIDDev;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInReader;

/**
 * Reads an ID card as an app does, here from the stand-in reader (stubs/), and writes its pictures
 * under target/. Run it with: mvn -q test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadCardExample {
	@Test
	public void readCard() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		// The stand-in reader, plugged in with a card on it.
		StandInReader.plugIn(context, 1, 1);
		StandInReader.IdCard card = StandInReader.IdCard.china("李四", "2", "03", "19851120",
				"宁夏回族自治区银川市兴庆区解放西街117号", "640104198511200026", "银川市公安局兴庆区分局",
				"20160520", "20360520");
		// Fills the photo with a gradient where byte i is 64 + (i % 32) * 4 + (i / 32) * 2, so i =
		// 33 gives 70 and i = 1023 gives 250, which the cast wraps to a negative byte.
		for (int i = 0; i < card.photo.length; i++) card.photo[i] = (byte) (64 + (i % 32) * 4 + (i / 32) * 2);
		StandInReader.card = card;

		UsbDevice device = manager.getDeviceList().values().iterator().next();
		iDRHIDDev reader = new iDRHIDDev();
		System.out.println("openDevice: " + reader.openDevice(manager, device));
		reader.BeepLed(true, true, 100);
		iDRHIDDev.SamIDInfo sam = reader.new SamIDInfo();
		System.out.println("GetSamId: " + reader.GetSamId(sam) + " " + sam.samID);
		System.out.println("Authenticate: " + reader.Authenticate());
		iDRHIDDev.SecondIDInfo info = reader.new SecondIDInfo();
		System.out.println("ReadBaseMsg: " + reader.ReadBaseMsg(info));
		System.out.println(info.getFormatIDCardText());
		save(info.getIDCardFrontPic(context), "target/idcard_front.png");
		save(info.getIDCardBackPic(context), "target/idcard_back.png");
		reader.closeDevice();
	}

	/**
	 * PNG is lossless, so the quality of 100 has no effect; the target directory must already
	 * exist, or the stream constructor throws.
	 */
	private static void save(Bitmap picture, String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + new File(path).getAbsolutePath());
	}
}
