/*
 * Help screen whose text and picture depend on the helptype int extra. TYPE_PASTE shows the
 * instructions string with the help image, and TYPE_OTHER shows the demo label with the demo
 * image. A missing extra falls back to TYPE_PASTE, and the centre button finishes the activity.
 */
package com.velvitia.face.paste;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class HelpActivity extends Activity implements View.OnClickListener
{

	// interface implementations
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.button_center_help:
			{
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_help);
		
		// Must run before setupContent, which switches on helpType. A value other than 0 or 1
		// matches no case, so the layout's own text and image stay.
		this.helpType = getIntent().getIntExtra(HELP_TYPE_KEY, TYPE_PASTE);
		
		setupContent();
	}


	// Own
	// ####
	
	private void setupContent()
	{
		this.findViewById(R.id.button_center_help).setOnClickListener(this);
		TextView textView = (TextView) findViewById(R.id.textview_help);
		ImageView imageView = (ImageView) findViewById(R.id.imageview_help);
		
		switch (this.helpType)
		{
			case TYPE_PASTE:
			{
				textView.setText(R.string.instructions);
				imageView.setImageResource(R.drawable.help);				
				break;
			}
			case TYPE_OTHER:
			{
				textView.setText(R.string.lbl_gotodemo);
				imageView.setImageResource(R.drawable.demo);				
				break;				
			}
		}
	}
	
	public static final int TYPE_PASTE = 0;
	public static final int TYPE_OTHER =1;	
	int helpType = TYPE_PASTE;
	public static final String HELP_TYPE_KEY = "helptype";
}
