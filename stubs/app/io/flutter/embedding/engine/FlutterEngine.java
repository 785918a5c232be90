/*
 * Stand-in for the Flutter engine (io.flutter.embedding.engine.FlutterEngine): it only holds the
 * DartExecutor whose messenger carries the method channels.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
