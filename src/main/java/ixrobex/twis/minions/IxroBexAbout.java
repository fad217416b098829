/*
 * Shows the about page with the app version from TWISMinions.sVersionString, and opens the
 * aboutURL string resource in whatever app handles ACTION_VIEW when the button is tapped. The
 * button may be absent from the layout, but the versionCode text view must exist or onCreate
 * fails.
 */
package ixrobex.twis.minions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class IxroBexAbout extends Activity implements View.OnClickListener
{

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutpage);
        
        Button   btn = (Button) findViewById(R.id.ixroBexBtn);
        if (btn != null)
        	btn.setOnClickListener(this);
        
        TextView tv = (TextView) findViewById(R.id.versionCode);
        
        tv.setText("Version: " + TWISMinions.sVersionString);

	}

	
	public void onClick(View v)
	{
		View ofButton = findViewById(R.id.ixroBexBtn);
		
		if (v == ofButton)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.aboutURL)));
			startActivity(intent);
		}
	}
}
