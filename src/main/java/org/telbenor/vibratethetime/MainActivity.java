/*
 * Launcher entry that opens SecondActivity with no mode extra and then closes itself.
 */
package org.telbenor.vibratethetime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, SecondActivity.class);
        startActivity(intent);

        finish();
    }

}
