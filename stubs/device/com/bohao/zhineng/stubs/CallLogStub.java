// Stand-in for the phone's call log provider (authority call_log): the calls table at
// content://call_log/calls and calls/<id>.
package com.bohao.zhineng.stubs;

import android.net.Uri;
import android.provider.CallLog.Calls;

import java.util.List;

public final class CallLogStub extends StubProvider {
    @Override
    Target target(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Any path of two or more segments is read as calls/<id>, so calls/filter/<number> matches
        // _id here rather than filtering by number as the phone's call log does.
        return path.size() == 1 ? new Target("calls", null) : new Target("calls", "_id = ?", path.get(1));
    }

    @Override
    Uri[] alsoNotified() {
        return new Uri[] { Calls.CONTENT_URI };
    }
}
