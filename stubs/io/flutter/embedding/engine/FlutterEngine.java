// Stand-in for Flutter's engine (not served): it only holds the DartExecutor that channels use.
package io.flutter.embedding.engine;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
