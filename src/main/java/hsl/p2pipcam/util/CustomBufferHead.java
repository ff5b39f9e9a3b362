/*
 * A plain public-field holder; both ints stay zero until set.
 */
package hsl.p2pipcam.util;

/**
 * Header of one audio buffer handed to Device.addAudioData: start code and data length.
 */
public class CustomBufferHead {
	public int startcode;
	public int length;
}
