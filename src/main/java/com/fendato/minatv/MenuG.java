package com.fendato.minatv;

import android.app.Activity;
import android.os.Bundle;

// The app's main menu, opened once an account checks out.
public class MenuG extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The menu test expects this layout's first child to be a TextView reading MinaTV.
		setContentView(R.layout.menug);
	}
}
