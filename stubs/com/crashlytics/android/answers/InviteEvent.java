// Stand-in for Fabric Answers' InviteEvent (not served by Maven Central).
package com.crashlytics.android.answers;

public class InviteEvent extends AnswersEvent<InviteEvent> {
    public InviteEvent putMethod(String method) {
        return put("method", method);
    }
}
