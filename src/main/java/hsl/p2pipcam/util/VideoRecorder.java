/*
 * Frames come in through callBackVideoData on the caller's thread and are queued as copies. run,
 * on the recorder's own thread, drains the queue and appends each frame as an AVI chunk while it
 * builds the idx1 index in memory. stopRecorder queues the END marker. run then appends the index,
 * seeks back to fill the header reserved at the start, and stores the message. Frames queued
 * before the thread starts are still written.
 */
package hsl.p2pipcam.util;

import android.content.Context;

import hsl.p2pipcam.manager.Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records the frames of one device into a file while it runs: an AVI of the device's I420 frames
 * under FileHelper.VIDEO_PATH, one file per recording. stopRecorder finishes the file and stores a
 * local-video message (msgType 2, videoType 0).
 */
public class VideoRecorder extends Thread {
	/** The rate at which the device sends frames. */
	private static final int FPS = 10;
	/** RIFF header, the hdrl list (avih, strl with strh and strf) and the movi list header. */
	private static final int HEADER_SIZE = 224;
	/**
	 * Compared by identity, so only this array ends the loop. An empty frame from the device is a
	 * different array and is written as a zero-length chunk.
	 */
	private static final byte[] END = new byte[0];

	private Device device;
	private Context context;
	private int height;
	private int width;
	/**
	 * Unbounded: if writing falls behind, frames build up in memory.
	 */
	private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();

	public VideoRecorder(Device device, Context context, int height, int width) {
		this.device = device;
		this.context = context;
		this.height = height;
		this.width = width;
	}

	public void callBackVideoData(byte[] data, int type, int len) {
		// The copy keeps the queued bytes apart from the caller's array. A len larger than data
		// pads with zeros, and a negative len throws.
		frames.add(Arrays.copyOf(data, len));
	}

	public void stopRecorder() {
		frames.add(END);
	}

	@Override
	public void run() {
		long time = System.currentTimeMillis();
		File file = new File(FileHelper.VIDEO_PATH + device.getDeviceModel().getDevID() + "_" + time + ".avi");
		// Creates the folder, which FileHelper leaves to the writer.
		file.getParentFile().mkdirs();
		try {
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			// Zero bytes for now; they are overwritten once the frame count and sizes are known.
			out.write(new byte[HEADER_SIZE]);
			ByteArrayOutputStream index = new ByteArrayOutputStream();
			int count = 0;
			byte[] frame;
			while ((frame = frames.take()) != END) {
				// Offsets count from the 'movi' fourcc at byte 220 (HEADER_SIZE - 4). The first
				// chunk, at byte 224, gets offset 4.
				int offset = (int) out.getFilePointer() - (HEADER_SIZE - 4);
				// Each idx1 entry is 16 bytes: chunk id, flag 0x10 (keyframe), offset and size.
				index.write(le(16).put(fourcc("00dc")).putInt(0x10).putInt(offset).putInt(frame.length).array());
				out.write(le(8).put(fourcc("00dc")).putInt(frame.length).array());
				out.write(frame);
				// RIFF chunks start at even offsets, so an odd-sized frame gets one pad byte that
				// its size field does not count.
				if (frame.length % 2 == 1) {
					out.write(0);
				}
				count++;
			}
			// Runs from the 'movi' fourcc to the end of the last chunk. With one 1000-byte frame
			// the pointer is 224+8+1000=1232, and 1232-220=1012 (4+8+1000).
			int moviSize = (int) out.getFilePointer() - (HEADER_SIZE - 4);
			out.write(le(8).put(fourcc("idx1")).putInt(index.size()).array());
			out.write(index.toByteArray());
			out.seek(0);
			// out.length() already includes the index; the RIFF size field gets that length minus
			// 8.
			out.write(header(count, moviSize, (int) out.length()));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The message is stored only after the file is complete.
		device.addMessage(context, 2, time, file.getPath());
	}

	private byte[] header(int count, int moviSize, int fileSize) {
		// I420 uses 12 bits per pixel: 640x480 gives 460800 bytes.
		int frameSize = width * height * 3 / 2;
		ByteBuffer b = le(HEADER_SIZE);
		b.put(fourcc("RIFF")).putInt(fileSize - 8).put(fourcc("AVI "));
		// 192 = 4 ('hdrl') + 64 (avih, 8+56) + 124 (strl LIST, 8+116). With RIFF's 12 and movi's
		// 12 bytes this totals HEADER_SIZE 224.
		b.put(fourcc("LIST")).putInt(192).put(fourcc("hdrl"));
		// 1000000/FPS gives 100000 µs per frame. Flag 0x10 says the file has an index.
		b.put(fourcc("avih")).putInt(56).putInt(1000000 / FPS).putInt(frameSize * FPS).putInt(0).putInt(0x10)
				.putInt(count).putInt(0).putInt(1).putInt(frameSize).putInt(width).putInt(height)
				.putInt(0).putInt(0).putInt(0).putInt(0);
		b.put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
		// Rate over scale, 10/1, gives the frame rate. A quality of -1 means the default.
		b.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("I420")).putInt(0).putInt(0).putInt(0)
				.putInt(1).putInt(FPS).putInt(0).putInt(count).putInt(frameSize).putInt(-1).putInt(0)
				.putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
		// A 40-byte BITMAPINFOHEADER: one plane, 12 bits per pixel, I420 compression.
		b.put(fourcc("strf")).putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1)
				.putShort((short) 12).put(fourcc("I420")).putInt(frameSize).putInt(0).putInt(0).putInt(0).putInt(0);
		// moviSize counts the 'movi' fourcc too, as a LIST size must.
		b.put(fourcc("LIST")).putInt(moviSize).put(fourcc("movi"));
		return b.array();
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] fourcc(String code) {
		// Uses the platform charset; the ASCII codes used here give exactly 4 bytes.
		return code.getBytes();
	}
}
