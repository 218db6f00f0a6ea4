/*
 * Forwards a launch that carries a data URI to Login, tagged with "from" set to this class's
 * simple name. It finishes itself in every case, so a launch without data only opens and closes.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Dummy extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent oldIntent = getIntent();
        if(oldIntent.getData()!=null) {
            Intent intent = new Intent(getApplicationContext(), Login.class);
            intent.setData(oldIntent.getData());
            intent.putExtra("from", Dummy.class.getSimpleName());
            startActivity(intent);
        }

        finish();
    }
}
