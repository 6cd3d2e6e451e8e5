// Stand-in for the class that the Flutter tool generates from the Dart side's plugin list, which is
// not in this repository: it registers no plugin.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
