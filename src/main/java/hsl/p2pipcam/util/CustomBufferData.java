/*
 * A plain public-field holder; nothing checks that head.length matches data.length.
 */
package hsl.p2pipcam.util;

/**
 * One audio buffer handed to Device.addAudioData: its header and the PCM bytes.
 */
public class CustomBufferData {
	public CustomBufferHead head;
	public byte[] data;
}
