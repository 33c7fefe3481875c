// Stand-in for the host app's protocol library, written for this project.
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

/**
 * Called when the host completes the handshake with the extension.
 */
public interface OnHandshakingListener {
    void onHandshaking();
}
