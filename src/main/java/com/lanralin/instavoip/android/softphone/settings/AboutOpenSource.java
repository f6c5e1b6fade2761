/*
 * Shows an about screen: a title from a string resource and the text of a raw license resource.
 * The text is read in one pass and reformatted to remove wrapped indentation before it is shown.
 */
package com.lanralin.instavoip.android.softphone.settings;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.R;

import java.io.IOException;
import java.io.InputStream;

public class AboutOpenSource extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_open_source);
		TextView textViewOSSTitle = (TextView)findViewById(R.id.about_open_source_list);
		TextView textViewOSSContents = (TextView)findViewById(R.id.about_open_source_license);


		textViewOSSTitle.setText(R.string.about_open_source_list);
		String openSourceLicense = "";

		try {
			Resources resources = getResources();
			InputStream inputStream = resources.openRawResource(R.raw.apachelicense);
			// The buffer is sized from available() and filled with a single read.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);

			// strip line breaks/tabs followed by indentation
			openSourceLicense = new String (buffer);
			// Removes a tab or newline together with the two or more whitespace characters after
			// it. Example: "the\n    License" becomes "theLicense", while a newline followed by
			// text or a single space is kept.
			openSourceLicense = openSourceLicense.replaceAll("[\t\n]\\s{2,}","");

			textViewOSSContents.setText(openSourceLicense);
			
		}
		catch (IOException e)
		{

		}
	}

}
