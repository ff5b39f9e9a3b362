/*
 * Decodes the file named by the extra filePath and shows the bitmap in plain_image, and a file
 * that cannot be decoded leaves the view empty. The title comes in through the constructor, so
 * PictureViewfor360Activity reuses this screen under its own header.
 */
package hsl.p2pipcam.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import hsl.p2pipcam.R;

/**
 * Picture viewer. Shows the local image file of the extra "filePath".
 */
public class PictureViewActivity extends PlainScreenActivity {
	public PictureViewActivity() {
		this("Picture");
	}

	PictureViewActivity(String title) {
		super(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ImageView) findViewById(R.id.plain_image)).setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("filePath")));
	}
}
