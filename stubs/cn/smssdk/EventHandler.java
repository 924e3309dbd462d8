// Stand-in for Mob's SMSSDK EventHandler: what a registered handler is told when a request ends.
package cn.smssdk;

public abstract class EventHandler {
    /** result is SMSSDK.RESULT_COMPLETE or RESULT_ERROR; on an error data is the Throwable. */
    public abstract void afterEvent(int event, int result, Object data);
}
