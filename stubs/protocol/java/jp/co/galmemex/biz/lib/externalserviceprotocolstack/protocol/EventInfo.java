// Stand-in for the host app's protocol library, written for this project.
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

/**
 * An event sent from the extension to the host: a name and a text payload.
 */
public class EventInfo {
    private final String mName;
    private final String mPayload;

    public EventInfo(String name, String payload) {
        mName = name;
        mPayload = payload;
    }

    public String getName() {
        return mName;
    }

    public String getPayload() {
        return mPayload;
    }
}
