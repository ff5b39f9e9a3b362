/*
 * Gives PlainScreenActivity its title and sets nothing else.
 */
package hsl.p2pipcam.activity;

/**
 * Choice of the Wi-Fi setup method; for now only its header.
 */
public class WiFiConTypeActicity extends PlainScreenActivity {
	public WiFiConTypeActicity() {
		super("Wi-Fi setup");
	}
}
