/*
 * Shows a torch toggle and an error line and talks to the flashlight logic only through the
 * application's event bus. A click posts a request for the toggle's new checked state, each resume
 * posts a state query, and the subscribed handler copies the reply onto the toggle and error text.
 */
package com.selmevia.flashlight;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selmevia.flashlight.services.ServiceMessages.Messages;
import com.squareup.otto.Subscribe;

public class MainActivity extends BaseActivity {
    private ToggleButton toggle;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toggle = (ToggleButton) findViewById(R.id.toggle);
        error = (TextView) findViewById(R.id.error);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips its checked state before it calls the click listener, so
                // isChecked() here already holds the state the user asked for.
                application.getBus().post(new Messages.ChangeFlashLightStateRequest(toggle.isChecked()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Querying on every resume lets the screen catch up with torch changes made while it was
        // paused.
        application.getBus().post(new Messages.GetFlashLightRequest());
    }

    @Subscribe
    public void onGetFlashLightResponse(Messages.GetFlashLightResponse response) {
        toggle.setChecked(response.isOn());
        // Passing null clears any error left over from an earlier reply.
        error.setText(response.isHaveError() ? response.getLastError() : null);
    }
}
