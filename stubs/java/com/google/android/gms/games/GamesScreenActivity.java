// Stand-in for Google Play Games' screens (achievements, leaderboards): shows the screen its intent names until the
// player goes back, which closes it with RESULT_CANCELED, as Play Games does.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

public class GamesScreenActivity extends Activity {
    private static final String TAG = "Games";
    private static final String EXTRA_SCREEN = "screen";

    public static Intent intent(GoogleApiClient client, String screen) {
        return new Intent(client.getContext(), GamesScreenActivity.class).putExtra(EXTRA_SCREEN, screen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String screen = getIntent().getStringExtra(EXTRA_SCREEN);
        TextView view = new TextView(this);
        view.setText(screen);
        setContentView(view);
        Log.d(TAG, "show: " + screen);
    }
}
