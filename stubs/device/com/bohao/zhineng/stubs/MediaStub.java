// Stand-in for the phone's media provider (authority media): the audio files at
// content://media/external/audio/media.
package com.bohao.zhineng.stubs;

import android.net.Uri;
import android.provider.MediaStore.Audio;

public final class MediaStub extends StubProvider {
    @Override
    Target target(Uri uri) {
        // Every URI names all audio rows here, even one ending in a row id, while the media
        // provider narrows an id URI to that one row.
        return new Target("audio", null);
    }

    @Override
    Uri[] alsoNotified() {
        return new Uri[] { Audio.Media.EXTERNAL_CONTENT_URI };
    }
}
