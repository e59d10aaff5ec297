// Stand-in for the phone's browser provider (authority browser): the bookmarks and history rows at
// content://browser/bookmarks.
package com.bohao.zhineng.stubs;

import android.net.Uri;
import android.provider.Browser;

public final class BrowserStub extends StubProvider {
    @Override
    Target target(Uri uri) {
        // Every URI names all bookmark rows here, even bookmarks/<id>, while the phone's browser
        // provider narrows an id URI to that one row.
        return new Target("bookmarks", null);
    }

    @Override
    Uri[] alsoNotified() {
        return new Uri[] { Browser.BOOKMARKS_URI };
    }
}
