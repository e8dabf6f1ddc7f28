/*
 * Credit screen that gives TextAssetActivity the stream of the credit.txt asset, or null when
 * opening the asset throws an IOException.
 */
package com.velvitia.face.paste;

import com.velvitia.base.ui.TextAssetActivity;

import java.io.IOException;
import java.io.InputStream;

public class CreditActivity extends TextAssetActivity {

	@Override
	public InputStream openCreditText()
	{
		try
		{
			return this.getAssets().open("credit.txt");
		} catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	} 
}
