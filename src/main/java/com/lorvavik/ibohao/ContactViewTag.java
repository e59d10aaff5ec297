/*
 * Row tag holding reusable char buffers, 128 chars to start, that bindView fills straight from the
 * cursor.
 */
package com.lorvavik.ibohao;

import android.database.CharArrayBuffer;

final class ContactViewTag {
    public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
    public CharArrayBuffer numberBuffer = new CharArrayBuffer(128);
    public CharArrayBuffer labelBuffer = new CharArrayBuffer(128);
    public CharArrayBuffer typeBuffer = new CharArrayBuffer(128);
}
