package hsl.p2pipcam.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import hsl.p2pipcam.R;

/**
 * Picture viewer of a 360° camera's pictures. Shows the local image file of the extra "filePath".
 */
public class PictureViewfor360Activity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_screen);
		initHeaderView();
		hideFunction();
		setTitleText("360° picture");
		((ImageView) findViewById(R.id.plain_image)).setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("filePath")));
	}
}
