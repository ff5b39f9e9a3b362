/*
 * Passes only its title to PlainScreenActivity and sets none of the layout's views.
 */
package hsl.p2pipcam.activity;

/**
 * Wi-Fi setup of a camera by sound; for now only its header.
 */
public class VoiceConnectionActivity extends PlainScreenActivity {
	public VoiceConnectionActivity() {
		super("Voice connection");
	}
}
