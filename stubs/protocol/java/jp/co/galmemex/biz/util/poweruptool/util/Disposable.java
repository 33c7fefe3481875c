// Stand-in for the host app's protocol library, written for this project.
package jp.co.galmemex.biz.util.poweruptool.util;

/**
 * An object that holds resources until {@link #dispose()} is called.
 */
public interface Disposable {
    /** Releases the resources held by this object. */
    void dispose();
}
