/*
 * The same screen as PictureViewActivity, differing only in its header title.
 */
package hsl.p2pipcam.activity;

/**
 * Picture viewer of a 360° camera's pictures. Shows the local image file of the extra "filePath".
 */
public class PictureViewfor360Activity extends PictureViewActivity {
	public PictureViewfor360Activity() {
		super("360° picture");
	}
}
