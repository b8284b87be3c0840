/*
 * Each time this activity is created it sends AHelp one event built from "example", "open", "main"
 * and 1.
 */
package app.ahelp.example;

import android.app.Activity;
import android.os.Bundle;

import app.ahelp.AHelp;

public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AHelp.getInstance().sendEvent(this, "example", "open", "main", 1);
    }
}
