// Stand-in for the Flutter engine's FlutterActivity: only what this app calls. Not Flutter's code.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter's, builds a bare engine: no Dart run, no view.
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(FlutterEngine engine) {
    }

    /** The engine made in onCreate; the Dart side's stand-in reaches the channels through it. */
    public FlutterEngine getFlutterEngine() {
        return engine;
    }
}
