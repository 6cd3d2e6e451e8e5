// Stand-in for Flutter's BinaryMessenger (not served): channels register their handler by name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
