/*
 * Serializable queued task naming the device whose topic holds it.
 */
package su.obvaza.ads.sharecontent.service.task;

import java.io.Serializable;

public interface DeferredTask extends Serializable {
    public String deviceId();
}
