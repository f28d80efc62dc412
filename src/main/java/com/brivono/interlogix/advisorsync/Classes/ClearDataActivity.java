package com.brivono.interlogix.advisorsync.Classes;

import android.app.Activity;
import android.os.Bundle;

public class ClearDataActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
