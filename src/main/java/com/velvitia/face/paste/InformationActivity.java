/*
 * Information screen with rows that open the store page, start CreditActivity, or close the
 * screen. onCreate sets the fullscreen flag before the layout, then registers this activity as the
 * click listener on four views. onClick dispatches on the clicked view's id.
 */
package com.velvitia.face.paste;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.velvitia.face.paste.util.AppGlobals;
import com.velvitia.face.paste.util.StoreLauncher;

public class InformationActivity extends Activity implements View.OnClickListener
{

	
	// Interface implementations
	// #########################
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.linearlayout_information_rate:
			{
				StoreLauncher.openPlayStorePage(InformationActivity.this);
				break;
			}
			case R.id.linearlayout_information_credits:
			{
				startActivity(
						new Intent(InformationActivity.this,
								CreditActivity.class));
				break;
			}
			case R.id.linearlayout_information_close:
			{
				finish();
				break;
			}
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		getWindow( )
				.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_information);

        setupClickListeners();
      
    }

	// Own
	// ####
	
	private void setupClickListeners()
	{
		// This view is found by a literal id. Its clicks are handled only if that id equals one of
		// the case labels in onClick. Otherwise the switch matches nothing and the click does
		// nothing.
		findViewById(2131296585).setOnClickListener(this);
		findViewById(R.id.linearlayout_information_rate).setOnClickListener(this);
		findViewById(R.id.linearlayout_information_credits).setOnClickListener(this);
		findViewById(R.id.linearlayout_information_close).setOnClickListener(this);		
	}

	private static final String TAG = AppGlobals.tagFor(InformationActivity.class);

}
