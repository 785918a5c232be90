/*
 * Stand-in for the Flutter engine's embedding (io.flutter.embedding.android.FlutterActivity), which no
 * registry here serves. It is a plain Activity that, on create, makes a FlutterEngine and hands it to
 * configureFlutterEngine, so that the host activity can register its method channels. Nothing is
 * rendered and no Dart code runs.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
