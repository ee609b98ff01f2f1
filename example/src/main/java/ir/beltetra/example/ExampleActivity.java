/*
 * Shows one TextView reading "Example" as its whole screen; ExampleApp launches it as the host
 * activity for the SDK calls.
 */
package ir.beltetra.example;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ExampleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Example");
        setContentView(text);
    }
}
