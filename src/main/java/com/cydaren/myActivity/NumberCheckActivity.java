/*
 * Shows a screen of number views, three of which each pop up a short toast with their own letter
 * when tapped.
 */
package com.cydaren.myActivity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cydaren.digiclockyweatherwidget.R;

public class NumberCheckActivity extends Activity {
    TextView numberA;
    TextView numberB;
    TextView numberC;
    TextView numberD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, or the findViewById calls below find no views and return
        // null.
        setContentView(R.layout.activity_number_check);

        numberA = findViewById(R.id.numberA);
        // Each view gets its own anonymous listener, and the toast uses the activity as its
        // context.
        numberA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(NumberCheckActivity.this, "A", Toast.LENGTH_SHORT).show();            }
        });
        numberB = findViewById(R.id.numberB);
        numberB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(NumberCheckActivity.this, "B", Toast.LENGTH_SHORT).show();
            }
        });
        numberC = findViewById(R.id.numberC);
        numberC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(NumberCheckActivity.this, "C", Toast.LENGTH_SHORT).show();
            }
        });

    }
}
