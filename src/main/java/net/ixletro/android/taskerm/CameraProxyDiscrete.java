package net.ixletro.android.taskerm;

/**
 * The proxy activity for a photo taken without a preview (asked for, or the screen is locked):
 * the same work as CameraProxy.
 */
public class CameraProxyDiscrete extends CameraProxy {
}
