// Stand-in for the live-stream player SDK's delegate (the SDK is served by no reachable registry).
package cn.nodemedia;

public interface NodePlayerDelegate {
    void onEventCallback(NodePlayer player, int event, String msg);
}
